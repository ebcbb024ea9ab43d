// Stand-in for DataDroid's com.foxykeep.datadroid.exception.ConnectionException (library not served
// by any registry): only the members the app calls, written from its callers.
package com.foxykeep.datadroid.exception;

/**
 * Thrown by an operation when the network connection fails. The status code travels to
 * RequestListener.onRequestConnectionError; it is -1 when no HTTP status is known.
 */
public final class ConnectionException extends Exception {

    private final int mStatusCode = -1;

    public ConnectionException() {
        super();
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
