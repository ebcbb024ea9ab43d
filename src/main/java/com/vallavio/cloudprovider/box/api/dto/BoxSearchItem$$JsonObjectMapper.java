/*
 * Converts BoxSearchItem to and from JSON by adding path_collection on top of the BoxItem mapper.
 * parseField handles path_collection itself and hands every other field name to BoxItem's
 * parseField, which fills the inherited fields on the same instance. serialize writes
 * path_collection and then the BoxItem fields into the same open object.
 */
package com.vallavio.cloudprovider.box.api.dto;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class BoxSearchItem$$JsonObjectMapper extends JsonMapper<BoxSearchItem> {
  private static final JsonMapper<BoxItem> BOX_ITEM__JSONOBJECTMAPPER = LoganSquare.mapperFor(BoxItem.class);

  private static final JsonMapper<BoxCollectionPage> COM_VALLAVIO_CLOUDPROVIDER_BOX_API_DTO_BOXCOLLECTIONPAGE__JSONOBJECTMAPPER = LoganSquare.mapperFor(BoxCollectionPage.class);

  public BoxSearchItem parse(JsonParser jsonParser) throws IOException {
    BoxSearchItem instance = new BoxSearchItem();
    if (jsonParser.getCurrentToken() == null) {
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
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(BoxSearchItem instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("path_collection".equals(fieldName)) {
      // path_collection has the page shape, so its entries are parsed as plain BoxItem values.
      instance.pathCollection = COM_VALLAVIO_CLOUDPROVIDER_BOX_API_DTO_BOXCOLLECTIONPAGE__JSONOBJECTMAPPER.parse(jsonParser);
    } else {
      // BoxSearchItem extends BoxItem, so the BoxItem mapper can set the inherited fields
      // directly; names neither mapper knows are ignored.
      BOX_ITEM__JSONOBJECTMAPPER.parseField(instance, fieldName, jsonParser);
    }
  }

  public void serialize(BoxSearchItem object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.pathCollection != null) {
      jsonGenerator.writeFieldName("path_collection");
      COM_VALLAVIO_CLOUDPROVIDER_BOX_API_DTO_BOXCOLLECTIONPAGE__JSONOBJECTMAPPER.serialize(object.pathCollection, jsonGenerator, true);
    }
    // Passing false stops the BoxItem mapper from opening or closing its own object, so its fields
    // land inside the object begun here.
    BOX_ITEM__JSONOBJECTMAPPER.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
