package com.vallavio.cloudprovider.onedrive.api.dto.send;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Maps CreateFolder to and from JSON. It always serializes to an empty object.
 */
public final class CreateFolder$$JsonObjectMapper extends JsonMapper<CreateFolder> {
  public CreateFolder parse(JsonParser jsonParser) throws IOException {
    CreateFolder instance = new CreateFolder();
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

  public void parseField(CreateFolder instance, String fieldName, JsonParser jsonParser) throws IOException {
  }

  public void serialize(CreateFolder object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
