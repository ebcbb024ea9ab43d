/*
 * Turns a drive reply into a Drive with its id and owner, and writes one back out. parse walks the
 * object field by field and hands each value to parseField. Owner values go to the IdentitySet
 * mapper, which in turn reads the user identity, so one call reads the whole nested tree.
 * serialize writes id before owner and leaves out whichever is null.
 */
package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Maps Drive to and from JSON. Quota and other drive fields are skipped.
 */
public final class Drive$$JsonObjectMapper extends JsonMapper<Drive> {
  /**
   * Looked up once when the class loads and shared by every call; it both reads and writes the
   * owner object.
   */
  private static final JsonMapper<IdentitySet> COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_IDENTITYSET__JSONOBJECTMAPPER = LoganSquare.mapperFor(IdentitySet.class);

  public Drive parse(JsonParser jsonParser) throws IOException {
    Drive instance = new Drive();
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

  /**
   * Names match case-sensitively, so "ID" is ignored, and a field seen twice keeps its last value.
   * The owner mapper reads through the owner's closing brace, so the skipChildren that follows in
   * parse does nothing.
   */
  public void parseField(Drive instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("id".equals(fieldName)) {
      instance.id = jsonParser.getValueAsString(null);
    } else if ("owner".equals(fieldName)) {
      instance.owner = COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_IDENTITYSET__JSONOBJECTMAPPER.parse(jsonParser);
    }
  }

  public void serialize(Drive object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.id != null) {
      jsonGenerator.writeStringField("id", object.id);
    }
    if (object.owner != null) {
      jsonGenerator.writeFieldName("owner");
      COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_IDENTITYSET__JSONOBJECTMAPPER.serialize(object.owner, jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
