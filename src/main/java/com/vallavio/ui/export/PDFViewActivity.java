/*
 * Shows a PDF from a local path or an HTTP URL in an embedded reader view, with live text search
 * and an overflow menu for saving, opening in another app, exporting, editing and printing.
 * onCreate builds the toolbar, the popup menu and the search bar from the CloudFile passed in the
 * intent. onResume calls loadPdf, which starts LoadPdfTask to open a stream and the shared
 * Document off the main thread. The task's onPostExecute then either attaches the reader view or
 * reacts to the returned error code with a password prompt, a message or finish. The Document,
 * both stream fields and mTask are shared across these steps and released in onDestroy. Files
 * whose MIME type is in GOOGLE_REJECT_MIME_TYPES get different menu items and different edit, open
 * and export paths.
 */
package com.vallavio.ui.export;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.googledrive.GoogleDriveCloudProvider;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationPolicy;
import com.vallavio.dao.OrganizationRule;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.ui.activity.HandleFileActivity;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.export.dialogs.NoAvailAppDialog;
import com.vallavio.ui.externalfiles.TSForExternalFilesActivity;
import com.vallavio.ui.widget.PDFReaderController;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.util.PDFFileStream;
import com.radaee.util.PDFHttpStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The activity is its own popup listener, so every item inflated from save_menu is routed to
 * onMenuItemClick.
 */
public class PDFViewActivity extends SaveASTrustedSharingActivity implements PopupMenu.OnMenuItemClickListener {

    private FrameLayout moreLayout;
    private PopupMenu popup;
    private MenuPopupHelper menuPopupHelper;
    private LinearLayout waitLayout;
    private LinearLayout pdfLayout;
    private Button moreBtn;
    private Button clearBtn;
    private EditText searchText;
    /**
     * Toggled by the search button; it decides whether searchLayout is shown and whether the soft
     * keyboard is shown or hidden.
     */
    private boolean isSearchFieldShown;
    /**
     * Last term passed to PDFFindStart. When the field text still equals it, prev and next step
     * through existing hits instead of restarting the search.
     */
    private String str_find;
    /**
     * A new controller is created on every loadPdf call, and it is added to pdfLayout only after a
     * successful open.
     */
    private PDFReaderController m_vPDF = null;
    /**
     * One Document is reused across open attempts. loadPdf closes it before each attempt, and
     * StreamClose closes it at shutdown.
     */
    private Document m_doc = new Document();
    /**
     * After a load at most one of these two streams is non-null, depending on LoadPdfTask.openURL.
     */
    private PDFHttpStream m_Httpstream = null;
    private PDFFileStream m_FileStream = null;
    private String fileName;
    /**
     * While this is non-null, loadPdf does nothing, so repeated onResume calls do not reopen the
     * document. Only the password retry resets it to null.
     */
    LoadPdfTask mTask = null;
    private CloudFile cloudFile = null;
    /**
     * Null on the first attempt. Set from the password dialog and passed to OpenStream on the
     * retry.
     */
    private String password = null;
    /**
     * Keeps the unsupported-CPU warning to a single showing, even though onResume runs again after
     * each pause.
     */
    private boolean showCPUMessageOnce = false;

    @Override
    protected void onDestroy() {
        L.d("PDFViewActivity", "destroy");
        // Shutdown runs in a fixed order: stop the load task, close the view, then the document,
        // and only then the streams the document reads from. Temporary files are removed here
        // without waiting for the background close.
        if (mTask != null) mTask.cancel(false);
        L.d("PDFViewActivity", "view close");
        if (m_vPDF != null) m_vPDF.close();
        // The document and then the HTTP or file stream are closed on a background thread. Tasks
        // run one at a time, so this waits for a load task that is still parsing. An HTTP close
        // may block on the network, which must not happen on the main thread.
        new StreamClose().execute();
        L.d("PDFViewActivity", "remove temp files");
        L.d("PDFViewActivity", "RemoveTmp");
        Global.RemoveTmp();
        super.onDestroy();
    }

