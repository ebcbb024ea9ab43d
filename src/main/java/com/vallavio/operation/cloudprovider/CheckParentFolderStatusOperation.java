/*
 * Checks whether a folder still exists under its parent in the cloud. It asks the provider for the
 * parent, then whether a folder with the same name exists there. It returns that flag with the
 * folder and echoes the request's "name" and "is private" values. Storage errors become
 * NccRequestException 1001.
 */
package com.vallavio.operation.cloudprovider;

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
import com.vallavio.exception.NccRequestException;
import com.vallavio.operation.vallavio.base.BaseOperation;

public class CheckParentFolderStatusOperation extends BaseOperation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);
        Bundle result = new Bundle();
        CloudFile cloudFolder = (CloudFile) request.getParcelable("CheckParentFolderStatusOperation/param folder");
        String folderName = cloudFolder.getName();
        CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(cloudFolder);
        try {
            CloudFile parentFolder = cloudProvider.getParentCloudFile(cloudFolder.getFileId());
            // Existence is tested by name under the parent, not by id, so a folder renamed in the
            // cloud reads as missing.
            boolean folderExists = cloudProvider.isFolderExists(parentFolder.getFileId(), folderName);
            result.putBoolean("CheckParentFolderStatusOperation/param status",folderExists);
            result.putParcelable("CheckParentFolderStatusOperation/param folder",cloudFolder);
            // Copied from the request so the caller gets these values back alongside the status.
            result.putString("name", request.getString("name"));
            result.putBoolean("is private",request.getBoolean("is private"));
        } catch (CloudStorageException e) {
            e.printStackTrace();
            throw new NccRequestException(1001);
        }
        return result;
    }
}
