/*
 * Declares the domain check entry point, the event that carries its SSObj result, and the Retrofit
 * call that asks the server whether a domain uses SSO.
 */
package com.vallavio.ui.login.sso;

import com.vallavio.ui.login.sso.dto.SsoCheckResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SsoLoginChecker {

    void checkDomain(String domain);


    class SsoEnabledEvent {
        public SSObj ssObj;

        public SsoEnabledEvent(SSObj _ssObj) { ssObj = _ssObj; }
    }

    interface SsoCheckApi {
        @GET("/api/2.0/sso/check/")
        Call<SsoCheckResult> checkSsoEnabled(@Query("domain") String domain);

    }
}
