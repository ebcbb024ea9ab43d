/*
 * Converts BoxItem to and from JSON for LoganSquare, one field at a time. parse positions the
 * parser, returns null for a non-object, and loops over the fields, calling parseField for each.
 * The nested parent recurses through the BoxItem mapper, and item_collection goes through the
 * BoxCollectionPage mapper. serialize writes string and object fields only when they are non-null,
 * but always writes has_collaborations and size. The BoxSearchItem mapper reuses parseField and
 * serialize for the fields it inherits.
 */
package com.vallavio.cloudprovider.box.api.dto;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class BoxItem$$JsonObjectMapper extends JsonMapper<BoxItem> {
  /**
   * The page and item mappers depend on each other: an item's item_collection is a page, and a
   * page's entries are items.
   */
  private static final JsonMapper<BoxCollectionPage> COM_VALLAVIO_CLOUDPROVIDER_BOX_API_DTO_BOXCOLLECTIONPAGE__JSONOBJECTMAPPER = LoganSquare.mapperFor(BoxCollectionPage.class);

  /**
   * Mapper for this same type, used to read and write the nested parent item.
   */
  private static final JsonMapper<BoxItem> COM_VALLAVIO_CLOUDPROVIDER_BOX_API_DTO_BOXITEM__JSONOBJECTMAPPER = LoganSquare.mapperFor(BoxItem.class);

  public BoxItem parse(JsonParser jsonParser) throws IOException {
    BoxItem instance = new BoxItem();
    if (jsonParser.getCurrentToken() == null) {
      // Advances only a fresh parser. When this item is an array element or a parent value, the
      // parser already sits on its START_OBJECT.
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Steps past any object or array left unconsumed by parseField, so unknown nested fields are
      // skipped whole.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(BoxItem instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("item_collection".equals(fieldName)) {
      instance.children = COM_VALLAVIO_CLOUDPROVIDER_BOX_API_DTO_BOXCOLLECTIONPAGE__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("content_modified_at".equals(fieldName)) {
      // getValueAsString(null) yields null for a JSON null or an object value, and the text form
      // for numbers and booleans.
      instance.contentModifiedAt = jsonParser.getValueAsString(null);
    } else if ("etag".equals(fieldName)) {
      instance.etag = jsonParser.getValueAsString(null);
    } else if ("has_collaborations".equals(fieldName)) {
      // A JSON null or a missing value becomes false; an integer counts as true when it is
      // non-zero.
      instance.has_collaborations = jsonParser.getValueAsBoolean();
    } else if ("id".equals(fieldName)) {
      instance.id = jsonParser.getValueAsString(null);
    } else if ("modified_at".equals(fieldName)) {
      instance.modifiedAt = jsonParser.getValueAsString(null);
    } else if ("name".equals(fieldName)) {
      instance.name = jsonParser.getValueAsString(null);
    } else if ("parent".equals(fieldName)) {
      // parent is itself a BoxItem, parsed by the same rules; its own parent field would recurse
      // another level.
      instance.parent = COM_VALLAVIO_CLOUDPROVIDER_BOX_API_DTO_BOXITEM__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("sha1".equals(fieldName)) {
      instance.sha1 = jsonParser.getValueAsString(null);
    } else if ("size".equals(fieldName)) {
      // size is held as a double, so a null or unparseable value gives 0.0.
      instance.size = jsonParser.getValueAsDouble();
    } else if ("type".equals(fieldName)) {
      instance.type = jsonParser.getValueAsString(null);
    }
  }

  public void serialize(BoxItem object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.children != null) {
      jsonGenerator.writeFieldName("item_collection");
      COM_VALLAVIO_CLOUDPROVIDER_BOX_API_DTO_BOXCOLLECTIONPAGE__JSONOBJECTMAPPER.serialize(object.children, jsonGenerator, true);
    }
    if (object.contentModifiedAt != null) {
      jsonGenerator.writeStringField("content_modified_at", object.contentModifiedAt);
    }
    if (object.etag != null) {
      jsonGenerator.writeStringField("etag", object.etag);
    }
    // Primitive fields are always written, so an item parsed without size or has_collaborations is
    // written back with 0.0 and false.
    jsonGenerator.writeBooleanField("has_collaborations", object.has_collaborations);
    if (object.id != null) {
      jsonGenerator.writeStringField("id", object.id);
    }
    if (object.modifiedAt != null) {
      jsonGenerator.writeStringField("modified_at", object.modifiedAt);
    }
    if (object.name != null) {
      jsonGenerator.writeStringField("name", object.name);
    }
    if (object.parent != null) {
      jsonGenerator.writeFieldName("parent");
      COM_VALLAVIO_CLOUDPROVIDER_BOX_API_DTO_BOXITEM__JSONOBJECTMAPPER.serialize(object.parent, jsonGenerator, true);
    }
    if (object.sha1 != null) {
      jsonGenerator.writeStringField("sha1", object.sha1);
    }
    jsonGenerator.writeNumberField("size", object.size);
    if (object.type != null) {
      jsonGenerator.writeStringField("type", object.type);
    }
    // With writeStartAndEnd false, the caller owns the surrounding object; that is how
    // BoxSearchItem adds its own field next to these.
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
