/*
 * Contract the confirmation manager uses to show a prompt that reports through a listener, and to
 * hide that prompt when the presenter is detached.
 */
package com.vallavio.privacypolicy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface UserConfirmationPresenter {
    void showUserConfirmationPrompt(@Nullable CharSequence title, @NonNull CharSequence message, @Nullable UserConfirmationDialogListener listener);

    void hideUserConfirmationPrompt();
}
