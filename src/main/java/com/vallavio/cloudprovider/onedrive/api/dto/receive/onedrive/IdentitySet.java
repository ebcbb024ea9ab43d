package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The identities attached to a drive's owner. Only the user identity is read.
 */
@JsonObject
public class IdentitySet {
    @JsonField
    public Identity user;
}
