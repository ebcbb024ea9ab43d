/*
 * Holds the scope and sharedDateTime strings of an item's shared block, each null when absent.
 */
package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class Shared {
    @JsonField
    public String scope;

    @JsonField
    public String sharedDateTime;
}
