/*
 * Offers rename, replace or cancel when a name clashes, and reports the choice through the
 * ConflictCallback set with setmCallback. The arguments hold the title, the message and an
 * optional "no replace" flag that drops the replace button. Every button calls the callback, if
 * one is set, and then dismisses. Cancel and the back key both end in onCancel.
 */
package com.vallavio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.vallavio.R;
import com.vallavio.ui.dialog.base.BaseRetainDialog;

/**
 * Asked when the target already holds an item of the same name: keep both (rename), replace the
 * existing one, or cancel. The "no replace" variant offers only rename and cancel.
 */
public class ResolveConflictDialog extends BaseRetainDialog {

    public interface ConflictCallback {
        void onRenameSelected();

        void onReplaceSelected();

        void onCancel();
    }

    /**
     * Kept apart from the base class's DialogCallback. setmCallback here is an overload taking a
     * ConflictCallback, so the base mCallback is never set by this class.
     */
    private ConflictCallback mConflictCallback;

    public static ResolveConflictDialog newInstance(String title, String message) {
        ResolveConflictDialog dialog = new ResolveConflictDialog();
        dialog.createArg(title, message);
        return dialog;
    }

    /**
     * The flag is written after createArg, so it lands in the same arguments bundle that getArgs
     * returns.
     */
    public static ResolveConflictDialog newInstanceNoReplace(String title, String message) {
        ResolveConflictDialog dialog = newInstance(title, message);
        dialog.getArgs().putBoolean("no replace", true);
        return dialog;
    }

    public void setmCallback(ConflictCallback callback) {
        mConflictCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its callback are retained across configuration changes. The base
        // onDestroyView clears the dismiss message for retained dialogs.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArgs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("title"));
        builder.setMessage(args.getString("message"));
        builder.setPositiveButton(R.string.ui_rename, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mConflictCallback != null) {
                    mConflictCallback.onRenameSelected();
                }
                dismiss();
            }
        });
        // Defaults to false, so a plain newInstance shows all three buttons.
        if (!args.getBoolean("no replace", false)) {
            builder.setNeutralButton(R.string.ui_replace, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mConflictCallback != null) {
                        mConflictCallback.onReplaceSelected();
                    }
                    dismiss();
                }
            });
        }
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Routes the negative button through onCancel, so it reports the same way as a
                // back-key cancel.
                ResolveConflictDialog.this.onCancel(dialog);
                dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The super call keeps DialogFragment's own cancel handling before the callback is told.
        super.onCancel(dialog);
        if (mConflictCallback != null) {
            mConflictCallback.onCancel();
        }
    }

    public void show(Context context) {
        super.show(context, "ResolveConflictDialog");
    }
}
