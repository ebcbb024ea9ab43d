/*
 * Converts RedeemAuthCodeResponse to and from JSON with Jackson's streaming parser and generator.
 * parse walks one object's fields through parseField, which fills access_token and refresh_token
 * and ignores other keys; serialize writes those keys back and leaves out null ones.
 */
package com.vallavio.cloudprovider.onedrive.auth.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class RedeemAuthCodeResponse$$JsonObjectMapper extends JsonMapper<RedeemAuthCodeResponse> {
	@Override
	public RedeemAuthCodeResponse parse(JsonParser jsonParser) throws IOException {
		RedeemAuthCodeResponse instance = new RedeemAuthCodeResponse();
		if (jsonParser.getCurrentToken() == null) {
			jsonParser.nextToken();
		}
		// Input that is not an object, such as null or an array, is skipped whole and yields null
		// instead of an empty instance.
		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
			jsonParser.skipChildren();
			return null;
		}
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			parseField(instance, fieldName, jsonParser);
			// Steps past any nested object or array value that parseField left unread, so the next
			// token is the following field name.
			jsonParser.skipChildren();
		}
		return instance;
	}

	@Override
	public void parseField(RedeemAuthCodeResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
		if ("access_token".equals(fieldName)) {
			instance.accessToken = jsonParser.getValueAsString(null);
		} else if ("refresh_token".equals(fieldName)) {
			instance.refreshToken = jsonParser.getValueAsString(null);
		}
	}

	@Override
	public void serialize(RedeemAuthCodeResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
		// Passing false lets a caller write these fields into an object it has already opened.
		if (writeStartAndEnd) {
			jsonGenerator.writeStartObject();
		}
		if (object.accessToken != null) {
			jsonGenerator.writeStringField("access_token", object.accessToken);
		}
		if (object.refreshToken != null) {
			jsonGenerator.writeStringField("refresh_token", object.refreshToken);
		}
		if (writeStartAndEnd) {
			jsonGenerator.writeEndObject();
		}
	}
}
