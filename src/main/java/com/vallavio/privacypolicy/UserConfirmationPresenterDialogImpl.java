/*
 * Shows an AlertDialog with yes and no buttons and routes every way it can close into a single
 * answer for the listener. One click listener serves both buttons, and the dismiss listener feeds
 * it BUTTON_NEGATIVE; a flag shared by both lets only the first answer count. The presenter holds
 * at most one dialog, and showing a new one first dismisses the previous one.
 */
package com.vallavio.privacypolicy;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.vallavio.R;

/**
 * Asks the user a yes/no question in a dialog and reports the answer to the listener once.
 * Closing the dialog any other way counts as "no".
 */
public class UserConfirmationPresenterDialogImpl implements UserConfirmationPresenter {

    private final Context context;
    private AlertDialog dialog;

    public UserConfirmationPresenterDialogImpl(Context context) {
        this.context = context;
    }

    @Override
    public void showUserConfirmationPrompt(@Nullable CharSequence title, @NonNull CharSequence message, @Nullable final UserConfirmationDialogListener listener) {
        // Dismissing the old dialog fires its dismiss listener, so an earlier prompt still waiting
        // is answered "no" before the new one appears.
        hideUserConfirmationPrompt();
        // A one-element array so the anonymous listeners can change it; each prompt gets its own.
        final boolean[] answered = {false};
        final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                answer(which == DialogInterface.BUTTON_POSITIVE);
            }

            private void answer(boolean confirmed) {
                if (!answered[0]) {
                    answered[0] = true;
                    if (listener != null) {
                        listener.confirm(confirmed);
                    }
                }
            }
        };
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ui_yes, onClick)
                .setNegativeButton(R.string.ui_no, onClick)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        // A button click also dismisses the dialog, so this runs after every yes
                        // or no as well; the flag turns that second call into a no-op.
                        onClick.onClick(d, DialogInterface.BUTTON_NEGATIVE);
                    }
                })
                .create();
        dialog.show();
    }

    @Override
    public void hideUserConfirmationPrompt() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
