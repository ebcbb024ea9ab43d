package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Where an item sits: the parent's id and the parent's path, such as "/drive/root:".
 */
@JsonObject
public class ParentReference {
    @JsonField
    public String id;

    @JsonField
    public String path;
}