    /**
     * With the same term as last time it moves one hit backward with PDFFind(-1). A new non-empty
     * term starts a fresh search (both flags passed as false), moves forward to the first hit and
     * is remembered. Empty text that differs from str_find does nothing.
     */
    private void onFindPrev() {
        String text = searchText.getText().toString();
        if (str_find != null && text != null && text.compareTo(str_find) == 0) {
            m_vPDF.PDFFind(-1);
        } else if (text != null && text.length() > 0) {
            m_vPDF.PDFFindStart(text, false, false);
            m_vPDF.PDFFind(1);
            str_find = text;
        }
    }

    /**
     * Also called by the text watcher on every edit, so typing "tax" runs fresh searches for "t",
     * "ta" and "tax" in turn. Pressing next afterwards just advances with PDFFind(1). Clearing the
     * field leaves str_find unchanged and searches nothing.
     */
    private void onFindNext() {
        String text = searchText.getText().toString();
        if (str_find != null && text != null && text.compareTo(str_find) == 0) {
            m_vPDF.PDFFind(1);
        } else if (text != null && text.length() > 0) {
            m_vPDF.PDFFindStart(text, false, false);
            m_vPDF.PDFFind(1);
            str_find = text;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The local path extra is read for every item. The openwith and saveaspdf branches read
        // the file from it.
        File file = new File(getIntent().getStringExtra("path"));
        switch (item.getItemId()) {
            case R.id.fulltrust:
                saveFile();
                return true;
            // Cloud-native documents open in the browser editor. Every other file first goes
            // through the secure-view policy check, which may or may not lead to editFile.
            case R.id.editdocument:
                if (GoogleDriveCloudProvider.GOOGLE_REJECT_MIME_TYPES.contains(cloudFile.mimeType)) {
                    String documentType = "";
                    // Maps the MIME type to the editor's path segment. Any type not listed leaves
                    // the segment empty, and that case ends in the toast below.
                    switch (cloudFile.mimeType) {
                        case "application/vnd.google-apps.document":
                            documentType = "document";
                            break;
                        case "application/vnd.google-apps.presentation":
                            documentType = "presentation";
                            break;
                        case "application/vnd.google-apps.spreadsheet":
                            documentType = "spreadsheets";
                            break;
                        case "application/vnd.google-apps.drawing":
                            documentType = "drawings";
                            break;
                        default:
                            break;
                    }
                    if (documentType.length() == 0) {
                        Toast.makeText(this, "This file can not be edited", Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            // Built from the path segment and the file id. For example, a
                            // spreadsheet with id abc ends in "spreadsheets/d/abc/edit".
                            String url = "https://docs.google.com/" + documentType + "/d/" + cloudFile.getFileId() + "/edit";
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(this, "No application can handle this request."
                                    + " Please install a webbrowser", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    checkSecureViewPolicy();
                }
                return true;
            case R.id.openwith:
                // The file goes out as a FileProvider content URI under this authority, so the
                // receiving app reads it through a granted URI rather than a raw file path.
                Uri contentUri = FileProvider.getUriForFile(this, "com.vallavio.pro.fileprovider", file);

                // For cloud-native types, the local file this viewer opened as a PDF is copied
                // beside it as name + ".pdf". The intent then points at the copy and declares
                // application/pdf instead of a type guessed from fileName.
                if (GoogleDriveCloudProvider.GOOGLE_REJECT_MIME_TYPES.contains(cloudFile.mimeType)) {
                    File parentFile = file.getParentFile();
                    File newFile = new File(parentFile, cloudFile.getName() + ".pdf");
                    FileUtil.copyFile(file, newFile);
                    contentUri = FileProvider.getUriForFile(this, "com.vallavio.pro.fileprovider", newFile);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (GoogleDriveCloudProvider.GOOGLE_REJECT_MIME_TYPES.contains(cloudFile.mimeType))
                    intent.setDataAndType(contentUri, "application/pdf");
                else
                    intent.setDataAndType(contentUri, FileUtil.getFileMimeType(fileName));
                // The URI is set both as the intent data and as EXTRA_STREAM.
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                // setFlags replaces any flags already set. The read grant is what lets the target
                // app open the content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    NoAvailAppDialog noAvailAppDialog = NoAvailAppDialog.newInstance(fileName, "Can't open");
                    noAvailAppDialog.show(this, "");
                }
                return true;
            case R.id.saveaspdf:
                // Exports go to an "ncc_export" folder at the external storage root, which is
                // created if it is missing.
                File export = new File(Environment.getExternalStorageDirectory(), "ncc_export");
                if (!export.exists())
                    export.mkdirs();
                String exportFileName = fileName;
                // A cloud-native document has no local original to copy, so the provider is asked
                // to export it. A document becomes .docx, a presentation .pptx, a spreadsheet
                // .xlsx and a drawing .pdf, each with its matching MIME type.
                if (GoogleDriveCloudProvider.GOOGLE_REJECT_MIME_TYPES.contains(cloudFile.mimeType)) {
                    String documentExt = "";
                    String mimeType = "";
                    switch (cloudFile.mimeType) {
                        case "application/vnd.google-apps.document":
                            documentExt = ".docx";
                            mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                            break;
                        case "application/vnd.google-apps.presentation":
                            documentExt = ".pptx";
                            mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                            break;
                        case "application/vnd.google-apps.spreadsheet":
                            documentExt = ".xlsx";
                            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                            break;
                        case "application/vnd.google-apps.drawing":
                            documentExt = ".pdf";
                            mimeType = "application/pdf";
                            break;
                        default:
                            break;
                    }
                    CloudProvider cp = CloudProviderFactory.getCloudProvider(cloudFile);
                    exportFileName = fileName + documentExt;
                    exportedFile = new File(export, exportFileName);
                    final String exportFileNameFinal = exportFileName;
                    final String finalMimeType = mimeType;
                    // The provider export runs on a plain background thread. exportedFile is a
                    // field, so the runnable and the later main-thread callback see the same file.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A FileNotFoundException from opening the output is caught by the
                                // outer try. The inner catches only log, so a failed export shows
                                // the user nothing.
                                FileOutputStream fileOutputStream = new FileOutputStream(exportedFile);
                                try {
                                    cp.exportFile(cloudFile.getFileId(), finalMimeType, fileOutputStream, null);
                                    fileOutputStream.close();
                                    // exportFile is posted to the main looper, and only after the
                                    // provider export and the close both succeeded.
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            exportFile(exportedFile, exportFileNameFinal);
                                        }
                                    });
                                } catch (CloudStorageException e1) {
                                    e1.printStackTrace();
                                } catch (ConnectionException e1) {
                                    e1.printStackTrace();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                } finally {
                                    try {
                                        fileOutputStream.close();
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    // Any earlier export with the same name is deleted and recreated, so the copy
                    // replaces it rather than appending.
                    exportedFile = new File(export, exportFileName);
                    try {
                        exportedFile.delete();
                        exportedFile.createNewFile();
                        FileInputStream inputStream = new FileInputStream(file);
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(exportedFile);
                            try {
                                // Copies in 8 KB chunks until read returns -1. This runs
                                // synchronously on the main thread.
                                byte[] inbuf = new byte[8192];
                                int len;
                                while ((len = inputStream.read(inbuf, 0, inbuf.length)) != -1) {
                                    fileOutputStream.write(inbuf, 0, len);
                                }
                                fileOutputStream.flush();
                            } finally {
                                fileOutputStream.close();
                            }
                        } finally {
                            inputStream.close();
                        }
                        // Called only after both streams are closed by the finally blocks, so
                        // exportFile sees a complete file.
                        exportFile(exportedFile, exportFileName);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            case R.id.print:
                printFile();
                return true;
            default:
                // Unknown ids return false so the menu can pass them on.
                return false;
        }
    }


    /**
     * Shared by the error dialogs in LoadPdfTask: dismissing the message closes the activity.
     */
    DialogInterface.OnClickListener onPromptErrorClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            finish();
        }
    };

    /**
     * This closes the document and then whichever streams LoadPdfTask opened. Each stream close
     * is guarded separately, so a failure in one does not skip the other.
     */
    private class StreamClose extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... id) {
            L.d("PDFViewActivity", "doc close");
            // The document is closed before its streams because it reads through them.
            if (m_doc != null) m_doc.Close();
            L.d("PDFViewActivity", "stream close");
            if (m_Httpstream != null) {
                try {
                    m_Httpstream.close();
                } catch (Throwable e) {
                    L.e("PDFViewActivity", e);
                }
            }
            if (m_FileStream != null) {
                try {
                    m_FileStream.close();
                } catch (Throwable e) {
                    L.e("PDFViewActivity", e);
                }
            }
            return null;
        }
    }

