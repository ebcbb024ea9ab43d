/*
 * Google Drive error type whose four constructors pass a message, a cause, both, or an integer
 * code unchanged to the CloudStorageException superclass.
 */
package com.vallavio.cloudprovider.googledrive;

import com.vallavio.cloudprovider.CloudStorageException;

public class GoogleDriveCloudException extends CloudStorageException {

	public GoogleDriveCloudException(String message) {
		super(message);
	}

	public GoogleDriveCloudException(String message, Throwable cause) {
		super(message, cause);
	}

	public GoogleDriveCloudException(Throwable cause) {
		super(cause);
	}

    public GoogleDriveCloudException(int code) {
        super(code);
    }
}
