/*
 * Associates the device with an account by sending the email and password from the request, plus
 * the device name, platform and OS version, in an AssociateMachine request. On success it returns
 * the raw response JSON as a string under PARAM_RESULT.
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
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyLoginOperation extends BaseOperation {

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
			CustomRequestException {

		super.execute(context, request);

		String email = request.getString("PARAM_EMAIL");
		String password = request.getString("PARAM_PASSWORD");

		try {
			JSONObject req = generateRequestJSON("AssociateMachine");
			addDeviceState(req);

			JSONObject message = req.getJSONObject("message");
			message.put("computername", "Android - " + CommonUtil.getDeviceName());
			message.put("email", email);
			message.put("password", password);
			message.put("name", "Name");
			message.put("platform", "Android");
			message.put("os-version", getOSVersion());

			JSONObject res = executeAPICall(context, WSConfig.BASE + "api/2.0/device/associate/", req.toString());

			int errorCode = res.getInt("error-code");
			if (errorCode != 0) {
				// The server's non-zero code is passed to NccRequestException rather than to a
				// generic DataException.
				throw new NccRequestException(errorCode);
			}
			Bundle bundle = new Bundle();
			bundle.putString("PARAM_RESULT", res.toString());
			return bundle;
		} catch (JSONException e) {
			// JSON failures become a DataException with no message, so the cause is seen only in
			// the log.
			L.e("VerifyLoginOperation", e);
			throw new DataException();
		}
	}
}
