/*
 * Uploads a local file to a cloud folder; when overwriting, it keeps a backup of the existing
 * cloud file so it can be put back if the upload is canceled. In overwrite mode it first copies
 * the existing file to a uniquely named backup and deletes the original. It then uploads the local
 * file while reporting progress to an optional Messenger. On success it removes the backup from
 * the local records and from the cloud. Cancellation is read from the inherited mCancel flag:
 * isCanceled restores the backup and onCancelOperation interrupts a running upload.
 */
package com.vallavio.operation.cloudprovider;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.dao.CloudFileService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public class UploadOperation extends BaseFileOperation {

    private String mLocalPath;
    private String mCloudPath;
    private String mName;
    private String originalFileID;// id of the cloud file being overwritten
    private Messenger mOutMessenger;
    private boolean overwrite;
    private CloudFile copyFile = null;// backup of file on server
    private CloudFile uploadedFile = null;
    private CloudProvider mCloudProvider;
    private FileInputStream mInputStream;
    /**
     * True only from the start of the upload step to the end of execute, so onCancelOperation
     * cancels the provider upload only in that window.
     */
    private boolean cancelProvider;
    /**
     * Keeps isCanceled from restoring the backup more than once, even when execute calls it twice.
     */
    private boolean cancelOnce;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {

        parseRequestParameters(request);
        cancelOnce = false;
        cancelProvider = false;
        final String TMP_FILE_NAME = "_copy_";
        registerCancelReceiver(context);
        overwrite = request.getBoolean("overwrite");
        // The backup name is the cloud name, the marker and a random UUID, so each call gets a
        // distinct backup name.
        String newGuildFile = mName + TMP_FILE_NAME + UUID.randomUUID().toString();
        originalFileID = request.getString("origianl_cloud_id");
        boolean onlyFromCloud = false;
        if (overwrite) {
            if (request.contains("DeleteFileOperation.only cloud")) {
                onlyFromCloud = request.getBoolean("DeleteFileOperation.only cloud");
            }
            if (!mCancel.get()) {
                try {
                    // 0. make a copy file on cloudProvider
                    String cloudFileName = mName;
                    // With a known original id, the backup is copied first and only then is the
                    // original deleted by id, so a server copy exists before the original is
                    // removed.
                    if (originalFileID != null) {
                        if (mCloudProvider.fileIDExists(originalFileID)) {
                            copyFile = mCloudProvider.copy(originalFileID, mCloudPath, newGuildFile);
                            deleteConflictFile(context, originalFileID, null, mCloudProvider, false, onlyFromCloud);
                        } else {
                            CloudFile parentFolder = (CloudFile) request.getParcelable("upload_parent_cloud_obj");
                            if (parentFolder != null) {
                                CloudFile dummyFile = new CloudFile(mLocalPath);
                                dummyFile.setName(cloudFileName);
                                // When the id no longer exists, the file is searched in the parent
                                // folder under the name FileUtil.modifyFileName gives. ".zip" is
                                // appended when that name is unchanged, and a match replaces
                                // originalFileID.
                                String modName = FileUtil.modifyFileName(dummyFile);
                                if (modName.equals(cloudFileName))
                                    modName += ".zip";
                                String correctFileID = mCloudProvider.getFileIDByName(parentFolder, modName, null);
                                if (correctFileID != null) {
                                    originalFileID = correctFileID;
                                    copyFile = mCloudProvider.copy(originalFileID, mCloudPath, newGuildFile);
                                    deleteConflictFile(context, mCloudPath, modName, mCloudProvider, false, onlyFromCloud);
                                } else {
                                    // The last lookup uses the plain cloud name in the provider's
                                    // upload parent folder; if this finds nothing too, no backup
                                    // is made and nothing is deleted.
                                    String fallbackFileID = mCloudProvider.getFileIDByName(parentFolder, cloudFileName, mCloudProvider.uploadParentFolder);
                                    if (fallbackFileID != null) {
                                        originalFileID = fallbackFileID;
                                        copyFile = mCloudProvider.copy(originalFileID, mCloudPath, newGuildFile);
                                        deleteConflictFile(context, mCloudPath, cloudFileName, mCloudProvider, false, onlyFromCloud);
                                    }
                                }
                            }
                        }
                    } else {
                        // Without an original id only the same-named file in the cloud path is
                        // deleted, so no backup exists for a cancel to restore.
                        deleteConflictFile(context, mCloudPath, cloudFileName, mCloudProvider, false, onlyFromCloud);
                    }
                } catch (Exception e) {
                    // Any failure while backing up or deleting is only logged, and the upload
                    // still goes ahead.
                    L.e("UploadOperation", e);
                    e.printStackTrace();
                }
            }
        }

        if (!mCancel.get()) {
            mInputStream = null;
            try {
                // 1. upload new file on cloudProvider
                cancelProvider = true;
                File file = new File(mLocalPath);
                mInputStream = new FileInputStream(file);
                uploadedFile = mCloudProvider.startUpload(mCloudPath, mName, mInputStream, file.length(), null,
                        onProgress);
                // 2. delete copy file
                if (uploadedFile != null && copyFile != null) {
                    // The backup is removed only when the upload returned a file, first from the
                    // local records and then from the cloud.
                    CloudFileService cloudFileService = CloudFileService.from(context);
                    cloudFileService.deleteByFileId(copyFile.getFileId(), mCloudProvider);
                    mCloudProvider.delete(copyFile.getFileId());
                }
            } catch (CloudStorageException e) {
                L.e("UploadOperation", e);
                // A cancel during upload maps to 1014 and restores the backup at once; otherwise
                // 1007 is used. Either code is replaced by 1099 when the provider reports the
                // restricted-folder message or error code 403.
                int errorCode = mCancel.get() ? 1014 : 1007;
                if (mCancel.get()) {
                    isCanceled();
                }

                if (e.getMessage() != null && e.getMessage().equals("Upload to this folder is restricted")) {
                    errorCode = 1099;
                } else if (e.getErrorCode() == 403) {
                    errorCode = 1099;
                }
                throw new NccRequestException(errorCode);
            } catch (FileNotFoundException e) {
                L.e("UploadOperation", e);
                throw new NccRequestException(1007);
            } catch (ConnectionException e) {
                L.e("UploadOperation", e);
                throw new NccRequestException(1100);
            } finally {
                // The stream is closed on every way out of the upload, even if onCancelOperation
                // already closed it.
                if (mInputStream != null) {
                    try {
                        mInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {// canceled before upload: restore the backup

            isCanceled();

        }
        // Also reached after the pre-upload cancel branch, where cancelOnce keeps the backup from
        // being restored twice.
        if (mCancel.get()) {
            isCanceled();
        }
        unregisterCancelReceiver(context);
        cancelProvider = false;
        // With copyFile cleared and cancelProvider false, a later cancel call finds nothing to
        // restore or stop.
        copyFile = null;
        Bundle bundle = new Bundle();
        bundle.putParcelable("uploaded file", uploadedFile);
        bundle.putString("local path", mLocalPath);
        return bundle;
    }

    private void parseRequestParameters(Request request) {
        mLocalPath = request.getString("local path");
        mCloudPath = request.getString("cloud path");
        mName = request.getString("cloud file name");
        mOutMessenger = (Messenger) request.getParcelable("messenger");
        mCloudProvider = CloudProviderFactory.getCloudProvider(request.getString("providerType"),
                request.getString("accountId"));
    }

    CloudProvider.OnFileProgressListener onProgress = new CloudProvider.OnFileProgressListener() {

        @Override
        public void onProgress(long count, long length) {
            if (mOutMessenger != null) {
                // Progress is sent as a whole percent in arg1 of a message with what 10: 512 of
                // 2048 bytes gives 0.25, then 25, and the cast truncates 99.9 to 99.
                double percent = (double) count / (double) length;
                int msgValue = (int) (percent * 100);

                Message message = Message.obtain();
                message.what = 10;
                message.arg1 = msgValue;
                try {
                    mOutMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void deleteConflictFile(Context context, String parentFileId, String name, CloudProvider cloudProvider,
                                    boolean isFolder, boolean onlyFromCloud) throws ConnectionException, DataException,
            CustomRequestException {

        // The first argument is either a file id with a null name or a cloud path with a name. The
        // delete skips auditing, honours the only-cloud flag and runs synchronously, so its
        // exceptions reach the caller.
        Request request = CloudProviderRequestFactory.delete(parentFileId, name, cloudProvider, isFolder);
        request.put("DeleteFileOperation.no auditing", true);
        request.put("DeleteFileOperation.only cloud", onlyFromCloud);
        DeleteFileOperation deleteFile = new DeleteFileOperation();
        deleteFile.execute(context, request);
    }

    private void isCanceled() {
        // Restores only when overwriting with an existing backup: the backup is copied back under
        // the original name before it is deleted, and failures are logged, not thrown.
        if (overwrite && copyFile != null && !cancelOnce) {
            cancelOnce = true;
            try {
                // restore the backup under the original name
                mCloudProvider.copy(copyFile.getFileId(), mCloudPath, mName);
                // delete copyFile
                mCloudProvider.delete(copyFile.getFileId());
            } catch (CloudStorageException e) {
                e.printStackTrace();
                L.e("UploadOperation", e);
            } catch (ConnectionException e) {
                e.printStackTrace();
                L.e("UploadOperation", e);
            }
        }
    }

    @Override
    public void onCancelOperation() {
        // The provider is asked to cancel only while an upload may be running; closing the input
        // stream as well stops further reads from the local file.
        if (cancelProvider) {
            mCloudProvider.cancelUpload();
        }
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                L.e("UploadOperation", e);
            }
        }

    }
}
