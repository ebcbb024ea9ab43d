/*
 * Builds the token API as a Retrofit client with LoganSquare JSON conversion, then creates the
 * interface implementation.
 */
package com.vallavio.cloudprovider.onedrive.auth;

import com.vallavio.util.network.converters.logansquare.LoganSquareConverterFactory;

import retrofit2.Retrofit;

public class OneDriveAuthModule {

    OneDriveOAuthApi provideBusinessOAuthApi() {
        // The trailing slash makes the relative path "token" resolve under v2.0.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://login.microsoftonline.com/common/oauth2/v2.0/")
                .addConverterFactory(LoganSquareConverterFactory.create())
                .build();

        return retrofit.create(OneDriveOAuthApi.class);
    }
}
