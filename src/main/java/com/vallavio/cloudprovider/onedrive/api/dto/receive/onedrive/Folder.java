package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The folder facet of a drive item. Its presence marks the item as a folder.
 */
@JsonObject
public class Folder {
    @JsonField
    public int childCount;
}
