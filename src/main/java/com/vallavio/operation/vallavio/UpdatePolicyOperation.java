/*
 * Fetches the organization's policies from the policy endpoint and hands the returned policies
 * array to OrganizationPolicyManager. The request carries the debug flag, auth info and an empty
 * message object. Only an error-code of 0 reaches the manager; any other code becomes a
 * DataException.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.app.di.GlobalComponent;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.OrganizationPolicyManager;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.D;
import com.vallavio.util.L;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdatePolicyOperation extends BaseOperation {
	@Inject
	OrganizationPolicyManager organizationPolicyManager;

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException,
			CustomRequestException {
		super.execute(context, request);

		JSONObject json = new JSONObject();
		try {
			json.put("debug", D.isDebug());
			JSONObject message = new JSONObject();
			json.put("auth-info", getAuthInfo());
			json.put("message", message);
			JSONObject jsonObject = executeAPICall(context, WSConfig.BASE + "api/2.0/policy/get/", json.toString());
			int errorCode = jsonObject.getInt("error-code");
			if (errorCode == 0) {
				JSONArray policiesJson = jsonObject.getJSONObject("message").getJSONArray("policies");
				// Injection happens here, on the success path, so organizationPolicyManager is
				// null until a successful reply has been received.
				GlobalComponent injector = ApplicationGraphHolder.getInstance(context).getApplicationGraph();
				injector.inject(this);
				organizationPolicyManager.handleNewOrganizationPolicies(policiesJson);
			} else {
				throw new DataException("Policy update failed with error-code " + errorCode);
			}
		} catch (Exception e) {
			// Every failure, network errors included, is logged and passed on to the caller.
			// The method returns null only on success.
			L.e("UpdatePolicyOperation", e);
			// Exceptions already of a declared type are rethrown unchanged; anything else, such as
			// JSONException or a runtime error, is wrapped in DataException.
			if (e instanceof ConnectionException) {
				throw (ConnectionException) e;
			}
			if (e instanceof CustomRequestException) {
				throw (CustomRequestException) e;
			}
			if (e instanceof DataException) {
				throw (DataException) e;
			}
			throw new DataException(e);
		}
		return null;
	}
}
