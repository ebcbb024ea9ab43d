/*
 * Converts SsoCheckResult to and from JSON with a Jackson streaming parser and generator. parse
 * walks the top-level object and passes each field, positioned on its value, to parseField, which
 * fills the matching member. serialize always writes the two booleans and the error code.
 */
package com.vallavio.ui.login.sso.dto;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes the SSO check answer. Strings are written only when non-null.
 */
public final class SsoCheckResult$$JsonObjectMapper extends JsonMapper<SsoCheckResult> {
  @Override
  public SsoCheckResult parse(JsonParser jsonParser) throws IOException {
    SsoCheckResult instance = new SsoCheckResult();
    // A parser that has not been advanced yet is moved onto its first token.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Input that is not an object, such as an array or a bare value, is skipped whole and yields
    // null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips any nested object or array left under the current field, so the loop stays at the
      // top level. For scalar values it does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(SsoCheckResult instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Unknown field names are ignored, and missing ones keep the Java defaults: false, 0 and null.
    if ("allow_only_sso".equals(fieldName)) {
      instance.allow_only_sso = jsonParser.getValueAsBoolean();
    } else if ("enabled".equals(fieldName)) {
      instance.enabled = jsonParser.getValueAsBoolean();
    } else if ("error-code".equals(fieldName)) {
      instance.errorCode = jsonParser.getValueAsInt();
    } else if ("provider".equals(fieldName)) {
      instance.provider = jsonParser.getValueAsString(null);
    } else if ("type".equals(fieldName)) {
      instance.type = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(SsoCheckResult object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields into an object it has already opened.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    jsonGenerator.writeBooleanField("allow_only_sso", object.allow_only_sso);
    jsonGenerator.writeBooleanField("enabled", object.enabled);
    jsonGenerator.writeNumberField("error-code", object.errorCode);
    if (object.provider != null) {
      jsonGenerator.writeStringField("provider", object.provider);
    }
    if (object.type != null) {
      jsonGenerator.writeStringField("type", object.type);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
