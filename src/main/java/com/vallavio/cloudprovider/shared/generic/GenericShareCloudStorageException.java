/*
 * Marks storage failures from the generic share provider, built from either a detail message or an
 * integer error code.
 */
package com.vallavio.cloudprovider.shared.generic;

import com.vallavio.cloudprovider.CloudStorageException;

public class GenericShareCloudStorageException extends CloudStorageException {
    public GenericShareCloudStorageException(String detailMessage) {
        super(detailMessage);
    }

    public GenericShareCloudStorageException(int errorCode) {
        super(errorCode);
    }
}
