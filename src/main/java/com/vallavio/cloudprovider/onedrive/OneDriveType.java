package com.vallavio.cloudprovider.onedrive;

/**
 * The kind of Microsoft account behind a OneDrive link. The account chooser page reports it as a
 * short code ("MSA" or "AAD"), and the same code is passed to the auth activity and stored in the
 * provider dump.
 */
public enum OneDriveType {
    MicrosoftAccount("MSA"),
    ActiveDirectory("AAD");

    private final String representation;

    OneDriveType(String representation) {
        this.representation = representation;
    }

    public String toPresentation() {
        return representation;
    }

    /**
     * Matches the code ignoring case, so "msa" gives MicrosoftAccount. A null or unknown code gives
     * null.
     */
    public static OneDriveType fromRepresentation(String representation) {
        for (OneDriveType type : values()) {
            if (type.representation.equalsIgnoreCase(representation)) {
                return type;
            }
        }
        return null;
    }
}
