/*
 * Uploads the files already held in shareRequestObj.encryptedFileList one after another, and
 * reports the names that failed as one comma-separated string. The constructor fixes encryption
 * on, passes no top identity and starts the walk not cancelled. The progress and message hooks are
 * left empty, so nothing is shown during the uploads.
 */
package com.vallavio.service.TrustedSharing;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.model.FolderPolicy;
import com.vallavio.ui.externalfiles.ShareFileObj;
import com.vallavio.ui.externalfiles.ShareRequestObj;
import com.vallavio.ui.externalfiles.TrustedShare;

import java.util.ArrayList;

public class TrustedSharePolicyFiles extends TrustedShareFile {

    public TrustedSharePolicyFiles(MultiFilesService multiFilesService, TrustedShare trustedShare, ShareRequestObj shareRequestObj, FolderPolicy folderPolicy, ArrayList<CloudFile> children, String parentFolderName) {
        super(multiFilesService, trustedShare, shareRequestObj, folderPolicy, children, parentFolderName, null, true, false);
    }

    @Override
    protected void downloadNextFile() {
        filesProgress++;
        if (filesProgress < shareRequestObj.encryptedFileList.size()) {
            final ShareFileObj shareFileObj = shareRequestObj.encryptedFileList.get(filesProgress);
            uploadFile(shareFileObj, true, new UploadFileProcess() {
                @Override
                public void onSuccess() {
                    // The local copy is deleted whether the upload succeeds or fails; on failure
                    // its name, still held by the File object, is recorded.
                    shareFileObj.localFile.delete();
                    downloadNextFile();
                }

                @Override
                public void onError(String message) {
                    shareFileObj.localFile.delete();
                    notSharedFiles.add(shareFileObj.localFile.getName());
                    downloadNextFile();
                }
            });
        } else {
            // For example, failures x and y produce "x, y", and no failures produce "".
            StringBuilder error = new StringBuilder();
            for (String file : notSharedFiles) {
                if (error.length() > 0) {
                    error.append(", ");
                }
                error.append(file);
            }
            if (callback != null) {
                callback.onFinish(error.toString());
            }
        }
    }

    @Override
    protected void sendProgressForUploadingFile(String fileName) {
    }

    @Override
    protected void sendMessageForUploadingFile() {
    }
}
