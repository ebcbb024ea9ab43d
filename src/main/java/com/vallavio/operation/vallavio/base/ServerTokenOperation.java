/*
 * Static wrappers that make a new ServerTokenOperation and call BaseOperation's protected request
 * helpers with it, so code outside an operation can build request JSON, add device state or make
 * one API call. Every wrapper prints any checked exception and returns null in its place.
 */
package com.vallavio.operation.vallavio.base;

import android.content.Context;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerTokenOperation extends BaseOperation {
	 /**
	  * Returns null only if building the envelope throws a JSONException.
	  */
	 public static JSONObject getRequestJSON(String messageType) {
		 ServerTokenOperation serverTokenOperation;
		 JSONObject resultObject = null;
		try {
			serverTokenOperation = new ServerTokenOperation();
			resultObject = serverTokenOperation.generateRequestJSON(messageType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultObject;
	 }
	 
	 /**
	  * Returns null when requestJson has no "message" object, because addDeviceState then throws.
	  */
	 public static JSONObject addDeviceStateStatic(JSONObject requestJson) {
		 ServerTokenOperation serverTokenOperation;
		 JSONObject resultObject = null;
		try {
			 serverTokenOperation = new ServerTokenOperation();
			resultObject = serverTokenOperation.addDeviceState(requestJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultObject;
	 }
	 
	 /**
	  * Returns null on a parse, connection or data error, which includes the DataException thrown
	  * for error-code 11 after the unlink broadcast is posted.
	  */
	 public static JSONObject executeCall(Context context, String api_url, String data) {
		 ServerTokenOperation serverTokenOperation;
		 JSONObject jsonObject = null;
		 serverTokenOperation = new ServerTokenOperation();
		 try {
			jsonObject = serverTokenOperation.executeAPICall(context, api_url, data, "");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ConnectionException e) {
			e.printStackTrace();
		} catch (DataException e) {
			e.printStackTrace();
		}
		 return jsonObject;
	 }
	 
}
