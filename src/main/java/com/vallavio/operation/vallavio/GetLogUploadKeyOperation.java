/*
 * Requests an upload token for a log file with a given name, size and description. It builds the
 * request envelope itself, with the debug flag, version 1.0, auth info and the message, and posts
 * it to the device log-upload-key endpoint. The bundle carries the reply's upload-token, or null
 * when any JSON step fails.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.D;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLogUploadKeyOperation extends BaseOperation {

	public static final String TAG = GetLogUploadKeyOperation.class.getSimpleName();

	public static final String PARAM_NAME = "GetLogUploadKeyOperation.PARAM_NAME";
	public static final String PARAM_SIZE = "GetLogUploadKeyOperation.PARAM_SIZE";
	public static final String PARAM_DESCRIPTION = "GetLogUploadKeyOperation.PARAM_DESCRIPTION";

	public static final String RESULT_UPLOAD_TOKEN = "RESULT_UPLOAD_TOKEN";

	@Override
	public Bundle execute(Context ctx, Request req) throws ConnectionException, DataException, CustomRequestException {
		super.execute(ctx, req);
		String name = req.getString(PARAM_NAME);
		String description = req.getString(PARAM_DESCRIPTION);
		long size = req.getLong(PARAM_SIZE);

		String token = null;

		JSONObject json = new JSONObject();
		JSONObject message;
		try {
			// The debug flag reflects D.isDebug() at the moment the request is built.
			json.put("debug", D.isDebug());
			json.put("ver", "1.0");

			message = new JSONObject();
			message.put("name", name);
			message.put("description", description);
			message.put("size", size);

			json.put("auth-info", getAuthInfo());
			json.put("message", message);

			// Only message.upload-token is read from the reply; if either is missing, the
			// JSONException is logged and the token stays null.
			JSONObject answer = executeAPICall(ctx, WSConfig.BASE + "api/2.0/device/log-upload-key/", json.toString());
			JSONObject resultMessage = answer.getJSONObject("message");
			token = resultMessage.getString("upload-token");
		} catch (JSONException e) {
			L.e(TAG, e);
		}

		Bundle result = new Bundle();
		// The key is put even when the token is null, so callers must check the value rather than
		// whether the key is present.
		result.putString(RESULT_UPLOAD_TOKEN, token);
		return result;
	}

}
