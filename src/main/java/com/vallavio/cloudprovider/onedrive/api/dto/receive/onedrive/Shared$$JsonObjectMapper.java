/*
 * Reads and writes the scope and sharedDateTime strings of a Shared object with Jackson streaming
 * tokens. parse loops over the object's fields and hands each one to parseField, while serialize
 * writes only the fields that are non-null.
 */
package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Shared$$JsonObjectMapper extends JsonMapper<Shared> {
  @Override
  public Shared parse(JsonParser jsonParser) throws IOException {
    Shared instance = new Shared();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A JSON null or any other non-object value gives null, which the item mapper then stores as
    // its shared field.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Values under unknown keys that are objects or arrays are skipped whole, so the next loop
      // step lands on a field name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Shared instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("scope".equals(fieldName)) {
      instance.scope = jsonParser.getValueAsString(null);
    } else if ("sharedDateTime".equals(fieldName)) {
      instance.sharedDateTime = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(Shared object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.scope != null) {
      jsonGenerator.writeStringField("scope", object.scope);
    }
    if (object.sharedDateTime != null) {
      jsonGenerator.writeStringField("sharedDateTime", object.sharedDateTime);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
