/*
 * Moves a cloud file to a new path with the active provider, then writes the file's new path,
 * parent, hash and, where one exists, local revision back to the local CloudStorage table. The
 * destination is either a folder parcel, to which the file's own name is appended, or a full
 * destination path. With "overwrite" set, a same-named file in the target folder is deleted first,
 * but only when a folder was given. The updated CloudFile is returned in the result bundle.
 */
package com.vallavio.operation.cloudprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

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
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.CommonUtil;

public class MoveFileOperation extends BaseOperation {

    /**
     * Both fields are set during execute; mToFolder is looked up locally after the move when the
     * request gave a destination path instead of a folder.
     */
    private CloudFile mFile;
    private CloudFile mToFolder;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {

        loadFromRequest(request);

        String pathFrom = mFile.getPath();

        String pathTo;

        boolean overwrite = false;

        if (request.contains("overwrite"))
            overwrite = request.getBoolean("overwrite");

        if (request.contains("folder")) {
            mToFolder = (CloudFile) request.getParcelable("folder");
            pathTo = mToFolder.getPath();
            // The slash is added only when missing, so folder "/docs" or "/docs/" with file
            // "a.txt" both give "/docs/a.txt".
            if (!pathTo.endsWith("/"))
                pathTo = pathTo + "/";
            pathTo = pathTo + mFile.getName();
        } else {
            CloudFile dstFile = (CloudFile) request.getParcelable("destination path");
            pathTo = dstFile.getPath();
        }

        if (overwrite) {
            // Runs before the move so the target name is free; deleteConflictFile returns early
            // without a folder, so a plain destination path never triggers it.
            deleteConflictFile(context, false);
        }

        CloudFile resCloudFile = null;

        CloudProvider provider = CloudProviderFactory.getActiveCloudProvider();

        try {
            resCloudFile = provider.move(pathFrom, pathTo);
        } catch (CloudStorageException e) {
            throw new NccRequestException(1009);
        }

        // successful moved
        // change filePath
        mFile.setPath(pathTo);
        if (mToFolder == null) {
            // The parent is found from the destination's file id through the local
            // CloudFileService, then reloaded by its file id to get the local row whose id becomes
            // the new parent id.
            CloudFile fileTo = new CloudFile(pathTo);
            CloudFile parent = CloudFileService.from(context).findParentByFileId(fileTo.getFileId(), provider);
            mToFolder = CloudFileService.from(context).findFileByFileId(parent.getFileId());
        }
        mFile.setParentId(mToFolder.getId());
        mFile.setHash(resCloudFile.getHash());
        // A local revision is replaced by the new hash only when one was already recorded, so a
        // file without one keeps it empty.
        if (CommonUtil.isNotEmpty(mFile.getLocalRevision())) {
            mFile.setLocalRevision(mFile.getHash());
        }
        ContentResolver resolver = context.getContentResolver();
        // The stored row is matched on the file's local id.
        resolver.update(NccContent.CloudStorage.CONTENT_URI, mFile.toContentValues(),
                NccContent.CloudStorage.Columns.ID.getName() + " = " + mFile.getId(), null);

        Bundle bundle = new Bundle();
        bundle.putParcelable("MoveFileOperation/result file", mFile);

        return bundle;
    }

    private void deleteConflictFile(Context context, boolean isFolder) {
        if (mToFolder == null)
            return;
        String path = mToFolder.getPath();
        if (!path.endsWith("/"))
            path = path + "/";
        path += mFile.getName();

        try {

            Request request = CloudProviderRequestFactory.delete(path, isFolder, null);
            DeleteFileOperation deleteFile = new DeleteFileOperation();
            deleteFile.execute(context, request);

        } catch (Exception e) {
            // failures while deleting the conflicting file are ignored
        }
    }

    private void loadFromRequest(Request request) {
        mFile = (CloudFile) request.getParcelable("file");
    }
}
