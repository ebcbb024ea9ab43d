/*
 * Box-specific CloudStorageException; each constructor passes a message, a message with its cause,
 * or an integer code straight to the matching parent constructor.
 */
package com.vallavio.cloudprovider.box;

import com.vallavio.cloudprovider.CloudStorageException;

public class BoxCloudStorageException extends CloudStorageException {
    public BoxCloudStorageException(final String detailMessage) {
        super(detailMessage);
    }

    public BoxCloudStorageException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BoxCloudStorageException(final int code) {
        super(code);
    }
}
