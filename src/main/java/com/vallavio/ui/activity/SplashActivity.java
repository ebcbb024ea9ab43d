/*
 * Startup screen that picks the first real screen. If unapproved crash reports exist, it opens the
 * crash-report dialog and restarts the process when that returns OK. Otherwise, a loaded key
 * storage and auth token lead to a token validation, and MainActivity opens when the request ends
 * or after two seconds, whichever comes first. When nothing is linked, any leftover account is
 * unlinked on a background thread before the login screen opens. The response callbacks cancel the
 * timeout, and the timeout detaches the listener, so only one of them reaches showMainActivity.
 */
package com.vallavio.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.dao.IdentityService;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.requestmanager.CloudProviderRequestManager;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.acra.NCCCrashReportDialog;
import com.vallavio.ui.login.LoginActivity2;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import org.acra.file.ReportLocator;

public class SplashActivity extends Activity implements RequestManager.RequestListener {
    private static final String TAG = SplashActivity.class.getSimpleName();
    private CloudProviderRequestManager mRequestManager;
    /**
     * Created on the main thread with the activity, so the timeout runnable runs on the UI thread.
     */
    private Handler handler = new Handler();
    private Request validateTokenRequest;

    /**
     * Detaches the listener first so a late token response cannot open MainActivity a second time.
     */
    private Runnable timeoutHandler = new Runnable() {
        @Override
        public void run() {
            L.d(TAG, "validate token timeout - no longer want to wait on the splash screen");
            mRequestManager.removeRequestListener(SplashActivity.this, validateTokenRequest);
            showMainActivity();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This is the only follow-up to the crash-report branch; other results start nothing
        // further from here.
        if (Activity.RESULT_OK == resultCode) ProcessPhoenix.triggerRebirth(this, new Intent(this, SplashActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.d(TAG, "create");
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        FileUtil.clearCache();
        NccApplication.push(this);
        ReportLocator reportLocator = new ReportLocator(this);
        if (reportLocator.getUnapprovedReports().length != 0) {
            Intent intent = new Intent(this, NCCCrashReportDialog.class);
            // Only the first of the unapproved reports is handed to the dialog.
            intent.putExtra("REPORT_FILE", reportLocator.getUnapprovedReports()[0]);
            intent.putExtra("REPORT_CONFIG", NccApplication.config);
            startActivityForResult(intent, 10);
        } else {
            boolean isLinked = KeyStorage.getInstance().loadKeyStorageAndAuthToken(getApplicationContext());
            L.d(TAG, "isLinked " + String.valueOf(isLinked));
            if (isLinked) {
                requestValidateToken();
                // Initialization runs while the validation request is already in flight.
                FileUtil.initialize(getApplicationContext());

            } else {
                String accountName = LocalStorage.getInstance().getAccountName();
                if (!CommonUtil.isEmpty(accountName)) {
                    L.d(TAG, "accountName is not empty - unlink");
                    // Unlinking runs off the main thread, and the login screen opens through the
                    // main looper only after it completes.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AccountUtil.unlink(SplashActivity.this, true);
                            Handler mainThread = new Handler(Looper.getMainLooper());
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    showLoginActivity();
                                }
                            });
                        }
                    }).start();
                } else {
                    showLoginActivity();
                }
            }
            getWindow().setBackgroundDrawable(null);
        }
    }

    private void showLoginActivity() {
        // Copies the UnlinkStatus extra into LocalStorage; a missing or false extra stores false.
        if (getIntent().hasExtra("UnlinkStatus") && getIntent().getBooleanExtra("UnlinkStatus", false)) {
            LocalStorage.getInstance().setBool("UnlinkStatus", true);
        } else {
            LocalStorage.getInstance().setBool("UnlinkStatus", false);
        }
        startActivity(new Intent(SplashActivity.this, LoginActivity2.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending timeout so it cannot open MainActivity after the activity is destroyed.
        handler.removeCallbacks(timeoutHandler);
        if (mRequestManager != null) {
            // mRequestManager stays null when no token request was made, as in the crash-report
            // and unlinked paths.
            mRequestManager.removeRequestListener(this, validateTokenRequest);
        }
        NccApplication.pop(this);
    }

    private void requestValidateToken() {
        mRequestManager = NccApplication.getRequestManager();
        validateTokenRequest = CloudProviderRequestFactory.validateToken();
        mRequestManager.execute(validateTokenRequest, this);
        // Stop waiting for validate token on the splash screen after this delay
        handler.postDelayed(timeoutHandler, 2000);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        switch (request.getRequestType()) {
        // Only this request type opens MainActivity directly; other types are ignored, which
        // leaves the timeout to open it.
        case 4:
            handler.removeCallbacks(timeoutHandler);
            L.d(TAG, "validate token arrived on time");
            showMainActivity();
            break;
        default:
            break;
        }

    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        handler.removeCallbacks(timeoutHandler);
        L.d(TAG, "validate token connection error");
        try {
            // An IllegalAccessException from the identity check leads to unlinking and the login
            // screen; any other exception is logged and MainActivity opens anyway.
            IdentityService.from(this).checkIdentityTimeOut();
        } catch (IllegalAccessException ex) {
            L.e(TAG, ex);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AccountUtil.unlink(SplashActivity.this, true);
                    Handler mainThread = new Handler(Looper.getMainLooper());
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(SplashActivity.this, LoginActivity2.class));
                            finish();
                        }
                    });
                }
            }).start();
            // Returning here keeps the unlink path from also reaching showMainActivity below.
            return;
        } catch (Exception ex1) {
            L.e(TAG, ex1);

        }
        showMainActivity();
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        handler.removeCallbacks(timeoutHandler);
        L.d(TAG, "validate token custom error");
        showMainActivity();
    }

    @Override
    public void onRequestDataError(Request request) {
        handler.removeCallbacks(timeoutHandler);
        L.d(TAG, "validate token data error");
        showMainActivity();
    }

    private void showMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        // A push-notification launch carries topic_id; its presence sets a flag and stores the
        // subscribe id, plus the body and title when a notification bundle is present.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.getString("topic_id") != null) {
                LocalStorage ls = LocalStorage.getInstance();
                ls.setBool("NOTIFICATION_DATA", true);
                ls.setString("syncservice_push_subscribeID", bundle.getString("topic_id"));
                Bundle notificationBundle = bundle.getBundle("notification");
                if (notificationBundle != null) {
                    ls.setString("NOTIFICATION_BODY", notificationBundle.getString("body"));
                    ls.setString("NOTIFICATION_TITLE", notificationBundle.getString("title"));
                }
            }
        }
        startActivity(i);
        // Passing 0 for both animations turns off the transition into MainActivity.
        overridePendingTransition(0, 0);
        finish();
    }
}
