/*
 * Shows an HTML page passed in the "result html" extra in a WebView and waits for its script to
 * report back through the vallaVioSSOLogin JavaScript bridge. A result call with error-code 0
 * copies any account-id into this activity's own intent and returns that intent as RESULT_OK; any
 * other code, or JSON that cannot be parsed, shows a toast and closes. All cookies are wiped on
 * create and on destroy, and finish also clears cookies for the host of the last link followed
 * inside the WebView.
 */
package com.vallavio.ui.activity;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.vallavio.R;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.util.CookieCleaner;
import com.vallavio.util.L;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DropBoxRequestTokenActivity extends BaseCheckPinDDActivity {

    public static final String TAG = DropBoxRequestTokenActivity.class.getSimpleName();

    private WebView mWebView;
    private String mHTMLString;

    private String providerType;
    /**
     * Host of the last URL loaded through shouldOverrideUrlLoading; it stays null until a link is
     * followed, and then finish skips the per-host cleanup.
     */
    private String mCookiesToRemove;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_dropbox_request_token);

        // Removes every WebView cookie before the page loads, so no earlier login session carries
        // over.
        clearCookies();

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
        } else {
            mHTMLString = extras.getString("result html");
            if (mHTMLString == null){
                L.e(TAG, new IllegalArgumentException("extra html mustnot be empty"));
                finish();
            } else {
                providerType = extras.getString("RESULT_PROVITER_TYPE");
                setupWebView();
                mWebView.loadData(mHTMLString, "text/html", "utf-8");
            }
        }
    }

    private void setupWebView() {
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setVisibility(View.VISIBLE);
        WebSettings webSettings = mWebView.getSettings();

        // For the two Google provider types the WebView sends a fixed desktop browser user agent
        // instead of its own; every other type keeps the default.
        if (providerType != null){
            if(providerType.equals("google_drive")||providerType.equals("google_teamdrive")) {
                String newUA = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36";
                webSettings.setUserAgentString(newUA);
            }
        }

        webSettings.setJavaScriptEnabled(true);
        // Page script reaches JavaScriptInterface as the global object vallaVioSSOLogin, and only
        // its @JavascriptInterface methods can be called.
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "vallaVioSSOLogin");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    URL urlObj = new URL(url);
                    mCookiesToRemove = urlObj.getHost();
                } catch (MalformedURLException e) {
                    L.e(TAG, e);
                }
                L.d(TAG, "shouldOverrideUrlLoading: " + url);
                mWebView.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                showSslErrorWarning(handler, error);
            }
        });

        mWebView.loadData(mHTMLString, "text/html", "utf-8");

        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the launching intent itself as the result, so extras added to it, such as
     * AUTHORIZED_ACCOUNT_ID, reach the caller.
     */
    private void validateToken() {
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearCookies();
    }

    @Override
    public void finish() {
        if (mCookiesToRemove != null){
            CookieCleaner.from(this).clearCookieByUrl(mCookiesToRemove);
        }
        super.finish();
    }

    private void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * The WebView calls these methods on its own background thread, not on the main thread.
     */
    public class JavaScriptInterface {
        JavaScriptInterface() {}

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void submit(int status) {
            validateToken();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void result(String data){
            // The page may send JSON with HTML-escaped quotes, so each &quot; is turned back into
            // a double quote before parsing; {&quot;error-code&quot;:0} becomes {"error-code":0}
            // and leads to validateToken.
            String jString = data.replace("&quot;", "\"");

            try {
                JSONObject resultObj = new JSONObject(jString);
                int errorCode = resultObj.getInt("error-code");
                if (errorCode == 0) {
                    if (resultObj.has("message")) {
                        JSONObject message = resultObj.getJSONObject("message");
                        if (message.has("account-id")) {
                            getIntent().putExtra("AUTHORIZED_ACCOUNT_ID", message.getString("account-id"));
                        }
                    }
                    validateToken();
                } else {
                    Toast.makeText(DropBoxRequestTokenActivity.this, "Request cancel", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(DropBoxRequestTokenActivity.this, "Unknown error", Toast.LENGTH_SHORT).show();
            }

            L.d(TAG, data);
            // Closes the activity for every outcome; on success validateToken has already set
            // RESULT_OK.
            finish();
        }
    }

}
