/*
 * Sends one request to the server's set-centralized-pin endpoint for the personal identity,
 * carrying the PIN value read from local storage. It calls the base execute first, looks up the
 * personal identity, builds the request body, posts it through executeAPICall and turns the
 * reply's error code into either success or an exception.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.Identity;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.D;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the locally kept PIN (its SHA-256 hex, or "" when the PIN was cleared) on the server as
 * the personal identity's centralized PIN, the value GetPINOperation reads back. Returns null on
 * success; a non-zero server error code is thrown as NccRequestException.
 */
public class SetCentralizedPinOperation extends BaseOperation {

    public static final String TAG = SetCentralizedPinOperation.class.getSimpleName();

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);

        // Without a personal identity there is no identity-id to send, so the operation stops here
        // with a DataException before any network use.
        Identity identity = IdentityService.from(context).getPersonalIdentity();
        if (identity == null) {
            throw new DataException("No personal identity");
        }

        try {
            // The body is assembled field by field rather than through generateRequestJSON:
            // auth-info, the debug flag, version "1.0" and the message type, with the message
            // object added last.
            JSONObject jobj = new JSONObject();
            jobj.put("auth-info", getAuthInfo());
            jobj.put("debug", D.isDebug());
            jobj.put("ver", "1.0");
            jobj.put("message-type", "identity/set-centralized-pin/");
            JSONObject jmsg = new JSONObject();
            jmsg.put("identity-id", identity.getIdentityId());
            // The stored value is sent as it is; nothing here hashes or checks it.
            jmsg.put("identity-pin", getLocalStorage().getPin());
            jmsg.put("app-version", getAppVersion(context));
            jobj.put("message", jmsg);

            JSONObject response = executeAPICall(context, WSConfig.BASE + "api/2.0/identity/set-centralized-pin/", jobj.toString());
            // getInt throws JSONException when error-code is absent, which the catch below turns
            // into a DataException; only 0 counts as success.
            int errorCode = response.getInt("error-code");
            if (errorCode != 0) {
                throw new NccRequestException(errorCode);
            }
        } catch (JSONException e) {
            L.e(TAG, e);
            throw new DataException(e.getMessage());
        }
        return null;
    }
}
