/*
 * Runs single sign-on inside a WebView. onResume requests the token page when no such request is
 * running and the WebView is hidden; the returned HTML is shown and kept, together with the
 * WebView's visibility, across recreation. On servers other than production and PPE, each loaded
 * page is read back through a JavaScript bridge, and a page mentioning those hosts is reloaded
 * once with them replaced by WSConfig.BASE. The page's submit call starts token validation.
 * Finished requests then either end with a result, store an auth token and open MainActivity, or
 * prompt for a password. finish clears cookies for the last followed host.
 */
package com.vallavio.ui.login.sso;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.config.WSConfig;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.util.CookieCleaner;
import com.vallavio.util.L;

import java.net.MalformedURLException;
import java.net.URL;

public class SSOLoginActivity extends BaseDataDroidActivity {

    public static final String TAG = SSOLoginActivity.class.getSimpleName();

    private WebView mWebView;
    /**
     * Host of the last URL followed in the WebView; finish clears cookies for it.
     */
    private String mCookiesToRemove;
    /**
     * Last HTML received for the token page; saved in onSaveInstanceState and loaded again in
     * onCreate.
     */
    private String mHTMLString;
    /**
     * Lets print schedule the host rewrite only once, because print clears it after posting
     * reloadData.
     */
    private boolean needReplace = true;

    /**
     * Both values are read back under these extra keys in onResume and startAppropriateActivity.
     */
    public static void launch(Context from, String email, SSObj ssObj) {

        Intent ssologinlauch = new Intent(from, SSOLoginActivity.class);
        ssologinlauch.putExtra("EXTRA_EMAIL", email);
        ssologinlauch.putExtra("EXTRA_SSOBJ", ssObj);
        from.startActivity(ssologinlauch);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ssologin);

        ActionBar supportActionBar = getSupportActionBar();
        // Enable the Up button
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        needReplace = true;

        mWebView = (WebView) findViewById(R.id.login_webview);
        // Kept hidden until token HTML arrives.
        mWebView.setVisibility(View.GONE);

