/*
 * Hosts the login and registration tabs and carries out the requests those tabs ask for. Tab
 * fragments post click events on the injected event bus; the onEvent handlers turn them into
 * sign-up or login requests and show a progress dialog. Request callbacks dismiss that dialog and
 * route results by request type: a finished registration logs in with the same credentials, and a
 * finished login stores the token and either opens the main screen or returns a result. Failures
 * are routed by error code to a bus event or a message dialog.
 */
package com.vallavio.ui.login;

import com.vallavio.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.NccApplication;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.login.sso.SSOLoginActivity;
import com.vallavio.ui.login.sso.SSObj;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;
import com.vallavio.util.OldVersionUninstallHelper;

import de.greenrobot.event.EventBus;

public class LoginActivity2 extends BaseDataDroidActivity
        implements LoginComponent.LoginComponentProvider {

    @InjectView(R.id.sliding_tabs)
    TabLayout slidingTabs;
    @InjectView(R.id.pager)
    ViewPager pager;
    /**
     * Set by the members injector during setupInjector; it is null until then.
     */
    EventBus bus;

    private LoginComponent injector;

    /**
     * Cancelling the login progress dialog cancels the pending request through the request
     * manager.
     */
    DialogInterface.OnCancelListener onLoginCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            mRequestManager.cancel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When started for a result, cancelled is the default outcome; only a successful login
        // replaces it with OK.
        if (getCallingActivity() != null)
            setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_login);
        // The injector must run before registering, because it is what assigns bus; registering
        // first would dereference null.
        setupInjector();
        //Register event from dagger graph
        bus.register(this);

        // Must follow setContentView so the tabs and pager exist to be bound.
        ButterKnife.inject(this);

        pager.setOffscreenPageLimit(1);
        pager.setAdapter(new LoginScreenPagerAdapter());
        slidingTabs.setupWithViewPager(pager);

        checkUnlink();
    }

    private void setupInjector() {
        // Builds the login subcomponent from the application graph and keeps it so getComponent
        // can return it.
        injector = ApplicationGraphHolder.getInstance(this)
                .getApplicationGraph()
                .plusLogin();
        injector.inject(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        OldVersionUninstallHelper.checkOldVersion(getSupportFragmentManager(), getPackageManager(), true);
    }

    private void checkUnlink() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Either flag shows the unlink alert. Only the plain flag is cleared here; showAlertUnlink
        // reads the token flag to pick its message before clearing it, so clearing it here first
        // would always select the PIN message.
        if (pref.getBoolean("UNLINK_HAPPENS", false) || pref.getBoolean("UNLINK_HAPPENS_TOKENS", false)) {
            showAlertUnlink();
            pref.edit().putBoolean("UNLINK_HAPPENS", false).apply();
        }
    }

    private void showAlertUnlink() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean unlinkToken = pref.getBoolean("UNLINK_HAPPENS_TOKENS", false);
        if (!unlinkToken)
            builder.setMessage("You have 5 failed PIN attempts. For security purposes, your account will now be unlinked.");
        else
            builder.setMessage("Your account is unlinked because this device was removed from CWP");
        // Because both flags are cleared once the message is chosen, the alert shows once per
        // unlink.
        pref.edit().putBoolean("UNLINK_HAPPENS_TOKENS", false).apply();
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(false);
        builder.create().show();
    }

    public void onEvent(RegistrationFragment.RegisterClickedEvent e) {
        register(e.firstName, e.lastName, e.email, e.password);
    }

    private void register(String firstName, String lastName, String email, String password) {
        // Sign-up request; its outcome arrives in onRequestFinished or onRequestCustomError and is
        // routed there by request type.
        execute(CloudProviderRequestFactory.signUp(firstName, email, password, firstName, lastName));
        dialogShowContactingServer(getString(R.string.please_wait_login));
    }

    public void onEvent(LoginFragment.LoginClickedEvent e) {
        login(e.email, e.password);
    }

    public void onEvent(LoginFragment.SsoLoginClickedEvent e) {
        ssoLogin(e.email, e.ssObj);
    }

    private void ssoLogin(String email, SSObj ssObj) {

        SSOLoginActivity.launch(this, email, ssObj);
    }

    private void login(String email, String password) {
        // Without a network connection no request is sent and an error message is shown instead;
        // the progress dialog is cancelable so the user can abort the login.
        if (CommonUtil.isNetworkAvailable(this)) {
            execute(CloudProviderRequestFactory.login(email, password));
            dialogShowContactingServer(getString(R.string.logging_in), false, onLoginCancel);
        } else {
            showMessage(getString(R.string.title_error_numeric), getString(R.string.no_internet));
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters in onDestroy to match the registration in onCreate, so a destroyed activity
        // no longer receives bus events.
        bus.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The progress dialog is dismissed whenever the activity pauses, even if a request is
        // still running.
        dialogDismissContactingServer();
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        L.e(TAG, "RequestConnectionError in Login Activity");
        super.onRequestConnectionError(request, statusCode);
        dialogDismissContactingServer();
    }

    @Override
    public void onRequestDataError(Request request) {
        L.e(TAG, "RequestDataError in Login Activity");
        super.onRequestDataError(request);
        dialogDismissContactingServer();
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);
        dialogDismissContactingServer();
        // The result bundle may carry the auth token or password, so it is not logged
        L.e(TAG, "RequestFinish in Login Activity");

        // A request marked with a true Cancel flag unlinks the device instead of being handled as
        // a success.
        if (request.contains("Cancel") && request.getBoolean("Cancel")) {
            L.d(TAG, "unlink");
            unlinkDevice();
        } else
            switch (request.getRequestType()) {
                case 5: {
                    handleRegistrationSuccess(resultData);
                    break;
                }
                case 3: {
                    handleLoginSuccess(resultData);
                    break;
                }
                default:
                    break;
            }
    }

    @Override
    protected void preUnlinkTask() {

    }

    @Override
    protected void postUnlinkTask() {

    }

    /**
     * After a successful sign-up, the email and password returned in the result bundle are used to
     * log in right away, which checks the network again.
     */
    private void handleRegistrationSuccess(Bundle resultData) {
        Toast.makeText(this, "Please check your email. We have send you a verification email", Toast.LENGTH_LONG).show();
        String email = resultData.getString("com.vallavio.operation.vallavio.SignUpOperation.PARAM_EMAIL");
        String password = resultData.getString("com.vallavio.operation.vallavio.SignUpOperation.PARAM_PASSWORD");
        login(email, password);
    }

    private void handleLoginSuccess(Bundle resultData) {

        // The unlink status is read before the login-time check so that call receives it, and the
        // offline unlinking flag is cleared once a login has succeeded.
        getLocalStorage().setAuthToken(resultData.getString("AssociateOperation.KEY_AUTH_TOKEN"));
        boolean isUnlinked = LocalStorage.getInstance().getBool("UnlinkStatus", false);
        LocalStorage.getInstance().setBool("offline_unlinking_account", false);
        NccApplication.checkLogginTime(true, true, isUnlinked);
        getLocalStorage().setBool("first", true);
        // Launched directly, the activity opens the main screen; launched for a result, it returns
        // OK to the caller; either way it finishes.
        if (getCallingActivity() == null) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        // Custom errors use the same request-type routing as successes; the dialog is dismissed
        // first regardless of type.
        dialogDismissContactingServer();
        switch (request.getRequestType()) {
            case 5: {
                handleSignUpFailure(request, resultData);
                break;
            }
            case 3: {
                handleLoginFailure(resultData);
                break;
            }
        }
    }

    private void handleSignUpFailure(Request request, Bundle resultData) {
        int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE");

        // Codes 1 and 2 post an already-exists event on the bus carrying the email taken from the
        // request; code 24 shows a generic registration failure dialog; other codes are ignored.
        switch (errorCode) {
            case 1:
            case 2:
                String email = request.getString("com.vallavio.operation.vallavio.SignUpOperation.PARAM_EMAIL");
                bus.post(new RegistrationFragment.EmailAlreadyExistsEvent(email));
                break;
            case 24:
                MessageDialogFragment.newInstance(getString(R.string.title_error_numeric), getString(R.string.registration_failed))
                        .show(this, "MessageDialogFragment");
                break;
            default:
                break;
        }
    }

    private void handleLoginFailure(Bundle resultData) {
        int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE");

        // Only code 10 produces a message, the incorrect credentials dialog; other login errors
        // show nothing beyond the dismissed progress dialog.
        switch (errorCode) {
            case 10:
                dialogShowMessage("Login Error", "Email or password is incorrect.");
                break;

            default:
                break;
        }
    }

    /**
     * Pages are created by position: 0 login, 1 registration, 2 server setup; any other position
     * throws.
     */
    private class LoginScreenPagerAdapter extends FragmentPagerAdapter {

        public LoginScreenPagerAdapter() {
            super(LoginActivity2.this.getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = LoginFragment.newInstance();
                    break;
                case 1:
                    fragment = RegistrationFragment.newInstance();
                    break;
                case 2:
                    fragment = ServerSetupFragment.newInstance();
                    break;

                default:
                    throw new UnsupportedOperationException("Not implemented");
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // With a count of two, the pager requests and titles only positions 0 and 1, so the
            // server setup page is not shown.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = getString(R.string.tab_login);
                    break;
                case 1:
                    title = getString(R.string.tab_register);
                    break;
                case 2:
                    title = "DEBUG";
                    break;
                default:
                    throw new UnsupportedOperationException("Not implemented");
            }
            return title;
        }
    }

    @Override
    public LoginComponent getComponent() {
        return injector;
    }
}
