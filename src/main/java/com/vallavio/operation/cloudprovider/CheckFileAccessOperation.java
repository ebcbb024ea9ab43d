/*
 * Finds the latest policy of a cloud file and decides whether the local identity may use it. The
 * result carries the file and the chosen identity id. With no policy, execute strips the file's
 * security metadata. Otherwise it runs checkFileAccess, saves the file, and throws if the identity
 * is disabled or the key request was refused. checkFileAccess passes its outcome to execute
 * through the disabledIdentity and forbiddenException fields, so it must run before
 * verifyIdentityEnabled and the rethrow.
 */
package com.vallavio.operation.cloudprovider;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.IdentityDisabledException;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.vallavio.GetKeyOperation;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.L;

public class CheckFileAccessOperation extends BaseOperation {
	public static final String TAG = CheckFileAccessOperation.class.getSimpleName();
	/**
	 * Holds a code-13 key rejection caught in checkFileAccess; execute rethrows it only on the
	 * non-owner path, after the file is saved.
	 */
	private NccRequestException forbiddenException;
	/**
	 * Starts from the local identity's enabled flag and is also set when the key request reports
	 * error 13 with sub-code 101 or 104.
	 */
	private boolean disabledIdentity;

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {

		super.execute(context, request);

		CloudFile file = (CloudFile) request.getParcelable("PARAM_FILE");
		
		CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(file);

        L.d(TAG,"file: "+file.toString());

		// Directories use their already parsed policy, while plain files refresh their hash from
		// the provider first.
		FolderPolicy latestPolicy = getLatestPolicy(context, file);

		Identity requestingIdentity = getRequestingIdentity(context, latestPolicy);

		Bundle bundle = new Bundle(2);
		bundle.putParcelable("RESULT_FILE", file);
		bundle.putString("RESULT_OPERATOR_IDENTITY", requestingIdentity.getIdentityId());

		if(latestPolicy == null){
			clearFileSecurity(context, file);
		}else{
			disabledIdentity = !requestingIdentity.isEnable();

			checkFileAccess(context, file, cloudProvider, latestPolicy, requestingIdentity);

			// Saved before any of the throws below, so security-level changes made by
			// checkFileAccess persist even when access is refused.
			savePrivacyPolicyToDB(context, file);

			// Owner path: only the disabled check applies, and a stored forbiddenException is
			// ignored.
			if(requestingIdentity.getIdentityId().equals(latestPolicy.identity.getIdentityId())){
				verifyIdentityEnabled(requestingIdentity);
			}else{
				// A non-owner whose policy has no target key id is refused outright;
				// checkFileAccess may have cleared targetID for PRIVATE files.
				if (TextUtils.isEmpty(latestPolicy.targetID)) {
					throw new NccRequestException(13);
				} else {
					verifyIdentityEnabled(requestingIdentity);
					if(forbiddenException != null){	
						throw forbiddenException;	
					}		
				}
			}
		}
		return bundle;
	}

	private void checkFileAccess(Context context, CloudFile file,
			CloudProvider cloudProvider, FolderPolicy latestPolicy,
			Identity requestingIdentity) throws DataException, CustomRequestException, ConnectionException {
		
		if(file.isNCryptedBox()){
			// True only for a non-directory file whose policy carries a folder key. For example, a
			// file with folderKey "k" gives true, and a directory gives false.
			boolean getKey = file.isDirectory()|| TextUtils.isEmpty(latestPolicy.folderKey) ? false : true;
			boolean isStrnager = requestingIdentity.getIdentityId().equals(latestPolicy.identity.getIdentityId()) ? 
					false : true;
					
					// The key check runs only for an enabled identity with a target key id, and
					// only when the identity is a stranger or the file's folder key must be
					// matched.
					if(!disabledIdentity && !TextUtils.isEmpty(latestPolicy.targetID) && (isStrnager || getKey)){
						boolean folderSensetivitySet = false;
						if(getKey){
							String fileId = file.getFileId();
							CloudFileService dbHelper = CloudFileService.from(context);
							// The parent is looked up in the local DB first, then at the provider.
							// A provider failure counts as no parent and ends the check without
							// error.
							CloudFile parentCloudFile = dbHelper.findParentByFileId(fileId, cloudProvider);
							
							if(parentCloudFile == null){
								try{
									parentCloudFile = cloudProvider.getParentCloudFile(fileId);		
								}catch (CloudStorageException e) {
								}
							}
							
							if(parentCloudFile==null){	
								return; 	
							}
							
							fileId = parentCloudFile.getFileId();
							// The stored record of the parent is preferred, when one exists, as
							// the source of the policy to parse.
							CloudFile dbParentCloudFile = dbHelper.findFileByFileId(fileId, cloudProvider);
							if(dbParentCloudFile != null){
								parentCloudFile = dbParentCloudFile;
							}
							parentCloudFile.parsePolicy(context);
							FolderPolicy folderPolicy = parentCloudFile.getProperties().getParsedPolicy();
							// A parent encrypted box with the same folder key hands its security
							// level to the file. PRIVATE clears targetID, so a non-owner later
							// fails the empty-target check in execute. The owner stops here
							// without asking the server.
							if(parentCloudFile.isNCryptedBox() && folderPolicy!=null && !TextUtils.isEmpty(folderPolicy.folderKey) && folderPolicy.folderKey.equals(latestPolicy.folderKey)){
								//according folder Policy
								folderSensetivitySet = true;
								file.getProperties().setSecurityLevel(parentCloudFile.getProperties().getSecurityLevel());
								if(file.getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE){
									latestPolicy.targetID = null;
								}
								if(!isStrnager){
									return; 	
								}
							}
						}
						
						try {
							// Error codes can arrive either in the result bundle or as an
							// NccRequestException. Both are handled alike, but only the exception
							// is kept in forbiddenException.
							Bundle getKeyBundle = getKeyFromServer(context, latestPolicy.targetID, requestingIdentity.getIdentityId());
							int errorCode = getKeyBundle.getInt("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_ERRORCODE");
							int errorSubCode = getKeyBundle.getInt("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_SUBERRORCODE");
							if(errorCode == 13 
									&& (errorSubCode == 101 || errorSubCode == 104)){
								L.d(TAG, "requesting identity is disabled on server!");
								disabledIdentity = true;
							} else if (errorCode == 13 && getKey && !folderSensetivitySet) {
								file.getProperties().setSecurityLevel(Properties.SecurityLevel.PRIVATE);
								latestPolicy.targetID = null;		
							}
						} catch (NccRequestException e) {
							if(e.getErrorCode() == 13 
									&& (e.getErrorSubCode() == 101 || e.getErrorSubCode() == 104)){
								L.d(TAG, "requesting identity is disabled on server!");
								disabledIdentity = true;
							}else if (e.getErrorCode() == 13 ) {
								if(getKey && !folderSensetivitySet){		
									file.getProperties().setSecurityLevel(Properties.SecurityLevel.PRIVATE);		
									latestPolicy.targetID = null;
								}
								forbiddenException = e;
							}
						} catch (ConnectionException e) {
							// Without a connection, the locally held key decides: if none is
							// found, access is refused with error 13.
							NccKey key = NccClientAndroid.getKeyByID(latestPolicy.targetID);
							if(key == null){
								throw new NccRequestException(13);
							}
						}
					}
		}
	}

