/*
 * Base activity that confirms the key storage and auth token are loaded before screens run,
 * sending the user to login if they are not. On each resume of a linked device it checks the PIN:
 * with a local PIN enabled it asks for the PIN again once more than 10 seconds have passed since
 * the last valid time; otherwise it applies the organization force-PIN policy through a dialog
 * that cannot be cancelled. Results come back under request code 255, where success stamps the PIN
 * time and failure closes the app. isPinValid decides whether onPause refreshes that time. While
 * resumed, it also listens for local broadcasts that unlink a cloud provider.
 */
package com.vallavio.ui.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.vallavio.R;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.dao.OrganizationPolicyEngine;
import com.vallavio.reportsender.NccReportSender;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.AddCloudProviderActivity;
import com.vallavio.ui.activity.CentralizedPinActivity;
import com.vallavio.ui.activity.CloseAppActivity;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.login.LoginActivity2;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.L;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderException;

public abstract class BaseCheckPinDDActivity extends BaseDataDroidActivity {

    /**
     * True while the session counts as PIN-verified. It is reset to true on each create and resume
     * and cleared whenever a PIN prompt or the enforce dialog is pending, which stops onPause from
     * stamping a fresh PIN time.
     */
    protected boolean isPinValid;
    /**
     * Set only when onCreate finds storage initialized; it stays null on the uninitialized path.
     */
    protected CloudProvider mCloudProvider;
    protected OrganizationPolicyEngine organizationPolicyEngine;

