/*
 * Encrypts one local file under a folder policy. A random GUID serves as entropy, and together
 * with the target key value it yields a session key. The policy comment built from the keys,
 * entropy and session key is embedded in the encrypted output. The result path and comment are
 * returned for the caller to upload and record. Any failure during comment building or encryption
 * is logged and rethrown as 1004.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.cloudprovider.BaseFileOperation;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.File;
import java.util.ArrayList;

public class EncryptOperation extends BaseFileOperation {

	private String paramLocalPath;
	private FolderPolicy mPolicy;
	private NccKey mKey;
    private ArrayList<NccKey> mBackupKeys;



	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
		loadDataFromRequest(request);

		String entropy = CommonUtil.generateGUID();
		String sessionKey = NccClientAndroid.generatePassword(mKey.value, entropy, 2);

		String resultPath;
		// A supplied name puts the output beside the input, so "/c/a.txt" with "b.zip" gives
		// "/c/b.zip"; without one, it gives "/c/a.txt.zip".
		if (request.contains("file name")){
			File parent = new File(paramLocalPath).getParentFile();
			resultPath = new File(parent, request.getString("file name")).getPath();
		} else{
			resultPath = paramLocalPath + ".zip";
		}

		String policyComment = null;
		try {
            policyComment = mPolicy.buildComment(context, mKey, mBackupKeys, entropy, sessionKey);

            NccClientAndroid.encryptFile(paramLocalPath, resultPath, policyComment, sessionKey, true, true);
		}catch (Exception e){
			L.e("EncryptOperation", e);
			throw new NccRequestException(1004);
		}

		Bundle resultBundle = new Bundle();
		resultBundle.putString("resultPath", resultPath);
		resultBundle.putString("comment", policyComment);
		return resultBundle;
	}

	@Override
	public void onCancelOperation() {
	}

	private void loadDataFromRequest(Request request) {
		paramLocalPath = request.getString("local");
		mPolicy = (FolderPolicy) request.getParcelable("policy");
        mKey = (NccKey) request.getParcelable("target key");
        // Backup keys are read from a nested bundle stored under "backup keys", not directly from
        // the request.
        mBackupKeys = request.getBundle("backup keys").getParcelableArrayList("backup keys");
	}
}
