/*
 * Reads and writes BoxCollectionPage as JSON with a streaming Jackson parser and generator, as a
 * LoganSquare mapper. parse checks that the value is an object and then walks its fields one at a
 * time, handing each value to parseField. parseField fills entries by passing every array element
 * to the BoxItem mapper, reads limit, offset and total_count as ints, and ignores any other name.
 * serialize writes the same four fields back out.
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

public final class BoxCollectionPage$$JsonObjectMapper extends JsonMapper<BoxCollectionPage> {
  private static final JsonMapper<BoxItem> BOX_ITEM__JSONOBJECTMAPPER = LoganSquare.mapperFor(BoxItem.class);

  public BoxCollectionPage parse(JsonParser jsonParser) throws IOException {
    BoxCollectionPage instance = new BoxCollectionPage();
    // A fresh parser has no current token yet, so it is advanced once. A parser already on the
    // object, as when this page is nested inside an item, is left where it is.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any non-object value, such as JSON null, is skipped and yields null rather than an empty
    // page.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // After parseField, skipChildren steps over any object or array value it did not consume, so
      // an unknown nested field cannot throw the loop off; on scalar values it does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(BoxCollectionPage instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("entries".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<BoxItem> entriesItem = new ArrayList<BoxItem>();
        // Each element goes to the BoxItem mapper, which returns null for a non-object element,
        // and that null is added to the list as it is.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          BoxItem item = BOX_ITEM__JSONOBJECTMAPPER.parse(jsonParser);
          entriesItem.add(item);
        }
        instance.entries = entriesItem;
      } else {
        // A non-array value, such as null, leaves entries null instead of setting an empty list.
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

  public void serialize(BoxCollectionPage object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // A null list writes no entries field at all, and null elements are dropped, so a list of
    // three with one null writes two items.
    List<BoxItem> lslist = object.entries;
    if (lslist != null) {
      jsonGenerator.writeFieldName("entries");
      jsonGenerator.writeStartArray();
      for (BoxItem lsItem : lslist) {
        if (lsItem != null) {
          BOX_ITEM__JSONOBJECTMAPPER.serialize(lsItem, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }

    // These ints are always written, even when zero, because a primitive field cannot mark itself
    // as absent.
    jsonGenerator.writeNumberField("limit", object.limit);
    jsonGenerator.writeNumberField("offset", object.offset);
    jsonGenerator.writeNumberField("total_count", object.totalCount);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
