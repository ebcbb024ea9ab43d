/*
 * Holds one page of search results: the BoxSearchItem entries, the total match count, and the
 * limit and offset of this page.
 */
package com.vallavio.cloudprovider.box.api.dto;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

@JsonObject
public class BoxSearchCollectionPage {

    @JsonField
    public List<BoxSearchItem> entries;
    @JsonField(name = "total_count")
    public int totalCount;
    @JsonField
    public int limit;
    @JsonField
    public int offset;
}
