package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Maps UploadSession to and from JSON. Fragment replies without uploadUrl leave it null.
 */
public final class UploadSession$$JsonObjectMapper extends JsonMapper<UploadSession> {
  public UploadSession parse(JsonParser jsonParser) throws IOException {
    UploadSession instance = new UploadSession();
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

  public void parseField(UploadSession instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("uploadUrl".equals(fieldName)) {
      instance.uploadUrl = jsonParser.getValueAsString(null);
    }
  }

  public void serialize(UploadSession object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.uploadUrl != null) {
      jsonGenerator.writeStringField("uploadUrl", object.uploadUrl);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
