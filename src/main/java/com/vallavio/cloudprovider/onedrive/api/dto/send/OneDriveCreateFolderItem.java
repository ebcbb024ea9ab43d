package com.vallavio.cloudprovider.onedrive.api.dto.send;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Body for creating a folder: its name and an empty folder facet.
 */
@JsonObject
public class OneDriveCreateFolderItem {
    @JsonField
    public String name;

    @JsonField
    public CreateFolder folder;
}
