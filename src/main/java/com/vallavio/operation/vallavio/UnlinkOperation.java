/*
 * Asks the server to unlink this device by posting the unlink request JSON to the device unlink
 * endpoint; whenever it completes it returns an empty bundle.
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
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlinkOperation extends BaseOperation {
	
	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException,
			CustomRequestException {
		super.execute(context, request);

		try {
            JSONObject jsonRequest = generateRequestJSON("unlink");

			// Reading error-code makes a reply without that field raise JSONException, which is
			// logged; the code's value does not change the returned bundle.
			executeAPICall(context, WSConfig.BASE + "api/2.0/device/unlink/", jsonRequest.toString()).getInt("error-code");
		} catch (JSONException e) {
			e.printStackTrace();
			L.e(TAG, e);
		}
		
		return new Bundle();
	}
}
