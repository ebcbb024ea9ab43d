/*
 * Reads and writes the file facet of a drive item, keeping only its hashes. parse steps through
 * the object's fields and passes each one to parseField, which hands a hashes value to the Hashes
 * mapper. serialize writes hashes back as a nested object only when it is set.
 */
package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Maps File to and from JSON. A missing hashes object stays null.
 */
public final class File$$JsonObjectMapper extends JsonMapper<File> {
  /**
   * Shared by every call of this mapper and used both to parse and to serialize hashes.
   */
  private static final JsonMapper<Hashes> COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_HASHES__JSONOBJECTMAPPER = LoganSquare.mapperFor(Hashes.class);

  public File parse(JsonParser jsonParser) throws IOException {
    File instance = new File();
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
      // Traced on {"hashes":{"sha1Hash":"x"},"size":5}: the Hashes mapper reads the hashes object
      // through its closing brace. size matches nothing, so the next pass of the loop moves past
      // it.
      parseField(instance, fieldName, jsonParser);
      // Skips nested values of unknown fields, keeping the parser on field boundaries.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(File instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("hashes".equals(fieldName)) {
      instance.hashes = COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_HASHES__JSONOBJECTMAPPER.parse(jsonParser);
    }
  }

  public void serialize(File object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.hashes != null) {
      jsonGenerator.writeFieldName("hashes");
      COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_HASHES__JSONOBJECTMAPPER.serialize(object.hashes, jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
