/*
 * Converts share options to and from JSON. parse walks the fields and dispatches each one to
 * parseField by name, ignoring unknown names. Most fields are booleans; message, pin and
 * upload_restrictions are strings, and upload_directory_names is a string array. The expiration
 * field goes through ExpirationTypeConverter in both directions. serialize writes the fields in
 * alphabetical order. The primitive booleans are always written, null strings and arrays are left
 * out, and the converter decides whether expiration appears.
 */
package com.vallavio.operation.vallavio;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public final class NewTrustedShareOperation$TSRequest$Options$$JsonObjectMapper extends JsonMapper<NewTrustedShareOperation.TSRequest.Options> {
  /**
   * One converter instance, shared by every call, handles the expiration field in both directions.
   */
  protected static final NewTrustedShareOperation.ExpirationTypeConverter EXPIRATION_TYPE_CONVERTER = new NewTrustedShareOperation.ExpirationTypeConverter();

  @Override
  public NewTrustedShareOperation.TSRequest.Options parse(JsonParser jsonParser) throws IOException {
    NewTrustedShareOperation.TSRequest.Options instance = new NewTrustedShareOperation.TSRequest.Options();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value is skipped and gives null, so a null options field stays null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Keeps the loop aligned by skipping object or array values that parseField did not read.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(NewTrustedShareOperation.TSRequest.Options instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("can_create".equals(fieldName)) {
      instance.can_create = jsonParser.getValueAsBoolean();
    } else if ("can_delete".equals(fieldName)) {
      instance.can_delete = jsonParser.getValueAsBoolean();
    } else if ("can_download".equals(fieldName)) {
      instance.can_download = jsonParser.getValueAsBoolean();
    } else if ("can_edit".equals(fieldName)) {
      instance.can_edit = jsonParser.getValueAsBoolean();
    } else if ("can_read".equals(fieldName)) {
      instance.can_read = jsonParser.getValueAsBoolean();
    } else if ("expiration".equals(fieldName)) {
      // The converter's parse throws UnsupportedOperationException, so this mapper can only read
      // options that have no expiration field.
      instance.expiration = EXPIRATION_TYPE_CONVERTER.parse(jsonParser);
    } else if ("login_required".equals(fieldName)) {
      instance.login_required = jsonParser.getValueAsBoolean();
    } else if ("message".equals(fieldName)) {
      instance.message = jsonParser.getValueAsString(null);
    } else if ("one_time_link".equals(fieldName)) {
      instance.one_time_link = jsonParser.getValueAsBoolean();
    } else if ("only_message_owner".equals(fieldName)) {
      instance.only_message_owner = jsonParser.getValueAsBoolean();
    } else if ("pin".equals(fieldName)) {
      instance.pin = jsonParser.getValueAsString(null);
    } else if ("require_terms_of_use".equals(fieldName)) {
      instance.require_terms_of_use = jsonParser.getValueAsBoolean();
    } else if ("secure_conversation_enabled".equals(fieldName)) {
      instance.secure_conversation_enabled = jsonParser.getValueAsBoolean();
    } else if ("send_pin_on_email".equals(fieldName)) {
      instance.send_pin_on_email = jsonParser.getValueAsBoolean();
    } else if ("show_terms_once".equals(fieldName)) {
      instance.show_terms_once = jsonParser.getValueAsBoolean();
    } else if ("upload_directory_names".equals(fieldName)) {
      // A JSON array becomes a String array; any other value, such as null, sets the field to
      // null.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> collection4 = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          // A JSON null element is stored as null and the array keeps its length.
          String key = jsonParser.getValueAsString(null);
          collection4.add(key);
        }
        // The values are gathered in a list first because the count is only known once END_ARRAY
        // is reached.
        instance.upload_directory_names = collection4.toArray(new String[collection4.size()]);
      } else {
        instance.upload_directory_names = null;
      }
    } else if ("upload_restrictions".equals(fieldName)) {
      instance.upload_restrictions = jsonParser.getValueAsString(null);
    } else if ("watermark".equals(fieldName)) {
      instance.watermark = jsonParser.getValueAsBoolean();
    }
  }

  @Override
  public void serialize(NewTrustedShareOperation.TSRequest.Options object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    jsonGenerator.writeBooleanField("can_create", object.can_create);
    jsonGenerator.writeBooleanField("can_delete", object.can_delete);
    jsonGenerator.writeBooleanField("can_download", object.can_download);
    jsonGenerator.writeBooleanField("can_edit", object.can_edit);
    jsonGenerator.writeBooleanField("can_read", object.can_read);
    // The converter writes "expiration" only for a positive value: 0 writes nothing and 86400
    // writes "expiration":86400. The primitive long is boxed before the call.
    EXPIRATION_TYPE_CONVERTER.serialize(object.expiration, "expiration", true, jsonGenerator);
    jsonGenerator.writeBooleanField("login_required", object.login_required);
    if (object.message != null) {
      jsonGenerator.writeStringField("message", object.message);
    }
    jsonGenerator.writeBooleanField("one_time_link", object.one_time_link);
    jsonGenerator.writeBooleanField("only_message_owner", object.only_message_owner);
    if (object.pin != null) {
      jsonGenerator.writeStringField("pin", object.pin);
    }
    jsonGenerator.writeBooleanField("require_terms_of_use", object.require_terms_of_use);
    jsonGenerator.writeBooleanField("secure_conversation_enabled", object.secure_conversation_enabled);
    jsonGenerator.writeBooleanField("send_pin_on_email", object.send_pin_on_email);
    jsonGenerator.writeBooleanField("show_terms_once", object.show_terms_once);
    String[] upload_directory_names = object.upload_directory_names;
    if (upload_directory_names != null) {
      jsonGenerator.writeFieldName("upload_directory_names");
      jsonGenerator.writeStartArray();
      for (String element : upload_directory_names) {
        // Null names are dropped, so the written array can be shorter than the field's array.
        if (element != null) {
          jsonGenerator.writeString(element);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.upload_restrictions != null) {
      jsonGenerator.writeStringField("upload_restrictions", object.upload_restrictions);
    }
    // The last field is written before the object is closed so it stays inside the object.
    jsonGenerator.writeBooleanField("watermark", object.watermark);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
