/*
 * Runs a four-digit PIN lock screen in one of four modes chosen by the EXTRA_MODE intent extra:
 * checking the PIN, registering a new one, changing it, or checking it before advanced settings.
 * Keypad clicks fill four fields in order, and filling the last one calls checkPIN. Outside
 * registration, checkPIN first asks the server and reruns itself when that request ends or fails;
 * otherwise it compares the SHA-256 of the entry with the stored hash. Wrong entries count down an
 * attempt budget that unlinks the device at zero. When fingerprint login is enabled and the device
 * supports it, a fingerprint dialog can stand in for the PIN, and any success finishes with
 * RESULT_OK.
 */
package com.vallavio.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.app.di.GlobalComponent;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.OrganizationPolicyEngine;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.ui.fingerprint.FingerCipher;
import com.vallavio.ui.fingerprint.FingerprintAuthenticationDialogFragment;
import com.vallavio.ui.widget.AppCompatProgressDialog;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.CookieCleaner;
import com.vallavio.util.Hash;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * mMode selects the branch in checkPIN, mState selects the step within registration or change,
 * mCurrentPosition is the next field to fill, and firstTry decides whether the server is asked
 * before the local compare.
 */
public class CentralizedPinActivity extends BaseDataDroidActivity implements View.OnClickListener {

    public static final String TAG = CentralizedPinActivity.class.getSimpleName();
    private SwitchCompat fingerPrintCheckBox;
    private LinearLayout fingerPrintLayout;
    /**
     * Created the first time checkForFingerPrint needs it and kept for the life of the activity,
     * so every later fingerprint dialog reuses the same cipher.
     */
    private FingerCipher fingerCipher = null;

