/*
 * Sends JSON, query-string and multipart requests over HTTP with OkHttp. It hands back each
 * response body and status code as a ConnectionResult. The POST, PATCH, GET and DELETE helpers
 * only build a Request; they all pass it to getResponseFromRequest, which runs it synchronously on
 * the calling thread. Only an I/O failure becomes a ConnectionException. An HTTP error status is
 * returned as a normal result carrying that code.
 */
package com.vallavio.network.ncc;

import android.content.Context;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class  NccNetworkConnection extends BaseNetworkConnectionImpl {   
    private static final String TAG = NccNetworkConnection.class.getSimpleName();
	private NccNetworkConnection(){}
	
	public static ConnectionResult execute(Context context, String url, String jsonInString) throws ConnectionException {
		// Delegates with an empty token, so the NCC-AUTH-TOKEN header is still sent, but with an
		// empty value.
		return execute(context, url, jsonInString, "");
	}
	  
	public static ConnectionResult execute(Context context, String url, String jsonInString, String authToken) throws ConnectionException {

  		Map<String, String> headers = new HashMap<String, String>();
  		// Headers.of rejects null values, so authToken must not be null here.
  		headers.put("NCC-AUTH-TOKEN", authToken);
  		headers.put("Content-Type","application/json");
  		return executePost(url, jsonInString, headers);

	}

    public static ConnectionResult executeGet(String url, Map<String,String> params, Map<String, String> headers) throws ConnectionException {

        // For params {a=1, b=2} the result is url?a=1&b=2. Keys and values are appended as they
        // are, and the pair order follows the map's iteration order. A null or empty map leaves
        // the URL unchanged.
        StringBuilder urlBuilder = new StringBuilder(url);
        if(params != null && params.size() > 0)
        {
            urlBuilder.append("?");

            boolean first = true;
            for(Map.Entry<String,String> param : params.entrySet())
            {
                if (!first) {
                    urlBuilder.append("&");
                }
                first = false;
                urlBuilder.append(param.getKey()).append("=");
                urlBuilder.append(param.getValue());
            }
        }

        Headers headerbuild = Headers.of(headers);
        Request request = new Request.Builder()
                .url(urlBuilder.toString())
                .headers(headerbuild)
                .build();
        return getResponseFromRequest(request);
    }



	public static ConnectionResult executePost(String url, String jsonInString, Map<String, String> headers) throws ConnectionException {
        // The JSON media type given to the body becomes the request's content type in addition to
        // any Content-Type entry in headers.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Headers headerbuild = Headers.of(headers);
        RequestBody requestBody = RequestBody.create(JSON, jsonInString);

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .headers(headerbuild)
                .build();
        return getResponseFromRequest(request);
	}

	/**
	 * Identical to executePost except that the body is sent with the PATCH method.
	 */
	public static ConnectionResult executePatch(String url, String jsonInString, Map<String, String> headers) throws ConnectionException {
		MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		Headers headerbuild = Headers.of(headers);
		RequestBody requestBody = RequestBody.create(JSON, jsonInString);

		Request request = new Request.Builder()
				.url(url)
				.patch(requestBody)
				.headers(headerbuild)
				.build();
		return getResponseFromRequest(request);
	}

    public static ConnectionResult getResponseFromRequest(Request request) throws ConnectionException {
        // A fresh NccHttpClient is created for each request, and the OkHttpClient is taken from
        // it.
        NccHttpClient nccHttpClient = new NccHttpClient();
        OkHttpClient client = nccHttpClient.instance();
        try {
            Response response = client.newCall(request).execute();
            // The body is read fully before the status code is copied. A response with any status,
            // including 4xx or 5xx, reaches the caller as a result.
            ConnectionResult res = new ConnectionResult(null, convertStreamToString(response.body().byteStream(), false));
            res.code = response.code();
            return res;
        } catch (IOException e) {
            e.printStackTrace();
            L.e(TAG, e);
        }
        // Reached only after an IOException, which is logged and then replaced by a
        // ConnectionException without its cause.
        throw new ConnectionException();
    }

	public static ConnectionResult executePOSTWithCustomHeader(Context context, String url, String jsonInString, Map<String, String> oldHeaders) throws ConnectionException {
		Map<String, String> headers = new HashMap<String, String>();
		// The caller's map is copied, so adding Content-Type below never modifies it. Any
		// Content-Type the caller supplied is overwritten.
		for(String key : oldHeaders.keySet()) {
			headers.put(key, oldHeaders.get(key));
		}
		headers.put("Content-Type","application/json");
		return executePost(url, jsonInString, headers);
	}

    public static void executeDELETEWithCustomHeader(Context context, String url, String jsonInString, Map<String, String> oldHeaders) throws ConnectionException {
       Map<String, String> headers = new HashMap<String, String>();
       for(String key : oldHeaders.keySet()) {
          headers.put(key, oldHeaders.get(key));
       }
       headers.put("Content-Type","application/json");

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Headers headerbuild = Headers.of(headers);
        RequestBody requestBody = RequestBody.create(JSON, jsonInString);

        Request request = new Request.Builder()
                .url(url)
                .delete(requestBody)
                .headers(headerbuild)
                .build();
        // The result is discarded, so the caller learns of a failure only through a
        // ConnectionException, never through the status code.
        getResponseFromRequest(request);
    }
	
	public static ConnectionResult execute(Context context, String url, File file, Map<String,String> values) throws ConnectionException{

       MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
       requestBodyBuilder.setType(MultipartBody.FORM);

       // Each entry becomes a plain form field, sent before the file part. No custom headers are
       // set on this request.
       for(String key : values.keySet()) {
           requestBodyBuilder.addFormDataPart(key, values.get(key));
       }

       // The file is sent under the field name file, with a MIME type looked up from its name.
       requestBodyBuilder.addFormDataPart("file", file.getName(),
               RequestBody.create(MediaType.parse(FileUtil.getFileMimeType(file.getName())), file));

       Request request = new Request.Builder()
               .url(url)
               .post(requestBodyBuilder.build())
               .build();

	   return getResponseFromRequest(request);
	}
}
