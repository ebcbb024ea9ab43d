/*
 * A variant of the file progress dialog for folder operations. It always shows a cancel button,
 * ignores touches outside the dialog, and turns off instance retention when the dialog is built.
 * Cancellation uses the inherited listeners, so the host activity receives onStopProcess with the
 * id and bundle given to the factory.
 */
package com.vallavio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.vallavio.ui.widget.AppCompatProgressDialog;
import com.vallavio.util.L;
import com.vallavio.R;

public class FolderOperationProgressDialog extends FileProgressDialog {
    public static FolderOperationProgressDialog newInstance(int id, String title, String message, Bundle obj) {
        FolderOperationProgressDialog dlg = new FolderOperationProgressDialog();
        Bundle args = new Bundle();
        args.putString("msg", message);
        args.putString("title", title);
        args.putBundle("bundle", obj);
        args.putInt("progress", 0);
        args.putInt("id", id);
        dlg.setArguments(args);
        L.d("FolderOperationProgressDialog","newInstance");
        return dlg;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArgs();
        if (args == null) {
            return null;
        }

        AppCompatProgressDialog mProgressDialog = new AppCompatProgressDialog(getActivity());
        // Passes a null number format so no count text is set on the bar.
        mProgressDialog.setProgressNumberFormat(null);
        // horizontal bar style
        mProgressDialog.setProgressStyle(1);
        mProgressDialog.setTitle(args.getString("title"));
        mProgressDialog.setMessage(args.getString("msg"));
        mProgressDialog.setCancelable(true);
        // Outside touches are ignored, but back still cancels because the dialog stays cancelable.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), onCancelListener);
        mProgressDialog.setOnCancelListener(onCancelDialogListener);
        mProgressDialog.setProgress(args.getInt("progress", 0));
        L.d("FolderOperationProgressDialog","onCreateDialog");
        // Runs after the inherited onCreate enabled retention, so from here on this fragment is
        // not retained across configuration changes.
        setRetainInstance(false);

        return mProgressDialog;
    }

    @Override
    public void show(Context context) {
        super.show(context, "FolderOperationProgressDialog");
    }
}
