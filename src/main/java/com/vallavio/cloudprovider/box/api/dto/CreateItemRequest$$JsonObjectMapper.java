/*
 * Converts CreateItemRequest to and from JSON with Jackson's streaming parser and generator; the
 * nested parent is handed to the ParentFolder mapper in both directions.
 */
package com.vallavio.cloudprovider.box.api.dto;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Maps CreateItemRequest to and from JSON. Null fields are left out of the request body.
 */
public final class CreateItemRequest$$JsonObjectMapper extends JsonMapper<CreateItemRequest> {
  /**
   * Fetched once when the class loads and reused for every parent that is read or written.
   */
  private static final JsonMapper<ParentFolder> COM_VALLAVIO_CLOUDPROVIDER_BOX_API_DTO_PARENTFOLDER__JSONOBJECTMAPPER = LoganSquare.mapperFor(ParentFolder.class);

  public CreateItemRequest parse(JsonParser jsonParser) throws IOException {
    CreateItemRequest instance = new CreateItemRequest();
    // A fresh parser has no current token yet; one step puts it on the opening brace.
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
      // Steps from the field name onto its value, where parseField reads it.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips nested values of unknown fields, keeping the parser on field boundaries.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(CreateItemRequest instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("name".equals(fieldName)) {
      // Gives null for a JSON null, and also for a nested object or array.
      instance.name = jsonParser.getValueAsString(null);
    } else if ("parent".equals(fieldName)) {
      instance.parent = COM_VALLAVIO_CLOUDPROVIDER_BOX_API_DTO_PARENTFOLDER__JSONOBJECTMAPPER.parse(jsonParser);
    }
  }

  public void serialize(CreateItemRequest object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // False lets a caller that has already opened an object add these fields to it.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.name != null) {
      jsonGenerator.writeStringField("name", object.name);
    }
    if (object.parent != null) {
      jsonGenerator.writeFieldName("parent");
      // Passing true makes the parent mapper write its own braces, as in "parent": {"id": ...}.
      COM_VALLAVIO_CLOUDPROVIDER_BOX_API_DTO_PARENTFOLDER__JSONOBJECTMAPPER.serialize(object.parent, jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
