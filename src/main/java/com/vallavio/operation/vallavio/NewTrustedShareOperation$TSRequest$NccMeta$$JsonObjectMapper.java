/*
 * Maps the small metadata object attached to a shared item, which holds an owner string and two
 * flags. parse walks the object's fields through parseField, ignoring unknown names, and returns
 * null for any non-object value. serialize always writes both booleans and writes owner only when
 * it is non-null.
 */
package com.vallavio.operation.vallavio;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class NewTrustedShareOperation$TSRequest$NccMeta$$JsonObjectMapper extends JsonMapper<NewTrustedShareOperation.TSRequest.NccMeta> {
  @Override
  public NewTrustedShareOperation.TSRequest.NccMeta parse(JsonParser jsonParser) throws IOException {
    NewTrustedShareOperation.TSRequest.NccMeta instance = new NewTrustedShareOperation.TSRequest.NccMeta();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A JSON null gives null, so the Item mapper can store a null ncc_meta.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Steps over object or array values under unknown names so the next field is read correctly.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(NewTrustedShareOperation.TSRequest.NccMeta instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("is_encrypted".equals(fieldName)) {
      instance.is_encrypted = jsonParser.getValueAsBoolean();
    } else if ("is_shared".equals(fieldName)) {
      instance.is_shared = jsonParser.getValueAsBoolean();
    } else if ("owner".equals(fieldName)) {
      instance.owner = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(NewTrustedShareOperation.TSRequest.NccMeta object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Written even when never set, as false, because they are primitives.
    jsonGenerator.writeBooleanField("is_encrypted", object.is_encrypted);
    jsonGenerator.writeBooleanField("is_shared", object.is_shared);
    if (object.owner != null) {
      jsonGenerator.writeStringField("owner", object.owner);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
