/*
 * Checks a username and password against the server's user/authenticate endpoint. execute reads
 * the two parameters from the Request, calls authenticate, and copies its two flags into the
 * result Bundle. authenticate builds a JSON envelope with the debug flag, message type, version,
 * auth-info from the base class and the credentials, posts it, and turns a nonzero error code into
 * an NccRequestException.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.exception.NccRequestException;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.D;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateOperation extends BaseOperation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);

        String login = request.getString("AuthenticateOperation/param login");
        String pass = request.getString("AuthenticateOperation/param pass");

        // results[0] is the server's validated flag and results[1] is its is_active flag.
        boolean[] results = authenticate(context,login,pass);

        Bundle bundle = new Bundle();
        bundle.putBoolean("AuthenticateOperation/result validated", results[0]);
        bundle.putBoolean("AuthenticateOperation/result active", results[1]);

        return bundle;
    }

    public boolean[] authenticate(Context context, String login, String pass) throws DataException, ConnectionException, NccRequestException {
        JSONObject json = new JSONObject();
        try {
            json.put("debug", D.isDebug());
            json.put("message-type", "user/authenticate/");
            json.put("ver", "1.0");

            JSONObject message = new JSONObject();
            message.put("username", login);
            message.put("password", pass);
            message.put("app-version", "2.16.1.10");

            JSONObject authInfo = getAuthInfo();
            json.put("auth-info", authInfo);
            json.put("message", message);

            // A response body that is not JSON, or that lacks message.validated or
            // message.is_active, ends in the JSONException handler and becomes a DataException.
            ConnectionResult connectionResult = NccNetworkConnection.execute(context, WSConfig.BASE + "api/2.0/user/authenticate/", json.toString());
            JSONObject jsonResult = new JSONObject(connectionResult.body);
            // optInt returns 0 when error-code is absent, so a response without it is treated as
            // success.
            int error_code = jsonResult.optInt("error-code");
            if (error_code != 0)
                throw new NccRequestException(error_code);

            JSONObject messageJson = jsonResult.getJSONObject("message");
            // Example: message {validated: true, is_active: false} returns {true, false}.
            return new boolean[]{messageJson.getBoolean("validated"), messageJson.getBoolean("is_active")};

        } catch (JSONException e) {
            L.e("AuthenticateOperation", e);
            throw new DataException();
        }
    }
}
