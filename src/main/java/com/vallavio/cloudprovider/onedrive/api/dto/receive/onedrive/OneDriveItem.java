/*
 * Holds one drive entry's strings and its nested file, folder, shared and parent objects. Because
 * size is a primitive long, a missing size reads as 0 rather than null.
 */
package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class OneDriveItem {
    @JsonField
    public String id;

    @JsonField
    public String name;

    @JsonField
    public long size;

    @JsonField
    public String lastModifiedDateTime;

    @JsonField
    public String cTag;

    @JsonField
    public String eTag;

    @JsonField
    public Shared shared;

    @JsonField
    public File file;

    @JsonField
    public Folder folder;

    @JsonField
    public ParentReference parentReference;

}
