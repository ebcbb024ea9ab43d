package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The signed-in user's drive. Its id becomes the account id and the owner's display name the
 * provider's display name.
 */
@JsonObject
public class Drive {
    @JsonField
    public String id;

    @JsonField
    public IdentitySet owner;
}
