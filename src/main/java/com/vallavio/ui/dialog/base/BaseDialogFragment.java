/*
 * Holds a dialog's title and message across recreation. onCreateDialog reads them from the
 * arguments under "title" and "msg", and saved state replaces them on restore. Subclasses read
 * them through getTitle and getMessage, and cancel events go to an optional listener after the
 * superclass handles them.
 */
package com.vallavio.ui.dialog.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.vallavio.ui.dialog.NccDialogFragment;

public class BaseDialogFragment extends NccDialogFragment {

    protected DialogInterface.OnCancelListener mOnCancelListener;

    private static final String KEY_STATE_TITLE = "KEY_STATE_TITLE";
    private static final String KEY_STATE_MESSAGE = "KEY_STATE_MESSAGE";

    private String mTitle;
    private String mMessage;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();

        if (args != null) {
            mTitle = args.getString("title");
            mMessage = args.getString("msg");

            // Saved values take priority over arguments, but only when arguments exist. With null
            // arguments both fields stay null, even on restore.
            if (savedInstanceState != null) {
                mTitle = savedInstanceState.getString(KEY_STATE_TITLE);
                mMessage = savedInstanceState.getString(KEY_STATE_MESSAGE);
            }
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_STATE_TITLE, mTitle);
        outState.putString(KEY_STATE_MESSAGE, mMessage);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // The listener is optional; when it is null, only the superclass handles the cancel.
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        mOnCancelListener = onCancelListener;
    }

    protected String getTitle() {
        return mTitle;
    }

    protected String getMessage() {
        return mMessage;
    }
}
