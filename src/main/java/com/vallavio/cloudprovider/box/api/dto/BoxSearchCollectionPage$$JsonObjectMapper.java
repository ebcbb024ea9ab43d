/*
 * Reads and writes BoxSearchCollectionPage as JSON with a streaming Jackson parser and generator,
 * in the same shape as a folder page but with BoxSearchItem entries. parse checks for an object
 * and feeds each field to parseField. parseField builds entries element by element through the
 * BoxSearchItem mapper and reads limit, offset and total_count as ints, ignoring any other name.
 * serialize writes all four fields back.
 */
package com.vallavio.cloudprovider.box.api.dto;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class BoxSearchCollectionPage$$JsonObjectMapper extends JsonMapper<BoxSearchCollectionPage> {
  private static final JsonMapper<BoxSearchItem> BOX_SEARCH_ITEM__JSONOBJECTMAPPER = LoganSquare.mapperFor(BoxSearchItem.class);

  public BoxSearchCollectionPage parse(JsonParser jsonParser) throws IOException {
    BoxSearchCollectionPage instance = new BoxSearchCollectionPage();
    // Advances a fresh parser onto its first token; a parser that is already positioned is left
    // alone.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value, such as JSON null, is skipped and gives null rather than an empty page.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips any nested object or array that parseField left unread, so unknown fields do not
      // break the loop.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(BoxSearchCollectionPage instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("entries".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<BoxSearchItem> entriesItem = new ArrayList<BoxSearchItem>();
        // Each element is parsed as a BoxSearchItem, so its path_collection is kept along with the
        // inherited item fields; a non-object element is added as null.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          BoxSearchItem item = BOX_SEARCH_ITEM__JSONOBJECTMAPPER.parse(jsonParser);
          entriesItem.add(item);
        }
        instance.entries = entriesItem;
      } else {
        // A non-array entries value leaves entries null rather than empty.
        instance.entries = null;
      }
    } else if ("limit".equals(fieldName)) {
      instance.limit = jsonParser.getValueAsInt();
    } else if ("offset".equals(fieldName)) {
      instance.offset = jsonParser.getValueAsInt();
    } else if ("total_count".equals(fieldName)) {
      instance.totalCount = jsonParser.getValueAsInt();
    }
  }

  public void serialize(BoxSearchCollectionPage object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    List<BoxSearchItem> lslist = object.entries;
    // A null list omits entries entirely, and null elements inside the list are not written.
    if (lslist != null) {
      jsonGenerator.writeFieldName("entries");
      jsonGenerator.writeStartArray();
      for (BoxSearchItem lsItem : lslist) {
        if (lsItem != null) {
          BOX_SEARCH_ITEM__JSONOBJECTMAPPER.serialize(lsItem, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }

    // The int fields are always written, as 0 when they were never set.
    jsonGenerator.writeNumberField("limit", object.limit);
    jsonGenerator.writeNumberField("offset", object.offset);
    jsonGenerator.writeNumberField("total_count", object.totalCount);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
