// Stand-in for DataDroid's com.foxykeep.datadroid.exception.CustomRequestException (library not
// served by any registry): only the members the app calls, written from its callers.
package com.foxykeep.datadroid.exception;

/**
 * Base of the app's own request failures. The service turns it into a Bundle through
 * RequestService.onCustomRequestException and reports it to RequestListener.onRequestCustomError.
 */
public abstract class CustomRequestException extends Exception {

    public CustomRequestException() {
        super();
    }

    public CustomRequestException(String detailMessage) {
        super(detailMessage);
    }
}