    /**
     * True until the first server request ends or fails; while it is set, a completed entry in any
     * mode but REGISTRATION goes to the server instead of being compared locally.
     */
    private boolean firstTry;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1101 matches the code passed to requestPermissions in onResume; if the permission is
        // denied, the fingerprint check is skipped.
        if (requestCode == 1101){// fingerprint permission request
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                checkForFingerPrint();
            }
        }
    }

    //Constants
    private static final int AUTHENTICATION = 1;
    private static final int REGISTRATION = 2;
    private static final int CHANGE_PIN = 3;
    private static final int ADVANCE_SETTINGS = 4;

    /**
     * Set by CentralizedPinActivity_MembersInjector through the component call in onCreate;
     * success and extraForBackPressed read its force-PIN policy.
     */
    @Inject OrganizationPolicyEngine organizationPolicyEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inject Dependencies
        GlobalComponent injector = ApplicationGraphHolder.getInstance(this).getApplicationGraph();
        // Must run before organizationPolicyEngine is used.
        injector.inject(this);

        setContentView(R.layout.centralized_pin_activity);

        // A missing extra means AUTHENTICATION; an unknown value matches no case in the switch
        // below or in checkPIN, so the prompt text is never set.
        mMode = getIntent().getIntExtra("EXTRA_MODE", AUTHENTICATION);

        mLockScreenPrompt = (TextView) findViewById(R.id.text_view_lock_screen_prompt);
        mForgotPinText = (TextView) findViewById(R.id.forgotpintext);
        fingerPrintCheckBox = (SwitchCompat) findViewById(R.id.fingerPrintCheck);
        fingerPrintLayout = (LinearLayout) findViewById(R.id.fingerPrintLayout);

        // The order of this list is the digit order that getEnteredPIN joins, and mCurrentPosition
        // indexes it.
        mCurrentPosition = 0;
        mEditTextList.add((EditText)findViewById(R.id.pin_0));
        mEditTextList.add((EditText)findViewById(R.id.pin_1));
        mEditTextList.add((EditText)findViewById(R.id.pin_2));
        mEditTextList.add((EditText)findViewById(R.id.pin_3));

        // Add clicking listener
        findViewById(R.id.button_1).setOnClickListener(this);
        findViewById(R.id.button_2).setOnClickListener(this);
        findViewById(R.id.button_3).setOnClickListener(this);
        findViewById(R.id.button_4).setOnClickListener(this);
        findViewById(R.id.button_5).setOnClickListener(this);
        findViewById(R.id.button_6).setOnClickListener(this);
        findViewById(R.id.button_7).setOnClickListener(this);
        findViewById(R.id.button_8).setOnClickListener(this);
        findViewById(R.id.button_9).setOnClickListener(this);
        findViewById(R.id.button_0).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);

        mForgotPinText.setVisibility(View.VISIBLE);

        // Define the state
        mState = State.FIRST;

        switch(mMode){
            case AUTHENTICATION:
            case ADVANCE_SETTINGS:
                mLockScreenPrompt.setText(R.string.centralized_enter_pin);
                break;
            case REGISTRATION:
                mForgotPinText.setVisibility(View.INVISIBLE);
                mLockScreenPrompt.setText(R.string.centralized_reg_pin);
                break;
            case CHANGE_PIN:
                mLockScreenPrompt.setText(R.string.centralized_enter_old_pin);
                // The fingerprint opt-in row is never offered while changing the PIN.
                fingerPrintLayout.setVisibility(View.GONE);
                break;
        }

        enableButtons(true);

        // With unlink-after-five-fails on, the remaining count that incorrect persists carries
        // over between launches; otherwise every launch starts again from 5.
        if (getLocalStorage().isUnlinkAfter5Fails()) {
            mAttemptLeft = getLocalStorage().getPinFailedAttempts();
        } else {
            mAttemptLeft = 5;
        }

        // When the PIN feature is off, the forgot-PIN link is hidden even in modes where the
        // switch above showed it.
        if (!getLocalStorage().isPinEnabled()) {
            mForgotPinText.setVisibility(View.INVISIBLE);
        }

        firstTry = true;

        L.d(TAG, "onCreate task id :" + getTaskId());

        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkReceiver,
                new IntentFilter("ACTION_NETWORK"));
    }

    /**
     * Called from onResume, after the permission is granted, and again 300 ms after each failed
     * fingerprint attempt.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkForFingerPrint(){
        // t means fingerprint login is already enabled. The opt-in row is shown only when it is
        // not enabled, and never in CHANGE_PIN.
        boolean t = LocalStorage.getInstance().isFingerPrintEnabled();
        if (mMode == CHANGE_PIN) {
            fingerPrintLayout.setVisibility(View.GONE);
        } else if (!t) {
            fingerPrintLayout.setVisibility(View.VISIBLE);
        } else { // t == true
            fingerPrintLayout.setVisibility(View.GONE);
        }

        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        if (fingerprintManager != null) {
            // The dialog is shown only when login is enabled, the hardware exists, a finger is
            // enrolled, the lock screen is secure and the PIN feature is on.
            if (t && fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints()
                    && keyguardManager.isKeyguardSecure()
                    && getLocalStorage().isPinEnabled()) {
                // Initialised only once; later calls reuse this cipher for each new dialog.
                if (this.fingerCipher == null) {
                    this.fingerCipher = new FingerCipher();
                    this.fingerCipher.start();
                    this.fingerCipher.initCipher();
                }
                // Set up the crypto object for later. The object will be authenticated by use of the fingerprint.
                FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();
                fragment.setCryptoObject(new FingerprintManager.CryptoObject(fingerCipher.defaultCipher));
                fragment.setCallback(new FingerprintAuthenticationDialogFragment.FingerprintAuthenticationCallback() {
                    @Override
                    public void onSuccess() {
                        // In CHANGE_PIN a fingerprint replaces the old-PIN step. The flow jumps
                        // straight to the new-PIN step, and fingerprint login is turned off and
                        // its stored PIN cleared, so it has to be enabled again after the change.
                        if (mMode == CHANGE_PIN) {
                            reset();
                            mLockScreenPrompt.setText("Enter your new PIN");
                            mState = State.SECOND;
                            getLocalStorage().setFingerPrintEnabled(false);
                            getLocalStorage().setPinFingerPrint("");
                            fingerPrintCheckBox.setChecked(false);
                        } else {
                            pinWasEnteredSuccessfuly();
                        }
                    }
                    @Override
                    public void onFail() {
                        // Retries by rebuilding and reshowing the dialog 300 ms later on the main
                        // thread, reusing the existing cipher.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkForFingerPrint();
                            }},
                                300
                        );
                    }
                });
                // The dialog is not shown while paused. onPause dismisses any dialog tagged
                // finger, so the next onResume shows a fresh one.
                if (!pause && getSupportFragmentManager() != null) {
                    fragment.show(getSupportFragmentManager(), "finger");
                }
            } else if (!(fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints()
                    && keyguardManager.isKeyguardSecure())) {
                // Hides the row when the device cannot use fingerprint. If it can but login is
                // off, the row stays visible so the user can opt in.
                fingerPrintLayout.setVisibility(View.GONE);
            }
        } else {
            fingerPrintLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fingerprint APIs need API 23, so older devices only get the PIN pad.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)
                    != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.USE_FINGERPRINT}, 1101);
            } else {
                checkForFingerPrint();
            }
        } else {
            fingerPrintLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // The tag matches the one used when the dialog is shown in checkForFingerPrint.
        Fragment f = getSupportFragmentManager().findFragmentByTag("finger");
        if (f != null){
            DialogFragment df = (DialogFragment) f;
            df.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkReceiver);
    }

    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as connected. The retry happens only when all four digits are
            // still entered, which the connection-error path can leave in place.
            boolean status = intent.getBooleanExtra("NETWORK_STATUS", true);
            if (status && mCurrentPosition == mEditTextList.size()) {
                checkPIN();
            }
        }
    };

    /**
     * Each digit press fills the field at mCurrentPosition and then advances it. Pressing 1, 2, 3,
     * 4 fills positions 0 to 3; the fourth press makes mCurrentPosition 4, equal to the list size,
     * and checkPIN sees 1234.
     */
    @Override
    public void onClick(View v) {

        // A press that comes after all four fields are filled starts a new entry, so the digit
        // lands in the first field.
        if(mCurrentPosition >= mEditTextList.size()){
            reset();
        }

        switch(v.getId()){
            case R.id.button_0:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(0));
                break;
            case R.id.button_1:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(1));
                break;
            case R.id.button_2:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(2));
                break;
            case R.id.button_3:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(3));
                break;
            case R.id.button_4:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(4));
                break;
            case R.id.button_5:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(5));
                break;
            case R.id.button_6:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(6));
                break;
            case R.id.button_7:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(7));
                break;
            case R.id.button_8:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(8));
                break;
            case R.id.button_9:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(9));
                break;
            case R.id.button_cancel:
                // Cancel works as backspace: from position 2 it clears field 1 and leaves the
                // position at 1, and at position 0 it does nothing. It returns early so the
                // position is not advanced.
                if(mCurrentPosition > 0){
                    mCurrentPosition--;
                    mEditTextList.get(mCurrentPosition).setText("");
                    mEditTextList.get(mCurrentPosition).requestFocus();
                }
                return;
            default:
                break;
        }

        mCurrentPosition++;
        if(mCurrentPosition == mEditTextList.size()) {
            checkPIN();
        } else {
            mEditTextList.get(mCurrentPosition).requestFocus();
        }
    }

    /**
     * onRequestFinished or the error callbacks dismiss this progress dialog and then rerun
     * checkPIN.
     */
    public void requestServer(){
        executeWithProgress(CloudProviderRequestFactory.getCentralizePin());
        dialogShowContactingServer(getString(R.string.please_wait_server), false);
    }

    public void checkPIN(){
        // Only the first completed entry goes to the server; registration never asks it.
        if (firstTry && mMode != REGISTRATION){
            requestServer();
        } else {

            switch(mMode){
                case AUTHENTICATION:{
                    String pin = getLocalStorage().getPin();
                    String inputPin = getEnteredPIN();
                    // save stores the PIN as a SHA-256 hash, so the entry is hashed before the
                    // compare.
                    if(pin.equals(Hash.sha256(inputPin))){
                        success();
                    } else {
                        incorrect();
                    }
                } break;
                case REGISTRATION:{
                    switch(mState){
                        // Registration takes two steps. FIRST keeps the plain entry in
                        // mFirstInputedPin; SECOND must match it exactly, otherwise both steps
                        // start again.
                        case FIRST:
                            mLockScreenPrompt.setText("Re-enter your PIN");
                            mFirstInputedPin = getEnteredPIN();
                            reset();
                            mState = State.SECOND;
                            break;
                        case SECOND:
                            String pin = getEnteredPIN();
                            if(!pin.equals(mFirstInputedPin)){
                                mLockScreenPrompt.setText("Enter your PIN");
                                Toast.makeText(this, "Pins not match...", Toast.LENGTH_LONG).show();
                                mFirstInputedPin = null;
                                reset();
                                mState = State.FIRST;
                                break;
                            }
                            save(pin);
                            break;
                        // THIRD is only used for CHANGE_PIN
                    }
                } break;
                // Changing the PIN takes three steps: FIRST checks the old PIN, SECOND records the
                // new one and THIRD confirms it. A wrong old PIN counts against the attempt budget
                // just like a failed login.
                case CHANGE_PIN:{
                    switch(mState){
                        case FIRST:
                            String pin = getLocalStorage().getPin();
                            String inputPin = getEnteredPIN();
                            if(pin.equals(Hash.sha256(inputPin))){
                                reset();
                                mLockScreenPrompt.setText("Enter your new PIN");
                                mState = State.SECOND;
                                break;
                            }
                            incorrect();
                            break;
                        case SECOND:
                            mLockScreenPrompt.setText("Re-enter your PIN");
                            mFirstInputedPin = getEnteredPIN();
                            reset();
                            mState = State.THIRD;
                            break;
                        case THIRD:
                            String pin1 = getEnteredPIN();
                            // A mismatch goes back to SECOND, not FIRST, so the old PIN does not
                            // have to be entered again.
                            if(!pin1.equals(mFirstInputedPin)){
                                mLockScreenPrompt.setText("Enter your PIN");
                                Toast.makeText(this, "Pins not match...", Toast.LENGTH_LONG).show();
                                mFirstInputedPin = null;
                                reset();
                                mState = State.SECOND;
                                break;
                            } else {
                                final String currentPin = getLocalStorage().getPin();
                                // A confirmed new PIN whose hash equals the stored one is
                                // rejected, and the user returns to SECOND.
                                if ((Hash.sha256(pin1)).equals(currentPin)) {
                                    mLockScreenPrompt.setText("Enter your PIN");
                                    mFirstInputedPin = null;
                                    reset();
                                    mState = State.SECOND;
                                    dialogShowMessage(
                                            "Alert",
                                            "You have entered a PIN you have used before, please enter a new PIN."
                                    );
                                    break;
                                }
                            }
                            save(pin1);
                            break;
                    }
                } break;
                case ADVANCE_SETTINGS:{
                    String pin = getLocalStorage().getPin();
                    String inputPin = getEnteredPIN();
                    if(pin.equals(Hash.sha256(inputPin))){
                        success();
                    } else {
                        incorrect();
                    }
                } break;
            }
        }
    }

    /**
     * Joins the four fields in list order. Empty fields add nothing, so a partial entry gives a
     * shorter string.
     */
    public String getEnteredPIN(){
        StringBuilder build = new StringBuilder();
        for(EditText editText : mEditTextList){
            build.append(editText.getText());
        }
        return build.toString();
    }

    /**
     * The force-PIN policy turns the PIN feature on only after login or registration. If the
     * opt-in switch is checked, the stored PIN hash is copied into the fingerprint PIN slot and
     * fingerprint login is enabled, so the next check shows the fingerprint dialog.
     */
    protected void success(){

        // enabling PIN when forcing is enable
        if (organizationPolicyEngine.isForcePINEnabled()
                && (mMode == AUTHENTICATION || mMode == REGISTRATION)) {
	        getLocalStorage().setPinEnabled(true);
        }

        if (fingerPrintCheckBox.isChecked()) {
            getLocalStorage().setPinFingerPrint(getLocalStorage().getPin());
            getLocalStorage().setFingerPrintEnabled(true);
        }

        pinWasEnteredSuccessfuly();
    }

    protected void pinWasEnteredSuccessfuly(){
        // Restores the budget to 5 and records when the PIN was accepted; the caller reads
        // RESULT_SUCCESS from the result intent.
        getLocalStorage().setPinFailedAttempts(5);
        getLocalStorage().setPinTime(System.currentTimeMillis());
        Intent intent = new Intent();
        intent.putExtra("RESULT_SUCCESS", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * With 5 left, the toast says 4 attempts left and the count becomes 4. At 2 it says 1 left,
     * and the count drops to 1 with a last-attempt warning. At 1 no count is shown, and the count
     * drops to 0, which unlinks.
     */
    private void incorrect(){
        String test = this.getString(R.string.centralized_incorrect);
        if(mAttemptLeft > 1){
            test += " " + String.valueOf(mAttemptLeft - 1) + " attempts left";
        }
        Toast.makeText(this, test, Toast.LENGTH_SHORT).show();
        reset();

        // -1 marks an unlink already under way, so further wrong entries are neither counted nor
        // trigger a second unlink.
        if (mAttemptLeft != -1) {
            mAttemptLeft--;
            getLocalStorage().setPinFailedAttempts(mAttemptLeft);
            if (mAttemptLeft == 1) {
                Toast.makeText(this, "You have last attempt before unlink.", Toast.LENGTH_LONG).show();
            }
            if(mAttemptLeft == 0){
                unlink();
            }
        }

    }

    /**
     * The keypad stays disabled afterwards, so no more PINs can be entered.
     */
    private void unlink(){
        mAttemptLeft = -1;
        L.d(TAG, "unlink");
        enableButtons(false);
        unlinkDevice();
    }

    @Override
    protected void preUnlinkTask() {}


    @Override
    protected void postUnlinkTask() {
        // Cookies for the service base URL are cleared and all activities are finished before the
        // base class runs its own post-unlink steps.
        CookieCleaner.from(this).clearCookieByUrl(WSConfig.BASE);

        NccApplication.finishAll();
        super.postUnlinkTask();
    }

    /**
     * A null or empty PIN is stored as an empty string instead of a hash. The local value is
     * written before the server request is sent.
     */
    private void save(String pin){
        if(pin != null && pin.length() > 0){
            getLocalStorage().setPin(Hash.sha256(pin));
        } else {
            getLocalStorage().setPin("");
        }

        execute(CloudProviderRequestFactory.setCentralizedPin());
        dialogShowContactingServer("Saving pin", false);
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        L.d(TAG, "onRequestConnectionError: " + request);
        // Status -1 shows a connection toast and, in AUTHENTICATION only, checks the entry
        // locally. firstTry stays true, so the next complete entry asks the server again.
        if (statusCode == -1) {
	        Toast.makeText(this, "Check your connection" , Toast.LENGTH_SHORT).show();
	        mLockScreenPrompt.setText("Enter your PIN");
	        dialogDismissContactingServer();
	        enableButtons(true);
	        if(mMode == AUTHENTICATION){
		        String pin = getLocalStorage().getPin();

				// PIN may not be set, don't attempt below operations if it is not
			    if ( !CommonUtil.isEmpty( pin ) ) {

				    // Reached only when a stored PIN exists; with an empty stored PIN the entry is
				    // left unchecked.
				    String inputPin = getEnteredPIN();
				    if (pin.equals(Hash.sha256(inputPin))) {
					    success();
				    } else {
					    incorrect();
				    }
			    }
	        }
        } else {
	        onError();
        }
    }

    @Override
    public void onRequestDataError(Request request) {
        L.d(TAG, "onRequestDataError: " + request);
        onError();
    }

    /**
     * Any other failure clears firstTry and reruns checkPIN, so the entry is judged locally in
     * every mode.
     */
    public void onError(){
        mLockScreenPrompt.setText("Enter your PIN");
        dialogDismissContactingServer();
        enableButtons(true);
        firstTry = false;
        checkPIN();
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        L.d(TAG, "onRequestCustomError: " + request);
        onError();
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        L.d(TAG, "onRequestFinished: " + request);
        // Types 4 and 43 end the server step the same way an error does, moving on to the local
        // check; type 15 goes straight to success; all other types go to the base class.
        switch (request.getRequestType()) {
            case 4:
            case 43:{
                dialogDismissContactingServer();
                firstTry = false;
                checkPIN();
            }break;
            case 15:{
                success();
            }break;
            default:{
                super.onRequestFinished(request, resultData);
            }
        }
    }

    /**
     * Clears all four fields and puts focus on the first field at position 0.
     */
    private void reset(){
        for(EditText text : mEditTextList){
            text.setText("");
            mCurrentPosition = 0;
            mEditTextList.get(mCurrentPosition).requestFocus();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AppCompatProgressDialog dialog = null;
        switch(id) {
            case 1:
                dialog = AppCompatProgressDialog.show(this, "Please wait",
                        "Unlinking");
                break;
        }
        return dialog;
    }

    /**
     * Does something only while the link is visible. Request code 9 is matched in
     * onActivityResult, where a successful reset counts as a successful PIN entry.
     */
    public void handleForgotPINClick(View view) {
        if (mForgotPinText.getVisibility() == View.VISIBLE) {
            startActivityForResult(new Intent(this, ResetPinActivity.class), 9);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9 && resultCode == RESULT_OK) {
            success();
        }
    }

    @Override
    public void finish() {
        super.finish();
        L.d(BaseDataDroidActivity.TAG, "CPA FINISH!!!");
    }

    /**
     * Login, and registration under the force-PIN policy, cannot be skipped: going back closes all
     * activities and stores the constant 10 * 1000 as the PIN time instead of the current time.
     * Every other mode stores the current time.
     */
    protected void extraForBackPressed() {
        if ( mMode == AUTHENTICATION
                || (mMode == REGISTRATION && organizationPolicyEngine.isForcePINEnabled()) ) {
            NccApplication.finishAll();
	        getLocalStorage().setPinTime(10 * 1000);
        } else {
	        getLocalStorage().setPinTime(System.currentTimeMillis());
        } // mMode == CHANGE_PIN or mMode == ADVANCE_SETTINGS
    }

    @Override
    public void onBackPressed() {
        // The base call finishes the activity first; the extra step runs after it.
        super.onBackPressed();
        extraForBackPressed();
    }

    /**
     * Turns all eleven keypad buttons on or off. They are disabled on unlink and re-enabled after
     * network errors.
     */
    private void enableButtons(boolean enable) {
        findViewById(R.id.button_1).setEnabled(enable);
        findViewById(R.id.button_2).setEnabled(enable);
        findViewById(R.id.button_3).setEnabled(enable);
        findViewById(R.id.button_4).setEnabled(enable);
        findViewById(R.id.button_5).setEnabled(enable);
        findViewById(R.id.button_6).setEnabled(enable);
        findViewById(R.id.button_7).setEnabled(enable);
        findViewById(R.id.button_8).setEnabled(enable);
        findViewById(R.id.button_9).setEnabled(enable);
        findViewById(R.id.button_0).setEnabled(enable);
        findViewById(R.id.button_cancel).setEnabled(enable);
    }



    /**
     * Steps within REGISTRATION (FIRST and SECOND) and CHANGE_PIN (FIRST to THIRD); the other
     * modes stay at FIRST.
     */
    private enum State{
        FIRST, SECOND, THIRD
    }

    private State mState;
    /**
     * Index of the next field to fill, from 0 to 4; 4 means all fields are filled.
     */
    private int mCurrentPosition;
    /**
     * The plain first entry of a new PIN, kept until the confirmation compare.
     */
    private String mFirstInputedPin;
    private TextView mLockScreenPrompt;
    private TextView mForgotPinText;

    /**
     * Wrong attempts still allowed; it is -1 once an unlink has started.
     */
    private int mAttemptLeft;

    private int mMode = AUTHENTICATION;

    private List<EditText> mEditTextList = new ArrayList<EditText>();

}
