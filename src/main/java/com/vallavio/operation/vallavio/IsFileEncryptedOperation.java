package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.dao.CloudFileService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.util.L;

/**
 * Reloads a cloud file's policy comment from its provider, settles its security level and saves
 * it, returning the comment, hash, box flag and parsed policy.
 */
public class IsFileEncryptedOperation implements RequestService.Operation {
	private CloudFile mFile;

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
		loadFromRequest(request);

		CloudProvider provider = CloudProviderFactory.getCloudProvider(mFile);
		// A file with no provider yields a null result rather than an error.
		if(provider == null) return null;
 		String fileID = mFile.getFileId();
		CloudFile cloudFile;
		try {
			cloudFile = provider.getFileComment(fileID);
            //spasithe parent na drugite razlichni ot comenta danni
            cloudFile.setParentId(mFile.getParentId());
            // Local-only fields come from the request's file, so saving below does not lose them.
            cloudFile.setLocalRevision(mFile.getLocalRevision());
            cloudFile.offlineFilePath = mFile.offlineFilePath;
            cloudFile.shared = mFile.shared;
            cloudFile.sharedLocked = mFile.sharedLocked;

            // parsePolicy must run before the parsed policy is read, and the security check before
            // save, so that its changes to level and targetID are stored.
            cloudFile.parsePolicy(context);
			FolderPolicy parsedPolicy =  cloudFile.getProperties().getParsedPolicy();
            checkFileSecurityLevel(context, provider, cloudFile, parsedPolicy);
            CloudFileService.from(context).save(cloudFile);
		} catch (CloudStorageException e) {
            L.e("IsFileEncryptedOperation", e);
            // Provider error code -1 is reported as request error 1016; any other code passes
            // through unchanged.
            if(e.getErrorCode() == -1) {
                throw new NccRequestException(1016);
            } else {
                throw new NccRequestException(e.getErrorCode());
            }
		}

		return result(cloudFile);
	}
	
	/**
	 * Checks the access to the policy's target key.<br>
	 * If the parent folder is a box with the same folder key, the file takes the parent's security level.<br>
	 * Otherwise the key is requested from the server; error 13 (no rights for this key) makes the file private,
	 * a connection error keeps the security level of the requested file.
	 */
	private void checkFileSecurityLevel(Context ctx, CloudProvider provider, CloudFile cloudFile, 
                                        FolderPolicy policy) throws DataException, CustomRequestException, 
                                                    ConnectionException, CloudStorageException {
		// Without a policy, target ID or folder key the file keeps its current security level.
		if(policy == null) return;
		if(TextUtils.isEmpty(policy.targetID) || TextUtils.isEmpty(policy.folderKey)) {
			return;
		}
		// mFile must already be loaded, because the connection-error path reads its security
		// level.
		String fileID = cloudFile.getFileId();
        // first look in the DB, then ask the server
        CloudFileService service = CloudFileService.from(ctx);
		CloudFile parentFolder = service.findParentByFileId(fileID, provider);
        if(parentFolder == null) { //nqma go v bazata, opitai da go vzemesh ot servera
            parentFolder = provider.getParentCloudFile(fileID);
        }
		if(parentFolder != null) {
			String parentFolderID = parentFolder.getFileId();
			CloudFile storedParent = service.findFileByFileId(parentFolderID, provider);
			if(storedParent != null) parentFolder = storedParent;
            parentFolder.parsePolicy(ctx);
			FolderPolicy parentFolderPolicy = parentFolder.getProperties().getParsedPolicy();
            // parent box with the same folder key: take its security level
            if(parentFolder.isNCryptedBox() && parentFolderPolicy != null &&
                    !TextUtils.isEmpty(parentFolderPolicy.folderKey) &&
                    parentFolderPolicy.folderKey.equals(policy.folderKey)) { 
                cloudFile.getProperties().setSecurityLevel(parentFolder.getProperties().getSecurityLevel());
                if(cloudFile.getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE) {
                    policy.targetID = null; //ne syhranqva targetID
                }
			} else {
                try {
                    // Only the outcome matters here: the fetched key is logged and then dropped.
                    // Error 13 makes the file private, other request errors leave the level
                    // unchanged. GetKeyOperation returns the server's error code in its bundle,
                    // so getKeyFromServer throws it as an NccRequestException.
                    getKeyFromServer(ctx, policy.targetID, null);
                    
                } catch (NccRequestException nccReqEx) {
                    if(nccReqEx.getErrorCode() == 13) {
                        cloudFile.getProperties().setSecurityLevel(Properties.SecurityLevel.PRIVATE);
                        policy.targetID = null; //ne syhranqva targetID
                    }
                } catch (ConnectionException cex) {
                    //mrej ne raboti, folular dostupa do faila
                    cloudFile.getProperties().setSecurityLevel(mFile.getProperties().getSecurityLevel());
                }
            }
		}
	}
	
	private void getKeyFromServer(Context ctx, String keyID, String identityId) throws ConnectionException, 
            DataException, CustomRequestException {
		Request getKeyRequest = new Request(8);
		getKeyRequest.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_KEY_ID", keyID);
		getKeyRequest.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_IDENITY", identityId);
		GetKeyOperation operation = new GetKeyOperation();
		Bundle resultBundle = operation.execute(ctx, getKeyRequest);
		String resultKey = resultBundle.getString("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_KEY");
		L.d("IsFileEncryptedOperation", "resultKey: " + resultKey);
		int errorCode = resultBundle.getInt("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_ERRORCODE", 0);
		if (errorCode != 0) throw new NccRequestException(errorCode);
	}
	
	/**
	 * Bundle keys are fixed strings that callers read back, so renaming one breaks the reader.
	 */
	private Bundle result(CloudFile cloudFile) {
		Bundle bundle = new Bundle();
		String comment = cloudFile.getProperties().getPolicy();
		bundle.putString("IsFileEncryptedOperation/file comment", comment);
		bundle.putString("IsFileEncryptedOperation/file revision", cloudFile.getHash());
		bundle.putBoolean("IsFileEncryptedOperation/is encrypt", cloudFile.isNCryptedBox());
		bundle.putParcelable("IsFileEncryptedOperation/file policy", cloudFile.getProperties().getParsedPolicy());
		return bundle;
	}

	private void loadFromRequest(Request request) {
		// Sets mFile, which execute and checkFileSecurityLevel both read, so this must run first.
		mFile = (CloudFile) request.getParcelable("IsFileEncryptedOperation/param file");
	}
}
