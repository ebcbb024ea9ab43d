/*
 * Shows a dialog that cannot be dismissed by back press or outside touch, asking the user to
 * uninstall the package named in the URI below. Its positive button starts the system uninstall
 * flow for that package. The negative button depends on the flag given to newInstance: from the
 * login screen it finishes the host activity, otherwise it only closes the dialog.
 */
package com.vallavio.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.vallavio.R;

public class UninstallOldNccDialogFragment extends DialogFragment {

    /**
     * ACTION_DELETE takes the target app as a package: URI.
     */
    private static final Uri URI_PACKAGE_OLD_NCC = Uri.parse("package:com.vallavio");

    public static UninstallOldNccDialogFragment newInstance(boolean fromLoginScreen) {
        UninstallOldNccDialogFragment f = new UninstallOldNccDialogFragment();
        Bundle args = new Bundle(1);
        args.putBoolean("mode", fromLoginScreen);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final boolean fromLoginScreen = getArguments().getBoolean("mode");
        AlertDialog alert = prepareNegativeButton(fromLoginScreen, new AlertDialog.Builder(getActivity()))
                .setMessage(fromLoginScreen ? R.string.uninstall_old_ncc_from_login : R.string.uninstall_old_ncc_from_other)
                .setPositiveButton(R.string.ncc, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent uninstallOldNcc = prepareUninstallIntent();
                        startActivity(uninstallOldNcc);
                    }
                })
                .create();
        alert.setCanceledOnTouchOutside(false);
        // Together with the outside-touch setting above, this blocks the back button too, so the
        // dialog ends only through one of its buttons.
        setCancelable(false);
        return alert;
    }

    private AlertDialog.Builder prepareNegativeButton(boolean fromLoginScreen, AlertDialog.Builder dialogBuilder) {
        if (fromLoginScreen) {
            dialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
        } else {
            // A null listener leaves only the dialog's own dismissal on click.
            dialogBuilder.setNegativeButton(com.radaee.viewlib.R.string.cancel, null);
        }
        return dialogBuilder;
    }

    private Intent prepareUninstallIntent() {
        return new Intent(Intent.ACTION_DELETE, URI_PACKAGE_OLD_NCC);
    }
}
