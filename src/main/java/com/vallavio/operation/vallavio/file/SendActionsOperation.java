/*
 * Uploads each pending audit file from the audit directory and deletes it afterwards. execute
 * locks on the class, lists the folder, and for each entry either sends it with sendAuditFile or
 * deletes it unsent. sendAuditFile posts the file with the auth fields and its MD5 hash to the
 * stored audit server URL, or to a default URL when none is stored.
 */
package com.vallavio.operation.vallavio.file;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SendActionsOperation extends BaseOperation {

	@Override
	public Bundle execute(final Context p_Context, Request p_Request) throws ConnectionException, DataException, CustomRequestException {
		// Called first so mContext is set, as the base class expects.
		super.execute(p_Context, p_Request);

		File auditFolder = FileUtil.getAuditDirectory();
		// The class lock stops two runs from listing and sending the same file at once, since each
		// file is deleted only after its upload returns.
		synchronized (SendActionsOperation.class) {
			File[] files = auditFolder.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					// Only names starting with "{" are uploaded; every other entry in the folder
					// is deleted without being sent.
					if (file.getName().startsWith("{")) {
						sendAuditFile(p_Context, file);
					} else {
						file.delete();
					}
				}
			}
		}
		return null;
	}

	public ConnectionResult sendAuditFile(Context p_context, File p_zipFile) throws ConnectionException {
		String md5 = FileUtil.calculateMD5(p_zipFile);
		Map<String, String> data = new HashMap<String, String>();
		data.put("authtoken", getLocalStorage().getAuthToken());
		data.put("computername", getLocalStorage().getComputerName());
		data.put("email", getLocalStorage().getEmail());
		data.put("validation_server", "0");
		// The MD5 of the file goes with the upload as hashsum, computed before sending.
		data.put("hashsum", md5);
		String apiurl = LocalStorage.getInstance().getAuditServerUrl();
		if (apiurl == null) {
			L.w("SendActionsOperation", "Audit server url is not available. Using default: https://api.cloudvault.example/2.0/auditing/upload/");
			apiurl = "https://api.cloudvault.example/2.0/auditing/upload/";
		} else {
			L.d("SendActionsOperation", "Using audit server: " + apiurl);
		}
		ConnectionResult connectionResult = NccNetworkConnection.execute(p_context, apiurl, p_zipFile,
				data);
		// The file is deleted whatever response code comes back; if execute throws, the file stays
		// and is sent again on a later run.
		p_zipFile.delete();
		L.d("SendActionsOperation", connectionResult.body);
		return connectionResult;
	}
}
