/*
 * Holds a list of drive items and the @odata.nextLink string, both null when their key is absent.
 */
package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

@JsonObject
public class OneDriveFileList {
    @JsonField(name = "@odata.nextLink")
    public String nextLink;

    @JsonField
    public List<OneDriveItem> value;
}
