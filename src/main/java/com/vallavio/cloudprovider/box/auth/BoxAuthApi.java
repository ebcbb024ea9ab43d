/*
 * Declares the Retrofit calls against the OAuth2 endpoint: exchanging an authorization code,
 * refreshing an access token and revoking a token. Each posts form-encoded fields relative to the
 * base URL set in BoxAuthModule. The first two parse the reply into RedeemAuthCodeResponse, while
 * revoke returns the raw body.
 */
package com.vallavio.cloudprovider.box.auth;

import com.vallavio.cloudprovider.box.auth.dto.RedeemAuthCodeResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface BoxAuthApi {

    @FormUrlEncoded
    @POST("token")
    Call<RedeemAuthCodeResponse> redeemAuthCode(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("code") String authCode,
            @Field("grant_type") String grantType,
            @Field("redirect_uri") String redirectUri
    );

    /**
     * Uses the same endpoint and response type as redeemAuthCode; the grantType passed by the
     * caller selects a refresh instead of a code exchange.
     */
    @FormUrlEncoded
    @POST("token")
    Call<RedeemAuthCodeResponse> refreshAccessToken(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("refresh_token") String refreshToken,
            @Field("grant_type") String grantType,
            @Field("redirect_uri") String redirectUri
    );

    /**
     * tokenType is sent verbatim as the Authorization header value, so it must hold the full
     * header text.
     */
    @FormUrlEncoded
    @POST("revoke")
    Call<ResponseBody> revokeToken(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("token") String token,
            @Header("Authorization") String tokenType
    );
}
