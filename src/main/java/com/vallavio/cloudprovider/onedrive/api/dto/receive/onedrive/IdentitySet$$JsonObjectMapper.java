/*
 * Reads and writes the identity set of a drive owner, keeping only its user. parse walks the set's
 * fields, and parseField sends a user value to the Identity mapper. So
 * {"user":{"id":"u1"},"device":{...}} yields a set whose user has id u1, and device is skipped.
 * serialize writes user as a nested object with its own braces, or writes nothing when user is
 * null.
 */
package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Maps IdentitySet to and from JSON. Application and device identities are skipped.
 */
public final class IdentitySet$$JsonObjectMapper extends JsonMapper<IdentitySet> {
  /**
   * Fetched once and shared; it does the work for the nested user object in both directions.
   */
  private static final JsonMapper<Identity> COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_IDENTITY__JSONOBJECTMAPPER = LoganSquare.mapperFor(Identity.class);

  public IdentitySet parse(JsonParser jsonParser) throws IOException {
    IdentitySet instance = new IdentitySet();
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

  public void parseField(IdentitySet instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("user".equals(fieldName)) {
      // A JSON null user gives null here, because the Identity mapper returns null for any value
      // that is not an object.
      instance.user = COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_IDENTITY__JSONOBJECTMAPPER.parse(jsonParser);
    }
  }

  public void serialize(IdentitySet object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.user != null) {
      jsonGenerator.writeFieldName("user");
      COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_IDENTITY__JSONOBJECTMAPPER.serialize(object.user, jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
