/*
 * Asks for a login and password and passes them to VerifyDialogCallback on OK. The login is
 * prefilled from LocalStorage, and OK is enabled only for a valid email. On Android M and later,
 * each onResume either requests the fingerprint permission or, once it is granted, runs
 * checkForFingerPrint. If fingerprint login was turned on earlier and a password is stored, a
 * separate fingerprint fragment is shown, and success reports the stored password. Otherwise a
 * checkbox may be shown so that OK stores the typed password for later fingerprint logins.
 */
package com.vallavio.ui.dialog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.fingerprint.FingerCipher;
import com.vallavio.ui.fingerprint.FingerprintAuthenticationDialogFragment;
import com.vallavio.ui.fingerprint.FingerprintLoginDialogFragment;
import com.vallavio.util.EmailValidator;
import com.vallavio.R;

/**
 * NccDialogFragment subclass asking the user for login and password, optionally via fingerprint.
 */

public class VerifyDialog extends PromptDialogFragment {

    private EditText mLoginTextView;
    private EditText mPasswordTextView;
    private CheckBox checkBoxFingerPrint;
    /**
     * Created on the first fingerprint prompt and reused afterwards, including for retries after a
     * failure.
     */
    private FingerCipher fingerCipher = null;

    public VerifyDialog() {
    }


    private VerifyDialogCallback mVerifyCallback;

    public void setmVerifyCallback(VerifyDialogCallback mVerifyCallback) {
        this.mVerifyCallback = mVerifyCallback;
    }

    public static VerifyDialog newInstance(String title, String message) {
        VerifyDialog dlg = new VerifyDialog();
        dlg.createArg(title, message);
        return dlg;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // 1102 matches the request code passed in onResume. A denial leaves the checkbox
        // invisible, as onCreateDialog set it.
        if (requestCode == 1102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkForFingerPrint();

            }

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = null;
        Bundle args = getArguments();
        // Without arguments no dialog is built, and null is returned.
        if (args != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(args.getString("title"));

            builder.setPositiveButton(R.string.ok, onSet);
            builder.setNegativeButton(R.string.cancel, onCancel);

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_verify, null);
            mLoginTextView = (EditText) view.findViewById(R.id.login);
            // The watcher is added before the stored email is set. At that point the fragment
            // holds no dialog yet, so the watcher's null check skips the button update, and OK
            // keeps its default enabled state until the login is edited.
            mLoginTextView.addTextChangedListener(textWatcher);

            String login = LocalStorage.getInstance().getEmail();
            mLoginTextView.setText(login);

            mPasswordTextView = (EditText) view.findViewById(R.id.password);
            mPasswordTextView.requestFocus();

            checkBoxFingerPrint = (CheckBox)view.findViewById(R.id.fingerprint);
            // INVISIBLE keeps the checkbox's space in the layout until checkForFingerPrint chooses
            // VISIBLE or GONE.
            checkBoxFingerPrint.setVisibility(View.INVISIBLE);

            builder.setView(view);

            dialog = builder.create();

        }
        return dialog;
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void checkForFingerPrint() {

        // When fingerprint login is already on, the opt-in checkbox is hidden. Otherwise it is
        // shown, and it may be hidden again below if the device cannot use fingerprints.
        boolean toggle = ((LocalStorage.getInstance().isFingerPrintForLoginEnabled()));
        if (toggle) {
            checkBoxFingerPrint.setVisibility(View.GONE);
        }else{
            checkBoxFingerPrint.setVisibility(View.VISIBLE);
        }

        KeyguardManager keyguardManager = getActivity().getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = getActivity().getSystemService(FingerprintManager.class);
        if (fingerprintManager != null) {
            // All five conditions must hold before the prompt appears: the option is on, the
            // hardware is present, a fingerprint is enrolled, the lock screen is secure, and a
            // password was stored through the checkbox.
            if (toggle&& (fingerprintManager.isHardwareDetected()) && (fingerprintManager.hasEnrolledFingerprints()) && (keyguardManager.isKeyguardSecure()) && (LocalStorage.getInstance().getPasswordFingerPrint() != null)) {
                if (fingerCipher == null) {
                    fingerCipher = new FingerCipher();
                    fingerCipher.start();
                    fingerCipher.initCipher();
                }

                FingerprintLoginDialogFragment fragment = new FingerprintLoginDialogFragment();
                fragment.setCryptoObject(new FingerprintManager.CryptoObject(fingerCipher.defaultCipher));
                fragment.setCallback(new FingerprintAuthenticationDialogFragment.FingerprintAuthenticationCallback() {
                    @Override
                    public void onSuccess() {
                        if (mVerifyCallback != null) {
                            mVerifyCallback.onLogin(mLoginTextView.getText().toString(), LocalStorage.getInstance().getPasswordFingerPrint());
                        }
                        VerifyDialog.this.dismiss();
                    }

                    @Override
                    public void onFail() {
                        // After a failure, the check runs again after 300 ms on the main thread.
                        // It shows a new prompt as long as the conditions still hold and no
                        // "finger" fragment is present.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                checkForFingerPrint();
                            }
                        }, 300);
                    }
                });

