/*
 * Logs in again with the request's login and password through AuthenticateOperation. On success it
 * refreshes the login-time state and validates the token through ValidateTokenOperation; otherwise
 * it throws NccRequestException with code 13. Both steps run synchronously and return no data.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.NccApplication;
import com.vallavio.exception.NccRequestException;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;

public class ReAuthenticateOperation extends BaseOperation {

    public static final String EXTRA_LOGIN = "ReAuthenticateOperation/param login";
    public static final String EXTRA_PASSWORD = "ReAuthenticateOperation/param password";


    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);

        String login = request.getString(EXTRA_LOGIN);
        String password = request.getString(EXTRA_PASSWORD);
        reAuthenticate(context, login, password);
        // Callers receive no result bundle; success is signalled only by the absence of an
        // exception.
        return null;
    }

    /**
     * Public so other code can reauthenticate directly without building a Request. Only the first
     * element of the authenticate result is read, as the success flag.
     */
    public void reAuthenticate(Context context, String login, String pass) throws ConnectionException, DataException, CustomRequestException {
        AuthenticateOperation authOp = new AuthenticateOperation();

        boolean[] res = authOp.authenticate(context, login, pass);
        if (res[0]) {
            // Login-time state is updated before validation, so it changes even if token
            // validation then throws.
            NccApplication.checkLogginTime(true, true, false);
            Request requestValidateToken = CloudProviderRequestFactory.validateToken();
            ValidateTokenOperation validateTokenOp = new ValidateTokenOperation();
            // Exceptions from token validation propagate to the caller unchanged.
            validateTokenOp.execute(context, requestValidateToken);
        } else {
            throw new NccRequestException(13);
        }
    }

}
