/*
 * Two-button prompt built on BaseRetainDialog. newInstance stores the title and message through
 * createArg, and onCreateDialog reads them back with getArgs to build an AlertDialog. OK passes
 * defaultValue to mCallback, if one is set, and then dismisses. Cancel uses the inherited onCancel
 * listener, and back or outside taps may also close the prompt.
 */
package com.vallavio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.R;

public class PromptDialogFragment extends BaseRetainDialog {

    public static PromptDialogFragment newInstance(String title, String message) {
        PromptDialogFragment dialog = new PromptDialogFragment();
        dialog.createArg(title, message);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArgs();
        Dialog dlg = null;

        // With no stored arguments, a null dialog is returned.
        if (args != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(args.getString("title"));
            builder.setMessage(args.getString("message"));
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, onCancel);
            builder.setPositiveButton(R.string.ok, onOkey);

            dlg = builder.create();
        }

        return dlg;
    }

    DialogInterface.OnClickListener onOkey = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            if(mCallback != null) {
                // mCallback and defaultValue are inherited fields. The callback runs before
                // dismiss.
                mCallback.onOkay(defaultValue);
            }
            PromptDialogFragment.this.dismiss();
        }
    };

    public void show(Context context) {
        super.show(context, "PromptDialogFragment");
    }
}
