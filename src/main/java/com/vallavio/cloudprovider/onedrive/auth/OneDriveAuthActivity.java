/*
 * Runs an authorization-code sign-in in a web view and returns the tokens as the activity result.
 * start packs the client id, an optional email and the account type into an intent. onCreate marks
 * the result cancelled, builds the authorize URL and loads it. The web view client checks each
 * navigation, and one that reaches the callback prefix has its code posted to the token endpoint.
 * A body becomes a RESULT_OK intent, while a missing body or a network failure shows a toast and
 * finishes with the result still cancelled.
 */
package com.vallavio.cloudprovider.onedrive.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vallavio.R;
import com.vallavio.cloudprovider.onedrive.auth.model.RedeemAuthCodeResponse;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.util.L;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class OneDriveAuthActivity extends BaseCheckPinDDActivity {
    /**
     * %1$s takes the client id; the scope list matches the one redeemAuthCode sends, and the
     * redirect is the same prefix handleUrlLoading watches for.
     */
    private static final String URL_TEMPLATE_AUTH =
            "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?client_id=%1$s&scope=openid offline_access profile Files.ReadWrite.All user.read&response_type=code&response_mode=query&redirect_uri=" + OneDriveOAuthApi.URL_CALLBACK;

    private static final String EXTRA_CLIENT_ID = "com.vallavio.cloudprovider.onedrive.auth.CLIENT_ID";
    private static final String EXTRA_CLIENT_EMAIL = "com.vallavio.cloudprovider.onedrive.auth.CLIENT_EMAIL";
    private static final String EXTRA_ACCOUNT_TYPE = "com.vallavio.cloudprovider.onedrive.auth.ACCOUNT_TYPE";

    @InjectView(R.id.authWebView)
    WebView authWebView;

    /**
     * Stays null until redeemAuthCode injects it, so it is only usable after a callback arrives.
     */
    OneDriveOAuthApi businessOAuthApi;

    /**
     * Read once in onCreate and reused as client_id in the token request.
     */
    private String clientId;

    public static Intent start(Context ctx, String clientId, String email, String account) {
        Intent intent = new Intent(ctx, OneDriveAuthActivity.class);
        intent.putExtra(EXTRA_CLIENT_ID, clientId);
        intent.putExtra(EXTRA_CLIENT_EMAIL, email);
        intent.putExtra(EXTRA_ACCOUNT_TYPE, account);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set first so that any finish before tokens arrive, through back, up or an error path,
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_onedrive_auth);
        // Must follow setContentView, since binding looks up authWebView in the inflated layout.
        ButterKnife.inject(this);

        clientId = getIntent().getStringExtra(EXTRA_CLIENT_ID);

        setupAuthWebView();
        // Locale.US keeps formatting independent of the device locale; client id "abc" yields
        // "...client_id=abc&scope=...".
        String authUrl = String.format(Locale.US, URL_TEMPLATE_AUTH, clientId);
        String clientEmail = getIntent().getStringExtra(EXTRA_CLIENT_EMAIL);
        if (clientEmail != null) {
            // Uri.encode escapes the hint, so a space becomes %20 and an ampersand %26 and neither
            // can split the query.
            authUrl = authUrl + "&login_hint=" + Uri.encode(clientEmail);
        }
        authWebView.loadUrl(authUrl);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupAuthWebView() {
        authWebView.getSettings().setJavaScriptEnabled(true);
        authWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the web view from loading the callback page itself.
                return handleUrlLoading(url);
            }
        });
    }

    // Intercepts the OAuth redirect and exchanges the returned code for tokens.
    private boolean handleUrlLoading(String url) {
        // A prefix match, so the callback followed by "?code=XYZ" is caught and "XYZ" redeemed;
        // every other URL returns false and loads normally.
        if (!TextUtils.isEmpty(url) && url.startsWith(OneDriveOAuthApi.URL_CALLBACK)) {
            Uri uri = Uri.parse(url);
            String code = uri.getQueryParameter("code");
            redeemAuthCode(code);
            return true;
        }
        return false;
    }

    private void redeemAuthCode(String code) {
        // Injection runs here rather than in onCreate; each call creates a new component and
        // therefore a new API instance.
        DaggerOneDriveAuthComponent.create().inject(this);
        L.d("Onedrive business", "redeem auth code");
        // Sends grant type authorization_code with the same redirect and scopes that the authorize
        // request used.
        Call<RedeemAuthCodeResponse> call
                = businessOAuthApi.redeemAuthCode(clientId, code, "authorization_code", OneDriveOAuthApi.URL_CALLBACK, "openid offline_access profile Files.ReadWrite.All user.read");
        // The request runs asynchronously; on Android, Retrofit delivers these callbacks on the
        // main thread, so toasts and finish can run directly.
        call.enqueue(new retrofit2.Callback<RedeemAuthCodeResponse>() {
            @Override
            public void onResponse(Call<RedeemAuthCodeResponse> call, Response<RedeemAuthCodeResponse> response) {
                // Retrofit leaves the body null for a non-2xx response, so a refused code takes
                // the rejected branch.
                if (response.body() != null) {
                    processTokens(response.body());
                } else {
                    Toast.makeText(OneDriveAuthActivity.this, R.string.onedrive_auth_rejected, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            @Override
            public void onFailure(Call<RedeemAuthCodeResponse> call, Throwable t) {
                Toast.makeText(OneDriveAuthActivity.this, R.string.onedrive_auth_network, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * The result carries both tokens, a fixed graph base URL, and the account type passed to
     * start, unchanged.
     */
    private void processTokens(RedeemAuthCodeResponse response) {
        Intent data = new Intent();
        data.putExtra("com.vallavio.cloudprovider.onedrive.accessToken", response.accessToken);
        data.putExtra("com.vallavio.cloudprovider.onedrive.refreshToken", response.refreshToken);
        data.putExtra("com.vallavio.cloudprovider.onedrive.driveurl", "https://graph.microsoft.com/v1.0/me");
        data.putExtra("com.vallavio.cloudprovider.onedrive.account.type", getIntent().getStringExtra(EXTRA_ACCOUNT_TYPE));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation only finishes, keeping the cancelled result; other items go to the
        // superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        // Runs before super so a later sign-in starts without the cookies this web view stored.
        clearCookies();
        super.onDestroy();
    }

    private void clearCookies() {
        // The sync manager is created before the cookie manager is fetched, which older platform
        // versions expect.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }
}