    /**
     * Opens a stream and parses the Document in the background, returning an int code. 0 means
     * success, 1 a failed HTTP open, -100 a failed file open, 255 a cancel seen before parsing.
     * Any other value is what Document.OpenStream returned. onPostExecute turns the code into UI.
     */
    public class LoadPdfTask extends AsyncTask<String, Void, Integer> {
        /**
         * Set by loadPdf before execute. It chooses between an HTTP stream and a file stream.
         */
        public boolean openURL;
        /**
         * Holds the URL or local path passed as the first execute argument.
         */
        public String url;

        protected Integer doInBackground(String... id) {
            url = id[0];
            L.d("PDFViewActivity", "Open Stream " + url);

            int error = 0;
            // A password retry starts a new task, so the streams of the previous attempt are
            // closed before new ones are opened.
            if (m_Httpstream != null) {
                try {
                    m_Httpstream.close();
                } catch (Throwable e) {
                    L.e("PDFViewActivity", e);
                }
                m_Httpstream = null;
            }
            if (m_FileStream != null) {
                try {
                    m_FileStream.close();
                } catch (Throwable e) {
                    L.e("PDFViewActivity", e);
                }
                m_FileStream = null;
            }
            if (openURL) {
                m_Httpstream = new PDFHttpStream();
                // The optional "addtoken" extra is a map of extra request headers attached to the
                // HTTP stream before it opens.
                HashMap<String, String> token = (HashMap<String, String>) getIntent().getSerializableExtra("addtoken");
                if (token != null) {
                    m_Httpstream.extaHeaders = token;
                }
                // If the HTTP stream cannot open, the task returns 1 before the document is
                // touched.
                if (m_Httpstream.open(url)) {
                    error = 0;
                } else error = 1;
                if (error != 0) return error;
                L.d("PDFViewActivity", "Document Open Stream");
                // Cancellation is checked only between opening the stream and parsing. A cancel
                // after this point still lets OpenStream run to completion.
                if (isCancelled()) return 255;
                error = m_doc.OpenStream(m_Httpstream, password);
                L.d("PDFViewActivity", "error code = " + error);
            } else {
                m_FileStream = new PDFFileStream();
                if (m_FileStream.open(url)) {
                    error = 0;
                } else error = -100;
                if (error != 0) return error;
                L.d("PDFViewActivity", "Document Open Stream");
                if (isCancelled()) return 255;
                // Same as the HTTP branch: password is null on the first try and holds the dialog
                // value on a retry.
                error = m_doc.OpenStream(m_FileStream, password);
                L.d("PDFViewActivity", "error code = " + error);
            }
            return error;
        }

