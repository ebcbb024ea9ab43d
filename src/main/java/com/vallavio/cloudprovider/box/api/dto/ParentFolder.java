package com.vallavio.cloudprovider.box.api.dto;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The folder an item is created in or copied to; Box needs only its id.
 */
@JsonObject
public class ParentFolder {
    @JsonField
    public String id;
}
