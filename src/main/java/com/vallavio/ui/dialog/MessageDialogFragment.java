/*
 * Shows a dialog with a title, a message and an OK button, with the text taken from the fragment
 * arguments set in newInstance. The OK handler forwards to a listener set after creation. Because
 * that listener is not stored in the arguments, the instance is retained.
 */
package com.vallavio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.vallavio.R;
import com.vallavio.ui.dialog.base.BaseDialogFragment;

/**
 * Title, message and one OK button. The optional click listener hears the OK press.
 */
public class MessageDialogFragment extends BaseDialogFragment {

    /**
     * Held only in memory, not in the arguments, so it is lost if the fragment is recreated
     * instead of retained.
     */
    private DialogInterface.OnClickListener mOnClickListener;

    public static MessageDialogFragment newInstance(String title, String message) {
        MessageDialogFragment dlg = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", message);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the click listener over configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog returned by the super call is discarded; only the one built here is used.
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getTitle());
        builder.setMessage(getMessage());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(dialog, which);
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clears the dismiss message of the retained fragment's dialog, so destroying the view
            // does not also dismiss the dialog.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void setmOnClickListener(DialogInterface.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void show(Context context) {
        // Always uses the same tag, so every message dialog is shown under one fragment tag.
        super.show(context, "MessageDialogFragment");
    }
}
