/*
 * Spinner progress dialog with a title, a message and a Cancel button, taking its text from the
 * arguments newInstance sets. Tapping Cancel notifies the registered callback, if any, and then
 * dismisses through NccDialogFragment, which waits while the host is paused.
 */
package com.vallavio.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.vallavio.ui.widget.AppCompatProgressDialog;
import com.vallavio.R;

public class SearchProgressDialog extends NccDialogFragment {

    public interface SearchProgressDialogCallback {
        public void onCancel();    }

    private SearchProgressDialogCallback callback;
    public void setCallback(SearchProgressDialogCallback callback){
        this.callback=callback;
    }

    /**
     * The public no-argument constructor lets the framework recreate the fragment. Its state
     * travels in the arguments.
     */
    public SearchProgressDialog(){

    }

    /**
     * Create a new instance with the given title and message.
     */
    public static SearchProgressDialog newInstance(String title, String message) {
        SearchProgressDialog dlg = new SearchProgressDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base result is thrown away, and a new dialog is built below.
        super.onCreateDialog(savedInstanceState);

        AppCompatProgressDialog mDownloadFileProgressDialog = new AppCompatProgressDialog(getActivity());
        mDownloadFileProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // getArguments must be non-null here, so instances have to come from newInstance.
        mDownloadFileProgressDialog.setTitle(getArguments().getString("title"));
        mDownloadFileProgressDialog.setMessage(getArguments().getString("message"));
        mDownloadFileProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(callback!=null){
                            callback.onCancel();
                        }
                        // The callback is notified first, then the dialog is dismissed.
                        SearchProgressDialog.this.dismiss();
                    }
                });

        return mDownloadFileProgressDialog;
    }

    public void show(Context context) {
        super.show(context, "PromptDialogFragment");
    }

}
