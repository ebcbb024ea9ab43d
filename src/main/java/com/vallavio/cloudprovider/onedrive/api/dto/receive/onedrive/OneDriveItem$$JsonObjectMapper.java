/*
 * Converts one drive item between JSON and OneDriveItem with Jackson streaming tokens. parse
 * checks that it starts on an object, then loops over its fields. Each field name goes to
 * parseField, which stores scalar values directly and passes nested objects to the File, Folder,
 * ParentReference or Shared mapper. Any key it doesn't match is skipped. serialize writes the
 * fields in a fixed order, omitting null references but always writing size.
 */
package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class OneDriveItem$$JsonObjectMapper extends JsonMapper<OneDriveItem> {
  /**
   * The four nested mappers are looked up once when the class loads and are shared by every parse
   * and serialize call.
   */
  private static final JsonMapper<Shared> COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_SHARED__JSONOBJECTMAPPER = LoganSquare.mapperFor(Shared.class);
  private static final JsonMapper<Folder> COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_FOLDER__JSONOBJECTMAPPER = LoganSquare.mapperFor(Folder.class);
  private static final JsonMapper<ParentReference> COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_PARENTREFERENCE__JSONOBJECTMAPPER = LoganSquare.mapperFor(ParentReference.class);
  private static final JsonMapper<File> COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_FILE__JSONOBJECTMAPPER = LoganSquare.mapperFor(File.class);

  public OneDriveItem parse(JsonParser jsonParser) throws IOException {
    OneDriveItem instance = new OneDriveItem();
    // A caller parsing a list element has already moved onto the element's START_OBJECT, so this
    // advance only happens for a fresh parser.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value, for example a JSON null element inside a list, returns null instead of
    // an item.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Keys parseField ignores, such as an unlisted nested object, are skipped whole here. A
      // nested mapper that handled its field leaves the parser on that object's END_OBJECT, where
      // this call does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(OneDriveItem instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Keys match exactly and case-sensitively, and an unmatched key leaves the field at its
    // default: null, or 0 for size.
    if ("cTag".equals(fieldName)) {
      instance.cTag = jsonParser.getValueAsString(null);
    } else if ("eTag".equals(fieldName)) {
      instance.eTag = jsonParser.getValueAsString(null);
    } else if ("file".equals(fieldName)) {
      // The nested mappers return null for a non-object value, so "file": null sets file to null.
      instance.file = COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_FILE__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("folder".equals(fieldName)) {
      instance.folder = COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_FOLDER__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("id".equals(fieldName)) {
      instance.id = jsonParser.getValueAsString(null);
    } else if ("lastModifiedDateTime".equals(fieldName)) {
      instance.lastModifiedDateTime = jsonParser.getValueAsString(null);
    } else if ("name".equals(fieldName)) {
      instance.name = jsonParser.getValueAsString(null);
    } else if ("parentReference".equals(fieldName)) {
      instance.parentReference = COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_PARENTREFERENCE__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("shared".equals(fieldName)) {
      instance.shared = COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_SHARED__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("size".equals(fieldName)) {
      // Jackson converts a numeric string such as "42" to 42 and yields 0 when the value can't be
      // converted.
      instance.size = jsonParser.getValueAsLong();
    }
  }

  /**
   * With writeStartAndEnd false the fields go into an object the caller has already opened.
   */
  public void serialize(OneDriveItem object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.cTag != null) {
      jsonGenerator.writeStringField("cTag", object.cTag);
    }
    if (object.eTag != null) {
      jsonGenerator.writeStringField("eTag", object.eTag);
    }
    if (object.file != null) {
      jsonGenerator.writeFieldName("file");
      COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_FILE__JSONOBJECTMAPPER.serialize(object.file, jsonGenerator, true);
    }
    if (object.folder != null) {
      jsonGenerator.writeFieldName("folder");
      COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_FOLDER__JSONOBJECTMAPPER.serialize(object.folder, jsonGenerator, true);
    }
    if (object.id != null) {
      jsonGenerator.writeStringField("id", object.id);
    }
    if (object.lastModifiedDateTime != null) {
      jsonGenerator.writeStringField("lastModifiedDateTime", object.lastModifiedDateTime);
    }
    if (object.name != null) {
      jsonGenerator.writeStringField("name", object.name);
    }
    if (object.parentReference != null) {
      jsonGenerator.writeFieldName("parentReference");
      COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_PARENTREFERENCE__JSONOBJECTMAPPER.serialize(object.parentReference, jsonGenerator, true);
    }
    if (object.shared != null) {
      jsonGenerator.writeFieldName("shared");
      COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_SHARED__JSONOBJECTMAPPER.serialize(object.shared, jsonGenerator, true);
    }
    // Size is written even when it was absent on input, so an item parsed without size is written
    // back with "size": 0.
    jsonGenerator.writeNumberField("size", object.size);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
