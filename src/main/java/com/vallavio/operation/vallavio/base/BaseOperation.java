/*
 * Shared base for the app's server operations: it builds the JSON request envelope (auth info,
 * version, optional message type, a message body with device state and capabilities), sends it
 * with NccNetworkConnection, and turns the reply into a JSONObject. Subclasses call execute first
 * so mContext is set, then use executeAPICall or executeGet. Every call that returns a result
 * records a last-success time in LocalStorage. An error-code of 11 in a reply shows a toast and
 * broadcasts "Unlink" on the main thread, then fails the call. Static helpers remove a folder's
 * readme, policy and local records through a CloudProvider.
 */
package com.vallavio.operation.vallavio.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoNCryptedBox;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.CloudProviderService;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.D;
import com.vallavio.util.L;
import com.vallavio.util.Root;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseOperation implements RequestService.Operation {

	public static final String TAG = BaseOperation.class.getSimpleName();

	protected Context mContext;

	/**
	 * Only stores the context and returns null; subclasses call this first and then build their
	 * own result Bundle.
	 */
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
		L.d(TAG, "start executing " + this);
		mContext = context;
		return null;
	}

	/**
	 * Falls back to "1.0" when the package manager cannot find this app's own package.
	 */
	protected String getAppVersion(Context context) {
		String version = "1.0";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			L.e(TAG, e);
		}
		return version;
	}

	protected String getOSVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/**
	 * Each field is read from LocalStorage; a JSONException is only logged, so the object can come
	 * back with only some fields set.
	 */
	protected JSONObject getAuthInfo() {
		JSONObject authInfo = new JSONObject();
		try {
			authInfo.put("authtoken", getLocalStorage().getAuthToken());
			authInfo.put("computername", getLocalStorage().getComputerName());
			authInfo.put("email", getLocalStorage().getEmail());
		} catch (JSONException e) {
			L.e(TAG, e);
		}
		return authInfo;
	}

	protected LocalStorage getLocalStorage() {
		return LocalStorage.getInstance();
	}

	/**
	 * The auth token goes in an NCC-AUTH-TOKEN header, not in the query data; the success time is
	 * saved whatever response code comes back.
	 */
	protected ConnectionResult executeGet(String api_url, Map<String, String> data) throws ConnectionException {
		L.d(WSConfig.TAG, "-> " + api_url + ": " + L.filter(api_url) + "  " + data);

		Map<String, String> properties = new HashMap<String, String>(1);
		properties.put("NCC-AUTH-TOKEN", LocalStorage.getInstance().getAuthToken());

		ConnectionResult connectionResult = NccNetworkConnection.executeGet(api_url, data, properties);

		L.d(WSConfig.TAG, "<- " + api_url + "(" + connectionResult.code + "): " + L.filter(connectionResult.body));
		L.d(WSConfig.TAG, "-> " + api_url + ": " + L.filter(api_url) + "  " + data);

		saveLastSuccessTime();
		return connectionResult;
	}

	/**
	 * Delegates to the four-argument overload with an empty auth token argument.
	 */
	protected JSONObject executeAPICall(Context context, String api_url, String data) throws JSONException, ConnectionException,
			DataException {
		return executeAPICall(context, api_url, data, "");
	}

	protected JSONObject executeAPICall(final Context context, String api_url, String data, String authToken) throws JSONException,
			ConnectionException, DataException {
		ConnectionResult connectionResult = NccNetworkConnection.execute(context, api_url, data, authToken);
		L.d(WSConfig.TAG, "-> " + api_url + ": " + L.filter(data));
		L.d(WSConfig.TAG, "<- " + api_url + "(" + connectionResult.code + "): " + L.filter(connectionResult.body));
		// Throws JSONException if the body is not JSON, which is before the success time is saved.
		JSONObject jsonObject = new JSONObject(connectionResult.body);
		saveLastSuccessTime();

		// Normalizes error-code: if it is missing, 0 is written into the reply; if it is present
		// but not an int, the reply keeps that value while the local error stays 0.
		int error = 0;
		if (jsonObject.has("error-code")) {
			try {
				error = jsonObject.getInt("error-code");
			} catch (JSONException e) {
				L.e(TAG, e);
			}
		} else {
			jsonObject.put("error-code", 0);
		}

		if (error == 11) {
			L.d(WSConfig.TAG, "~~~ invalid auth token ~~~");
			// Toasts must be shown on the main thread, so the toast and the "Unlink" local
			// broadcast are posted to the context's main looper; the DataException below is thrown
			// at once, before that Runnable runs.
			new Handler(context.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, "Auth token expired", Toast.LENGTH_LONG).show();
					Intent intent = new Intent("Unlink");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
			});
			throw new DataException();
		}
		return jsonObject;
	}

	public static void removeSysNCryptedFiles(Context context, String folderId) {
		CloudProvider activeCloudProvider = CloudProviderFactory.getActiveCloudProvider();
		removeSysNCryptedFiles(context, folderId, activeCloudProvider);
	}

	/**
	 * A null provider does nothing; failures of the two remote deletes are ignored so that the
	 * local records are still removed.
	 */
	public static void removeSysNCryptedFiles(Context context, String folderId, final CloudProvider cp) {
		if (cp != null) {
			try {
				cp.delete(folderId, "- vallaVio Readme -.htm");
			} catch (Exception e1) {
			}

			try {
				cp.deletePolicy(folderId);
			} catch (Exception e1) {
			}

			// The DaoNCryptedBox and CloudFileService records are removed after the remote deletes
			// are tried.
			DaoNCryptedBox.getInstance(context).remove(folderId, cp);

			CloudFileService dao = CloudFileService.from(context);
			dao.removePrivacyByPath(folderId, true, cp);
		}
	}

	/**
	 * Save the time of last successful interaction with server to local storage
	 */
	private void saveLastSuccessTime() {
		getLocalStorage().setKeyLastSuccessRequest();
	}

	/**
	 * Wraps the action in a Request and starts CloudProviderService with it under the DataDroid
	 * request extra key.
	 */
	protected void sendAction(UserAction action, Context context) {
		Request sendReuqest = CloudProviderRequestFactory.sendAction(action);
		Intent intent = new Intent(context, CloudProviderService.class);
		intent.putExtra("com.foxykeep.datadroid.extra.request", sendReuqest);
		context.startService(intent);
	}

	/**
	 * For messageType "x" the result is {auth-info, debug, ver:"1.0", message-type:"x",
	 * message:{app-version}}; message-type is left out when messageType is empty.
	 */
	protected JSONObject generateRequestJSON(String messageType) throws JSONException {
		JSONObject resultObject = new JSONObject();

		resultObject.put("auth-info", getAuthInfo());
		resultObject.put("debug", D.isDebug());
		resultObject.put("ver", "1.0");
		if (CommonUtil.isNotEmpty(messageType)) {
			resultObject.put("message-type", messageType);
		}

		JSONObject messageObject = new JSONObject();
		String app_version = "2.16.1.10";
		messageObject.put("app-version", app_version);
		resultObject.put("message", messageObject);

		return resultObject;
	}

	/**
	 * Needs a "message" object like the one generateRequestJSON adds, or getJSONObject throws; it
	 * changes requestJson in place and returns that same object.
	 */
	protected JSONObject addDeviceState(JSONObject requestJson) throws JSONException {
		JSONObject message = requestJson.getJSONObject("message");
		JSONObject deviceState = new JSONObject();
		deviceState.put("is-rooted", Root.isDeviceRooted());
		deviceState.put("no-keychain", !KeyStorage.getInstance().isSecureKeyStorage());
		// secure-keystore is always true, while no-keychain reports the real KeyStorage state.
		deviceState.put("secure-keystore", true); // enforce secure keychain
													// for every device

		message.put("device-state", deviceState);
		addAppCapabilities(message);

		return requestJson;
	}

	/**
	 * Adds secure-view as true to the given message object and returns that same object.
	 */
	protected JSONObject addAppCapabilities(JSONObject messageJson) throws JSONException {
		JSONObject appCabJson = new JSONObject();
		appCabJson.put("secure-view", true);

		messageJson.put("app-capabilities", appCabJson);

		return messageJson;
	}
}
