/*
 * Plain holder for a file's or folder's metadata as the API returns it: type, id, etag, sha1,
 * name, size, timestamps kept as raw strings, the parent item, the child listing and a
 * collaboration flag.
 */
package com.vallavio.cloudprovider.box.api.dto;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class BoxItem {

    @JsonField
    public String type;
    @JsonField
    public String id;
    @JsonField
    public String etag;
    @JsonField
    public String sha1;
    @JsonField
    public String name;
    @JsonField
    public double size;
    @JsonField(name = "content_modified_at")
    public String contentModifiedAt;
    @JsonField
    public BoxItem parent;
    @JsonField(name = "modified_at")
    public String modifiedAt;
    @JsonField(name = "item_collection")
    public BoxCollectionPage children;
    @JsonField
    public boolean has_collaborations;
}
