/*
 * Exception built on CustomRequestException that passes its one string argument to the superclass
 * unchanged.
 */
package com.vallavio.privacypolicy;

import com.foxykeep.datadroid.exception.CustomRequestException;

public class UserCancellationException extends CustomRequestException {

    public UserCancellationException(String userName) {
        super(userName);
    }

}
