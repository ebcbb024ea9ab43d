package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Maps Hashes to and from JSON. Other hash kinds in the reply are skipped.
 */
public final class Hashes$$JsonObjectMapper extends JsonMapper<Hashes> {
  public Hashes parse(JsonParser jsonParser) throws IOException {
    Hashes instance = new Hashes();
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

  public void parseField(Hashes instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("sha1Hash".equals(fieldName)) {
      instance.sha1Hash = jsonParser.getValueAsString(null);
    }
  }

  public void serialize(Hashes object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.sha1Hash != null) {
      jsonGenerator.writeStringField("sha1Hash", object.sha1Hash);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
