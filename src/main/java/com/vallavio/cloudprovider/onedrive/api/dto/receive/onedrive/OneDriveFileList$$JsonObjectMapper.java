/*
 * Converts a page of drive items between JSON and OneDriveFileList using Jackson streaming tokens.
 * parse walks the top-level object and hands each field to parseField, which reads the link string
 * and builds the item list through the item mapper. serialize writes back only the non-null
 * fields.
 */
package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class OneDriveFileList$$JsonObjectMapper extends JsonMapper<OneDriveFileList> {
  private static final JsonMapper<OneDriveItem> COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_ONEDRIVEITEM__JSONOBJECTMAPPER = LoganSquare.mapperFor(OneDriveItem.class);

  public OneDriveFileList parse(JsonParser jsonParser) throws IOException {
    OneDriveFileList instance = new OneDriveFileList();
    // A parser fresh from its source has no current token yet, so it is advanced onto the first
    // one.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value such as JSON null yields null, and skipChildren steps past an array's
    // contents so the caller stays aligned.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Unhandled fields may leave the parser on an object or array start, and this skips to its
      // matching end. After the handled array the parser already sits on END_ARRAY, so nothing
      // moves.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(OneDriveFileList instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("@odata.nextLink".equals(fieldName)) {
      instance.nextLink = jsonParser.getValueAsString(null);
    } else if ("value".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
          ArrayList<OneDriveItem> collection1 = new ArrayList<OneDriveItem>();
          while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            OneDriveItem item1;
            // An element that isn't an object parses to null and is still added, so [{...}, null]
            // gives two entries.
            item1 = COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_ONEDRIVEITEM__JSONOBJECTMAPPER.parse(jsonParser);
            collection1.add(item1);
          }
        instance.value = collection1;
      } else {
        // A non-array value such as null leaves the list null rather than empty.
        instance.value = null;
      }
    }
  }

  public void serialize(OneDriveFileList object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.nextLink != null) {
      jsonGenerator.writeStringField("@odata.nextLink", object.nextLink);
    }
    List<OneDriveItem> collection = object.value;
    if (collection != null) {
      jsonGenerator.writeFieldName("value");
      jsonGenerator.writeStartArray();
      for (OneDriveItem object1 : collection) {
        // Null entries are dropped, so a list read as [{...}, null] is written back with one
        // element.
        if(object1 != null) {
          COM_VALLAVIO_CLOUDPROVIDER_ONEDRIVE_API_DTO_RECEIVE_ONEDRIVE_ONEDRIVEITEM__JSONOBJECTMAPPER.serialize(object1, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
