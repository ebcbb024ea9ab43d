package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Maps Folder to and from JSON. A missing childCount reads as 0.
 */
public final class Folder$$JsonObjectMapper extends JsonMapper<Folder> {
  public Folder parse(JsonParser jsonParser) throws IOException {
    Folder instance = new Folder();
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

  public void parseField(Folder instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("childCount".equals(fieldName)) {
      instance.childCount = jsonParser.getValueAsInt();
    }
  }

  public void serialize(Folder object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    jsonGenerator.writeNumberField("childCount", object.childCount);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
