package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the key's owner, through the server, for access to a key the current identity lacks. The
 * result tells whether the request was accepted ("result success") and carries the server reply
 * ("result json"), whose error-details explain a refusal.
 */
public class RequestKeyOperation extends BaseOperation {

    public static final String TAG = RequestKeyOperation.class.getSimpleName();

    public static final String PARAM_KEY = "param key";
    public static final String RESULT_SUCCESS = "result success";
    public static final String RESULT_JSON = "result json";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);

        String keyId = request.getString(PARAM_KEY);

        JSONObject response;
        try {
            JSONObject root = generateRequestJSON("RequestKey");
            JSONObject message = root.getJSONObject("message");
            message.put("identity-id", getLocalStorage().getCurrentIdentityID());
            message.put("key-id", keyId);

            response = executeAPICall(context, WSConfig.BASE + "api/1.0/process/", root.toString());
        } catch (JSONException e) {
            L.e(TAG, e);
            throw new DataException(e.getMessage());
        }

        Bundle result = new Bundle();
        result.putBoolean(RESULT_SUCCESS, response.optInt("error-code") == 0);
        result.putString(RESULT_JSON, response.toString());
        return result;
    }
}
