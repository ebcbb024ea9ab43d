package com.vallavio.cloudprovider.onedrive.api.dto.send;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The target folder of a copy, given by id.
 */
@JsonObject
public class CopyParentReference {
    @JsonField
    public String id;
}
