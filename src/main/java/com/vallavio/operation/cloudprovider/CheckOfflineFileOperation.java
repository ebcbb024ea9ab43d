/*
 * Keeps files marked for offline use in step with their cloud copies. execute lets only one scan
 * run at a time using isRunning and RUN_LOCK. The scan walks the offline rows of the DB, skipping
 * folders, shared entries and external ids. For each remaining file, processFile compares the
 * cloud revision with the local one. It then drops the local record if the cloud copy is gone,
 * uploads pending local edits (as a conflicted copy when the cloud moved on), or downloads a newer
 * cloud version, saving metadata after each change.
 */
package com.vallavio.operation.cloudprovider;

import android.content.Context;
import android.database.Cursor;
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
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.dao.CloudFileService;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class CheckOfflineFileOperation implements RequestService.Operation {
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static volatile boolean isRunning = false;
	private static final Object RUN_LOCK = new Object();

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException,
			CustomRequestException {
		boolean start;
		// The test-and-set under the lock means two concurrent calls cannot both scan; the loser
		// returns null at once without waiting.
		synchronized (RUN_LOCK) {
			start = !isRunning;
			isRunning = true;
		}
		if(start){
			try {	
				checkFavoriteFiles(context);	
			}finally{
				// Cleared even when the scan throws, so later calls are not locked out.
				isRunning = false;
			}
		}	
		return null;
	}

	public void checkFavoriteFiles(Context context) {

        CloudFileService dbHelper = CloudFileService.from(context);;
        Cursor cursor = dbHelper.getOfflines();

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					try {
						CloudFile file = new CloudFile(cursor);

						// Inside do-while, continue jumps to the moveToNext condition, so skipped
						// rows still advance the cursor.
						if (file.isDirectory() ||
								file.getProviderType().equals("Shared") ||
                                file.getProviderType().equals( com.vallavio.cloudprovider.CloudProviderType.MYSHARES.name()) ||
                                file.getProviderType().equals(CloudProviderType.SHAREDWITHME.name()) ||
                                file.getFileId().contains("external_")) {
							continue;
						}

						processFile(context, new CloudFile(cursor));
					} catch (Exception e) {
						L.e("CheckOfflineFileOperation", e);
						// Any failure stops the whole scan, leaving the remaining rows for a later
						// run.
						break;
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		}
	}

	public static void processFile(Context context, CloudFile file) throws IOException, CustomRequestException, DataException, ConnectionException, CloudStorageException {
		L.d("___OFFLINE_FILES___", "check favorite file :" + file.getFileId() + " revision " + file.getLocalRevision());
		CloudProvider provider = CloudProviderFactory.getCloudProvider(file);

			CloudFileService cloudFileService = CloudFileService.from(context);

			// The class lock serializes every processFile call, so the revision check and the
			// upload or download for one file never interleave with another.
			synchronized (CheckOfflineFileOperation.class) {
				String revInCloud = provider.getFileRevision(file);
				L.d("___OFFLINE_FILES___", "revInCloud");
				// A null revision means the file no longer exists in the cloud, so its shortcut
				// and DB record are removed.
				if (revInCloud == null) {
					L.d("___OFFLINE_FILES___", "no file " + file.getFileId() + " found in the cloud");
					FileUtil.removeShortcut(context, file);
					cloudFileService.delete(file, provider);
				} else if ("need upload".equals(file.getLocalRevision())) {
					L.d("___OFFLINE_FILES___", "CloudFile.NEED_UPLOAD.equals(file.getLocalRevision())");
                    CloudProvider activeCloudProvider = provider;
					String cloudProviderType = activeCloudProvider.getCloudProviderType().name();
					String cloudProviderId = activeCloudProvider.getAccountId();
					String fileId = file.getFileId();
					String fileName = file.getName();
					// The upload target parent comes from the provider when the file has no DB
					// record, and from the DB parent otherwise.
					CloudFile dbFile = CloudFileService.from(context).findFileByFileId(fileId);
					CloudFile parentFile;
					String parentId;
					if (dbFile == null) {
						parentFile = activeCloudProvider.getParentCloudFile(fileId);
						parentId = parentFile.getFileId();
					} else {
						parentFile = CloudFileService.from(context).findParentByFileId(dbFile.getFileId(), activeCloudProvider);
						parentId = parentFile.getFileId();
					}

					// A recorded offlineRevision that differs from the cloud revision means both
					// sides changed. The local copy is uploaded under a conflict name beside the
					// original, and then the cloud version is downloaded over the offline copy.
					if(!TextUtils.isEmpty(file.offlineRevision) && !file.offlineRevision.equals(revInCloud)){
							L.d("___OFFLINE_FILES___", "±±±±±±±±CONFLICT!!!!!!!!!!!!!!");
							String newFileName = FileUtil.generateConflictedCopyFile(file.getName());
							File newFile = new File(file.getParentPath(), newFileName);
							int counter = 1;
							// Each collision renames with the next counter value (1, 2, ...) until
							// the provider reports the name unused.
							while (provider.isFileExists(parentId, newFileName)) {
								newFileName = FileUtil.incrementFileName(newFileName, counter++);
							}

							
							Request request = CloudProviderRequestFactory.uploadFile(FileUtil.getOfflineFile(context, file).getPath(), cloudProviderType, cloudProviderId, parentId, newFileName, null);

							new UploadOperation().execute(context, request).getParcelable("uploaded file");
							Request upload = CloudProviderRequestFactory.downloadFile(file, null, FileDownloadMode.OFFLINE);
							upload.put("DownloadFileOperation.PARAM_LOCAL_FOLDER", FileUtil.getOfflineFile(context, file).getAbsolutePath());
							new DownloadFileOperation().execute(context, upload);
							// Recording the cloud revision and clearing offlineRevision lets the
							// next pass see the file as in sync.
							file.setLocalRevision(revInCloud);
							file.offlineRevision = "";
							//update metas
							cloudFileService.save(file);
					}else {
						// No conflict: the local copy overwrites the cloud file under the same
						// name. The uploaded file's hash becomes both the local revision and the
						// hash, and its policy is parsed onto the local file.
						L.d("___OFFLINE_FILES___", "file.getHash().equals(revInCloud)");
						File fileCopy = FileUtil.getOfflineFile(context, file);
						Request request = CloudProviderRequestFactory.uploadFile(fileCopy.getPath(), cloudProviderType, cloudProviderId, parentId, fileName, null);
						CloudFile uploadedFile = (CloudFile) new UploadOperation().execute(context, request).getParcelable("uploaded file");
						file.parsePolicy(context, uploadedFile.getProperties().getPolicy());
						file.setLocalRevision(uploadedFile.getHash());
						file.setHash(uploadedFile.getHash());
						//update metas
						cloudFileService.save(file);
					}
				} else if (!revInCloud.equals(file.getLocalRevision())) {
					// The cloud revision differs and there are no pending local edits, so the
					// cloud version is downloaded into the offline location.
					L.d("___OFFLINE_FILES___", "revision on cloud is " + revInCloud + " update file !");
					Request request = CloudProviderRequestFactory.downloadFile(file, null,FileDownloadMode.OFFLINE);
					request.put("DownloadFileOperation.PARAM_LOCAL_FOLDER", FileUtil.getOfflineFile(context, file).getAbsolutePath());
					new DownloadFileOperation().execute(context, request);
					file.setLocalRevision(revInCloud);
					//update metas
					cloudFileService.save(file);

				} else {
					L.d("___OFFLINE_FILES___", "revision in the cloud is the same");
				}
			}
	}


}
