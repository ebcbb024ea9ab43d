package com.vallavio.cloudprovider.onedrive.api.dto.send;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The item described when an upload session is created.
 */
@JsonObject
public class CreateSessionItem {
    @JsonField
    public String name;
}
