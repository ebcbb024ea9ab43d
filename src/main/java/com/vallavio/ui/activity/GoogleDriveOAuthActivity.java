/*
 * Completes an AppAuth authorization-code flow: the intent that reopens this activity carries the
 * authorization response, which is exchanged for tokens using the client secret from the
 * CONFIG_CLIENT_SECRET extra. The result is handed over through the static
 * NccApplication.googleDriveBundle, which gets accessToken and refreshToken on success and is set
 * to null when there is no response or the exchange fails. The activity finishes in each of these
 * cases, and the AuthorizationService created for the exchange is disposed in onDestroy.
 */
package com.vallavio.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.vallavio.NccApplication;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretPost;
import net.openid.appauth.TokenResponse;

public class GoogleDriveOAuthActivity extends BaseCheckPinDDActivity {

    private static String SCOPE_USER_INFO = "https://www.googleapis.com/auth/userinfo.profile";
    public static String SCOPE_DRIVE = "https://www.googleapis.com/auth/drive";

    private Oauth2Params driveOauth2Params = Oauth2Params.GOOGLE_DRIVE;

    private AuthorizationService authService;

    /**
     * Endpoint settings for one OAuth2 provider; its scope joins the Drive and profile scopes with
     * a comma.
     */
    public enum Oauth2Params {
        GOOGLE_DRIVE(
                "https://accounts.google.com/o/oauth2/token", "https://accounts.google.com/o/oauth2/auth",
                BearerToken.authorizationHeaderAccessMethod(), SCOPE_DRIVE + "," + SCOPE_USER_INFO,
                "http://localhost");

        private String tokenServerUrl;
        private String authorizationServerEncodedUrl;
        private Credential.AccessMethod accessMethod;
        private String scope;
        private String redirectUri;

        Oauth2Params(String tokenServerUrl, String authorizationServerEncodedUrl,
                     Credential.AccessMethod accessMethod, String scope, String redirectUri) {
            this.tokenServerUrl = tokenServerUrl;
            this.authorizationServerEncodedUrl = authorizationServerEncodedUrl;
            this.accessMethod = accessMethod;
            this.scope = scope;
            this.redirectUri = redirectUri;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Becomes null if the extra is missing, since getStringExtra returns null for an absent
        // key.
        String clientSecret = "";
        if (getIntent() != null) {
            clientSecret = getIntent().getStringExtra("CONFIG_CLIENT_SECRET");
        }

        // Returns null when the intent carries no authorization response, and that case takes the
        // else branch below.
        AuthorizationResponse resp = AuthorizationResponse.fromIntent(getIntent());
        AuthorizationException.fromIntent(getIntent());

        if (resp != null) {
            // ClientSecretPost sends the secret in the body of the token request.
            ClientAuthentication clientAuth = new ClientSecretPost(clientSecret);
            authService = new AuthorizationService(this);
            authService.performTokenRequest(
                    resp.createTokenExchangeRequest(),
                    clientAuth,
                    new AuthorizationService.TokenResponseCallback() {

                        @Override
                        public void onTokenRequestCompleted(TokenResponse resp, AuthorizationException ex) {
                            if (resp != null){
                                Bundle data = new Bundle();
                                data.putString("accessToken", resp.accessToken);
                                data.putString("refreshToken", resp.refreshToken);
                                NccApplication.googleDriveBundle = data;
                            } else {
                                NccApplication.googleDriveBundle = null;

                            }
                            GoogleDriveOAuthActivity.this.finish();
                        }
                    });
        } else {
            NccApplication.googleDriveBundle = null;
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the activity and reports the item as handled; every other item goes to the
        // superclass.
        boolean res = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                res = true;
                break;
            default:
                res= super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    protected void onDestroy() {
        // The service exists only when a token exchange was started, so it is disposed and
        // released only in that case.
        if (authService != null) {
            authService.dispose();
            authService = null;
        }
        super.onDestroy();
    }
}
