package com.vallavio.cloudprovider.onedrive.api.dto.send;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Body for creating an upload session. It wraps the item description.
 */
@JsonObject
public class CreateSessionBody {
    @JsonField
    public CreateSessionItem item;
}
