/*
 * Abstract base for cloud storage failures that carries an optional numeric error code beside the
 * usual message and cause.
 */
package com.vallavio.cloudprovider;

public abstract class CloudStorageException extends Exception {
    /**
     * Stays -1 unless the int constructor is used, and that constructor sets no message.
     */
    private int mErrorCode = -1;

    public CloudStorageException(String detailMessage) {
        super(detailMessage);
    }

    public CloudStorageException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public CloudStorageException(Throwable throwable) {
        super(throwable);
    }

    public CloudStorageException(int code) {
        mErrorCode = code;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
