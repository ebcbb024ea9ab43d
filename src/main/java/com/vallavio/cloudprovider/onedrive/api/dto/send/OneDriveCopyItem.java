package com.vallavio.cloudprovider.onedrive.api.dto.send;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Body for copying an item: the name of the copy and the folder it goes to.
 */
@JsonObject
public class OneDriveCopyItem {
    @JsonField
    public String name;

    @JsonField
    public CopyParentReference parentReference;
}
