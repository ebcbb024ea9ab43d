/*
 * Reads and writes a parent reference with its id and path string values. parse hands every field
 * to parseField, which copies id and path as strings. serialize writes id before path and omits
 * whichever is null.
 */
package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Maps ParentReference to and from JSON. Missing values stay null.
 */
public final class ParentReference$$JsonObjectMapper extends JsonMapper<ParentReference> {
  public ParentReference parse(JsonParser jsonParser) throws IOException {
    ParentReference instance = new ParentReference();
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
    // Fields absent from the reply stay null, so a reply holding only path gives an id of null.
    return instance;
  }

  public void parseField(ParentReference instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("id".equals(fieldName)) {
      instance.id = jsonParser.getValueAsString(null);
    } else if ("path".equals(fieldName)) {
      // A path such as "/drive/root:" is stored as the parser returns it, with no trimming or
      // splitting here.
      instance.path = jsonParser.getValueAsString(null);
    }
  }

  /**
   * With writeStartAndEnd false, only the fields are written, for a caller that has already opened
   * the enclosing object.
   */
  public void serialize(ParentReference object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.id != null) {
      jsonGenerator.writeStringField("id", object.id);
    }
    if (object.path != null) {
      jsonGenerator.writeStringField("path", object.path);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
