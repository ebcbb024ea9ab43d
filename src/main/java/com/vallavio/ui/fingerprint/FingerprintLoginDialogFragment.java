package com.vallavio.ui.fingerprint;

/**
 * Fingerprint prompt of the login dialog: a recognised finger is the whole check (the stored
 * password is then used), unlike the PIN variant, which also compares the central PIN.
 */
public class FingerprintLoginDialogFragment extends FingerprintAuthenticationDialogFragment {

    @Override
    public void onAuthenticated() {
        if (callback != null) {
            callback.onSuccess();
        }
        dismiss();
    }
}
