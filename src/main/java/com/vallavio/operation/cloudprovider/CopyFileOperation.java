/*
 * Copies one cloud file into a destination folder, which may sit on another cloud provider, and
 * records the copy in the local content provider. execute first reads the file and folder from the
 * request into fields. It can then delete a same-named item in the destination, opens an audit
 * action and runs the copy. Last, it rewrites the source CloudFile in place so that it describes
 * the copy, and inserts it. The audit action is sent whatever the outcome, and copy failures are
 * turned into NccRequestException codes.
 */
package com.vallavio.operation.cloudprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.audit.CopyAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.Identity;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.util.L;

import java.io.File;

public class CopyFileOperation extends BaseOperation {
    /**
     * Source file; after a successful copy it is mutated to describe the copy and saved as a new
     * row.
     */
    private CloudFile mFile;
    private CloudFile mToFolder;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        // Must run first, because every later step reads mFile and mToFolder.
        loadFromRequest(request);
        String pathFrom = mFile.getFileId();
        String pathTo = mToFolder.getFileId();

        CloudProvider providerSource = CloudProviderFactory.getCloudProvider(mFile);
        CloudProvider providerDestination = CloudProviderFactory.getCloudProvider(mToFolder);
        // Overwrite stays off unless the request carries the flag.
        boolean overwrite = false;
        if (request.contains("overwrite")) {
            overwrite = request.getBoolean("overwrite");
        }

        if (overwrite) {
            // Runs before the copy so the destination no longer holds an item with the same name;
            // failures inside it are ignored.
            deleteConflictFile(context, providerDestination);
        }
        final CopyAction action = prepareAuditingEvent(context, pathTo, providerDestination);
        CloudFile copyResult;
        try {
            // When the providers differ, the copy call is also given the source provider to read
            // from; a single provider copies within itself.
            if (!providerSource.equals(providerDestination)) {
                copyResult = providerDestination.copy(pathFrom, providerSource, pathTo, mFile.getName());
            } else {
                copyResult = providerDestination.copy(pathFrom, pathTo, mFile.getName());
            }
            action.endAction(true);
        } catch (CloudStorageException e) {
            L.e("CopyFileOperation", e);
            action.endAction(false);
            // A 404 maps to 1013 and 1041 passes through unchanged; any other storage error
            // becomes 1009.
            if (e.getErrorCode() == 404) {
                throw new NccRequestException(1013);
            }
            if (e.getErrorCode() == 1041) {
                throw new NccRequestException(1041);
            }
            throw new NccRequestException(1009);
        } finally {
            // Sent on success and failure alike, after endAction has recorded the result.
            sendAction(action, context);
        }
        // From here mFile describes the new copy: path and file id come from the copy result,
        // while parent, account and provider type come from the destination folder.
        mFile.setPath(copyResult.getPath());
        mFile.setParentId(mToFolder.getId());
        mFile.setAccountId(mToFolder.getAccountId());
        mFile.setProviderType(mToFolder.getProviderType());
        mFile.setFileId(copyResult.getFileId());
        // For example, a destination providerPath of /Docs and a copy named a.txt give
        // /Docs/a.txt.
        mFile.providerPath = mToFolder.providerPath + "/" + copyResult.getName();
        mFile.isFolderOffline = false;
        mFile.fileSyncStatus = MainActivity.SyncState.Normal;
        saveFile(context, mFile);
        return null;
    }

    private CopyAction prepareAuditingEvent(Context context, String pathTo, CloudProvider providerDestination) {
        final CopyAction action = new CopyAction(context);
        final Identity personalIdentity = IdentityService.from(context).getPersonalIdentity();
        action.startAction(mFile, null, personalIdentity, null);
        // java.io.File joins the parts, so pathTo /Docs and name a.txt give /Docs/a.txt; the
        // parent id ties this audit item to the destination folder's local row.
        final CloudFile dstFile = providerDestination.getInstanceCloudFile(new File(pathTo, mFile.getName()));
        dstFile.setParentId(mToFolder.getId());
        action.addDestinationItem(dstFile, null, personalIdentity, null);
        return action;
    }

    /**
     * Inserts rather than updates, so the copy is stored as a new row beside the source's row.
     */
    private void saveFile(Context context, CloudFile mFile) {
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues values = mFile.allProperties();
        resolver.insert(NccContent.CloudStorage.CONTENT_URI, values);
    }

    private void loadFromRequest(Request request) {
        mFile = (CloudFile) request.getParcelable("file");
        mToFolder = (CloudFile) request.getParcelable("folder");
    }

    private void deleteConflictFile(Context context, CloudProvider cloudProvider) {
        String folderToFileId = mToFolder.getFileId();
        String name = mFile.getName();
        try {
            CloudFileService cloudFileService = CloudFileService.from(context);
            // Finds the cached copy by the destination folder's local id and the file name,
            // removes that cached row, then deletes the remote item by folder file id and name;
            // any exception in these steps is swallowed.
            CloudFile copyToDelete = cloudFileService.findFileByParentIdAndName(mToFolder.getId(), name,
                    cloudProvider);
            if (copyToDelete != null) {
                cloudFileService.deleteByFileId(copyToDelete.getFileId(), cloudProvider);
            }
            cloudProvider.delete(folderToFileId, name);
        } catch (Exception e) {
            //do nothing
        }
    }

}
