/*
 * Reads the current revision of a cloud file from the provider that owns it, and returns the
 * revision together with the same file. It implements the request service interface directly
 * rather than the base operation. refreshRevision is public, so it can be used without building a
 * request.
 */
package com.vallavio.operation.cloudprovider;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.exception.NccRequestException;

public class GetRevisionOperation implements RequestService.Operation {
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
		CloudFile file = (CloudFile) request.getParcelable("GetRevisionOperation/param file");
		String rev = refreshRevision(context, file);
		Bundle bundle = new Bundle();
		bundle.putString("GetRevisionOperation/result revision", rev);
		bundle.putParcelable("GetRevisionOperation/result file", file);
		return bundle;
	}

	public String refreshRevision(Context context, CloudFile file) throws ConnectionException, DataException,
			CustomRequestException {
		// The provider is resolved from the file itself rather than taken as the active provider.
		CloudProvider provider = CloudProviderFactory.getCloudProvider(file);

		// No provider for this file: no revision
		if (provider == null) {
			// A file with no provider yields an empty revision instead of an error.
			return "";
		}
		String rev = "";
		try {
			rev = provider.getFileRevision(file);
		} catch (CloudStorageException e) {
			// The CloudStorageException is dropped, and only code 1034 reaches the caller.
			throw new NccRequestException(1034);
		}
		return rev;
	}

}
