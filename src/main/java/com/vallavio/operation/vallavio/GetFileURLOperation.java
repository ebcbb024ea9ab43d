/*
 * Resolves a URL for a cloud file through the web portal API and returns it in a bundle, with a
 * mimetype when the server sends one. firstCall asks for the item, and the server returns either a
 * direct item_url or a task_id with a preview_url. In the second case startPolling queries the
 * task every two seconds until it reports ready. Both calls share the bundle, the task id, the
 * preview URL and the proceed flag, which each successful path sets after filling the bundle. A
 * 403 becomes NccRequestException(13), and any other non-200 code or unparsable body becomes
 * DataException.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.onedrive.util.OneDriveUtils;
import com.vallavio.config.WSConfig;
import com.vallavio.exception.NccRequestException;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFileURLOperation extends BaseOperation {

	private CloudProvider cloudProvider;
	private CloudFile file;
	private Bundle bundle;

	/**
	 * Holds the task_id from the first response; startPolling sends it back as a query parameter.
	 */
	private String itemID;
	/**
	 * Percent-decoded preview URL from the first response; it becomes the result once the task is
	 * ready, because poll responses never replace it.
	 */
	private String preview_URL;

	/**
	 * Set to true once a URL is stored in the bundle; execute does not return the bundle before
	 * this.
	 */
	private boolean proceed;

	@Override
	public Bundle execute(Context context, Request request)
		throws ConnectionException, DataException, CustomRequestException {
		super.execute(context, request);
		// A fresh bundle for each call, because the fields carry state between firstCall and
		// startPolling.
		bundle = new Bundle();
		file = (CloudFile) request.getParcelable("GetFileURLOperation/param file");
		cloudProvider = CloudProviderFactory.getCloudProvider(file);
		proceed = false;
		firstCall();
		while (!proceed) {
			// idle
		}
		return bundle;
	}

	private void firstCall()
		throws ConnectionException, DataException, NccRequestException {
		// The provider type is lowercased, and the id from prepareFileId is appended directly
		// after "/items" with no separator added.
		String src = "cloudwebportal/api/v1/providers/"
			+ cloudProvider.getCloudProviderTypeForTS().toString().toLowerCase()
			+ "/uids/"
			+ cloudProvider.getAccountIdForTS()
			+ "/items"
			+ prepareFileId(file);
		// Uri.Builder.path replaces any path already in WSConfig.BASE, so src becomes the whole
		// path.
		String url = Uri.parse(WSConfig.BASE).buildUpon()
			.path(src).toString();
		ConnectionResult connectionResult = executeGet(url, null);
		if (connectionResult.code == 200) {
			try {
				JSONObject jObj = new JSONObject(connectionResult.body);
				if (jObj.has("task_id")) {
					itemID = jObj.getString("task_id");
					// Only these four escapes are decoded: for example, "a%3Fx%3D1%26y%3D2"
					// becomes "a?x=1&y=2", while other escapes such as %2F stay encoded.
					preview_URL =
						jObj.getString("preview_url")
							.replace("%3A", ":")
							.replace("%3D", "=")
							.replace("%3F", "?")
							.replace("%26", "&");
					// A task already marked ready in the first response returns the preview URL
					// without polling.
					if (jObj.has("ready") && jObj.getBoolean("ready")) {
						bundle.putString("GetFileURLOperation/result url", preview_URL);
						if (jObj.has("preview_mimetype")) {
							bundle.putString("GetFileURLOperation/result_mimetype",
								jObj.getString("preview_mimetype"));
						}
						proceed = true;
					} else {
						startPolling();
					}
				} else {
					// Without task_id the response must carry item_url; if it does not, getString
					// throws a JSONException, which becomes DataException.
					String fileUrl = jObj.getString("item_url");
					bundle.putString("GetFileURLOperation/result url", fileUrl);
					if (jObj.has("mimetype")) {
						bundle.putString("GetFileURLOperation/result_mimetype",
							jObj.getString("mimetype"));
					}
					proceed = true;
				}
			} catch (JSONException e) {
				L.e(GetFileURLOperation.class.getSimpleName(), e);
				throw new DataException();
			}
		} else if (connectionResult.code == 403) {
			throw new NccRequestException(13);
		} else {
			throw new DataException();
		}
	}

	private void startPolling()
		throws ConnectionException, DataException, NccRequestException {
		String src = "cloudwebportal/api/v1/tasks/download";
		String url = Uri.parse(WSConfig.BASE).buildUpon()
			.path(src)
			.appendQueryParameter("task_id", itemID)
			.toString();
		ConnectionResult connectionResult = executeGet(url, null);
		if (connectionResult.code == 200) {
			try {
				JSONObject jObj = new JSONObject(connectionResult.body);
				// A response with ready uses the stored preview URL; a response without ready is
				// treated like a direct item response.
				if (jObj.has("ready")) {
					boolean ready = jObj.getBoolean("ready");
					if (ready) {
						bundle.putString("GetFileURLOperation/result url", preview_URL);
						if (jObj.has("preview_mimetype")) {
							bundle.putString("GetFileURLOperation/result_mimetype",
								jObj.getString("preview_mimetype"));
						}
						proceed = true;
					} else {
						// Each unready reply waits two seconds and recurses, adding a stack frame
						// per attempt with no attempt limit; polling ends only on ready, a direct
						// URL or an exception.
						SystemClock.sleep(2000L);
						startPolling();
					}
				} else {
					String fileUrl = jObj.getString("item_url");
					bundle.putString("GetFileURLOperation/result url", fileUrl);
					if (jObj.has("mimetype")) {
						bundle.putString("GetFileURLOperation/result_mimetype",
							jObj.getString("mimetype"));
					}
					proceed = true;
				}
			} catch (JSONException e) {
				L.e(GetFileURLOperation.class.getSimpleName(), e);
				throw new DataException();
			}
		} else if (connectionResult.code == 403) {
			throw new NccRequestException(13);
		} else {
			throw new DataException();
		}
	}

	private String prepareFileId(CloudFile file) {
		// valueOf throws IllegalArgumentException if the stored provider type is not the name of a
		// CloudProviderType constant.
		CloudProviderType type = CloudProviderType.valueOf(file.getProviderType());

		String fileId;
		switch (type) {
		case ONEDRIVE:
			// OneDrive items use the legacy id form, and every other provider is addressed by its
			// path.
			fileId = OneDriveUtils.convertIdToLegacyForm(file);
			break;
		default:
			fileId = file.getPath();
			break;
		}
		return fileId;
	}
}
