/*
 * Builds a sharing id from a CloudFile: a directory with id 42 gives "/42/", and a file with id 42
 * gives "42".
 */
package com.vallavio.cloudprovider.box;

import com.vallavio.cloudprovider.CloudFile;

public class BoxUtils {

    public static String prepareBoxItemTrustedSharingId(final CloudFile file) {
        return file.isDirectory() ? "/" + file.getFileId() + "/" : file.getFileId();
    }

}
