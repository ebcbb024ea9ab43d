/*
 * Exposes the build's application state, fixed from BuildConfig.APP_STATE, and derives a debug
 * flag from it.
 */
package com.vallavio.util;

import com.vallavio.pro.BuildConfig;

public class D {
    public enum State {
        RELEASE,
        RELEASE_FOR_QA,
        DEBUG_STAGING,
        DEBUG_PRODUCTION
    }

    private static State mState = BuildConfig.APP_STATE;

    /**
     * Only DEBUG_STAGING counts as debug; DEBUG_PRODUCTION returns false like both release states.
     */
    public static boolean isDebug() {
        boolean result = true;

        switch (getState()) {
            case DEBUG_STAGING:
                result = true;
                break;
            case RELEASE:
            case RELEASE_FOR_QA:
            case DEBUG_PRODUCTION:
                result = false;
                break;
        }

        return result;
    }

    public static State getState() {
        return mState;
    }
}
