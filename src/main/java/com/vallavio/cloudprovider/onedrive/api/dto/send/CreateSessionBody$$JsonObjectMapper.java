/*
 * Reads and writes the body sent to create an upload session, which wraps one item. parse steps
 * through its fields and routes an item value to the CreateSessionItem mapper. serialize writes
 * {"item":{...}} when item is set and {} when it is null, so the two mappers together produce the
 * request body.
 */
package com.vallavio.cloudprovider.onedrive.api.dto.send;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Maps CreateSessionBody to and from JSON. A null item is left out.
 */
public final class CreateSessionBody$$JsonObjectMapper extends JsonMapper<CreateSessionBody> {
  /**
   * Shared by every call; it writes the item's name and reads it back.
   */
  private static final JsonMapper<CreateSessionItem> COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_SEND_CREATESESSIONITEM__JSONOBJECTMAPPER = LoganSquare.mapperFor(CreateSessionItem.class);

  public CreateSessionBody parse(JsonParser jsonParser) throws IOException {
    CreateSessionBody instance = new CreateSessionBody();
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

  public void parseField(CreateSessionBody instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("item".equals(fieldName)) {
      // Replaces any item read earlier, so a duplicate key keeps the last one.
      instance.item = COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_SEND_CREATESESSIONITEM__JSONOBJECTMAPPER.parse(jsonParser);
    }
  }

  /**
   * Writing an item named "a.txt" with writeStartAndEnd true gives {"item":{"name":"a.txt"}}. The
   * inner call always passes true, so the item gets its own braces.
   */
  public void serialize(CreateSessionBody object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.item != null) {
      jsonGenerator.writeFieldName("item");
      COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_SEND_CREATESESSIONITEM__JSONOBJECTMAPPER.serialize(object.item, jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