        if (savedInstanceState != null) {
            // Restores the saved visibility; when it was VISIBLE, onResume skips starting a new
            // token request.
            mWebView.setVisibility(savedInstanceState.getInt("KEY_STATE_WEB_VIEW_VISIBILITY"));

            mHTMLString = savedInstanceState.getString("KEY_STATE_WEB_VIEW_DATA");
            // Loads the saved HTML; onSaveInstanceState stores "" when there was none, so this can
            // load an empty page.
            mWebView.loadData(escapeData(mHTMLString), "text/html", "utf-8");
        }
        // The same bridge class is exposed under two names, so pages using either name reach
        // submit and print.
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "vallaVioSSOLogin");
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "vallaVioOpenIDLogin");
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                try {

                    // On a malformed URL, mCookiesToRemove keeps its previous host.
                    URL parsedUrl = new URL(url);
                    String location = parsedUrl.getHost();
                    mCookiesToRemove = location;
                } catch (MalformedURLException e) {
                    L.e(TAG, e);
                }

                L.d(TAG, "shouldOverrideUrlLoading: " + url);

                // Loads each navigation in this WebView itself and returns true, so the link is
                // not handed elsewhere.
                mWebView.loadUrl(url);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String js = null;

                // On servers other than production and PPE the page is read back so its links can be rewritten
                if (WSConfig.BASE.startsWith("https://www.service.example") || WSConfig.BASE.startsWith("https://ppe.service.example")) {

                } else {
                    Log.e(TAG, url);

                    // Pages placed with loadData have data URLs and are not read back, so a
                    // rewritten page does not trigger another read.
                    if (url.startsWith("data")) {

                    } else {
                        // Sends the html element's content to print under both bridge names;
                        // needReplace keeps the rewrite to one.
                        js = "javascript:window.vallaVioSSOLogin.print(document.getElementsByTagName('html')[0].innerHTML);";
                        if (js != null && js.length() != 0) {
                            view.loadUrl(js);
                        }
                        js = "javascript:window.vallaVioOpenIDLogin.print(document.getElementsByTagName('html')[0].innerHTML);";
                        if (js != null && js.length() != 0) {
                            view.loadUrl(js);
                        }
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                showSslErrorWarning(handler, error);
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
    }

    public void reloadData(String html) {

        html = html.replace("https://www.service.example/", WSConfig.BASE);
        html = html.replace("https://ppe.service.example/", WSConfig.BASE);
        mWebView.loadData(escapeData(html), "text/html", "utf-8");
    }

    private static String escapeData(String html) {
        // loadData treats its text as an encoded URL, in which "%" starts an escape and "#" starts
        // a fragment. "%" must be escaped first: "50%#" gives "50%25%23", whereas the other order
        // would turn "%23" into "%2523".
        return html.replace("%", "%25").replace("#", "%23");
    }

    @Override
    protected void onResume() {
        super.onResume();
        SSObj ssObj = getIntent().getParcelableExtra("EXTRA_SSOBJ");
        String email = getIntent().getStringExtra("EXTRA_EMAIL");

        L.d(TAG, "onResume: " + email);

        // Skips starting a request while a type 12 request runs or the WebView is already showing,
        // e.g. after state restore.
        if (!mRequestManager.isRequestRunning(12)
                && mWebView.getVisibility() == View.GONE) {
            L.d(TAG, "!isRequestRunning, start new request...");
            Request request = CloudProviderRequestFactory.requestSSOToken(email);
            mRequestManager.execute(request, this);
            // A non-empty provider that matches neither known value shows no dialog; a missing
            // object or empty provider shows the generic title.
            if (ssObj != null && ssObj.provider.length() != 0) {
                if (ssObj.provider.equals("microsoft")) {
                    dialogShowContactingServer("LOGIN WITH MICROSOFT");
                } else if (ssObj.provider.equals("google")) {
                    dialogShowContactingServer("LOGIN WITH GOOGLE");
                }
            } else {
                dialogShowContactingServer("SSO Login");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the moment the screen is left as the pin time.
        LocalStorage.getInstance().setPinTime(System.currentTimeMillis());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("KEY_STATE_WEB_VIEW_VISIBILITY", mWebView.getVisibility());
        outState.putString("KEY_STATE_WEB_VIEW_DATA", mHTMLString == null ? "" : mHTMLString);
    }

    private void validateSSOToken() {
        // associate is true when the intent lacks the "param bundle" extra.
        boolean associate = !getIntent().hasExtra("param bundle");

        Request request = CloudProviderRequestFactory.validateSSOToken(associate);
        mRequestManager.execute(request, this);
        dialogShowContactingServer("SSO Login", false, null);

        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // All WebView cookies are cleared once validation is sent; a failure here is only
            // logged.
            cookieManager.removeAllCookie();
        } catch (Exception e) {
            L.e(TAG, e);
        }
        // Hiding the WebView makes the next onResume eligible to start a new token request.
        mWebView.setVisibility(View.GONE);
    }

    public class JavaScriptInterface {
        JavaScriptInterface() {
        }

        /**
         * JavascriptInterface methods run on a WebView background thread, so the work is posted to
         * the UI thread.
         */
        @JavascriptInterface
        public void submit(int type) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    validateSSOToken();
                }
            });
        }

        @JavascriptInterface
        public void print(final String html) {
            // The rewrite is scheduled only for HTML containing a fixed host; other pages leave
            // needReplace set so a later page can still trigger it.
            if (needReplace) {
                Log.e(TAG + " HTML", html);
                if (html.contains("https://www.service.example/") || html.contains("https://ppe.service.example/")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadData(html);
                        }
                    });
                    needReplace = false;
                }
            }
        }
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
    public void onRequestDataError(Request request) {
        super.onRequestDataError(request);
        dialogDismissContactingServer();
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);

        L.d(TAG, "finished: " + request.getRequestType());

        // The progress dialog is dismissed for every request type before dispatch.
        dialogDismissContactingServer();
        switch (request.getRequestType()) {
            case 4:
                onValidateFinished(request);
                break;

            case 12:
                // Shows the token HTML and keeps it in mHTMLString for state saving.
                mWebView.setVisibility(View.VISIBLE);
                mHTMLString = resultData.getString("RESULT_HTML");
                mWebView.loadData(escapeData(mHTMLString), "text/html", "utf-8");
                break;

            case 3:
                getLocalStorage().setAuthToken(resultData.getString("AssociateOperation.KEY_AUTH_TOKEN"));
                startAppropriateActivity();
                break;

            case 13:
                // RESULT 1 asks for a password, 2 carries an auth token handled as in type 3, and
                // 3 returns the email to the caller; any other value does nothing.
                int result = resultData.getInt("RESULT");
                switch (result) {
                    case 1:
                        L.d(TAG, "RESULT_REQUIRE_PASSWORD");
                        askForPassword(resultData.getString("RESULT_EMAIL"));
                        break;

                    case 2:
                        getLocalStorage().setAuthToken(resultData.getString("AssociateOperation.KEY_AUTH_TOKEN"));
                        startAppropriateActivity();
                        break;

                    case 3:
                        // The email is added to the launching intent, which is then returned as
                        // the result.
                        Intent output = getIntent();
                        output.putExtra("RESULT_EMAIL", resultData.getString("RESULT_EMAIL"));
                        setResult(RESULT_OK, getIntent());
                        finish();
                        break;
                }
                break;
        }
    }

    private void askForPassword(final String email) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SSOLoginActivity.this);

