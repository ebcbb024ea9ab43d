/*
 * Posts the five sign-up fields from the request, plus the fixed platform "Android", to the
 * user/sign-up endpoint and checks the reply's error code. The body starts from
 * generateRequestJSON with the sign-up message type, and the fields go into its "message" object.
 * Only the returned Bundle carries data back; nothing is written to local storage here.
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
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new user account. On success the e-mail and password are returned, so the caller
 * can log in with them straight away. A non-zero server error code (1 or 2: the e-mail is already
 * registered, 24: the server asks to show a message) is thrown as NccRequestException.
 */
public class SignUpOperation extends BaseOperation {

    public static final String TAG = SignUpOperation.class.getSimpleName();

    /**
     * PARAM_EMAIL and PARAM_PASSWORD are also the keys under which the result Bundle hands the
     * credentials back.
     */
    public static final String PARAM_NAME = "com.vallavio.operation.vallavio.SignUpOperation.PARAM_NAME";
    public static final String PARAM_EMAIL = "com.vallavio.operation.vallavio.SignUpOperation.PARAM_EMAIL";
    public static final String PARAM_PASSWORD = "com.vallavio.operation.vallavio.SignUpOperation.PARAM_PASSWORD";
    public static final String PARAM_FIRST_NAME = "com.vallavio.operation.vallavio.SignUpOperation.PARAM_FIRST_NAME";
    public static final String PARAM_LAST_NAME = "com.vallavio.operation.vallavio.SignUpOperation.PARAM_LAST_NAME";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);

        // An extra missing from the request comes back as null, and org.json's put with a null
        // value leaves that field out of the message rather than failing.
        String name = request.getString(PARAM_NAME);
        String email = request.getString(PARAM_EMAIL);
        String password = request.getString(PARAM_PASSWORD);
        String firstName = request.getString(PARAM_FIRST_NAME);
        String lastName = request.getString(PARAM_LAST_NAME);

        try {
            // The message type names the same path as the URL the body is posted to below.
            JSONObject root = generateRequestJSON("user/sign-up/");
            JSONObject message = root.getJSONObject("message");
            message.put("name", name);
            message.put("email", email);
            message.put("password", password);
            message.put("firstname", firstName);
            message.put("lastname", lastName);
            message.put("platform", "Android");

            JSONObject response = executeAPICall(context, WSConfig.BASE + "api/2.0/user/sign-up/", root.toString());
            // A reply without error-code makes getInt throw JSONException, reported as
            // DataException; any value other than 0 becomes an NccRequestException carrying that
            // code.
            int errorCode = response.getInt("error-code");
            if (errorCode != 0) {
                throw new NccRequestException(errorCode);
            }
        } catch (JSONException e) {
            L.e(TAG, e);
            throw new DataException(e.getMessage());
        }

        // Reached only when error-code was 0; the same e-mail and password that came in are
        // returned unchanged for the follow-up login.
        Bundle result = new Bundle();
        result.putString(PARAM_EMAIL, email);
        result.putString(PARAM_PASSWORD, password);
        return result;
    }
}
