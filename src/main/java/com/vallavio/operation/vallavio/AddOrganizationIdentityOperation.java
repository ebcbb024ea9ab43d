/*
 * Sends a request that links an organization identity (organization id, email and SSO token) to
 * the current user, as a JSON message posted to the add-organization-identity endpoint. The
 * response body is only logged, and the method returns null, so callers receive no result bundle.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.D;
import com.vallavio.util.L;

import org.json.JSONObject;

public class AddOrganizationIdentityOperation extends BaseOperation {
    @Override
    public Bundle execute(Context context, Request request)
            throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);

        int paramOrganizationID = request.getInt("PARAM_ORGANIZATION_ID");
        String paramEmail = request.getString("PARAM_EMAIL");
        String paramSSOToken = request.getString("PARAM_SSO_TOKEN");

        try {
            // The envelope holds debug, message-type and ver, with the operation's own fields
            // nested under "message" beside "auth-info".
            JSONObject message = new JSONObject();
            message.put("debug", D.isDebug());
            message.put("message-type", "user/add-organization-identity/");
            message.put("ver", "1.0");

            JSONObject params = new JSONObject();

            params.put("organization-id", paramOrganizationID);
            params.put("email", paramEmail);
            params.put("sso-token", paramSSOToken);

            message.put("auth-info", getAuthInfo());
            message.put("message", params);

            // The request carries auth info and the SSO token, so its body is not logged
            L.d(WSConfig.TAG, "-> AddOrganizationIdentityOperation:api/2.0/user/add-organization-identity/");

            // The endpoint is WSConfig.BASE followed by the relative path.
            ConnectionResult result = NccNetworkConnection.execute(context,
                    WSConfig.BASE + "api/2.0/user/add-organization-identity/",
                    message.toString());

            // The body is logged but never parsed or checked, so a server-side error reply still
            // ends normally.
            L.d(WSConfig.TAG, "<- AddOrganizationIdentityOperation:api/2.0/user/add-organization-identity/: " + result.body);
        } catch (Exception e) {
            L.e(TAG, e);
            throw new DataException(e.getMessage());
        }

        return null;
    }
}