// Setting Dialog Title
        alertDialog.setTitle("PASSWORD");

// Setting Dialog Message
        alertDialog.setMessage("Enter Password");
        // Password input type so the typed text is masked.
        final EditText input = new EditText(SSOLoginActivity.this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        alertDialog.setView(input);

// Setting Icon to Dialog
        alertDialog.setIcon(R.drawable.ic_launcher);

// Setting Positive "Yes" Btn
        alertDialog.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed password goes into a login request for the email from the
                        // result; its outcome comes back through onRequestFinished.
                        Request loginRequest = CloudProviderRequestFactory.login(email, input.getText().toString());

                        mRequestManager.execute(loginRequest, SSOLoginActivity.this);

                        dialogShowContactingServer("SSO Login");
                    }
                });
// Setting Negative "NO" Btn
        alertDialog.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

// Showing Alert Dialog
        alertDialog.show();
    }

    private void onValidateFinished(Request request) {
        // Returns the launching intent unchanged as the OK result.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        super.onRequestConnectionError(request, statusCode);
        // Any connection error ends the screen with RESULT_CANCELED once the dialog button is
        // pressed.
        dialogShowMessage(getString(R.string.title_error),
                getString(R.string.connection_error),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {

        // Hides the WebView and dialog before choosing a message; for example, code 1018 shows
        // "AUTHORIZATION FAILED" and finishes when confirmed.
        int errorNumber = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE");
        mWebView.setVisibility(View.GONE);
        dialogDismissContactingServer();

        switch (errorNumber)
        {
            case 38:
            showErrorMessage("Sorry we do not support SSO for your organization. Please create an account and login with your email and password.");
            break;

            case 1018:
                showErrorMessage("AUTHORIZATION FAILED");
                break;

            case 1017:
                showErrorMessage("SSO info not found");
                break;
        }

        // The base handler runs for every code except 38, whose message is shown here alone.
        if (resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE") != 38)
        super.onRequestCustomError(request, resultData);
    }

    private void showErrorMessage(String msg) {
        String errorStr = getString(R.string.title_error);
        MessageDialogFragment newFragment = MessageDialogFragment.newInstance(errorStr, msg);

        // Confirming the message finishes the activity, which also clears the followed host's
        // cookies.
        newFragment.setmOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        newFragment.show(SSOLoginActivity.this, errorStr);
    }

    @Override
    public void finish() {
        // Clean specific cookies
        if (mCookiesToRemove != null) {
            // Runs on every finish path here, including success, error dialogs and the Up button.
            CookieCleaner.from(this).clearCookieByUrl(mCookiesToRemove);
        }
        super.finish();
    }

    private void startAppropriateActivity() {
        // UnlinkStatus defaults to false, and offline_unlinking_account is reset before
        // checkLogginTime runs.
        boolean unlink = LocalStorage.getInstance().getBool("UnlinkStatus",false);
        LocalStorage.getInstance().setBool("offline_unlinking_account", false);
        SSObj ssObj = getIntent().getParcelableExtra("EXTRA_SSOBJ");

        // Store the SSO provider if there is one
        if (ssObj != null)
            LocalStorage.getInstance().setSSOProvider(ssObj.provider);

        NccApplication.checkLogginTime(true, true, unlink);

        Intent intent = new Intent(SSOLoginActivity.this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK drops the existing task, so Back does not return to the login
        // screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
