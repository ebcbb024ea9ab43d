/*
 * Holds one page of a listing: the items on it, the total item count, and the limit and offset
 * that placed this page.
 */
package com.vallavio.cloudprovider.box.api.dto;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

@JsonObject
public class BoxCollectionPage {

    @JsonField
    public List<BoxItem> entries;
    @JsonField(name = "total_count")
    public int totalCount;
    @JsonField
    public int limit;
    @JsonField
    public int offset;
}
