/*
 * Dropbox error type that hands either a message with its cause, or an integer code, straight to
 * CloudStorageException.
 */
package com.vallavio.cloudprovider.dropbox;

import com.vallavio.cloudprovider.CloudStorageException;

public class DropboxCloudException extends CloudStorageException {
	public DropboxCloudException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

    public DropboxCloudException(int code) {
        super(code);
    }
}
