package com.vallavio.exception;

import com.foxykeep.datadroid.exception.CustomRequestException;

/**
 * Identity is disabled Exception. Keep a reference for the disabled identity id
 */

public class IdentityDisabledException extends CustomRequestException{

    /**
     * Id of the disabled identity, as passed by the thrower.
     */
    private final String identityId;

    /**
     * No message is passed to the superclass; only the id is kept.
     */
    public IdentityDisabledException(String identityId) {
        this.identityId = identityId;
    }

    public String getIdentityId() {
        return identityId;
    }
}
