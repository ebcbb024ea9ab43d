/*
 * Re-authenticates the user with email and password, then reports the outcome through a local
 * broadcast. The email is prefilled from LocalStorage, and OK is enabled only when the email is
 * valid. login sends an authenticate request. A validated result broadcasts "auth_success"
 * carrying the launching intent's provider_file and provider_comment extras; any other result goes
 * through authFail. On API 23+ with fingerprint permission, onResume runs checkForFingerPrint,
 * which can show a fingerprint dialog that fills in the stored password and logs in without
 * typing, retrying after a failure.
 */
package com.vallavio.provider.UI;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.pro.R;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.ui.fingerprint.FingerCipher;
import com.vallavio.ui.fingerprint.FingerprintAuthenticationDialogFragment;
import com.vallavio.util.EmailValidator;

public class SAFTopSecretValidActivity extends BaseDataDroidActivity
{
    private EditText mPasswordTextView;
    private EditText mLoginTextView;
    private Button okBtn;
    private Button cancelBtn;
    /**
     * Lets the user opt in to saving the password for fingerprint login; it starts INVISIBLE, and
     * onResume decides whether it is shown or removed.
     */
    private CheckBox checkBoxFingerPrint;

    /**
     * Created on the first fingerprint dialog and reused on retries, so start and initCipher run
     * only once per activity.
     */
    private FingerCipher fingerCipher = null;

    /**
     * Attached only to the login field, so only email edits re-evaluate OK; password edits leave
     * its state unchanged.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // onCreate sets the prefilled email before it looks up okBtn, so this first call finds
            // okBtn null and is skipped.
            if (okBtn != null) {
                okBtn.setEnabled(verifyData());
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saf_login);

        // apply user's login
        mLoginTextView = (EditText) findViewById(R.id.login_use_name);
        mLoginTextView.addTextChangedListener(textWatcher);
        String login = LocalStorage.getInstance().getEmail();
        mLoginTextView.setText(login);

        mPasswordTextView = (EditText) findViewById(R.id.et_password);
        // Focus on the password field is what lets onResume raise the keyboard for it.
        mPasswordTextView.requestFocus();

        okBtn = (Button) findViewById(R.id.btn_login);
        cancelBtn = (Button) findViewById(R.id.btn_cancel);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authFail();
            }
        });


        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login(true);
            }
        });

        checkBoxFingerPrint = (CheckBox) findViewById(R.id.checkbox_finger_print);
        checkBoxFingerPrint.setVisibility(View.INVISIBLE);
    }

    /**
     * passwordTyped is true from the OK button and false from the fingerprint path. Only a typed
     * password can enable fingerprint login and be stored, so a password restored by fingerprint
     * is never saved again.
     */
    private void login(boolean passwordTyped) {
        String login = mLoginTextView.getText().toString();
        String password = mPasswordTextView.getText().toString();

        Request verifyRequest = CloudProviderRequestFactory.authenticate(login, password);
        NccApplication.getRequestManager().execute(verifyRequest, new RequestManager.RequestListener() {

            public void onRequestFinished(Request request, Bundle resultData) {
                // A missing key reads as false and is handled as a failed login.
                if (!resultData.getBoolean("AuthenticateOperation/result validated")) {
                    authFail();
                    return;
                }
                if (passwordTyped && checkBoxFingerPrint.isChecked()) {
                    LocalStorage.getInstance().setFingerPrintForLoginEnabled(true);
                    // Saves the text currently in the field, which is the password the server just
                    // validated.
                    LocalStorage.getInstance().setPasswordFingerPrint(mPasswordTextView.getText().toString());
                }

                Intent validPinIntent = new Intent("auth_success");
                validPinIntent.putExtra("provider_file", (Parcelable)SAFTopSecretValidActivity.this.getIntent().getParcelableExtra("provider_file"));
                validPinIntent.putExtra("provider_comment", SAFTopSecretValidActivity.this.getIntent().getStringExtra("provider_comment"));
                LocalBroadcastManager.getInstance(SAFTopSecretValidActivity.this).sendBroadcast(validPinIntent);
                finish();
            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode) {
                authFail();
            }

            @Override
            public void onRequestDataError(Request request) {
                authFail();
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData) {
                authFail();
            }
        });
    }


