package com.vallavio.cloudprovider.box.api.dto;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Body for renaming a file or folder. Only the new name is sent.
 */
@JsonObject
public class UpdateItemRequest {
    @JsonField
    public String name;
}
