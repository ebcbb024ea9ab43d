/*
 * Asks the server to remove a shared folder key. It builds a JSON envelope (app version, auth
 * info, debug off, version "1.0", message type "RemoveFolderKey") whose message carries the key id
 * from the request and a new GUID as message id. The envelope is posted to the process endpoint,
 * and a nonzero "error-code" in the response becomes an NccRequestException with that code.
 * Returns null on success.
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
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveSharedKeyOperation extends BaseOperation {
    public static final String EXTRA_KEYID = "RemoveSharedKeyOperation/param keyid";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {

        super.execute(context, request);

        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("app-version", getAppVersion(context));
            jsonRequest.put("auth-info", getAuthInfo());
            jsonRequest.put("debug", Boolean.valueOf(false));
            jsonRequest.put("ver", "1.0");
            jsonRequest.put("message-type", "RemoveFolderKey");
            JSONObject jsonMessage = new JSONObject();
            // The nested message is attached before it is filled; the later puts still reach the
            // request because the envelope holds the same object.
            jsonRequest.put("message", jsonMessage);
            jsonMessage.put("key-id", request.getString(EXTRA_KEYID));
            // A new GUID is generated for each call, so repeated removals carry different message
            // ids.
            jsonMessage.put("message-id", CommonUtil.generateGUID());

            JSONObject jsonResponse = executeAPICall(context, WSConfig.BASE + "api/1.0/process/", jsonRequest.toString());

            // optInt yields 0 when "error-code" is missing or not numeric, so such a response
            // counts as success.
            int errorCode = jsonResponse.optInt("error-code");
            if (errorCode != 0) {
                throw new NccRequestException(errorCode);
            }
        } catch (JSONException e) {
            // Any JSON building or parsing failure is reported as a plain DataException without
            // its cause.
            throw new DataException();
        }

        return null;
    }



}
