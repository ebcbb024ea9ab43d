/*
 * Shows a PDF named by the launching intent's "path" extra and lets the user keep it or back out.
 * onResume calls loadPdf, which starts one LoadPdfTask. That task opens a file stream and the
 * shared m_doc off the UI thread; its onPostExecute either attaches the PDFReaderController to the
 * hidden pdfLayout or reports the error code and finishes. The save button returns the same path
 * with RESULT_OK, and the back button returns RESULT_CANCELED. onDestroy cancels the task, closes
 * the view and queues StreamClose to release the document, the streams and the temporary files.
 */
package com.vallavio.ui.scanner;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.vallavio.R;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.widget.PDFReaderController;
import com.vallavio.ui.widget.RTextView;
import com.vallavio.util.L;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.util.PDFFileStream;
import com.radaee.util.PDFHttpStream;

public class ScannerPreviewActivity extends BaseCheckPinDDActivity {

    private PDFReaderController m_vPDF = null;
    /**
     * m_doc is created once and shared: the load task opens it, onPostExecute hands it to the
     * view, and StreamClose closes it.
     */
    private Document m_doc = new Document();
    private PDFHttpStream m_Httpstream = null;
    private PDFFileStream m_FileStream = null;
    private LinearLayout pdfLayout;
    /**
     * Non-null once a load has started, and loadPdf uses it as a guard so later onResume calls do
     * not reopen the document.
     */
    LoadPdfTask mTask = null;
    private String password = null;


    /**
     * Attached to the error dialogs for -403, -500 and other codes at or below -400, so dismissing
     * such a dialog ends the activity.
     */
    DialogInterface.OnClickListener onPromptErrorClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    @Override
    protected void onDestroy() {

        L.d("ScannerPreviewActivity", "destroy");

        // cancel(false) does not interrupt an open that is already running; it makes the task's
        // isCancelled checks skip opening the document and skip attaching the view.
        if(mTask != null)
            mTask.cancel(false);

        L.d("ScannerPreviewActivity", "view close");

        if( m_vPDF != null )
            m_vPDF.close();

        L.d("ScannerPreviewActivity", "doc close");

        // The view closes first. The document and streams are then closed off the UI thread by
        // StreamClose, which the serial executor runs only after the load task has finished.
        (new StreamClose()).execute();

        L.d("ScannerPreviewActivity", "remove temp files");
        L.d("ScannerPreviewActivity", "RemoveTmp");



        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.d("ScannerPreviewActivity", "resume");
        loadPdf();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_preview);

        String fileName = getIntent().getStringExtra("name");

        pdfLayout = (LinearLayout) findViewById(R.id.ll_pdf);
        // Kept hidden until onPostExecute has opened the document and added the reader view.
        pdfLayout.setVisibility(View.GONE);

        RTextView toolbarTitle = (RTextView) findViewById(R.id.tv_toolbar_title);
        toolbarTitle.setText(fileName);

