/*
 * Loads the server's PIN-reset web page for the personal identity in a WebView and intercepts
 * every navigation so redirects can be counted. When the server redirects to its account page, it
 * validates the auth token and then asks for the centralized PIN, and the success dialog returns
 * RESULT_OK or RESULT_ASK_PIN. The overridden finish() clears cookies and shows a failure dialog
 * before really closing, so every error path and the Up button end there. Success paths skip that
 * dialog by calling super.finish() from their own dialog button.
 */
package com.vallavio.ui.activity;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.R;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.Identity;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.util.CookieCleaner;
import com.vallavio.util.L;

public class ResetPinActivity extends BaseDataDroidActivity {

    public static final String TAG = ResetPinActivity.class.getSimpleName();
    /**
     * Returned when the server reports that the PIN differs (SAME_PIN false), so the caller can
     * ask for the new PIN; it is distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static int RESULT_ASK_PIN = -99;
    CookieSyncManager mSyncManager;
    private WebView mWebView;
    /**
     * Counts navigations caught by shouldOverrideUrlLoading; it starts from zero on each onCreate.
     */
    private int mRedirects;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default result is set first, so any exit before a success dialog reports
        // cancellation.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_reset_pin);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRedirects = 0;
        mSyncManager = CookieSyncManager.createInstance(this);
        mSyncManager.startSync();
        CookieManager.getInstance().setCookie(WSConfig.BASE, null);

        mWebView = (WebView) findViewById(R.id.reset_pin_web_view);
        Identity identity = IdentityService.from(this).getPersonalIdentity();
        // BASE is a mutable static; the fallback makes the reset URL built next and the
        // account-page comparison below use the same base.
        if (WSConfig.BASE == null)
            WSConfig.BASE = "https://www.securedrive.example/";
        // For example, identity id 42 yields BASE + "identities/reset_pin/42/".
        mWebView.loadUrl(String.format(WSConfig.BASE + "identities/reset_pin/%s/", identity.getIdentityId()));
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                L.d(TAG, "shouldOverrideUrlLoading: " + url);

                // Each caught URL counts, so the sixth navigation (counter reaches 6) abandons the
                // flow through the overridden finish(), which shows the failure dialog.
                mRedirects++;
                if (mRedirects >= 6) {
                    finish();
                } else {

                    // Reaching BASE + "account/" marks the end of the web part: the token check
                    // starts, but the URL is still loaded below.
                    if (url.equals(WSConfig.BASE + "account/")) {
                        validateToken();
                    }
                    mWebView.loadUrl(url);
                }
                // Returning true stops the WebView from navigating by itself, so pages load only
                // through the explicit loadUrl call.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                showSslErrorWarning(handler, error);
            }

        });
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        
        // Keeps the passwords and form fields typed into the reset page out of WebView storage.
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);
        dialogShowMessage("Success", "PIN was reseted successfully.", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeCookies();
                getLocalStorage().setPinTime(System.currentTimeMillis());
                setResult(RESULT_OK);
                // Calling super.finish() skips the overridden finish(), which would otherwise
                // clear cookies again and show the failure dialog.
                ResetPinActivity.super.finish();
            }
        });
    }

    @Override
    public void onRequestDataError(Request request) {
        super.onRequestDataError(request);
        // Goes through the overridden finish(), so a data error ends with the failure dialog.
        finish();
    }

    /**
     * First of two chained requests: success moves on to checkNewPin, and every error callback
     * ends with the failure dialog through finish(); each branch calls requestFinished before
     * acting.
     */
    private void validateToken() {
        mRequestManager.execute(CloudProviderRequestFactory.validateToken(), new RequestManager.RequestListener() {

            @Override
            public void onRequestFinished(Request request, Bundle resultData) {
                requestFinished(request);
                checkNewPin();
            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode) {
                requestFinished(request);
                finish();
            }

            @Override
            public void onRequestDataError(Request request) {
                requestFinished(request);
                finish();
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData) {
                requestFinished(request);
                finish();
            }
        });
    }

    private void checkNewPin() {
        mRequestManager.execute(CloudProviderRequestFactory.getCentralizePin(), new RequestManager.RequestListener() {

            @Override
            public void onRequestFinished(Request request, Bundle resultData) {
                requestFinished(request);
                // A missing key reads as false, which leads to RESULT_ASK_PIN rather than
                // RESULT_OK.
                final boolean pinIsSame = resultData.getBoolean("GetPINOperation/SAME_PIN");
                dialogShowMessage("Success", "PIN was reseted successfully.", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeCookies();
                        // Stores the reset time before the result is chosen.
                        getLocalStorage().setPinTime(System.currentTimeMillis());
                        if (pinIsSame) {
                            setResult(RESULT_OK);
                        } else {
                            setResult(RESULT_ASK_PIN);
                        }
                        ResetPinActivity.super.finish();
                    }
                });
            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode) {
                requestFinished(request);
                finish();
            }

            @Override
            public void onRequestDataError(Request request) {
                requestFinished(request);
                finish();
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData) {
                requestFinished(request);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
        case android.R.id.home:
            // Up also runs the overridden finish(), so leaving early shows the failure dialog.
            ResetPinActivity.this.finish();
            ret = true;
            break;

        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with startSync in onCreate.
        mSyncManager.stopSync();
    }

    @Override
    public void finish() {
        removeCookies();
        dialogShowMessage("Error", "Resetting PIN failed.", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResetPinActivity.super.finish();
            }
        });
    }

    private void removeCookies() {
        CookieCleaner.from(this).clearCookieByUrl(WSConfig.BASE);
    }
}
