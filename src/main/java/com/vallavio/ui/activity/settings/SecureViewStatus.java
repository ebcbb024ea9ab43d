/*
 * Maps the secure view setting between its three states and the int codes 0, 1 and 2 used to store
 * it; fromInteger reverses returnValue.
 */
package com.vallavio.ui.activity.settings;

/**
 * Utility-enum for setting and getting the secure view setting status
 */
public enum SecureViewStatus {
    Always(0),
    Ask(1),
    Never(2);

    private int value;

    private SecureViewStatus(int value) {
        this.value = value;
    }

    public int returnValue() {
        return value;
    }

    public static SecureViewStatus fromInteger(int x) {
        switch (x) {
            case 0:
                return Always;
            case 1:
                return Ask;
            case 2:
                return Never;
        }
        // Any code outside 0 to 2 falls through to null, so callers must handle a missing state.
        return null;
    }
}