        Button backBtn = (Button) findViewById(R.id.btn_pdf_back_home);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Button saveBtn = (Button) findViewById(R.id.btn_pdf_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is read again from the intent rather than stored, and it is handed back
                // to the caller unchanged.
                String path = getIntent().getStringExtra("path");
                Intent i = new Intent();
                i.putExtra("path", path);
                setResult(RESULT_OK, i);
                finish();
            }
        });

        L.d("ScannerPreviewActivity", "onCreate");
    }

    private void loadPdf(){

        // onResume runs on every return to the foreground, but only the first call gets past this
        // check and creates the view and the task.
        if(mTask == null) {
            L.d("ScannerPreviewActivity", "loadPdf");

            // The library is initialised before the reader view is built and before any document
            // is opened.
            Global.Init(this);
            m_vPDF = new PDFReaderController(ScannerPreviewActivity.this);
            // Closing m_doc here resets it before the background task opens it again.
            m_doc.Close();

            boolean httpStreamOpened = false;
            String url = getIntent().getStringExtra("path");
            mTask = new LoadPdfTask();
            L.d("ScannerPreviewActivity", "start open task");
            mTask.openURL = httpStreamOpened;
            mTask.execute(url);

        }
    }

    private class LoadPdfTask extends AsyncTask<String, Void, Integer> {

        public String url;
        public boolean openURL;

        @Override
        protected void onPreExecute() {
            setSupportProgressBarIndeterminateVisibility(true);
        }

        /**
         * Returns 0 on success, -100 if the file stream cannot open the path, 255 if the task was
         * cancelled between the two steps, and otherwise whatever OpenStream returns.
         */
        @Override
        protected Integer doInBackground(String... params) {
            url = params[0];

            int error = 0;
            L.d("ScannerPreviewActivity", "Open Stream " +url);
            m_FileStream = new PDFFileStream();
            if( !m_FileStream .open(url) )
                error = -100;

            if( error == 0 ) {
                L.d("ScannerPreviewActivity", "Document Open Stream");
                if (isCancelled())
                    error = 255;
                else {
                    // The password field is passed as it is; a document that OpenStream answers
                    // with -1 gets the matching toast and the activity finishes.
                    error = m_doc.OpenStream(m_FileStream, password);
                    L.d("ScannerPreviewActivity", "error code = "+error);
                }
            }
            return error;

        }

        @Override
        protected void onPostExecute(Integer error) {

            // A cancelled task, as when the activity is being destroyed, must not touch the view
            // or call finish.
            if(!isCancelled()) {

                switch (error) {
                    case 0:
                        break;
                    case -1:
                        showCentreToast("password need ");
                        finish();
                        return;
                    case -2:
                        showCentreToast("unknown encryption");
                        finish();
                        return;
                    case -3:
                        showCentreToast("damaged or invalid format");
                        finish();
                        return;
                    case -10:
                        showCentreToast("access denied or invalid file path");
                        finish();
                        return;

                    case -403:
                        dialogShowMessage(getString(R.string.error_text), getString(R.string.error_file_access_no_permission_description, "403", getString(R.string.error_file_access_no_permission_details)), onPromptErrorClick);
                        return;

                    case -500:
                        dialogShowMessage(getString(R.string.error_text), getString(R.string.error_file_access_no_permission_description, "500", getString(R.string.error_file_access_something_broken_details)), onPromptErrorClick);

                        return;
                    // Codes at or below -400 get a dialog showing the code's absolute value, so
                    // -404 shows "404". Any other unlisted code, such as -100 from a failed file
                    // open, finishes without a message.
                    default:
                        if (error <= -400) {
                            dialogShowMessage(getString(R.string.error_text),
                                    getString(R.string.error_file_access_no_permission_description, String.valueOf(-error), ""), onPromptErrorClick);
                        } else {
                            finish();
                        }
                        return;
                }

                L.d("ScannerPreviewActivity", "open doc");
                // The view is opened on the UI thread, and only after a zero code, so it is never
                // handed a document that failed to open.
                m_vPDF.open(m_doc);
                L.d("ScannerPreviewActivity", "setContentView");
                pdfLayout.setVisibility(View.VISIBLE);
                pdfLayout.addView(m_vPDF);
                setSupportProgressBarIndeterminateVisibility(false);
            }

        }

    }

    /**
     * Closes the document and both streams on a background thread, then removes temp files. Each
     * stream close is caught separately so that one failure does not skip the other.
     */
    private class StreamClose extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            // Runs after onDestroy has already closed the view, so the view no longer holds the
            // document when it is closed here.
            if( m_doc != null )
                m_doc.Close();

            L.d("ScannerPreviewActivity", "stream close");
            if( m_Httpstream != null )
            try {
                m_Httpstream.close();
            } catch (Throwable t) {
                L.e("ScannerPreviewActivity", t);
            }
            if( m_FileStream != null )
                try {
                    m_FileStream.close();
                } catch (Throwable t) {
                    L.e("ScannerPreviewActivity", t);
                }

            Global.RemoveTmp();

            return null;
        }
    }
}
