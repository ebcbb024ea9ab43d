/*
 * Supplies the API client: a Retrofit instance rooted at the OAuth2 base URL, with a LoganSquare
 * converter that maps JSON replies such as RedeemAuthCodeResponse.
 */
package com.vallavio.cloudprovider.box.auth;

import com.vallavio.util.network.converters.logansquare.LoganSquareConverterFactory;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import retrofit2.Retrofit;

@Module
public class BoxAuthModule {

    @Provides @Singleton
    BoxAuthApi provideBoxOAuthApi() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app.box.com/api/oauth2/")
                .addConverterFactory(LoganSquareConverterFactory.create())
                .build();

        return retrofit.create(BoxAuthApi.class);
    }
}
