/*
 * Refreshes one cached folder: it fetches the folder's current listing from its cloud provider,
 * applies the folder's own or inherited policy, and writes the folder row and its children's rows
 * to the local content provider. Local-only state held in cached rows, such as offline, sync,
 * subscription and favourite flags, is copied onto the fresh objects before they are written.
 * Refreshes are serialized by a class-wide lock and guarded by the PolicySync cache write lock. A
 * FileListRefreshedEvent is posted once the folder row is updated. The result carries the folder's
 * row id, plus its parsed policy when it is an nCrypted box.
 */
package com.vallavio.operation.cloudprovider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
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
import com.vallavio.dao.DaoNCryptedBox;
import com.vallavio.exception.NccRequestException;
import com.vallavio.provider.NccContent.CloudStorage;
import com.vallavio.service.OfflineFolders.OFUnSetIntentService;
import com.vallavio.ui.policysync.PolicySync;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileListOperation implements RequestService.Operation {

    private static final String TAG = FileListOperation.class.getSimpleName();
    /**
     * Set in execute and read by the helper methods for cursor conversion and the account id, so
     * those helpers are valid only after execute has assigned it.
     */
    private CloudProvider cloudProvider = null;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        CloudFile cloudFile = (CloudFile) request.getParcelable("com.vallavio.operation.cloudprovider.FileListOperation.PARAM_CLOUD_FILE");
        final ContentResolver contentResolver = context.getContentResolver();
        // Saves the caller's folder properties before the provider replaces cloudFile with a
        // freshly fetched object.
        CloudFileService.from(context).saveAllProperties(cloudFile);
        // Captured before getFiles so a change of box status can be detected later and pushed to
        // the children.
        boolean oldNcrypted = cloudFile.isNCryptedBox();
        // An empty hash marks a folder that has not been listed before, which forces the
        // children's nCrypted state to be rewritten.
        boolean hardRefresh = CommonUtil.isEmpty(cloudFile.getHash());
        cloudProvider = CloudProviderFactory.getCloudProvider(cloudFile);
        if (cloudProvider == null) {
            // Without a provider the operation returns null before taking any lock.
            return null;
        }
        // The lock is on the class, so only one folder refresh runs at a time across all
        // instances.
        synchronized(FileListOperation.class) {
            L.d(TAG, "start " + TAG + ":" + this);
            PolicySync policySync = PolicySync.with(context);
            try {
                policySync.acquireCacheWriteLock();
                cloudFile = cloudProvider.getFiles(cloudFile);
                if (cloudFile == null || !CommonUtil.isNetworkAvailable(context)) {
                    // If the provider returned nothing or the network is down, the request's
                    // original folder is used again and no rows are written.
                    cloudFile = (CloudFile) request.getParcelable("com.vallavio.operation.cloudprovider.FileListOperation.PARAM_CLOUD_FILE");
                } else {
                    cloudFile.parsePolicy(context);
                    // A folder with its own parsed policy has that policy saved; otherwise a
                    // non-empty policy from its parents is parsed into it.
                    if (cloudFile.getProperties().getParsedPolicy() != null) {
                        DaoNCryptedBox.getInstance(context).savePolicy(cloudFile);
                    } else {
                        String parentPolicy = cloudFile.getPolicyFromParents2(context);
                        if (!TextUtils.isEmpty(parentPolicy)) {
                            cloudFile.parsePolicy(context, parentPolicy);
                        }
                    }
                    CloudFile oldFolder = getFolder(contentResolver, cloudFile);
                    if (oldFolder != null) {
                        // The fetched folder carries no local state, so offline, sync and
                        // subscription values are copied from the cached row. containsOfflineFile
                        // can only be turned on here, never cleared.
                        cloudFile.isFolderOffline = oldFolder.isFolderOffline;
                        cloudFile.fileSyncStatus = oldFolder.fileSyncStatus;
                        cloudFile.subscribeID = oldFolder.subscribeID;
                        if (oldFolder.containsOfflineFile) {
                            cloudFile.containsOfflineFile = true;
                        }
                    }
                    contentResolver.update(CloudStorage.CONTENT_URI, cloudFile.allProperties(), CloudStorage.Columns.ID.getName() + " = " + cloudFile.getId(), null);
                    // The event is posted before the children are reconciled, so subscribers see
                    // the folder row but possibly stale child rows.
                    EventBus.getDefault().post(new FileListRefreshedEvent(cloudFile));
                    // The cache lock is released before the child batch runs; the finally block
                    // also releases it for paths that never reach this line.
                    policySync.releaseCacheWriteLock();

                    // Children's box flags are rewritten when the folder's box status changed or
                    // on a hard refresh.
                    updateChildren(context, contentResolver, cloudFile, cloudFile.isNCryptedBox() != oldNcrypted || hardRefresh);
                }
            } catch (CloudStorageException e) {
                L.e(TAG, e);
                // Any code other than -1 is reported to the caller; -1 is swallowed and the
                // original folder's policy is parsed, so a result is still returned.
                if(e.getErrorCode() != -1) {
                    throw new NccRequestException(e.getErrorCode());
                }
                cloudFile.parsePolicy(context);
            } finally {
                L.d(TAG, "end " + TAG + ":" + this);
                policySync.releaseCacheWriteLock();
            }
        }
        Bundle result = new Bundle();
        result.putLong("com.vallavio.operation.cloudprovider.FileListOperation.RESULT_CLOUD_FILE_ID", cloudFile.getId());
        if (cloudFile.isNCryptedBox()) {
            result.putParcelable("LoadNcryptedBoxOperation/policy", cloudFile.getProperties().getParsedPolicy());
        }
        return result;
    }

    /**
     * Reconciles the cached child rows with the fetched children in one batch. For example, with
     * cached {a, b} and fetched {b, c}: a is deleted, along with its offline data; b is compared
     * and possibly updated; c is deleted by file id and account and then inserted.
     */
    private void updateChildren(Context context, ContentResolver contentResolver, CloudFile cloudFile, boolean updateNCrypted) throws DataException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        List<CloudFile> existsChildren = getFolderChildren(contentResolver, cloudFile);
        L.d(TAG, "exists for folder " + cloudFile.getFileId() + ":\n" + existsChildren.toString());
        Map<String, CloudFile> newMap = new HashMap<String, CloudFile>();
        for (CloudFile newFile : cloudFile.getChildren()) {
            // Keyed by file id; if the provider lists the same id twice, the later child wins.
            newMap.put(newFile.getFileId(), newFile);
        }
        ArrayList<String> removedKeys = new ArrayList<String>();
        for (CloudFile existFile : existsChildren) {
            ContentProviderOperation contentProviderOperation;
            if (newMap.containsKey(existFile.getFileId())) {
                CloudFile newFile = newMap.get(existFile.getFileId());
                newFile.isFolderOffline = existFile.isFolderOffline;
                newFile.fileSyncStatus = existFile.fileSyncStatus;
                newFile.subscribeID = existFile.subscribeID;
                newFile.setLocalRevision(existFile.getLocalRevision());
                newFile.offlineFilePath = existFile.offlineFilePath;
                newFile.isFavouriteFile = existFile.isFavouriteFile;
                if (existFile.containsOfflineFile) {
                    newFile.containsOfflineFile = true;
                }

                // Outside the MYSHARES and SHAREDWITHME views, a child whose offline copy exists
                // on disk while its stored path is not marked offline is registered in the offline
                // list again.
                if(!(cloudFile.getAccountId().equals(CloudProviderType.MYSHARES.getTitle()) || cloudFile.getAccountId().equals(CloudProviderType.SHAREDWITHME.getTitle()))) {
                    try {
                        if(FileUtil.getOfflineFile(context, newFile).exists() && !CommonUtil.isOffline(newFile.offlineFilePath)) {
                            CloudFileService.from(context).addToOfflines(newFile);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // removedKeys collects matched ids, which are later taken out of newMap so that
                // only new children remain for insertion.
                if (!removedKeys.contains(existFile.getFileId())) {
                    removedKeys.add(existFile.getFileId());
                }

                // Two files are compared by content, but the folder comparison is used if either
                // side is a directory.
                if (!(newFile.isDirectory() || existFile.isDirectory())) {
                    contentProviderOperation = getCompareFilesOperation(context, cloudFile, existFile, newFile);
                } else {
                    contentProviderOperation = getCompareFoldersOperation(cloudFile, updateNCrypted, existFile, newFile);
                }
            } else {
                try {

                    // Children that disappeared remotely are cleaned up locally: an offline folder
                    // is unset through OFUnSetIntentService, and an offline file has its local
                    // copy deleted and a shortcut-removal broadcast sent.
                    if (existFile.isFolderOffline) {
                        Intent intent = new Intent(context, OFUnSetIntentService.class);
                        intent.putExtra("param folder",existFile);
                        intent.putExtra("offline_unlinking_provider",true);
                        context.startService(intent);
                    } else if(CommonUtil.isOffline(existFile.offlineFilePath)) {
                        FileUtil.delete(FileUtil.getOfflineFile(context, existFile));
                        Intent intent = new Intent("ACTION_REMOVE_SHORTCUT_OFFLINE_FILE");
                        intent.putExtra("param file", existFile);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                contentProviderOperation = ContentProviderOperation.newDelete(CloudStorage.CONTENT_URI).withSelection(CloudStorage.Columns.ID.getName() + "=" + existFile.getId(), null).build();
            }
            // A null operation means the file did not change or was already saved directly.
            if (contentProviderOperation != null) {
                operations.add(contentProviderOperation);
            }
        }
        for (String fID : removedKeys) {
            newMap.remove(fID);
        }
        Collection<CloudFile> valuesForInsert = newMap.values();
        for (CloudFile cloudFile2 : valuesForInsert) {
            // New .zip files and folders inside an nCrypted box inherit the box's properties;
            // every other new child is marked as not being in a box.
            if ((cloudFile2.getName().endsWith(".zip") || cloudFile2.isDirectory()) && cloudFile.isNCryptedBox()) {
                cloudFile2.setProperties(cloudFile.getProperties());
                cloudFile2.setNCryptedBox(cloudFile.isNCryptedBox());
            } else {
                cloudFile2.setNCryptedBox(false);
            }

            if (!cloudFile2.isDirectory()) {
                // New files are stored with an empty hash; updates made by
                // getCompareFilesOperation drop the hash column, so a file's stored hash stays
                // empty.
                cloudFile2.setHash("");
            }
            // Removing any row with the same file id and account first keeps the insert from
            // duplicating a file that is cached under another parent.
            ContentProviderOperation contentProviderOperation = ContentProviderOperation.newDelete(CloudStorage.CONTENT_URI)
                .withSelection(
                    CloudStorage.Columns.FILE_ID.getName() + " =?  and "
                        + CloudStorage.Columns.ACCOUNT_ID.getName() + " =? " , new String[]{cloudFile2.getFileId(), cloudProvider.getAccountId()}
            )
                .build();
            operations.add(contentProviderOperation);
            contentProviderOperation = ContentProviderOperation.newInsert(CloudStorage.CONTENT_URI).withValues(cloudFile2.allProperties()).build();
            operations.add(contentProviderOperation);
        }
        // Batch operation when the list is not empty
        if (operations.size() > 0) {
            try {
                contentResolver.applyBatch("com.vallavio.pro.provider.NccProvider", operations);
            } catch (RemoteException e) {
                throw new DataException(e);

            } catch (OperationApplicationException e) {
                throw new DataException(e);
            }
        }
    }

    /**
     * Returns null when both hash and name match, and also when the existing file is kept offline,
     * because that path writes through CloudFileService instead of the batch. A renamed offline
     * file has its local copy moved to the path for the new name, and its offline registration and
     * row are replaced. A changed offline file with the same name is only re-checked. Errors on
     * the offline path are logged and not rethrown.
     */
    private ContentProviderOperation getCompareFilesOperation(Context context, CloudFile cloudFile, CloudFile existFile, CloudFile newFile) {
        ContentProviderOperation contentProviderOperation = null;
        if (!existFile.getHash().equals(newFile.getHash()) || !existFile.getName().equals(newFile.getName())) {
            if (CommonUtil.isOffline(existFile.offlineFilePath)) {
                try {
                    if(!existFile.getName().equals(newFile.getName())) {
                        // The path is reset before getOfflineFile computes the target file for the
                        // new name.
                        newFile.offlineFilePath = "empty";
                        File rfile = FileUtil.getOfflineFile(context, newFile);
                        File cFile = new File(existFile.offlineFilePath);
                        FileUtil.copyFile(cFile, rfile);
                        FileUtil.delete(cFile);
                        newFile.offlineFilePath = rfile.getAbsolutePath();
                        newFile.setLocalRevision(existFile.getLocalRevision());
                        newFile.setParentId(existFile.getParentId());
                        CloudFileService fileService = CloudFileService.from(context);
                        fileService.removeFromOfflines(existFile);
                        fileService.addToOfflines(newFile);
                        fileService.save(newFile);
                        CheckOfflineFileOperation.processFile(context, newFile);
                    } else {
                        CheckOfflineFileOperation.processFile(context, existFile);
                    }
                } catch (IOException e) {
                    L.e("___OFFLINE_FILES___", e);
                } catch(CustomRequestException e) {
                    L.e("___OFFLINE_FILES___", e);
                } catch (DataException e) {
                    L.e("___OFFLINE_FILES___", e);
                } catch (ConnectionException e) {
                    L.e("___OFFLINE_FILES___", e);
                } catch (CloudStorageException e) {
                    L.e("___OFFLINE_FILES___", e);
                }
            } else {
                // For non-offline files, the box flag comes from the cached row, properties come
                // from the parent only when the file is in a box, and the hash column is left out
                // of the update.
                newFile.setNCryptedBox(existFile.isNCryptedBox());
                newFile.setProperties(existFile.isNCryptedBox() ? cloudFile.getProperties() : null);
                ContentValues cv = newFile.allProperties();
                cv.remove(CloudStorage.Columns.HASH.getName());
                L.d("___OFFLINE_FILES___", "::getCompareFilesOperation::\n\nexisting: " + existFile + "\nnewFile" + newFile);
                contentProviderOperation = ContentProviderOperation.newUpdate(CloudStorage.CONTENT_URI).withValues(cv).withSelection(CloudStorage.Columns.ID.getName() + "=" + existFile.getId(), null).build();
            }
        }
        return contentProviderOperation;
    }

    /**
     * Always returns an update keyed by the cached row id. Inside a box, .zip files and folders
     * take the parent's properties. Outside a box, the cached box flag and properties are kept
     * unless updateNCrypted is set, in which case the provider's values are written.
     */
    private ContentProviderOperation getCompareFoldersOperation(CloudFile cloudFile, boolean updateNCrypted, CloudFile existFile, CloudFile newFile) {
        if (cloudFile.isNCryptedBox()) {
            if (newFile.getName().endsWith(".zip") || newFile.isDirectory()) {
                newFile.setProperties(cloudFile.getProperties());
            }
        } else {
            if (!updateNCrypted) {
                newFile.setNCryptedBox(existFile.isNCryptedBox());
                newFile.setProperties(existFile.getProperties());
            }
        }
        ContentProviderOperation contentProviderOperation = ContentProviderOperation.newUpdate(CloudStorage.CONTENT_URI).withValues(newFile.allProperties()).withSelection(CloudStorage.Columns.ID.getName() + "=" + existFile.getId(), null).build();
        return contentProviderOperation;
    }

    /**
     * Reads every cached row whose parent id is this folder's id; a null cursor yields an empty
     * list.
     */
    private List<CloudFile> getFolderChildren(ContentResolver contentResolver, CloudFile cloudFile) {
        Cursor cursor = contentResolver.query(CloudStorage.CONTENT_URI, CloudStorage.PROJECTION, CloudStorage.Columns.PARENT_ID.getName() + "=" + cloudFile.getId(), null, null);
        List<CloudFile> res = new ArrayList<CloudFile>();
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    CloudFile cachedCloudFile = cloudProvider.getCloudFileFromCursor(cursor);
                    res.add(cachedCloudFile);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return res;
    }

    /**
     * Returns the cached row for this folder's id, using the first match, or null when there is
     * none.
     */
    private CloudFile getFolder(ContentResolver contentResolver, CloudFile cloudFile) {
        Cursor cursor = contentResolver.query(CloudStorage.CONTENT_URI, CloudStorage.PROJECTION, CloudStorage.Columns.ID.getName() + "=" + cloudFile.getId(), null, null);
        CloudFile oldFile = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                oldFile = cloudProvider.getCloudFileFromCursor(cursor);
            }
            cursor.close();
        }
        return oldFile;
    }

    /**
     * Posted on the default EventBus once the refreshed folder row has been written.
     */
    public static class FileListRefreshedEvent {
        public final CloudFile cloudFile;

        public FileListRefreshedEvent(CloudFile cloudFile) {
            this.cloudFile = cloudFile;
        }
    }
}
