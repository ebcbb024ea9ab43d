/*
 * Validates the device session against the server and applies the reply to local state. The
 * request carries the device state, a pending push token if one is flagged, and the last known
 * share revision ids. The reply updates share revisions, keys, device id, the stored identities
 * (active and disabled), per-identity offline timeouts, policies, the offline files of disabled
 * identities, and the audit server URL. It then fetches cloud access tokens and broadcasts an
 * unlink for any token the server no longer lists. After success it records lastTimeLaunch, queues
 * pending actions and checks offline files for a linked active provider; the method returns null
 * on every path that does not throw.
 */
package com.vallavio.operation.vallavio;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.app.di.GlobalComponent;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.googledrive.GoogleDriveCloudProvider;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationPolicyEngine;
import com.vallavio.dao.OrganizationPolicyManager;
import com.vallavio.model.Identity;
import com.vallavio.operation.cloudprovider.CheckOfflineFileOperation;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.CloudProviderService;
import com.vallavio.service.OfflineFolders.OFSubscribeIntentService;
import com.vallavio.service.TrustedShareOfflineService;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidateTokenOperation extends BaseOperation {

	public static final String TAG = ValidateTokenOperation.class.getSimpleName();

	/**
	 * Wall-clock millis of the last run that got past the whole response-handling block; it stays
	 * 0 until the first such run and is not touched when the run exits early or throws.
	 */
	public static long lastTimeLaunch = 0l;

	/**
	 * Assigned by the inject call in checkNewPolicies, which only happens once a reply contains a
	 * policies array.
	 */
	OrganizationPolicyManager organizationPolicyManager;

	OrganizationPolicyEngine organizationPolicyEngine;

	@SuppressWarnings("unchecked")
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
			CustomRequestException {
		super.execute(context, request);

		// When true, each identity without recovery-key-data becomes both the personal and the
		// current identity.
		boolean setPersonal = request.getBoolean("set personal");

		// With this flag set the method returns before any network call, so lastTimeLaunch,
		// sendActions and the offline check are all skipped.
		boolean shouldNot = LocalStorage.getInstance().getBool("offline_unlinking_account", false);
		if (shouldNot)
			return null;

		try {
			JSONObject req = generateRequestJSON("ValidateToken");
			addDeviceState(req);

			// The flag is cleared as soon as the token is put into the request, before the call is
			// made, so the token is attached to at most one request.
			if (getLocalStorage().getBool("tokenIsAvailable", false)) {
				JSONObject message = req.getJSONObject("message");
				message.put("notification-push-token", getLocalStorage().getString("tokenValue"));
				getLocalStorage().setBool("tokenIsAvailable", false);
				Intent i = new Intent(context, OFSubscribeIntentService.class);
				context.startService(i);

			}
			// The stored old revision ids are sent as get-changes; this method writes the server's
			// answer to the *_new keys and never rewrites the *_old keys.
			String mySharesRevId = getLocalStorage().getString("my_shares_old");
			String sharedWithMeRevId = getLocalStorage().getString("shares_with_me_old");
			// If building get-changes fails it is only logged, and the request goes out without
			// it.
			try {
				JSONObject revisions = new JSONObject();
				revisions.put("my-shares", mySharesRevId);
				revisions.put("shared-with-me", sharedWithMeRevId);
				JSONObject message = req.getJSONObject("message");
				message.put("get-changes", revisions);
			} catch (JSONException e) {
				L.e(TAG, e);
			}

			JSONObject res = executeAPICall(context, WSConfig.BASE + "api/2.0/device/validate-token/", req.toString());

			// A non-zero error-code aborts before any local state is changed, so nothing below
			// runs.
			int errorCode = res.getInt("error-code");
			if (errorCode != 0) {
				throw new DataException("Error: " + errorCode);
			}

			JSONObject messageJSONObject = res.getJSONObject("message");
			// New revision ids are stored only when the server reports changes, and only then is
			// the offline share service started.
			if (messageJSONObject.has("changes")) {
				JSONObject changes = messageJSONObject.getJSONObject("changes");
				getLocalStorage().setString("my_shares_new", changes.optString("my-shares"));
				getLocalStorage().setString("shares_with_me_new", changes.optString("shared-with-me"));
				Intent i = new Intent(context, TrustedShareOfflineService.class);
				context.startService(i);
			}
			importKeys(messageJSONObject);

			if (messageJSONObject.has("device-id")) {
				getLocalStorage().setDeviceID(messageJSONObject.getString("device-id"));
			}

			List<Identity> identities = new ArrayList<Identity>();
			String personalIdentityID = "";

			// getJSONArray throws when identities is missing, which turns the whole run into a
			// DataException.
			JSONArray keysJSONArray = messageJSONObject.getJSONArray("identities");
			for (int i = 0; i < keysJSONArray.length(); i++) {
				JSONObject keysJSONObject = keysJSONArray.getJSONObject(i);
				savePin(keysJSONObject);
				Identity identity = Identity.from(keysJSONObject);
				identities.add(identity);

				// An entry without recovery-key-data is taken as the personal identity; if several
				// match, the last one in the array becomes personalIdentityID, and it stays "" if
				// none match.
				if (!keysJSONObject.has("recovery-key-data")) {
					personalIdentityID = keysJSONObject.getString("id");
					if (setPersonal) {
						getLocalStorage().setPersonalIdentity(personalIdentityID);
						getLocalStorage().setCurrentIdentity(personalIdentityID);
					}
				}
			}

            // Disabled identities are appended to the same list so that importIdentities stores
            // them along with the active ones.
            JSONArray arr = messageJSONObject.optJSONArray("disabled-identities");
			importDisabledIdentities(arr, identities, personalIdentityID);
			// The identities array is known to be present here, because the getJSONArray call
			// above would already have thrown.
			boolean shouldSendTimedOutBroadcast = looksForIdentityTimeOut(messageJSONObject.optJSONArray("identities"));
			looksForDisIdentityTimeOut(messageJSONObject.optJSONArray("disabled-identities"));

			importIdentities(context, identities);

			checkNewPolicies(messageJSONObject, context);

			// Offline files are removed for every recovery key of the organization identity behind
			// each disabled entry.
			deleteOfflineOnDisabledIdentities(arr, context);

            CloudFileService cloudFileService = CloudFileService.from(context);
            cloudFileService.clearHomeless();

			// A missing auditing-server-url throws here, after the identities and policies have
			// already been written.
			String auditingURL = messageJSONObject.getString("auditing-server-url");
			LocalStorage.getInstance().setAuditServerUrl(auditingURL);

			// The broadcast goes out only when at least one active identity had both account-name
			// and organization-identity-id.
			if (shouldSendTimedOutBroadcast) {
				Intent intent = new Intent("ACTION_CHECK_IDENTITY_TIMEOUT");
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}

			// Failures while fetching access tokens are handled inside that method and never fail
			// this operation.
			checkForTokensFromServer(context);

		} catch (JSONException e) {
			L.e(TAG, e);
			throw new DataException("" + e);
		}

		lastTimeLaunch = System.currentTimeMillis();

		sendActions(context);

		// The favorite-file check runs inline, only for a linked active provider, and any
		// exception from it is logged and swallowed.
		final CloudProvider cp = CloudProviderFactory.getActiveCloudProvider();
		if (cp != null && cp.isLinked())
			try {
				CheckOfflineFileOperation cfo = new CheckOfflineFileOperation();
				Request cfr = CloudProviderRequestFactory.checkFavoriteFiles();
				cfo.execute(context, cfr);
			} catch (Exception e) {
				L.e(TAG, e);
				e.printStackTrace();
			}

		return null;
	}

	/**
	 * For each disabled entry, it resolves the organization identity id and deletes offline files
	 * by each of that identity's recovery key ids. Entries that do not parse, or whose
	 * organization identity is not found, are skipped.
	 */
	private void deleteOfflineOnDisabledIdentities(JSONArray disabledJSONArray, Context context) {
		if (disabledJSONArray == null || disabledJSONArray.length() == 0)
			return;

		IdentityService ids = IdentityService.from(context);
		CloudFileService cfs = CloudFileService.from(context);
		for (int i = 0; i < disabledJSONArray.length(); i++) {
			try {
				JSONObject disObj = disabledJSONArray.getJSONObject(i);
				Identity identity = Identity.fromDisable(disObj);
				if (identity == null)
					continue;
				Identity compIdentity = ids.getIdentityByID(identity.getOrganizationIdentityId());
				if (compIdentity == null)
					continue;
				for (String id : compIdentity.getRecoveryKeyIds()) {
					cfs.deleteOfflineByRecoveryID(id);
				}

			} catch (JSONException e) {
				L.e(TAG, e);
			}
		}

	}

	/**
	 * The request is handed to CloudProviderService under the datadroid extra key and runs when
	 * the service processes it, not inside this call.
	 */
	public void sendActions(Context context) {
		Intent intent = new Intent(context, CloudProviderService.class);
		Request request = CloudProviderRequestFactory.sendActions();
		intent.putExtra("com.foxykeep.datadroid.extra.request", request);
		context.startService(intent);
	}

	/**
	 * A missing policies array is logged and ends the check. Otherwise the fields are injected,
	 * and when the manager reports that an update is required, UpdatePolicyOperation runs
	 * synchronously; its failures are only logged.
	 */
	private void checkNewPolicies(JSONObject messageJSONObject, Context context) {

		JSONArray policies = null;

		try {
			policies = messageJSONObject.getJSONArray("policies");
		} catch (JSONException e) {
			L.e(TAG, e);
		}

		if (policies == null)
			return;

		GlobalComponent applicationGraph = ApplicationGraphHolder.getInstance(context).getApplicationGraph();
		applicationGraph.inject(this);

		final boolean update = organizationPolicyManager.isUpdateRequired(policies);
		if (update) {
			Request request = CloudProviderRequestFactory.updatePolicy();
			UpdatePolicyOperation updatePolicyOperation = new UpdatePolicyOperation();
			try {
				updatePolicyOperation.execute(context, request);
			} catch (Exception e) {
				L.e(TAG, e);
			}
		}

	}

	/**
	 * Builds a single batch that first deletes every identity row and then inserts one row per
	 * list entry. With an empty list the batch only clears the table. Batch errors are logged, not
	 * rethrown.
	 */
	private void importIdentities(Context context, List<Identity> identities) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newDelete(NccContent.Identity.CONTENT_URI).build());

		for (Identity identity : identities) {
			ops.add(ContentProviderOperation.newInsert(NccContent.Identity.CONTENT_URI)
					.withValues(identity.toContentValues()).build());
		}

		// The delete runs in the same batch as the inserts.
		try {
			context.getContentResolver().applyBatch("com.vallavio.pro.provider.NccProvider", ops);
		} catch (RemoteException e) {
			L.e(TAG, e);
		} catch (OperationApplicationException e) {
			L.e(TAG, e);
		}
	}

	/**
	 * Only the personal entry (no recovery-key-data) with a non-empty identity-pin updates the
	 * stored pin; an empty pin leaves the previous value unchanged.
	 */
	private void savePin(JSONObject keysJSONObject) {
		try {
			if (!keysJSONObject.has("recovery-key-data") && keysJSONObject.has("identity-pin")) {
				String pin = keysJSONObject.getString("identity-pin");
				if (pin.length() > 0) {
					LocalStorage.getInstance().setPin(pin);
				}
			}
		} catch (JSONException e) {
			L.e(TAG, e);
		}
	}

	private void importKeys(JSONObject messageJSONObject) {
		KeyStorage.getInstance().addKeysFromValidateMessage(messageJSONObject, getLocalStorage());
	}

	/**
	 * If a disabled identity is the current one, the current identity switches to
	 * personalIdentityID, which is "" when no personal identity was found.
	 */
	private void importDisabledIdentities(JSONArray arr, List<Identity> identities, String personalIdentityID) {

        String currentIdentity = LocalStorage.getInstance().getCurrentIdentityID();

		if (arr != null && arr.length() != 0) {
			for (int i = 0; i < arr.length(); i++) {
				try {
					JSONObject obj = arr.getJSONObject(i);

					Identity identity = Identity.fromDisable(obj);
					if (identity == null)
						continue;
					identities.add(identity);

                    if (identity.getIdentityId().equals(currentIdentity)) {
                        LocalStorage.getInstance().setCurrentIdentity(personalIdentityID);
                    }

				} catch (JSONException e) {
					L.e(TAG, e);
				}
			}
		}
	}

	/**
	 * Stores a timeout for each active identity that has both account-name and
	 * organization-identity-id, keyed by its id. For example, offline-timeout-seconds 3600 becomes
	 * 3,600,000 ms, and a missing value becomes 0. The secure map is saved once after the loop,
	 * and the method returns true if any entry qualified.
	 */
	private boolean looksForIdentityTimeOut(JSONArray jsonArray) {
		boolean result = false;

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject obj = jsonArray.getJSONObject(i);
				String accName = obj.optString("account-name");
				String idroop = obj.optString("organization-identity-id");
				if (CommonUtil.isNotEmpty(accName) && CommonUtil.isNotEmpty(idroop)) {

					result = true;

					long offlineTimeout = obj.optLong("offline-timeout-seconds", 0) * 1000L;

					LocalStorage.getInstance().setIdentityTimeOut(obj.optString("id"), offlineTimeout);
				}
			} catch (JSONException e) {
				L.e(TAG, e);
			}
		}

		LocalStorage.getInstance().saveSecureMap();

		return result;
	}

	/**
	 * Same rule as for active identities, but keyed by identity-id; a null array is allowed
	 * through the loop condition, and the map is still saved.
	 */
	private void looksForDisIdentityTimeOut(JSONArray jsonArray) {

		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
			try {
				JSONObject obj = jsonArray.getJSONObject(i);
				String accName = obj.optString("account-name");
				String idroop = obj.optString("organization-identity-id");
				if (CommonUtil.isNotEmpty(accName) && CommonUtil.isNotEmpty(idroop)) {

					long offlineTimeout = obj.optLong("offline-timeout-seconds", 0) * 1000L;

					LocalStorage.getInstance().setIdentityTimeOut(obj.optString("identity-id"), offlineTimeout);
				}
			} catch (JSONException e) {
				L.e(TAG, e);
			}

		}

		LocalStorage.getInstance().saveSecureMap();
	}

	/**
	 * Get access tokens.
	 */
	private void checkForTokensFromServer(Context context) {
		// This is a second request of the same ValidateToken type, sent to the access-tokens
		// endpoint; a non-zero error-code returns silently and leaves the stored tokens untouched.
		try {
			JSONObject req = generateRequestJSON("ValidateToken");
			addDeviceState(req);

			JSONObject res = executeAPICall(context, WSConfig.BASE + "api/2.0/device/access-tokens/", req.toString());
			int errorCode = res.getInt("error-code");
			if (errorCode != 0) {
				return;
			}

			JSONObject messageJSONObject = res.getJSONObject("message");
			JSONArray tokens = messageJSONObject.getJSONArray("tokens");

			// Save previous local tokens
			JSONArray localTokens = LocalStorage.getInstance().getTokens();
			// Replace local tokens with recently fetched tokens from server
			LocalStorage.getInstance().setTokens(tokens);

			// Each google_drive token is passed to a newly created provider object.
			for (int i = 0; i < tokens.length(); i++) {
				JSONObject token = tokens.getJSONObject(i);
				String tokenType = token.getString("provider_slug");
				if (tokenType.equals("google_drive")) {
					GoogleDriveCloudProvider googleDriveCloudProvider = (GoogleDriveCloudProvider) CloudProviderFactory
							.createCloudProvider(CloudProviderType.GOOGLE_DRIVE);
					googleDriveCloudProvider.getTokensFromServer(token);
				}
			}
			// Have local tokens ?
			if (localTokens != null) {
				// The tokens are compared by provider_uid only. For example, if the local uids are
				// A and B and the server returns B and C, only A is collected.
				ArrayList<JSONObject> changedTokens = new ArrayList<>();
				for (int i = 0; i < localTokens.length(); i++) {
					JSONObject localTokenObj = localTokens.getJSONObject(i);
					boolean isExist = false;
					for (int j = 0; j < tokens.length(); j++) {
						JSONObject serverToken = tokens.getJSONObject(j);
						String providerId = localTokenObj.getString("provider_uid");
						if (providerId.equals(serverToken.getString("provider_uid"))) {
							isExist = true;
							break;
						}
					}
					if (!isExist) {
						changedTokens.add(localTokenObj);
					}
				}
				// Unlink tokens no longer present on the server
				for (JSONObject obj : changedTokens) {
					String tokenType = obj.getString("provider_slug");
					if (tokenType.equals("google_drive")) {
						String providerId = obj.getString("provider_uid");
						CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(
								CloudProviderType.GOOGLE_DRIVE.name(), providerId);
						// An unlink broadcast is sent only when a provider with that uid exists
						// locally.
						if (cloudProvider != null) {
							Intent intent = new Intent("ACTION_UNLINK_SERVER_PROVIDER");
							intent.putExtra("REQUEST_PARAM_UNLINK_PROVIDER_ID", providerId);
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						}
					}
				}
			}

		} catch (ConnectionException e) {
			// Every failure in this method is only logged.
			L.e(TAG, e);
		} catch (JSONException e) {
			L.e(TAG, e);
		} catch (DataException e) {
			L.e(TAG, e);
		}
	}
}
