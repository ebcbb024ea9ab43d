/*
 * Shows a fingerprint login dialog whose helper listens for a fingerprint only between onResume
 * and onPause, using the crypto object set before the dialog resumed. A recognised fingerprint is
 * not accepted on its own. It triggers a centralized PIN request, and when that request finishes
 * the locally stored PIN is compared with the PIN kept for fingerprint login. A match reports
 * success to the callback. A mismatch or any request error turns fingerprint login off in local
 * storage and reports failure. The dialog dismisses itself after every request outcome, while
 * Cancel dismisses it without calling the callback.
 */
package com.vallavio.ui.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;

public class FingerprintAuthenticationDialogFragment extends DialogFragment
        implements FingerprintUiHelper.Callback {

    private InputMethodManager mInputMethodManager;
    private SharedPreferences mSharedPreferences;

    /**
     * Reports the result of the PIN check that follows a recognised fingerprint, not the
     * fingerprint scan itself; cancelling the dialog calls neither method.
     */
    public interface FingerprintAuthenticationCallback {

        void onSuccess();

        void onFail();
    }

    /**
     * Stays null if setCallback is never called, so each use below checks for null first.
     */
    protected FingerprintAuthenticationCallback callback;

    protected Button mCancelButton;
    private View mFingerprintContent;

    /**
     * Handed unchanged to the helper on every resume; it is null when setCryptoObject was not
     * called.
     */
    private FingerprintManager.CryptoObject mCryptoObject;
    private FingerprintUiHelper mFingerprintUiHelper;

    public void setCallback(FingerprintAuthenticationCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets the crypto object to be passed in when authenticating with fingerprint.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes preserves the callback and crypto
        // object, which are held only in fields and not in the arguments or saved state.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle("Login");
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        mCancelButton = (Button) v.findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mFingerprintContent = v.findViewById(R.id.fingerprint_container);
        // The helper gets the system fingerprint service, the icon and status views, and this
        // fragment as its callback, so it drives onAuthenticated and onError below.
        mFingerprintUiHelper = new FingerprintUiHelper(
                getActivity().getSystemService(FingerprintManager.class),
                (ImageView) v.findViewById(R.id.fingerprint_icon),
                (TextView) v.findViewById(R.id.fingerprint_status), this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starting here and stopping in onPause means the sensor is listened to only while the
        // dialog is in the foreground, and each return to the foreground starts a new session.
        mFingerprintUiHelper.startListening(mCryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFingerprintUiHelper.stopListening();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mInputMethodManager = context.getSystemService(InputMethodManager.class);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onAuthenticated() {
        // A matching fingerprint only starts the PIN comparison; success is decided after the
        // request below finishes.
        checkPin();
    }

    /**
     * Helper errors leave the dialog open, so the user can still press Cancel.
     */
    @Override
    public void onError() {
    }

    private void checkPin() {
        NccApplication.getRequestManager().execute(CloudProviderRequestFactory.getCentralizePin(), new RequestManager.RequestListener() {
            @Override
            public void onRequestFinished(Request request, Bundle resultData) {
                String pin = LocalStorage.getInstance().getPin();
                String pinFingerPrint = LocalStorage.getInstance().getPinFingerPrint();

                if (pin.equals(pinFingerPrint)) {
                    if (callback != null)
                        callback.onSuccess();
                } else {
                    // Fingerprint login is turned off before onFail runs, so the flag is already
                    // cleared when the callback sees the failure.
                    LocalStorage.getInstance().setFingerPrintEnabled(false);
                    if (callback != null)
                        callback.onFail();
                }
                // Every outcome below dismisses the dialog, allowing state loss because the request
                // may end after the host saved its state; callback may be null, so each call is
                // guarded.
                dismissAllowingStateLoss();
            }

            @Override
            public void onRequestConnectionError(Request request, int i) {
                // Connection, data and custom errors are all handled like a PIN mismatch:
                // fingerprint login is turned off, onFail is called if a callback is set, and the
                // dialog is dismissed.
                LocalStorage.getInstance().setFingerPrintEnabled(false);
                if (callback != null)
                    callback.onFail();
                dismissAllowingStateLoss();
            }

            @Override
            public void onRequestDataError(Request request) {
                LocalStorage.getInstance().setFingerPrintEnabled(false);
                if (callback != null)
                    callback.onFail();
                dismissAllowingStateLoss();
            }

            @Override
            public void onRequestCustomError(Request request, Bundle bundle) {
                LocalStorage.getInstance().setFingerPrintEnabled(false);
                if (callback != null)
                    callback.onFail();
                dismissAllowingStateLoss();
            }
        });
    }
}
