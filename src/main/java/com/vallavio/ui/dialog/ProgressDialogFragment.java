/*
 * Builds an indeterminate progress dialog from the title and message this fragment provides. The
 * title is set only when getTitle() returns one.
 */
package com.vallavio.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.vallavio.ui.dialog.base.BaseDialogFragment;
import com.vallavio.ui.widget.AppCompatProgressDialog;

/**
 * Spinner with an optional title and a message; a cancel goes to the listener set with
 * setOnCancelListener.
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    /**
     * Title and message go into the fragment arguments under "title" and "msg", so they are
     * restored when the system recreates the fragment.
     */
    public static ProgressDialogFragment newInstance(String title, String message) {
        ProgressDialogFragment dlg = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", message);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        AppCompatProgressDialog dialog = new AppCompatProgressDialog(getActivity());
        if (getTitle() != null) {
            dialog.setTitle(getTitle());
        }
        dialog.setMessage(getMessage());
        // Indeterminate because no progress value is ever supplied.
        dialog.setIndeterminate(true);
        // A tap outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
