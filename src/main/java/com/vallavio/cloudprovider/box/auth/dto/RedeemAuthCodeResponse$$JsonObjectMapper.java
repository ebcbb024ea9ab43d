/*
 * Reads and writes RedeemAuthCodeResponse as JSON with Jackson's streaming API. parse walks one
 * object's fields and passes each to parseField, which keeps only access_token and refresh_token.
 * serialize writes back whichever of the two is non-null.
 */
package com.vallavio.cloudprovider.box.auth.dto;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class RedeemAuthCodeResponse$$JsonObjectMapper extends JsonMapper<RedeemAuthCodeResponse> {

  @Override
  public RedeemAuthCodeResponse parse(JsonParser jsonParser) throws IOException {
    RedeemAuthCodeResponse instance = new RedeemAuthCodeResponse();
    // Advances to the first token when the parser has not started yet.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Anything but a JSON object yields null, which BoxAuthActivity's callback treats as a failed
    // login.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Moves from the field name to its value before parseField reads it.
      jsonParser.nextToken();

      parseField(instance, fieldName, jsonParser);
      // Skips the nested arrays or objects of unknown fields so the loop resumes at the next field
      // name; on scalar values it does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(RedeemAuthCodeResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("access_token".equals(fieldName)) {
      // Numbers come back as text, e.g. 3600 becomes "3600"; JSON null, objects and arrays give
      // null.
      instance.accessToken = jsonParser.getValueAsString(null);
    } else if ("refresh_token".equals(fieldName)) {
      instance.refreshToken = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(RedeemAuthCodeResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields into an object it has already opened.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.accessToken != null) {
      jsonGenerator.writeStringField("access_token", object.accessToken);
    }
    if (object.refreshToken != null) {
      jsonGenerator.writeStringField("refresh_token", object.refreshToken);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
