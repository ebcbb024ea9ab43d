/*
 * Converts a trusted-share request to and from JSON as a LoganSquare JsonMapper, reading and
 * writing tokens with the Jackson streaming API. parse walks the top-level object. For each field
 * it hands the name and the value token to parseField, which fills the matching field and ignores
 * unknown names. Nested item and options objects are handed to the Item and Options mappers, which
 * are looked up once per class. serialize writes the fields in alphabetical order and leaves out
 * null references and null array or list elements.
 */
package com.vallavio.operation.vallavio;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class NewTrustedShareOperation$TSRequest$$JsonObjectMapper extends JsonMapper<NewTrustedShareOperation.TSRequest> {
  /**
   * Resolved once when the class loads and reused for every element and request, so each nested
   * object goes through the same Item and Options mappers.
   */
  private static final JsonMapper<NewTrustedShareOperation.TSRequest.Item> ITEM__JSONOBJECTMAPPER = LoganSquare.mapperFor(NewTrustedShareOperation.TSRequest.Item.class);
  private static final JsonMapper<NewTrustedShareOperation.TSRequest.Options> OPTIONS__JSONOBJECTMAPPER = LoganSquare.mapperFor(NewTrustedShareOperation.TSRequest.Options.class);

  @Override
  public NewTrustedShareOperation.TSRequest parse(JsonParser jsonParser) throws IOException {
    NewTrustedShareOperation.TSRequest instance = new NewTrustedShareOperation.TSRequest();
    // When the caller has not read any token yet, advance first so the START_OBJECT check sees
    // real input.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A value that is not an object, such as a JSON null or an array, is skipped whole and gives
    // null instead of an empty instance.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each pass starts on a FIELD_NAME token; the extra nextToken moves onto its value, so
    // parseField always starts on the value's first token.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips an object or array value that parseField left unread, for example under an unknown
      // name, so the next nextToken lands on the following field name; after an array that was
      // fully read, the current token is END_ARRAY and nothing is skipped.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(NewTrustedShareOperation.TSRequest instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("items".equals(fieldName)) {
      // Any non-array value, such as a JSON null, sets items to null rather than to an empty
      // array.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<NewTrustedShareOperation.TSRequest.Item> collection11 = new ArrayList<NewTrustedShareOperation.TSRequest.Item>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          // The Item mapper returns null for a null element, and that null is kept; [{}, null]
          // becomes an array of length 2 whose second slot is null.
          NewTrustedShareOperation.TSRequest.Item item1 = ITEM__JSONOBJECTMAPPER.parse(jsonParser);
          collection11.add(item1);
        }
        instance.items = collection11.toArray(new NewTrustedShareOperation.TSRequest.Item[collection11.size()]);
      } else {
        instance.items = null;
      }
    } else if ("options".equals(fieldName)) {
      instance.options = OPTIONS__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("recipients".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> collection2 = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          String key = jsonParser.getValueAsString(null);
          collection2.add(key);
        }
        instance.recipients = collection2;
      } else {
        instance.recipients = null;
      }
    } else if ("share_name".equals(fieldName)) {
      instance.share_name = jsonParser.getValueAsString(null);
    } else if ("sharing_policy_id".equals(fieldName)) {
      // Values that cannot be read as an int give 0.
      instance.sharing_policy_id = jsonParser.getValueAsInt();
    }
  }

  @Override
  public void serialize(NewTrustedShareOperation.TSRequest object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields into an object it has already opened.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    NewTrustedShareOperation.TSRequest.Item[] items = object.items;
    if (items != null) {
      jsonGenerator.writeFieldName("items");
      jsonGenerator.writeStartArray();
      for (NewTrustedShareOperation.TSRequest.Item element : items) {
        // Null elements are dropped, so a two-slot array holding one null is written as a
        // one-element JSON array.
        if (element != null) {
          ITEM__JSONOBJECTMAPPER.serialize(element, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.options != null) {
      jsonGenerator.writeFieldName("options");
      OPTIONS__JSONOBJECTMAPPER.serialize(object.options, jsonGenerator, true);
    }
    List<String> recipients = object.recipients;
    if (recipients != null) {
      jsonGenerator.writeFieldName("recipients");
      jsonGenerator.writeStartArray();
      for (String element : recipients) {
        if (element != null) {
          jsonGenerator.writeString(element);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.share_name != null) {
      jsonGenerator.writeStringField("share_name", object.share_name);
    }
    // Written even when never set, because a primitive int has no null; an unset policy id goes
    // out as 0.
    jsonGenerator.writeNumberField("sharing_policy_id", object.sharing_policy_id);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
