package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The file facet of a drive item. Its presence marks the item as a file.
 */
@JsonObject
public class File {
    @JsonField
    public Hashes hashes;
}
