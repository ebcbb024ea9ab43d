/*
 * Converts OneDriveCopyItem to and from JSON, handing the nested parentReference object to the
 * CopyParentReference mapper fetched once into a static field. parse walks the object's fields and
 * passes each one to parseField, which fills the two known fields and ignores the rest. serialize
 * writes only the fields that are not null.
 */
package com.vallavio.cloudprovider.onedrive.api.dto.send;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Maps OneDriveCopyItem to and from JSON. Null fields are left out.
 */
public final class OneDriveCopyItem$$JsonObjectMapper extends JsonMapper<OneDriveCopyItem> {
  private static final JsonMapper<CopyParentReference> COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_SEND_COPYPARENTREFERENCE__JSONOBJECTMAPPER = LoganSquare.mapperFor(CopyParentReference.class);

  public OneDriveCopyItem parse(JsonParser jsonParser) throws IOException {
    OneDriveCopyItem instance = new OneDriveCopyItem();
    // A parser that has not started yet has no current token, so it is advanced once. A parser
    // already positioned by an outer mapper stays where it is.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A value that is not an object, such as JSON null, yields null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips nested values of unknown fields, keeping the parser on field boundaries.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(OneDriveCopyItem instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("name".equals(fieldName)) {
      // getValueAsString with a null default yields null when the value is JSON null, an object or
      // an array.
      instance.name = jsonParser.getValueAsString(null);
    } else if ("parentReference".equals(fieldName)) {
      instance.parentReference = COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_SEND_COPYPARENTREFERENCE__JSONOBJECTMAPPER.parse(jsonParser);
    }
  }

  public void serialize(OneDriveCopyItem object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // With writeStartAndEnd false only the fields are written, so a caller can add them to an
    // object it has already opened itself.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.name != null) {
      jsonGenerator.writeStringField("name", object.name);
    }
    if (object.parentReference != null) {
      jsonGenerator.writeFieldName("parentReference");
      COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_SEND_COPYPARENTREFERENCE__JSONOBJECTMAPPER.serialize(object.parentReference, jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
