package com.vallavio.cloudprovider.box.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import com.vallavio.cloudprovider.box.auth.dto.RedeemAuthCodeResponse;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.util.L;
import com.vallavio.util.Utils;

import java.util.Locale;

import javax.inject.Inject;

import okhttp3.HttpUrl;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BoxAuthActivity extends BaseCheckPinDDActivity {

    private static final String TAG = BoxAuthActivity.class.getSimpleName();

    /**
     * Bundle key under which the state token is kept across recreation.
     */
    private static final String STATE_SECURE_TOKEN = "secure_token";

    private static final String EXTRA_CLIENT_ID = "com.vallavio.cloudprovider.box.auth.CLIENT_ID";
    private static final String EXTRA_CLIENT_SECRET = "com.vallavio.cloudprovider.box.auth.CLIENT_SECRET";

    @InjectView(R.id.auth_web_view)
    WebView authWebView;

    @Inject
    BoxAuthApi boxOAuthApi;

    private String clientId;
    private String clientSecret;

    private String secureToken;

    /**
     * Only builds the intent and starts nothing. The tokens are delivered through setResult, which
     * reaches the caller only when the intent is started for a result.
     */
    public static Intent start(Context ctx, String clientId, String clientSecret) {
        Intent intent = new Intent(ctx, BoxAuthActivity.class);

        intent.putExtra(EXTRA_CLIENT_ID, clientId);
        intent.putExtra(EXTRA_CLIENT_SECRET, clientSecret);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // set the activity result to 'cancelled' by default
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_cloud_auth);

        // Must follow setContentView so the web view exists when bound; setupAuthWebView below
        // relies on the field being set.
        ButterKnife.inject(this);

        clientId = getIntent().getStringExtra(EXTRA_CLIENT_ID);
        clientSecret = getIntent().getStringExtra(EXTRA_CLIENT_SECRET);

        setupAuthWebView();

        // Restoring before authUrl() runs keeps the same state token after recreation, so authUrl
        // does not create a new one.
        if (savedInstanceState != null) {
            // restore the secure token
            secureToken = savedInstanceState.getString(STATE_SECURE_TOKEN);
        }

        // load the authorization page
        authWebView.loadUrl(authUrl());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(STATE_SECURE_TOKEN, secureToken);
    }

    private String authUrl() {
        if (secureToken == null) {
            secureToken = Utils.createStateToken();
        }

        return String.format(Locale.US,
                "https://app.box.com/api/oauth2/authorize?response_type=code&client_id=%1$s&redirect_uri=https://localhost&state=%2$s",
                clientId,
                secureToken
        );
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupAuthWebView() {
        // allow JavaScript
        authWebView.getSettings().setJavaScriptEnabled(true);

        // intercept the redirect to the redirect URI to catch the auth code

        authWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the web view from loading the localhost redirect itself;
                // every other URL returns false and loads normally.
                return handleUrlLoading(url);
            }
        });
    }

    private boolean handleUrlLoading(String url) {
        boolean handled = false;

        if (!TextUtils.isEmpty(url) && url.startsWith("https://localhost")) {
            HttpUrl httpUrl = HttpUrl.parse(url);

            // check the state token
            String resultState = httpUrl.queryParameter("state");
            if (secureToken.equals(resultState)) {
                // if the state token matches, retrieve the auth code
                String authCode = httpUrl.queryParameter("code");
                redeemAuthCode(authCode);
            } else {
                L.e(TAG, "Authorization failed: resulting secure token doesn't match supplied value");
                finish();
            }

            handled = true;
        }

        return handled;
    }

    private void redeemAuthCode(String authCode) {
        // Injection happens here, only once a code has to be redeemed; each call builds a new
        // component and so a new API instance.
        DaggerBoxAuthComponent.create().inject(this);

        Call<RedeemAuthCodeResponse> call = boxOAuthApi.redeemAuthCode(
                clientId,
                clientSecret,
                authCode,
                "authorization_code",
                "https://localhost"
        );

        // Retrofit runs the request off the main thread and, on Android, delivers these callbacks
        // on the main thread, so the toasts and finish() run there.
        call.enqueue(new Callback<RedeemAuthCodeResponse>() {
            @Override
            public void onResponse(Call<RedeemAuthCodeResponse> call, Response<RedeemAuthCodeResponse> response) {
                RedeemAuthCodeResponse body = response.body();
                // A null body covers both an error status and a reply the mapper could not read as
                // a JSON object.
                if (body == null) {
                    // error response from the server
                    Toast.makeText(BoxAuthActivity.this, R.string.can_not_authenticate_on_server, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                processTokens(body);
            }

            @Override
            public void onFailure(Call<RedeemAuthCodeResponse> call, Throwable t) {
                Toast.makeText(BoxAuthActivity.this, R.string.can_not_authenticate_on_server, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * The tokens are passed under these two keys; either may be null if the reply lacked that
     * field.
     */
    private void processTokens(RedeemAuthCodeResponse redeemAuthCodeResponse) {
        Intent data = new Intent();
        data.putExtra("com.vallavio.cloudprovider.box.accessToken", redeemAuthCodeResponse.accessToken);
        data.putExtra("com.vallavio.cloudprovider.box.refreshToken", redeemAuthCodeResponse.refreshToken);
        setResult(RESULT_OK, data);

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onDestroy() {
        // clear the web view cookies once the activity is finishing
        if (isFinishing()) {
            clearCookies();
        }

        super.onDestroy();
    }

    /**
     * removeAllCookie is the deprecated API, hence the suppression; it removes every cookie held
     * for the app's web views, not only those of the authorization site.
     */
    @SuppressWarnings("deprecation")
    private void clearCookies() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }
}
