/*
 * Fetches the personal identity's centralized PIN from the web service and caches it locally.
 * execute wraps a message holding the identity ID and app version in an envelope with auth info,
 * the debug flag and version 1.0, then posts it. A non-zero error-code becomes an
 * NccRequestException. The returned bundle carries the PIN and whether it matches the PIN stored
 * before this call, and JSON parsing failures surface as DataException.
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
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.D;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPINOperation extends BaseOperation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("auth-info", getAuthInfo());
            jobj.put("debug", D.isDebug());
            jobj.put("ver", "1.0");
            JSONObject jmsg = new JSONObject();
            IdentityService identityService = IdentityService.from(context);
            Identity identity = identityService.getPersonalIdentity();
            String idntID = identity.getIdentityId();
            jmsg.put("identity-id", idntID);
            jmsg.put("app-version", getAppVersion(context));
            jobj.put("message", jmsg);
            // The response must carry an integer error-code. 0 means success, and any other value
            // aborts before the stored PIN is touched.
            JSONObject response = executeAPICall(context, WSConfig.BASE + "api/2.0/identity/get-centralized-pin/", jobj.toString());
            int errorCode = response.getInt("error-code");
            if(errorCode != 0) {
                throw new NccRequestException(errorCode);
            }
            JSONObject jobj_message = response.getJSONObject("message");
            boolean dif = false;
            String pin;
            if(jobj_message.has("identity-pin")) {
                pin = jobj_message.optString("identity-pin");
                String oldPin = getLocalStorage().getPin();
                // This comparison runs before setPin overwrites the stored value, so the flag
                // reports whether the old PIN equals the received one. For example, stored 1234
                // and received 1234 give true.
                dif = oldPin.equals(pin);
                LocalStorage.getInstance().setPin(pin);
            } else {
                // Without identity-pin, the stored PIN is left unchanged and the bundle holds a
                // null PIN with SAME_PIN false.
                pin = null;
            }

            Bundle resultBundle = new Bundle();
            resultBundle.putString("GetPINOperation/PIN", pin);
            resultBundle.putBoolean("GetPINOperation/SAME_PIN", dif);
            return resultBundle;
        } catch(JSONException jex) {
            L.e("GetPINOperation", jex);
            throw new DataException(jex.getMessage());
        }
    }
}
