/*
 * Finds the encrypted-box content for a folder and stores or clears the folder's parsed policy.
 * The search starts at the given folder and climbs through parents. It stops at the first folder
 * whose box content is non-empty, at a locally stored shared folder, when no parent is returned,
 * or when the next ID is the provider root. Storage errors end or skip steps silently. The result
 * is an empty bundle when nothing was found, otherwise it holds the policy and a flag saying
 * whether the content came from an ancestor.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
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
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoNCryptedBox;
import com.vallavio.model.FolderPolicy;

public class LoadNcryptedBoxOperation implements RequestService.Operation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
		CloudFile folder = (CloudFile) request.getParcelable("LoadNcryptedBoxOperation/folder");
        CloudProvider provider = CloudProviderFactory.getCloudProvider(folder);
		String encryptInfoFromBox = null;
		String folderId = folder.getFileId();
        boolean fromParent = false;
        CloudFileService fileService = CloudFileService.from(context);
        // look for the box content in the folder, then up the parents until a shared folder or the root
        try {
            String id = folderId;
            // Example: folder A has no content and is not shared, and its parent B does. The first
            // pass sets fromParent and moves to B. The second pass finds the content and breaks,
            // so fromParent stays true.
            do { 
                try {
                    encryptInfoFromBox = provider.getNCryptedBoxFileContent(id);
                } catch (CloudStorageException cloudStorageException) {
                    // non relevant
                }
                if(!TextUtils.isEmpty(encryptInfoFromBox)) {
                    break;
                }
                fromParent = true;
                CloudFile currFolder = fileService.findFileByFileId(id);
                // A folder the database marks as shared ends the climb, so content above a shared
                // folder is never used.
                if(currFolder != null && currFolder.shared) {
                    break;
                }
                CloudFile parentFolder = provider.getParentCloudFile(id);
                id = parentFolder == null ? null : parentFolder.getFileId();
            } while(id != null && !id.equals(provider.getRootFileId()));
        } catch (CloudStorageException cloudStorageException) {
            // non relevant
        }

		DaoNCryptedBox daoNCryptedBox = DaoNCryptedBox.getInstance(context);
		Bundle bundle = new Bundle();
		// Nothing found means the stored box record for the starting folder is removed, even if
		// one existed before.
		if(TextUtils.isEmpty(encryptInfoFromBox)) {
			daoNCryptedBox.remove(folderId, provider);
		} else {
			folder.parsePolicy(context, encryptInfoFromBox);
			FolderPolicy folderPolicy = folder.getProperties().getParsedPolicy();
			daoNCryptedBox.savePolicy(folder);
			bundle.putParcelable("LoadNcryptedBoxOperation/policy", folderPolicy);
            // The flag is true only when the content came from an ancestor and it parsed into a
            // non-null policy.
            bundle.putBoolean("LoadNcryptedBoxOperation/from parent", fromParent && folderPolicy != null);
		}

		return bundle;
    }

}
