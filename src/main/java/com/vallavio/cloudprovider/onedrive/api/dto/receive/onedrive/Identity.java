package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * One party of an identity set, such as the user who owns a drive.
 */
@JsonObject
public class Identity {
    @JsonField
    public String id;

    @JsonField
    public String displayName;
}
