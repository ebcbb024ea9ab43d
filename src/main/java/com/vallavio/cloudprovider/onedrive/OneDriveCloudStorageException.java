/*
 * OneDrive error type; each of its four constructors passes a cause, a message, both, or an
 * integer code unchanged to the CloudStorageException superclass.
 */
package com.vallavio.cloudprovider.onedrive;

import com.vallavio.cloudprovider.CloudStorageException;

public class OneDriveCloudStorageException  extends CloudStorageException{

    public OneDriveCloudStorageException(Throwable cause) {
        super(cause);
    }

    public OneDriveCloudStorageException(String message) {
        super(message);
    }

    public OneDriveCloudStorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public OneDriveCloudStorageException(int code) {
        super(code);
    }
}
