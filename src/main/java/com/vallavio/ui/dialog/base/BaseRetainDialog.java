package com.vallavio.ui.dialog.base;

import android.content.DialogInterface;
import android.os.Bundle;

import com.vallavio.ui.dialog.NccDialogFragment;

/**
 * Dialog whose instance is kept over configuration changes (subclasses call setRetainInstance)
 * and which reports its outcome through a DialogCallback. Title and message live in the
 * arguments under "title" and "message".
 */
public abstract class BaseRetainDialog extends NccDialogFragment {

    public interface DialogCallback {
        void onOkay(String value);

        void onCancel(String value);
    }

    protected DialogCallback mCallback;

    /**
     * The value handed to the callback when the subclass has no input of its own.
     */
    protected String defaultValue;

    /**
     * Negative button: tells the callback and closes the dialog.
     */
    protected DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mCallback != null) {
                mCallback.onCancel(defaultValue);
            }
            dismiss();
        }
    };

    public void setmCallback(DialogCallback callback) {
        mCallback = callback;
    }

    /**
     * Stores title and message as the arguments of this dialog.
     */
    protected void createArg(String title, String message) {
        Bundle args = getArgs();
        args.putString("title", title);
        args.putString("message", message);
        setArguments(args);
    }

    /**
     * Never null: missing arguments are created, so writes to the bundle persist.
     */
    protected Bundle getArgs() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    @Override
    public void onDestroyView() {
        // A retained dialog would otherwise be dismissed by its own dismiss message on rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