                // The tag lookup stops repeated calls, from each onResume or retry, from stacking
                // a second prompt.
                if (getActivity().getSupportFragmentManager() != null
                        && getActivity().getSupportFragmentManager().findFragmentByTag("finger") == null)
                    fragment.show(getActivity().getSupportFragmentManager(), "finger");
            }else if (!fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints() || !keyguardManager.isKeyguardSecure() ) {
               // The checkbox is hidden only when the device lacks the hardware, an enrolled
               // fingerprint or a secure lock screen. On a capable device where fingerprint login
               // is simply off, it stays visible as an opt-in.
               checkBoxFingerPrint.setVisibility(View.GONE);
            }
        } else {
            checkBoxFingerPrint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // mCallback and defaultValue come from the base prompt class. This also runs for the
        // Cancel button, through the onCancel listener below.
        if (mCallback != null) {
            mCallback.onCancel(defaultValue);
        }
    }

    @Override
    public void show(android.content.Context context) {
        super.show(context, "VerifyDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
        // Keeps this fragment's fields, such as the callback and the cipher, across configuration
        // changes.
        setRetainInstance(true);
    }

    public interface VerifyDialogCallback {
        void onLogin(String login, String password);
    }


    private DialogInterface.OnClickListener onSet = new DialogInterface.OnClickListener() {


        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Ticking the checkbox turns fingerprint login on and stores the typed password, which
            // the fingerprint path later reports as the password. The same click still reports the
            // typed password.
            if(checkBoxFingerPrint.isChecked()){
                LocalStorage.getInstance().setFingerPrintForLoginEnabled(true);
                LocalStorage.getInstance().setPasswordFingerPrint(mPasswordTextView.getText().toString());
            }
            if (mVerifyCallback != null)
                mVerifyCallback.onLogin(mLoginTextView.getText().toString(), mPasswordTextView.getText().toString());

            VerifyDialog.this.dismiss();
        }
    };

    private DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            VerifyDialog.this.onCancel(dialogInterface);
        }
    };
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (VerifyDialog.this.getDialog() != null) {
                ((AlertDialog) VerifyDialog.this.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(verifyData());
            }
        }
    };

    /**
     * Only the login is checked: it must be non-empty and accepted by EmailValidator. An empty
     * password can still be submitted.
     */
    private boolean verifyData() {
        boolean enableOK = false;

        if (mLoginTextView.getText().length() != 0) {

            if (EmailValidator.isValid(mLoginTextView.getText().toString()) ) {
                enableOK = true;
            }
        }

        return enableOK;
    }

    private void showSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mPasswordTextView, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onResume() {
        super.onResume();

        AlertDialog dialog = ((AlertDialog) (getDialog()));
        if ((mPasswordTextView != null) && mPasswordTextView.isFocused()) {
            // The request is posted to the field's message queue, so the keyboard is asked for
            // after the current onResume call returns.
            mPasswordTextView.post(new Runnable() {
                @Override
                public void run() {

                    showSoftKeyBoard();
                }
            });

        }

        // The fingerprint permission and APIs are used only from Android M on; older versions hide
        // the checkbox.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.USE_FINGERPRINT},
                        1102);
            }else{
                checkForFingerPrint();
            }
        }else{
            checkBoxFingerPrint.setVisibility(View.GONE);
        }
    }
}