    /**
     * If the unlinked account is the active provider, the unlink waits until the user confirms a
     * dialog that cannot be cancelled. Any other account is unlinked at once, but only if the
     * factory can still resolve it.
     */
    private BroadcastReceiver mServerProviderUnlink = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String accountID = intent.getStringExtra("REQUEST_PARAM_UNLINK_PROVIDER_ID");
            final CloudProvider provider = CloudProviderFactory.getCloudProvider(accountID);
            final CloudProvider activeProvider = CloudProviderFactory.getActiveCloudProvider();
            if (activeProvider != null) {
                if (activeProvider.getAccountId().equals(accountID)) {
                    new AlertDialog.Builder(BaseCheckPinDDActivity.this).setMessage("You are no longer connected to this provider")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    unlinkProvider(activeProvider);
                                }
                            }).setCancelable(false).show();
                } else {
                    if (provider != null) {
                        unlinkProvider(provider);
                    }
                }
            } else {
                if (provider != null) {
                    unlinkProvider(provider);
                }
            }
        }
    };

    /**
     * When no providers remain, the add-provider screen opens under request 789, which this
     * class's onActivityResult ignores. Otherwise the subclass hook receives the new active
     * provider. The list-update broadcast is sent in both cases.
     */
    private void unlinkProvider(CloudProvider cloudProvider) {
        AccountUtil.unlinkProvider(BaseCheckPinDDActivity.this, cloudProvider);
        if( CloudProviderFactory.myCloudProvidersSize() == 0 ){
            Intent addCloudProvider = new Intent(BaseCheckPinDDActivity.this, AddCloudProviderActivity.class);
            startActivityForResult(addCloudProvider, 789);
        } else {
            CloudProvider activeProvider = CloudProviderFactory.getActiveCloudProvider();
            navigateToCloudProvider(activeProvider);
        }
        Intent intent = new Intent("ACTION_UPDATE_PROVIDER_LIST");
        LocalBroadcastManager.getInstance(BaseCheckPinDDActivity.this).sendBroadcast(intent);
    }

    /**
     * Hook for subclasses; by default a new active provider after an unlink causes no navigation.
     */
    protected void navigateToCloudProvider(CloudProvider cloudProvider){
        //do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /**
         * Define if Auth token alive or reInit Keystorage
         */
        boolean alreadyInitialized = true;
        // A missing auth token is only fatal if reloading the key storage and token also fails.
        if (!getLocalStorage().hasAuthToken()) {
            boolean loaded = KeyStorage.getInstance().loadKeyStorageAndAuthToken(getApplicationContext());
            if (!loaded) {
                alreadyInitialized = false;
            }
        }
        super.onCreate(savedInstanceState);
        isPinValid = true;
        // Runs after super.onCreate, so the login redirect and finish act on a created activity;
        // on this path the provider and policy engine stay null.
        if (!alreadyInitialized) {
            onUninitialized();
        } else {
            L.d("BaseCheckPinDDActivity", "create cloud provider");
            mCloudProvider = CloudProviderFactory.getActiveCloudProvider();
            organizationPolicyEngine = ApplicationGraphHolder.getInstance(this).getApplicationGraph().organizationPolicyEngine();
        }
    }

    protected void onUninitialized() {
        startActivity(new Intent(this, LoginActivity2.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPinValid = true;
        // The receiver is registered on every resume and unregistered on every pause, so unlink
        // broadcasts are handled only while this activity is in the foreground.
        if (isDeviceLinked()) {
            checkPIN();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mServerProviderUnlink, new IntentFilter("ACTION_UNLINK_SERVER_PROVIDER"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The enforce dialog is dropped on pause, and the next resume runs checkPIN again and
        // shows it anew if it is still needed.
        dismissPinEnforcedDialog();
        //remember when the PIN was last valid
        if (CloudProviderFactory.myCloudProvidersSize() > 0 && isPinValid) {
            getLocalStorage().setPinTime(System.currentTimeMillis());
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServerProviderUnlink);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 255 covers both the PIN screen result and the direct calls from checkPIN and
            // checkForcePINPolicy. Any result other than OK, including the user backing out,
            // closes the whole app.
            case 255: {
                if (Activity.RESULT_OK == resultCode) {
                    isPinValid = true;
                    getLocalStorage().setPinTime(System.currentTimeMillis());
                } else {
                    CloseAppActivity.call(this);
                    finish();
                }
            }
            break;
        }
    }

    private void dismissPinEnforcedDialog() {
        MessageDialogFragment fragment = (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag("enforced_pin");
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * Checks key storage, then the secure local data, then the auth token, and stops at the first
     * that fails; the result is true only if all three succeed.
     */
    protected boolean isDeviceLinked() {
        if (!KeyStorage.getInstance().load(this)) {
            L.d("DecryptFileActivity", "cant load KeyStorage ");
        } else if (!LocalStorage.getInstance().loadSecure()) {
            L.d("DecryptFileActivity", "cant load secret");
        } else if (!getLocalStorage().hasAuthToken()) {
            L.d("DecryptFileActivity", "auth token empty");
        } else {
            return true;
        }
        return false;
    }

    protected void checkPIN() {
        if (CloudProviderFactory.myCloudProvidersSize() == 0) {
            L.d("BaseCheckPinDDActivity", "mCloudProvider is not linked");
        } else {
            if (getLocalStorage().isPinEnabled()) {
                long pinTime = getLocalStorage().getPinTime();
                L.d("Main", " pinDiffTime " + (System.currentTimeMillis() - pinTime));

                // Uses a 10000 ms grace window. Pausing at t and resuming at t+8s skips the prompt
                // and refreshes the time through the OK path, while resuming at t+12s opens the
                // PIN screen and marks the PIN invalid.
                if (((System.currentTimeMillis() - pinTime) > 10000L)) {
                    isPinValid = false;
                    Intent numPinActivity = new Intent(this, CentralizedPinActivity.class);
                    numPinActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(numPinActivity, 255);
                } else {
                    onActivityResult(255, Activity.RESULT_OK, null);
                }
            } else {
                // The organization force-PIN policy is checked only when no local PIN is enabled.
                checkForcePINPolicy();
            }
        }
    }

    protected void checkForcePINPolicy() {
        try {
            String companyName = organizationPolicyEngine.getForcePINEnabledCompany();
            // A null company name means no company enforces a PIN, which counts as passing the
            // check and refreshes the PIN time.
            if (companyName == null) {
                L.d("BaseCheckPinDDActivity", "enforce-pin-mobile disable");
                onActivityResult(255, Activity.RESULT_OK, null);
            } else {
                String message;
                String currentPin = getLocalStorage().getPin();
                // An existing PIN selects the message text that has a change button, and an empty
                // one selects the text that does not.
                if (currentPin.length() > 0) {
                    message = getString(R.string.enforce_pin_mobile_with_change_button_message_text, companyName);
                } else {
                    message = getString(R.string.enforce_pin_mobile_with_no_change_button_message_text, companyName);
                }
                showEnforcePINDialog(message);
            }
        } catch (NullPointerException ex) {
            L.d("BaseCheckPinDDActivity", "Problem with force pin. Unlink");
            isPinValid = false;
            askUserToUploadDiagnosticsBeforeUnlinkingDevice();
        }
    }

    @Override
    protected void preUnlinkTask() {
        try {
            // Sends a device report whose stack trace field holds the unlink reason; a send
            // failure is only logged and does not stop the unlink.
            NccReportSender nccReportSender = new NccReportSender(this);
            CrashReportData report = nccReportSender.getDeviceInfo();
            report.put(ReportField.STACK_TRACE, "Reason: Organization Policy is empty");
            L.d("BaseCheckPinDDActivity", "Organization Policy is empty");
            nccReportSender.send(this, report);
        }catch (ReportSenderException e){
            L.e("BaseCheckPinDDActivity", e);
        }
    }

    @Override
    protected void postUnlinkTask() {
        // The toast appears only when the unlink did not come from the server.
        if (!unlinkFromServer){
            Toast.makeText(this, "For security reasons we unlink your vallaVio account from this device.", Toast.LENGTH_SHORT).show();
            L.d("BaseCheckPinDDActivity", "For security reasons we unlink your vallaVio account from this device");
        }
        super.postUnlinkTask();
    }

    /**
     * Closes the enforce dialog, then opens the PIN screen in mode 1 when a PIN already exists and
     * mode 2 when it does not; the result returns under request 255.
     */
    DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

            dismissPinEnforcedDialog();

            String pin = getLocalStorage().getPin();
            if (pin.length() > 0) {
                Intent createNewPinActivity = new Intent(BaseCheckPinDDActivity.this, CentralizedPinActivity.class);
                createNewPinActivity.putExtra("EXTRA_MODE", 1);
                startActivityForResult(createNewPinActivity, 255);
            } else {
                Intent createNewPinActivity = new Intent(BaseCheckPinDDActivity.this, CentralizedPinActivity.class);
                createNewPinActivity.putExtra("EXTRA_MODE", 2);
                startActivityForResult(createNewPinActivity, 255);
            }
        }
    };

    public void showEnforcePINDialog(String message) {
        // Marked invalid before showing, so the time is not stamped while the dialog is up. The
        // tag must match the one dismissPinEnforcedDialog looks up.
        isPinValid = false;
        MessageDialogFragment newFragment = MessageDialogFragment.newInstance(getString(R.string.lock_screen_title), message);
        newFragment.setmOnClickListener(onOk);
        newFragment.setCancelable(false);
        newFragment.show(this, "enforced_pin");
    }
}
