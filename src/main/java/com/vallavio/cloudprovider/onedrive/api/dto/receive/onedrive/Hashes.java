package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Content hashes of a file. Only the SHA-1 is read; it is the revision of MicrosoftAccount files.
 */
@JsonObject
public class Hashes {
    @JsonField
    public String sha1Hash;
}
