/*
 * Runs one fingerprint scan at a time and shows its state in a status text view. startListening
 * begins a scan with a fresh CancellationSignal. The sensor callbacks then write hint, help,
 * failure or success text and report success or hard errors to the Callback. stopListening cancels
 * the scan and sets a flag, so the error the cancellation raises is neither shown nor reported.
 */
package com.vallavio.ui.fingerprint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavio.R;

/**
 * Listens to the fingerprint sensor and shows the state of the scan in the status text.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    public interface Callback {
        void onAuthenticated();

        void onError();
    }

    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final Callback mCallback;
    private CancellationSignal mCancellationSignal;
    /**
     * Set by stopListening so the cancellation error it causes is ignored. It is reset on every
     * startListening.
     */
    private boolean mSelfCancelled;

    public FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView errorTextView, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    public boolean isFingerprintAuthAvailable() {
        // Needs a manager, detected hardware and at least one enrolled finger. Otherwise
        // startListening silently does nothing.
        return mFingerprintManager != null && mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    @SuppressWarnings("MissingPermission")
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        // Flags are 0, and a null handler means callbacks arrive on the main looper.
        mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
        mErrorTextView.setText(R.string.ui_fingerprint_hint);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            // Nulled so a second stopListening does nothing.
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!mSelfCancelled) {
            mErrorTextView.setText(errString);
            mCallback.onError();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        mErrorTextView.setText(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        mErrorTextView.setText(R.string.ui_fingerprint_not_recognized);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        mErrorTextView.setText(R.string.ui_fingerprint_success);
        // The icon is switched to its activated state to mark the match.
        mIcon.setActivated(true);
        mCallback.onAuthenticated();
    }
}
