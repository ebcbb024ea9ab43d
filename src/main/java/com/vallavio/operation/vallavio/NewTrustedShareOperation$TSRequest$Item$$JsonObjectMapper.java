/*
 * Maps one shared file or folder entry to and from JSON. It uses the same field-by-field loop as
 * the other mappers: parse reads field names and hands each value to parseField. Nested ncc_meta
 * objects go to the NccMeta mapper, and last_modified goes to LoganSquare's Date converter, which
 * is fetched on first use. serialize always writes the three booleans and size, because they are
 * primitives. Null strings, a null date and a null ncc_meta are left out.
 */
package com.vallavio.operation.vallavio;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.typeconverters.TypeConverter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.Date;

public final class NewTrustedShareOperation$TSRequest$Item$$JsonObjectMapper extends JsonMapper<NewTrustedShareOperation.TSRequest.Item> {
  /**
   * Held for the life of the class and shared by every parse and serialize call.
   */
  private static final JsonMapper<NewTrustedShareOperation.TSRequest.NccMeta> NCCMETA__JSONOBJECTMAPPER = LoganSquare.mapperFor(NewTrustedShareOperation.TSRequest.NccMeta.class);
  /**
   * Starts null and is only filled by getDateTypeConverter, so read it through that method and not
   * directly.
   */
  private static TypeConverter<Date> com_bluelinelabs_logansquare_typeconverters_DateConverter;

  @Override
  public NewTrustedShareOperation.TSRequest.Item parse(JsonParser jsonParser) throws IOException {
    NewTrustedShareOperation.TSRequest.Item instance = new NewTrustedShareOperation.TSRequest.Item();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A JSON null or any other non-object value is skipped and gives null, which is how a null
    // slot in the items array stays null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Moves past any object or array value that parseField did not read, keeping the loop
      // aligned on the next field name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(NewTrustedShareOperation.TSRequest.Item instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("cloud_provider".equals(fieldName)) {
      instance.cloud_provider = jsonParser.getValueAsString(null);
    } else if ("full_path".equals(fieldName)) {
      instance.full_path = jsonParser.getValueAsString(null);
    } else if ("is_folder".equals(fieldName)) {
      // getValueAsBoolean gives false for values it cannot treat as a boolean; a missing field
      // simply keeps the default false.
      instance.is_folder = jsonParser.getValueAsBoolean();
    } else if ("is_secure".equals(fieldName)) {
      instance.is_secure = jsonParser.getValueAsBoolean();
    } else if ("is_shared".equals(fieldName)) {
      instance.is_shared = jsonParser.getValueAsBoolean();
    } else if ("last_modified".equals(fieldName)) {
      // The text or number form of the date is whatever the Date converter registered with
      // LoganSquare accepts.
      instance.last_modified = getDateTypeConverter().parse(jsonParser);
    } else if ("mime_type".equals(fieldName)) {
      instance.mime_type = jsonParser.getValueAsString(null);
    } else if ("name".equals(fieldName)) {
      instance.name = jsonParser.getValueAsString(null);
    } else if ("ncc_meta".equals(fieldName)) {
      instance.ncc_meta = NCCMETA__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("original_name".equals(fieldName)) {
      instance.original_name = jsonParser.getValueAsString(null);
    } else if ("provider_hash".equals(fieldName)) {
      instance.provider_hash = jsonParser.getValueAsString(null);
    } else if ("rev".equals(fieldName)) {
      instance.rev = jsonParser.getValueAsString(null);
    } else if ("size".equals(fieldName)) {
      // Non-numeric values give 0.
      instance.size = jsonParser.getValueAsLong();
    } else if ("type".equals(fieldName)) {
      instance.type = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(NewTrustedShareOperation.TSRequest.Item object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.cloud_provider != null) {
      jsonGenerator.writeStringField("cloud_provider", object.cloud_provider);
    }
    if (object.full_path != null) {
      jsonGenerator.writeStringField("full_path", object.full_path);
    }
    // Primitive fields have no null, so they are always present in the output, with false or 0
    // when unset.
    jsonGenerator.writeBooleanField("is_folder", object.is_folder);
    jsonGenerator.writeBooleanField("is_secure", object.is_secure);
    jsonGenerator.writeBooleanField("is_shared", object.is_shared);
    if (object.last_modified != null) {
      // Passing true makes the converter write the "last_modified" name itself before the value.
      getDateTypeConverter().serialize(object.last_modified, "last_modified", true, jsonGenerator);
    }
    if (object.mime_type != null) {
      jsonGenerator.writeStringField("mime_type", object.mime_type);
    }
    if (object.name != null) {
      jsonGenerator.writeStringField("name", object.name);
    }
    if (object.ncc_meta != null) {
      jsonGenerator.writeFieldName("ncc_meta");
      // True makes the nested mapper open and close its own object, after the field name written
      // just above.
      NCCMETA__JSONOBJECTMAPPER.serialize(object.ncc_meta, jsonGenerator, true);
    }
    if (object.original_name != null) {
      jsonGenerator.writeStringField("original_name", object.original_name);
    }
    if (object.provider_hash != null) {
      jsonGenerator.writeStringField("provider_hash", object.provider_hash);
    }
    if (object.rev != null) {
      jsonGenerator.writeStringField("rev", object.rev);
    }
    jsonGenerator.writeNumberField("size", object.size);
    if (object.type != null) {
      jsonGenerator.writeStringField("type", object.type);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }

  /**
   * Fetches the Date converter from LoganSquare on the first call and caches it in the static
   * field; later calls return the cached instance.
   */
  private static final TypeConverter<Date> getDateTypeConverter() {
    if (com_bluelinelabs_logansquare_typeconverters_DateConverter == null) {
      com_bluelinelabs_logansquare_typeconverters_DateConverter = LoganSquare.typeConverterFor(Date.class);
    }
    return com_bluelinelabs_logansquare_typeconverters_DateConverter;
  }
}
