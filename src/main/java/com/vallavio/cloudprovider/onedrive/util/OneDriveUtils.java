package com.vallavio.cloudprovider.onedrive.util;

import com.vallavio.cloudprovider.CloudFile;

public class OneDriveUtils {
    /**
     * Convert New style ID into legacy form used by OneDrive api.
     *
     * @param file CloudFile object
     * @return legacy style ID
     */
    public static String convertIdToLegacyForm(CloudFile file) {
        // A folder with account "a1" and id "42" becomes "folder.a1.42"; a file with the same ids
        // becomes "file.a1.42".
        return (file.isDirectory() ? "folder" : "file") + "." +
                file.getAccountId() + "." +
                file.getFileId();
    }
}