        /**
         * The indeterminate progress indicator stays on until a successful open clears it further
         * down. The error paths leave it on.
         */
        protected void onPreExecute() {
            setSupportProgressBarIndeterminateVisibility(true);
        }

        protected void onPostExecute(Integer id) {
            if (!isCancelled()) {
                switch (id) {
                    // -500 and -403 get their own detail strings. Other codes at or below -400 use
                    // the generic case further down.
                    case -500:
                        dialogShowMessage(getString(R.string.dlg_title_error), getString(R.string.message_open_pdf_error_default, "500", getString(R.string.pdf_error_500_details)), onPromptErrorClick);
                        return;
                    case -403:
                        dialogShowMessage(getString(R.string.dlg_title_error), getString(R.string.message_open_pdf_error_default, "403", getString(R.string.pdf_error_403_details)), onPromptErrorClick);
                        return;
                    // Each of the codes -10, -2 and -3 shows a toast and then closes the viewer.
                    case -10:
                        showCentreToast("access denied or invalid file path");
                        finish();
                        return;
                    // -1 asks for a password. OK stores the text, clears mTask so the guard in
                    // loadPdf passes, and starts a new task, which also recreates the view and
                    // closes m_doc. Cancel finishes the activity.
                    case -1: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PDFViewActivity.this);
                        builder.setMessage("Enter the password for this PDF file");
                        final EditText input = new EditText(PDFViewActivity.this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        input.setLayoutParams(lp);
                        builder.setView(input);

                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                password = input.getText().toString();
                                mTask = null;
                                loadPdf();
                            }
                        });
                        builder.setNegativeButton(com.radaee.viewlib.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        // The dialog is not cancelable, so the user must choose OK or cancel.
                        builder.setCancelable(false);
                        builder.create().show();
                    }
                    return;
                    case -2:
                        showCentreToast("unknown encryption");
                        finish();
                        return;
                    case -3:
                        showCentreToast("damaged or invalid format");
                        finish();
                        return;
                    case 0:
                        break;
                    // Codes at or below -400 show the generic error with the sign dropped, for
                    // example -404 shows "404". Codes above -400 but not handled above, such as 1
                    // or -100, close the activity without a message.
                    default:
                        if (id <= -400) {
                            dialogShowMessage(getString(R.string.dlg_title_error), getString(R.string.message_open_pdf_error_default, String.valueOf(-id), ""), onPromptErrorClick);
                            return;
                        } else {
                            finish();
                            return;
                        }
                }
                L.d("PDFViewActivity", "open doc");
                // On success the reader opens the document first. Then the wait layout is hidden
                // and the view is added to the now-visible content layout.
                m_vPDF.open(m_doc);
                L.d("PDFViewActivity", "setContentView");
                waitLayout.setVisibility(View.GONE);
                pdfLayout.setVisibility(View.VISIBLE);
                pdfLayout.addView(m_vPDF);
                setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    }

    /**
     * Hides the share button when hasIdentityForTS finds no identity.
     */
    private void checkExternalFileForTS(FrameLayout shareLayout) {
        Identity identity = hasIdentityForTS();
        if (identity == null)
            shareLayout.setVisibility(View.GONE);
    }

    /**
     * loadPdf runs on every resume, but the mTask guard limits it to the first successful start.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            loadPdf();
        } catch (Throwable t) {
            if (!showCPUMessageOnce) {
                showCPUMessageOnce = true;
                if (getIntent().hasExtra("url"))
                    moreLayout.setVisibility(View.GONE);
                waitLayout.setVisibility(View.GONE);
                MessageDialogFragment dlg = MessageDialogFragment.newInstance("Warning", "The PDF viewer does not support this CPU architecture. You can open this file in another app or export it");
                dlg.setmOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        menuPopupHelper.show();
                    }
                });
                dlg.setCancelable(false);
                dlg.show(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfview);

        // The CloudFile from the "param file" extra is used right away by the menu setup below and
        // by most later actions.
        cloudFile = getIntent().getParcelableExtra("param file");
        pdfLayout = (LinearLayout)findViewById(R.id.layoutContent);
        pdfLayout.setVisibility(View.GONE);
        waitLayout = (LinearLayout)findViewById(R.id.layoutProgressbar);
        moreBtn = (Button)findViewById(R.id.buttonMore);
        moreLayout = (FrameLayout)findViewById(R.id.layoutMore);

        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuPopupHelper.show();
            }
        });

        popup = new PopupMenu(this, moreBtn);
        popup.setOnMenuItemClickListener(this);
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.save_menu, popup.getMenu());
        // Edit is offered only for cloud-native types. Full trust is hidden for exactly those
        // types.
        if (!GoogleDriveCloudProvider.GOOGLE_REJECT_MIME_TYPES.contains(cloudFile.mimeType)) {
            popup.getMenu().findItem(R.id.editdocument).setVisible(false);
        }
        if (GoogleDriveCloudProvider.GOOGLE_REJECT_MIME_TYPES.contains(cloudFile.mimeType)) {
            popup.getMenu().findItem(R.id.fulltrust).setVisible(false);
        }
        // Print is hidden below Lollipop and for URL documents, because printFile reads the local
        // "path" extra.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || getIntent().hasExtra("url")) {
            popup.getMenu().findItem(R.id.print).setVisible(false);
        }

        // The popup is wrapped in a MenuPopupHelper so its icons can be forced to show. The more
        // button and the CPU warning both show the helper, not the popup itself.
        menuPopupHelper = new MenuPopupHelper(this,
                (MenuBuilder) popup.getMenu(), moreBtn, true,
                android.support.design.R.attr.actionOverflowMenuStyle);
        menuPopupHelper.setForceShowIcon(true);

        // Derived once from the CloudFile and reused as the toolbar title, the export name and the
        // input to MIME-type lookup.
        fileName = FileUtil.modifyFileName(cloudFile);

        Intent intent = getIntent();
        if (intent != null) {
            // The EXTRA_STREAM URI is stored in the inherited uri field.
            uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        TextView toolbarTitle = (TextView)findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(fileName);

        Button backBtn = (Button)findViewById(R.id.buttonToolbarBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button shareBtn = (Button)findViewById(R.id.buttonToolbarShare);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Files with a non-empty id without the "external_" marker go through the token
                // check for trusted sharing. External or id-less files first pick an identity and
                // then open TSForExternalFilesActivity with it.
                if (cloudFile.getFileId() != null && cloudFile.getFileId().length() != 0 && !cloudFile.getFileId().contains("external_"))
                    preSendRequestToCheckToken(cloudFile, "action_trusted_shared", null);
                else {
                    pickIdentityForTS(new HandleFileActivity.PickIdentity() {
                        @Override
                        public void onSelected(Identity identity) {
                            TSForExternalFilesActivity.start(PDFViewActivity.this, cloudFile, identity.getIdentityId());
                        }
                    });
                }
            }
        });

        FrameLayout shareLayout = (FrameLayout)findViewById(R.id.layoutToolbarShare);
        if (cloudFile != null) {
            // For files with an id, share and full trust are hidden when the provider's type title
            // matches MYSHARES or SHAREDWITHME. Id-less files instead depend on having an identity
            // for trusted sharing.
            if (cloudFile.getFileId() != null && cloudFile.getFileId().length() != 0) {
                CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(cloudFile);
                if (cloudProvider != null && (cloudProvider.getCloudProviderType().getTitle().equals(CloudProviderType.MYSHARES.getTitle()) || cloudProvider.getCloudProviderType().getTitle().equals(CloudProviderType.SHAREDWITHME.getTitle()))
                        && cloudFile.getFileId() != null && cloudFile.getFileId().length() != 0 && !cloudFile.getFileId().contains("external_")) {
                    shareLayout.setVisibility(View.GONE);
                    popup.getMenu().findItem(R.id.fulltrust).setVisible(false);
                }
            } else
                checkExternalFileForTS(shareLayout);
            // Offline-folder files lose both the share button and the more menu, whatever was
            // decided above.
            if (cloudFile.isFolderOffline) {
                shareLayout.setVisibility(View.GONE);
                moreLayout.setVisibility(View.GONE);
            }
        } else
            checkExternalFileForTS(shareLayout);

        searchText = (EditText)findViewById(R.id.search_text);
        // Search is live: every edit toggles the clear button and runs onFindNext.
        searchText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    clearBtn.setVisibility(View.VISIBLE);
                } else {
                    clearBtn.setVisibility(View.INVISIBLE);
                }
                onFindNext();
            }
        });
        isSearchFieldShown = false;
        final FrameLayout layout = (FrameLayout)findViewById(R.id.search_layout);
        final LinearLayout searchLayout = (LinearLayout)findViewById(R.id.layout_search);
        clearBtn = (Button)findViewById(R.id.btn_clear);
        clearBtn.setVisibility(View.INVISIBLE);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher, which hides the clear button and searches
                // nothing. The view is then asked to redraw.
                searchText.setText("");
                m_vPDF.OnPDFInvalidate(false);
            }
        });
        Button searchTopBtn = (Button)findViewById(R.id.search_top_button);
        searchTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing the bar focuses the field and requests the keyboard. Hiding it closes
                // the keyboard using the field's window token.
                isSearchFieldShown = !isSearchFieldShown;
                searchLayout.setVisibility(isSearchFieldShown ? View.VISIBLE : View.GONE);
                if (isSearchFieldShown) {
                    searchText.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(),0);
                }
            }
        });
        searchLayout.setVisibility(View.GONE);
        LinearLayout previousLayout = (LinearLayout)findViewById(R.id.previous_label);
        previousLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFindPrev();
            }
        });
        LinearLayout nextLayout = (LinearLayout)findViewById(R.id.next_label);
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFindNext();
            }
        });
        L.d("PDFViewActivity", "onCreate");
    }

    /**
     * Runs only when no task is pending. Global.Init comes before the controller is built, and
     * m_doc is closed so every attempt, including a password retry, starts from a closed document.
     * A "url" extra takes priority over "path" and also hides the more menu.
     */
    private void loadPdf() {
        if (mTask == null) {
            L.d("PDFViewActivity", "loadPdf");
            Global.Init(this);
            m_vPDF = new PDFReaderController(this);
            m_doc.Close();
            boolean openURL = true;
            String url;
            if (getIntent().hasExtra("url")) {
                url = getIntent().getStringExtra("url");
                moreLayout.setVisibility(View.GONE);
            } else {
                openURL = false;
                url = getIntent().getStringExtra("path");
            }
            mTask = new LoadPdfTask();
            L.d("PDFViewActivity", "start open task");
            mTask.openURL = openURL;
            // AsyncTask.execute runs tasks one at a time, so this task and StreamClose never
            // overlap.
            mTask.execute(url);
        }
    }

    /**
     * Handles share, edit and home. Anything else goes to the superclass, and its result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.share:
                preSendRequestToCheckToken(cloudFile, "action_trusted_shared", null);
                break;
            case R.id.editdocument:
                checkSecureViewPolicy();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Follows the folder policy's recovery key to an identity, then its id to an organization
     * policy, then that policy's "enforce-secure-view-mobile" rule. A missing link at any step
     * goes straight to editing. parseBoolean is case-insensitive, so "TRUE" enforces and any other
     * value does not.
     */
    private void checkSecureViewPolicy() {
        FolderPolicy folderPolicy = cloudFile.getProperties().getParsedPolicy();
        if (folderPolicy == null) {
            secureViewIsNotEnforcedByPolicy();
        } else {
            IdentityService service = IdentityService.from(this);
            Identity idenitty = service.getIdentityByRecoveryKey(folderPolicy.recoveryKeyID);
            if (idenitty != null) {
                String orgIdentityID = idenitty.getIdentityId();
                if (orgIdentityID != null) {
                    OrganizationPolicy organizationPolicy = organizationPolicyManager.getOrganizationPolicy(orgIdentityID);
                    if (organizationPolicy != null) {
                        OrganizationRule organizationRule = organizationPolicy.getCorporate().getRule("enforce-secure-view-mobile");
                        boolean enforce = Boolean.parseBoolean(organizationRule.getValue());
                        boolean canOverride = organizationRule.getCanOverride();
                        if (!enforce) {
                            secureViewIsNotEnforcedByPolicy();
                        } else if (canOverride) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(PDFViewActivity.this);
                            builder.setMessage(getString(R.string.securePolicyIsEnforcedOverride));
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    secureViewIsNotEnforcedByPolicy();
                                }
                            });
                            builder.setNegativeButton(R.string.no, null);
                            builder.create().show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(PDFViewActivity.this);
                            builder.setMessage(getString(R.string.securePolicyIsEnforcedNotOverride));
                            builder.setNeutralButton(com.radaee.viewlib.R.string.ok, null);
                            builder.create().show();
                        }
                    } else {
                        // No policy - go ahead
                        secureViewIsNotEnforcedByPolicy();
                    }
                } else {
                    secureViewIsNotEnforcedByPolicy();
                }
            } else {
                secureViewIsNotEnforcedByPolicy();
            }
        }
    }

    /**
     * Shows the inherited progress bar if there is one, then passes the local path, display name,
     * CloudFile and optional "param comment" extra to editFile.
     */
    private void secureViewIsNotEnforcedByPolicy() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        File file = new File(getIntent().getStringExtra("path"));
        String comment = getIntent().getStringExtra("param comment");
        editFile(file, fileName, cloudFile, comment);
    }

    @Override
    protected void verifyIdentityDialog(String action, String filePath, CloudFile file, FileDownloadMode fileDownloadMode, boolean ownership) {
        // No dialog is shown here: the call goes straight to decryptFile, with the mail flag true
        // only for FileDownloadMode.MAIL and the last argument always false.
        decryptFile(filePath, file, fileDownloadMode == FileDownloadMode.MAIL, false);
    }

    private void printFile() {
        // Re-reads the CloudFile from the intent into a local that shadows the field, only to
        // derive the job name.
        CloudFile cloudFile = getIntent().getParcelableExtra("param file");

        String jobName = FileUtil.modifyFileName(cloudFile);

        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);

        // The adapter streams the file at the "path" extra. The print attributes are left at their
        // defaults.
        PrintDocumentAdapter printAdapter = new PdfDocumentAdapter(this, getIntent().getStringExtra("path"), jobName);

        // Create a print job with name and adapter instance
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }

    /**
     * The file is already a PDF, so the adapter sends its bytes to the print framework unchanged
     * instead of rendering pages.
     */
    public class PdfDocumentAdapter extends PrintDocumentAdapter {
        Context context = null;
        String pathName = "";
        String fileName = "";

        public PdfDocumentAdapter(Context ctx, String pathName, String fileName) {
            this.context = ctx;
            this.pathName = pathName;
            this.fileName = fileName;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle extras) {
            // With an unknown page count, the framework treats the document as needing no
            // pagination here. The layout is reported as changed whenever the new attributes
            // differ from the old ones, which prompts a fresh write.
            if (cancellationSignal.isCanceled()) {
                layoutResultCallback.onLayoutCancelled();
            } else {
                PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(fileName);
                builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();
                layoutResultCallback.onLayoutFinished(builder.build(), !newAttributes.equals(oldAttributes));
            }
        }

        /**
         * Ignores the requested pageRanges: it copies the whole file in 16 KB chunks and reports
         * ALL_PAGES. The loop stops at end of file or on cancel, and the result is reported as
         * cancelled or finished.
         */
        @Override
        public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor parcelFileDescriptor, CancellationSignal cancellationSignal, WriteResultCallback writeResultCallback) {

            InputStream input = null;
            OutputStream output = null;
            try {
                File file = new File(pathName);
                input = new FileInputStream(file);
                output = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                byte[] buf = new byte[16384];
                int size;
                while ((size = input.read(buf)) >= 0 && !cancellationSignal.isCanceled()) {
                    output.write(buf, 0, size);
                }
                if (cancellationSignal.isCanceled())
                    writeResultCallback.onWriteCancelled();
                else
                    writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (Exception e) {
                // Any exception, including a missing file, is reported as a failed write with its
                // message. Errors from closing the streams are dropped.
                writeResultCallback.onWriteFailed(e.getMessage());
            } finally {
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
