/*
 * Fetches a key by id from the API for an identity and refreshes local key storage. Any cached
 * copy of the key, and the identity that owned it, is removed before the error code is checked. On
 * error-code 0 the new key is stored and saved, its identity is inserted through the content
 * resolver, and the key data is returned; on failure, the is_private flag from error-details is
 * returned instead. A bundle is returned even when a JSON step fails, echoing the file and mode
 * inputs along with the raw JSON, the error code and the sub code.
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
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.storage.KeyStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class GetKeyOperation extends BaseOperation {

	public static final String TAG = GetKeyOperation.class.getSimpleName();

	public static final String PARAM_FILE = "com.vallavio.operation.vallavio.GetKeyOperation.PARAM_FILE";
	public static final String PARAM_KEY_ID = "com.vallavio.operation.vallavio.GetKeyOperation.PARAM_KEY_ID";
	public static final String PARAM_MAIL = "com.vallavio.operation.vallavio.GetKeyOperation.PARAM_MAIL";
	public static final String PARAM_IDENITY = "com.vallavio.operation.vallavio.GetKeyOperation.PARAM_IDENITY";

	public static final String RESULT_FILE = "com.vallavio.operation.vallavio.GetKeyOperation.RESULT_FILE";
	public static final String RESULT_KEY = "com.vallavio.operation.vallavio.GetKeyOperation.RESULT_KEY";
	public static final String RESULT_DATA = "com.vallavio.operation.vallavio.GetKeyOperation.RESULT_DATA";
	public static final String RESULT_MODE = "com.vallavio.operation.vallavio.GetKeyOperation.RESULT_MODE";
	public static final String RESULT_PRIVATEFILE = "com.vallavio.operation.vallavio.GetKeyOperation.RESULT_PRIVATEFILE";
	public static final String RESULT_ERRORCODE = "com.vallavio.operation.vallavio.GetKeyOperation.RESULT_ERRORCODE";
	public static final String RESULT_SUBERRORCODE = "com.vallavio.operation.vallavio.GetKeyOperation.RESULT_SUBERRORCODE";



	@Override
	public Bundle execute(Context ctx, Request req) throws ConnectionException, DataException, CustomRequestException {
		super.execute(ctx, req);

		String keyId = req.getString(PARAM_KEY_ID);
		String file = req.getString(PARAM_FILE);
		// The mail flag is not sent in the request; it is only passed back as RESULT_MODE.
		boolean mode = req.getBoolean(PARAM_MAIL);
		String identityId = req.getString(PARAM_IDENITY);

		if (CommonUtil.isEmpty(identityId)) {
			identityId = getLocalStorage().getCurrentIdentityID();
		}

		String keyDataResult = null;
		boolean privatefile = false;

		// -1 marks a code that was never read, for example when a JSON step fails before
		// error-code is parsed.
		int nccerrorcode = -1;
		int nccsuberrorcode = -1;

		JSONObject root = new JSONObject();
		try {
			root = generateRequestJSON("GetKey");

			JSONObject message = root.getJSONObject("message");
			message.put("identity-id", identityId);
			message.put("key-id", keyId);

			root = executeAPICall(ctx, WSConfig.BASE + "api/1.0/process/", root.toString());
			nccerrorcode = root.getInt("error-code");
			// optInt gives 0 when error-details has no code, so the sub code is -1 without details
			// and 0 with details that lack a code.
			if (root.has("error-details")) {
				JSONObject errorDetails = root.optJSONObject("error-details");
				nccsuberrorcode = errorDetails.optInt("code");
			}

			// This runs whatever the error code is, so a failed fetch still leaves the key and its
			// owner identity out of local storage.
			NccKey oldKey = KeyStorage.getInstance().getKey(keyId);
			if (oldKey != null) {
				KeyStorage.getInstance().removeKeyFromStorage(oldKey.ID);
				if (oldKey.owneridentityid != null) {
					IdentityService.from(ctx).deleteIdentityByID(oldKey.owneridentityid);
				}
			}

			if (nccerrorcode == 0) {
				NccKey newKey = NccKey.fromJSON(root.getJSONObject("message"));
				KeyStorage.getInstance().addKeyToStorage(newKey).save();
				// Identity parsing has its own catch, so a failure there still lets the key data
				// below be read, and the key is already saved.
				try {
					Identity identity = Identity.fromGetKeyOp(root.getJSONObject("message"));
					// Only identities that carry an id are inserted.
					if (identity != null && identity.getIdentityId() != null) {
						ctx.getContentResolver().insert(NccContent.Identity.CONTENT_URI, identity.toContentValues());
					}
				} catch (JSONException e) {
					L.e(TAG, e);
				}
				JSONObject message2 = root.getJSONObject("message");
				keyDataResult = message2.getString("key-data");
			} else if (root.has("error-details")) {
				JSONObject errorDetails = root.optJSONObject("error-details");
				// is_private is read only on failure and only when present; otherwise privatefile
				// stays false.
				if (errorDetails.has("is_private")) {
					privatefile = errorDetails.getBoolean("is_private");
				}
			}

		} catch (JSONException e) {
			L.e(TAG, e);
		}

		Bundle result = new Bundle();
		result.putString(RESULT_FILE, file);
		result.putString(RESULT_KEY, keyDataResult);
		// root is replaced by the response only at the API call, so a JSONException thrown before
		// that leaves RESULT_DATA holding the request JSON or an empty object.
		result.putString(RESULT_DATA, root.toString());
		result.putBoolean(RESULT_MODE, mode);
		result.putBoolean(RESULT_PRIVATEFILE, privatefile);
		result.putInt(RESULT_ERRORCODE, nccerrorcode);
		result.putInt(RESULT_SUBERRORCODE, nccsuberrorcode);
		return result;
	}
}
