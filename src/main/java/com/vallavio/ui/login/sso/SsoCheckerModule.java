/*
 * Supplies the SSO checker binding, which returns the given implementation unchanged. It also
 * builds the Retrofit check API on WSConfig.BASE, using the NccHttpClient OkHttp instance and
 * LoganSquare JSON conversion.
 */
package com.vallavio.ui.login.sso;

import com.vallavio.config.WSConfig;
import com.vallavio.network.ncc.NccHttpClient;
import com.vallavio.util.network.converters.logansquare.LoganSquareConverterFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class SsoCheckerModule {

    SsoLoginChecker provideSsoLoginChecker(SsoLoginCheckerImpl impl) {
        return impl;
    }

    SsoLoginChecker.SsoCheckApi provideSsoCheckApi() {
        // Every call builds a new NccHttpClient and a new Retrofit instance.
        NccHttpClient nccHttpClient = new NccHttpClient();
        OkHttpClient okHttpClient = nccHttpClient.instance();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(WSConfig.BASE)
                .client(okHttpClient)
                .addConverterFactory(LoganSquareConverterFactory.create())
                .build();
        return retrofit.create(SsoLoginChecker.SsoCheckApi.class);

    }
}