    /**
     * FingerprintManager and getSystemService(Class) need API 23; onResume calls this only when
     * SDK_INT is at least 23.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkForFingerPrint() {
        // check if feature was enabled and being saved
        boolean toggle = LocalStorage.getInstance().isFingerPrintForLoginEnabled();
        // If fingerprint login is already enabled, the opt-in checkbox is hidden; otherwise it is
        // offered.
        if (toggle) {
            checkBoxFingerPrint.setVisibility(View.GONE);
        } else {
            checkBoxFingerPrint.setVisibility(View.VISIBLE);
        }

        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        if (fingerprintManager != null) {
            // check that fingerprint login can be used
            if (!toggle || !fingerprintManager.isHardwareDetected() ||
                    !fingerprintManager.hasEnrolledFingerprints() ||
                    !keyguardManager.isKeyguardSecure() ||
                    LocalStorage.getInstance().getPasswordFingerPrint().length() == 0) {
                // The checkbox is removed only when the device cannot use fingerprints; if the
                // feature is merely not yet enabled, it stays visible so the user can opt in.
                if (!fingerprintManager.isHardwareDetected() ||
                        !fingerprintManager.hasEnrolledFingerprints() ||
                        !keyguardManager.isKeyguardSecure()) {
                    checkBoxFingerPrint.setVisibility(View.GONE);
                }
                return;
            }

            // show fragment
            if (fingerCipher == null) {
                fingerCipher = new FingerCipher();
                fingerCipher.start();
                fingerCipher.initCipher();
            }
            FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();
            // The dialog authenticates against fingerCipher's defaultCipher, wrapped as a
            // CryptoObject.
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(fingerCipher.defaultCipher));
            fragment.setCallback(new FingerprintAuthenticationDialogFragment.FingerprintAuthenticationCallback() {
                @Override
                public void onSuccess() {
                    // Fills in the stored password, so login reads it from the field exactly as if
                    // it had been typed.
                    mPasswordTextView.setText(LocalStorage.getInstance().getPasswordFingerPrint());
                    login(false);
                }

                @Override
                public void onFail() {
                    // After 300 ms, the whole check runs again, and a new dialog is shown as long
                    // as the conditions still hold.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkForFingerPrint();
                        }
                    }, 300);
                }
            });
            if (getSupportFragmentManager() != null) {
                fragment.show(getSupportFragmentManager(), "finger");
            }
        }
    }

    /**
     * Shared by cancel and every failed request: it broadcasts the failure, then closes the
     * screen.
     */
    private void authFail() {
        Intent validPinIntent = new Intent("auth_fail");
        LocalBroadcastManager.getInstance(SAFTopSecretValidActivity.this).sendBroadcast(validPinIntent);
        finish();
    }

    public void onResume()
    {
        super.onResume();
        if ((mPasswordTextView != null) && (mPasswordTextView.isFocused())) {
            // Posting delays the keyboard request until the view's queued work runs, rather than
            // calling it directly during onResume.
            mPasswordTextView.post(new Runnable()
            {
                public void run()
                {
                    showSoftKeyBoard();
                }
            });
        }
        // show finger print check
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                checkForFingerPrint();
            } else {
                checkBoxFingerPrint.setVisibility(View.GONE);
            }
        } else {
            checkBoxFingerPrint.setVisibility(View.GONE);
        }
    }

    public void onBackPressed()
    {
        super.onBackPressed();
        // super finishes the activity; this broadcast still informs the listener that
        // authentication failed.
        Intent validPinIntent = new Intent("auth_fail");
        LocalBroadcastManager.getInstance(SAFTopSecretValidActivity.this).sendBroadcast(validPinIntent);
    }

    private void showSoftKeyBoard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService("input_method");
        // The flag value 1 is InputMethodManager.SHOW_IMPLICIT.
        imm.showSoftInput(mPasswordTextView, 1);
    }

    private boolean verifyData() {
        // Only the email is checked; an empty password still leaves OK enabled.
        if (mLoginTextView.getText().length() == 0 || !EmailValidator.isValid(mLoginTextView.getText().toString())) {
            return false;
        }
        return true;
    }

};
