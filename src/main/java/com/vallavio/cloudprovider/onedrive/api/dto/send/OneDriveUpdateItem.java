package com.vallavio.cloudprovider.onedrive.api.dto.send;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Body for renaming an item. Only the new name is sent.
 */
@JsonObject
public class OneDriveUpdateItem {
    @JsonField
    public String name;
}
