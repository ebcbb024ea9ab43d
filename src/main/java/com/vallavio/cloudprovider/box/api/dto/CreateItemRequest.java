package com.vallavio.cloudprovider.box.api.dto;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Body for creating a folder and for copying an item: the new name and the target folder.
 */
@JsonObject
public class CreateItemRequest {
    @JsonField
    public String name;

    @JsonField
    public ParentFolder parent;
}
