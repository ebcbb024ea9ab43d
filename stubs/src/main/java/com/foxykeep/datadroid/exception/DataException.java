// Stand-in for DataDroid's com.foxykeep.datadroid.exception.DataException (library not served by
// any registry): only the members the app calls, written from its callers.
package com.foxykeep.datadroid.exception;

/**
 * Thrown by an operation when the data it got or built is not usable. Reported to
 * RequestListener.onRequestDataError.
 */
public final class DataException extends Exception {

    public DataException() {
        super();
    }

    public DataException(String detailMessage) {
        super(detailMessage);
    }

    public DataException(Throwable cause) {
        super(cause);
    }
}
