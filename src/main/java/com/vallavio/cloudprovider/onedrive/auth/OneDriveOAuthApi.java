/*
 * Declares two form-encoded POSTs to the relative path "token". Both return the same response
 * type: one trades an authorization code for tokens, and the other trades a refresh token.
 * URL_CALLBACK is both the redirect in the authorize URL and the prefix matched during navigation.
 */
package com.vallavio.cloudprovider.onedrive.auth;

import com.vallavio.cloudprovider.onedrive.auth.model.RedeemAuthCodeResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface OneDriveOAuthApi {

    String URL_CALLBACK = "https://www.vaultapp.example".trim();

    /**
     * Each field is sent as one form parameter named by its annotation.
     */
    @FormUrlEncoded
    @POST("token")
    Call<RedeemAuthCodeResponse> redeemAuthCode(@Field("client_id") String clientId,
                                                @Field("code") String code,
                                                @Field("grant_type") String grant_type,
                                                @Field("redirect_uri") String redirect_uri,
                                                @Field("scope") String scope);

    /**
     * The parameter order differs from redeemAuthCode, so callers pass the scope second and the
     * refresh token third.
     */
    @FormUrlEncoded
    @POST("token")
    Call<RedeemAuthCodeResponse> refreshToken(@Field("client_id") String clientId,
                                              @Field("scope") String scope,
                                              @Field("refresh_token") String refreshToken,
                                              @Field("grant_type") String grant_type,
                                              @Field("redirect_uri") String redirect_uri);
}
