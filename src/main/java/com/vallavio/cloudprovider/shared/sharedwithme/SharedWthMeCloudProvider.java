/*
 * Presents the shares-with-me listing as a cloud provider that needs no sign-in. Linking reports
 * success to the link listener at once, isLinked is always true, and onLinkSuccessful fills the
 * account fields from local storage and fixed values. Most file operations have empty bodies or
 * return null, false or zero, so callers get no data or effect from them here. Account state is
 * saved and loaded through dump and restore, which share one JSONObject held in the inherited dump
 * field.
 */
package com.vallavio.cloudprovider.shared.sharedwithme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.shared.generic.GenericShareCloudProvider;
import com.vallavio.model.FileModel;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.L;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedWthMeCloudProvider extends GenericShareCloudProvider {

	private static final String TAG = SharedWthMeCloudProvider.class
			.getSimpleName();

	/**
	 * Passes the provider type with a null second argument, then sets the inherited shareName and
	 * mainUrl, a relative API path.
	 */
	public SharedWthMeCloudProvider() {
		super(CloudProviderType.SHAREDWITHME, null);
		shareName = "shares_with_me";
		mainUrl = "api/3.0/shares/with-me/";
	}

	@Override
	public
	void deleteFolder(String folderId) throws CloudStorageException,
			ConnectionException {

	}

	@Override
	public
	CloudFile getParentCloudFile(String fileId) throws CloudStorageException,
			ConnectionException {
		return null;
	}

	@Override
	public
	CloudFile getFileComment(String fileId) throws CloudStorageException,
			ConnectionException {
		return null;
	}

	/**
	 * Calls onLinkSuccessful on the listener right away, with no sign-in flow; the activity is
	 * unused, and nothing happens when no listener is set.
	 */
	@Override
	public
	void link(Activity context) {
		if (mOnLinkListener != null) {
			mOnLinkListener.onLinkSuccessful();
		}
	}

	@Override
	public
	void unlink() {
		
	}

	/**
	 * Always true, so callers treat this provider as linked even before link runs or after unlink,
	 * which does nothing.
	 */
	@Override
	public
	boolean isLinked() {
		return true;
	}
	

	/**
	 * Fills the account fields: the email comes from the LocalStorage singleton, the display name
	 * is fixed, the account id is the provider type's title, and the business flag is forced on.
	 */
	@Override
	public void onLinkSuccessful() throws ConnectionException, CloudStorageException {
		saveShareRevision("");
		setEmail(LocalStorage.getInstance().getEmail());
		setDisplayName("Shared with Me");
		setAccountId(CloudProviderType.SHAREDWITHME.getTitle());
		setBusinessAccount(true);
	}

	@Override
	public
	void onResume(Bundle extras) {

	}

	/**
	 * Returns null, as getUserEmail does, and isBusinessAccountInternal returns false; the account
	 * values shown come from the setters in onLinkSuccessful and restore.
	 */
	@Override
	protected
	String getUserDisplayName() {
		return null;
	}

	@Override
	protected
	String getUserEmail() {
		return null;
	}

	@Override
	protected
	boolean isBusinessAccountInternal() {
		return false;
	}

	@Override
	public
	String getNCryptedBoxFileContent(String nCryptedBoxFileId)
			throws CloudStorageException, ConnectionException {
		return null;
	}

	@Override
	public
	void deletePolicy(String folderId) throws CloudStorageException,
			ConnectionException {

	}

	@Override
	public
	void delete(String fileId) throws CloudStorageException,
			ConnectionException {

	}

	@Override
    public void delete(String parentFileId, String fileName) throws CloudStorageException, ConnectionException {
    }

    @Override
	public
	long getFileSize(String id) throws ConnectionException,
			CloudStorageException {
		return 0;
	}

	@Override
	public
	InputStream getFileInputStream(String fileId)
			throws CloudStorageException, ConnectionException {
		return null;
	}

	@Override
	public
	void uploadPolicyFiles(String folder, InputStream nCryptedBoxIs,
			long nCryptedBoxFileSize, InputStream readMeIs,
			long readMeIsFileSize) throws CloudStorageException,
			ConnectionException {

	}

	@Override
	public
	CloudFile move(String oldFileId, String newFileId)
			throws CloudStorageException, ConnectionException {
		return null;
	}

	@Override
	public
	CloudFile copy(String oldFileId, String newFileParentId, String fileName)
			throws CloudStorageException, ConnectionException {
		return null;
	}

	@Override
	public
	CloudFile copy(String oldFileId, CloudProvider oldFileProvider,
			String newFileParentId, String fileName)
			throws CloudStorageException, ConnectionException {
		return null;
	}

	@Override
	public
	void cancelUpload() {

	}

	@Override
	public
	boolean isFileExists(String parentFileId, String fileName)
			throws ConnectionException, CloudStorageException {
		return false;
	}

	@Override
	public
	boolean fileIDExists(String fileId) {
		return false;
	}

	@Override
	public
	boolean isFolderExists(String parentFileId, String fileName)
			throws ConnectionException, CloudStorageException {
		return false;
	}

	@Override
	public
	ArrayList<FileModel> getRecursiveFiles(String folderId,
			AtomicBoolean cancel, OnFileProgressListener listener,
			Context context) throws CloudStorageException, ConnectionException {
		return null;
	}

	@Override
	public
	String getUserID() throws ConnectionException {
		return null;
	}

	@Override
	public
	JSONObject dump() {
		// An existing object is reused, so keys already in it, such as those from a restored dump,
		// are kept and only the keys written below are overwritten.
		if (dump == null) {
			dump = new JSONObject();
		}

		try {
			dump.put("type", getCloudProviderType().toString());
			dump.put("account_id", getAccountId());
			dumpDisplayName();
			dump.put("email", getEmail());
			dump.put("business_account", isBusinessAccount());
		} catch (JSONException e) {
			throw new IllegalStateException("Can not parse JSON");
		}

		return dump;
	}

	@Override
	public
	CloudProvider restore(JSONObject dump) {
		// Keeps the passed object as the dump, so a later dump call writes into it. Fields are
		// read in order, and a JSONException is only logged: if account_id is missing, the reads
		// after it are skipped and those fields keep their old values.
		this.dump = dump;
		try {
			setAccountId(dump.getString("account_id"));
			restoreDisplayName(dump);
			setEmail(dump.getString("email"));
			// Set to true whatever business_account holds in the dump.
			setBusinessAccount(true);
		} catch (JSONException e) {
			L.d(TAG, e.getMessage());
		}

		return this;
	}

	/**
	 * The root id and the root name are both a single slash.
	 */
	@Override
	public
	String getRootFileId() {
		return "/";
	}

	@Override
	public
	String getRootFileName() {
		return "/";
	}

}