	private void verifyIdentityEnabled(Identity reqeustingIdentity) throws IdentityDisabledException {
		if(disabledIdentity){
			throw new IdentityDisabledException(reqeustingIdentity.getIdentityId());
		}
	}

	/**
	 * Lookup order: with no policy or a public one, the personal identity is used. Otherwise the
	 * identity with the policy's id is tried, then the corporate identity linked to the policy's
	 * recovery key, and finally the personal identity.
	 */
	private Identity getRequestingIdentity(Context context, FolderPolicy latestPolicy) {
		IdentityService dbHelper = IdentityService.from(context);
		Identity identity;
		if(latestPolicy==null || latestPolicy.isPublicPolicy()){
			identity = dbHelper.getPersonalIdentity();
		}else{
			identity = dbHelper.getIdentityByID(latestPolicy.identity.getIdentityId());
			if(identity == null){
				Identity corporatedIdentity = dbHelper.getIdentityByRecoveryKey(latestPolicy.recoveryKeyID);
				if(corporatedIdentity!=null)
					identity =  dbHelper.getIdentityByCorporateID(corporatedIdentity.getIdentityId());
			}
			if(identity==null)
				identity = dbHelper.getPersonalIdentity();
		}
		return identity;
	}
 
	/**
	 * Runs GetKeyOperation inline on the calling thread and returns its whole bundle; the key
	 * itself is only logged as present or absent.
	 */
	private Bundle getKeyFromServer(Context context, String keyID, String identityID) throws ConnectionException, DataException, CustomRequestException {	
		Request request = new Request(8);
		request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_KEY_ID", keyID);
		request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_IDENITY", identityID);	
		Bundle bundle = new GetKeyOperation().execute(context, request);
		String resultKey = bundle.getString("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_KEY");
		L.d(TAG, "resultKey received: "+(resultKey != null));
		return bundle;
	}

	private FolderPolicy getLatestPolicy(Context context, CloudFile file)
			throws ConnectionException, DataException {

		CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(file);

		try {
			FolderPolicy policy = null;

			if (file.isDirectory()) {
				policy = getFolderPolicy(context, file, cloudProvider);
			} else {
				policy = getFilePolicy(context, file, cloudProvider);
			}

			return policy;
		} catch (CloudStorageException e) {
			// Provider storage failures reach callers as DataException.
			throw new DataException(e);
		}
	}


	private FolderPolicy getFilePolicy(Context context, CloudFile file,
			CloudProvider cloudProvider) throws CloudStorageException,
	ConnectionException {
		// Only the hash of the freshly fetched object is used; the policy comes from parsing the
		// passed file itself.
		CloudFile newFileObj = cloudProvider.getFileComment(file.getFileId());
		file.parsePolicy(context);
		file.setHash(newFileObj.getHash());

		return file.getProperties().getParsedPolicy();
	}

	private FolderPolicy getFolderPolicy(Context context, CloudFile file,
			CloudProvider cloudProvider) throws CloudStorageException,
	ConnectionException {
		// A folder without properties yields no policy, which makes execute clear its security.
		if (file.getProperties() == null)
			return null;

		FolderPolicy policy = file.getProperties().getParsedPolicy();
		return policy;
	}

	private void savePrivacyPolicyToDB(Context context, CloudFile dbCloudFile) {	
		CloudFileService dbHelper = CloudFileService.from(context);
		dbHelper.save(dbCloudFile);	
	}

	/**
	 * Resets every security field and the encrypted-box flag, then saves, so the stored record no
	 * longer marks the file protected.
	 */
	private void clearFileSecurity(Context context, CloudFile file) {
		file.getProperties().setSecurityLevel(Properties.SecurityLevel.NONE);
		file.getProperties().setSensetivity(Properties.Sensitivity.NONE);			
		file.getProperties().setPolicy("");
		file.getProperties().setIsOrganization(false);
		file.setNCryptedBox(false);

		CloudFileService.from(context).save(file);
	}
}
