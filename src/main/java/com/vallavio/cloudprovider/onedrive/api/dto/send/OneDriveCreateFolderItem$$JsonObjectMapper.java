/*
 * Converts OneDriveCreateFolderItem to and from JSON. The folder facet is read and written by the
 * CreateFolder mapper held in a static field, and name is a plain string. parse loops over fields
 * until the closing brace and routes each one through parseField. serialize writes folder before
 * name and drops null fields.
 */
package com.vallavio.cloudprovider.onedrive.api.dto.send;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Maps OneDriveCreateFolderItem to and from JSON. Null fields are left out.
 */
public final class OneDriveCreateFolderItem$$JsonObjectMapper extends JsonMapper<OneDriveCreateFolderItem> {
  private static final JsonMapper<CreateFolder> COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_SEND_CREATEFOLDER__JSONOBJECTMAPPER = LoganSquare.mapperFor(CreateFolder.class);

  public OneDriveCreateFolderItem parse(JsonParser jsonParser) throws IOException {
    OneDriveCreateFolderItem instance = new OneDriveCreateFolderItem();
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

  public void parseField(OneDriveCreateFolderItem instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("folder".equals(fieldName)) {
      // A value that is not an object, such as JSON null, makes the nested parse return null, so
      // folder stays null.
      instance.folder = COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_SEND_CREATEFOLDER__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("name".equals(fieldName)) {
      instance.name = jsonParser.getValueAsString(null);
    }
  }

  public void serialize(OneDriveCreateFolderItem object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // A null folder leaves the key out instead of writing a JSON null, so with only a name set the
    // body is {"name":"Docs"}.
    if (object.folder != null) {
      jsonGenerator.writeFieldName("folder");
      // Passing true makes the nested mapper open and close its own braces under the folder key.
      COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_SEND_CREATEFOLDER__JSONOBJECTMAPPER.serialize(object.folder, jsonGenerator, true);
    }
    if (object.name != null) {
      jsonGenerator.writeStringField("name", object.name);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
