/*
 * Fetches the parent of a cloud folder through the active cloud provider and returns it in a
 * result bundle, along with the request's input values. The folder id is read from the request,
 * and the provider is asked for its parent. The parent CloudFile is stored under the key the id
 * was read from, while the id moves to the "folder id" key.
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

public class GetParentFolderOperation extends BaseOperation {

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
			CustomRequestException {
		// The base operation runs before any request parameter is read.
		super.execute(context, request);

		Bundle bundle = new Bundle();

		String folderId = request.getString("GetParentFolderOperation/param folder");

		// Transfer input params
		bundle.putString("GetParentFolderOperation/param folder id", folderId);
		bundle.putString("name", request.getString("name"));
		bundle.putBoolean("is private", request.getBoolean("is private"));

		try {
			final CloudProvider cloudProvider = CloudProviderFactory.getActiveCloudProvider();
			CloudFile folder = cloudProvider.getParentCloudFile(folderId);
            bundle.putParcelable("GetParentFolderOperation/param folder", folder);
		} catch (CloudStorageException e) {
			e.printStackTrace();
			// Only CloudStorageException is mapped; its stack trace is printed and the caller gets
			// code 1001, while other exceptions propagate unchanged.
			throw new NccRequestException(1001);
		}

		return bundle;
	}
}
