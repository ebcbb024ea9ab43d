/*
 * Asks the server for a folder's enrollment settings under a given key and identity by posting to
 * the key/get-folder-info endpoint. The result bundle holds OPEN_ENROLLMENT and ORGANIZATION_ONLY,
 * read from the response message. The result is null when the server's error-code is not 0 or a
 * JSON step fails before the bundle is created.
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
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class GetItemEnrollmentOperation extends BaseOperation {

	public static final String TAG = GetKeyOperation.class.getSimpleName();

	public static final String PARAM_FILE = "com.vallavio.operation.vallavio.GetItemEnrollmentOperation.PARAM_FILE";
	public static final String PARAM_KEY_ID = "com.vallavio.operation.vallavio.GetItemEnrollmentOperation.PARAM_KEY_ID";
	public static final String PARAM_IDENITY = "com.vallavio.operation.vallavio.GetItemEnrollmentOperation.PARAM_IDENITY";

	public static final String OPEN_ENROLLMENT = "com.vallavio.operation.vallavio.GetItemEnrollmentOperation.OPEN_ENROLLMENT";
	public static final String ORGANIZATION_ONLY = "com.vallavio.operation.vallavio.GetItemEnrollmentOperation.ORGANIZATION_ONLY";


	@Override
	public Bundle execute(Context ctx, Request req) throws ConnectionException, DataException, CustomRequestException {
		super.execute(ctx, req);

		String keyId = req.getString(PARAM_KEY_ID);
		String fileId = req.getString(PARAM_FILE);
		String identityId = req.getString(PARAM_IDENITY);

		// When CommonUtil.isEmpty reports no identity id, the current identity from local storage
		// is sent instead.
		if (CommonUtil.isEmpty(identityId)) {
			identityId = getLocalStorage().getCurrentIdentityID();
		}

		Bundle result = null;

		JSONObject root = new JSONObject();
		try {
			// generateRequestJSON supplies an envelope containing a message object, which is
			// filled in place before the whole root is posted.
			root = generateRequestJSON("key/get-folder-info/");

			JSONObject message = root.getJSONObject("message");
			message.put("folder-id", fileId);
			message.put("target-key-id", keyId);
			message.put("identity-id", identityId);

			root = executeAPICall(ctx, WSConfig.BASE + "api/2.0/key/get-folder-info/", root.toString());
			int nccerrorCode = root.getInt("error-code");
			// A non-zero error-code leaves result null.
			if (nccerrorCode == 0) {
				result = new Bundle();
				JSONObject msg = root.getJSONObject("message");
				// result is already assigned at this point, so a missing flag makes the caught
				// JSONException return a partial bundle: for example, an empty bundle when
				// open-enrollment is absent.
				result.putBoolean(OPEN_ENROLLMENT, msg.getBoolean("open-enrollment"));
				result.putBoolean(ORGANIZATION_ONLY, msg.getBoolean("organization-only"));
			}

		} catch (JSONException e) {
			L.e(TAG, e);
		}

		return result;
	}

}
