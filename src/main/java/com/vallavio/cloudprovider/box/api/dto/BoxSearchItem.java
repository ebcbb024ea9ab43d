/*
 * A BoxItem from search results that also carries path_collection, a page of items in the same
 * shape as a folder listing.
 */
package com.vallavio.cloudprovider.box.api.dto;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class BoxSearchItem extends BoxItem {
    @JsonField(name = "path_collection")
    public BoxCollectionPage pathCollection;
}
