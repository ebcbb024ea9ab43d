/*
 * Declares Retrofit calls against one file-content endpoint. They differ in whether the body is
 * streamed, whether a Range header limits the bytes returned, and whether the body is read whole
 * into a String.
 */
package com.vallavio.cloudprovider.box.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface BoxFileContentService {

    @GET("files/{file-id}/content")
    @Streaming
    Call<ResponseBody> downloadFile(@Path("file-id") String itemId);

    /**
     * The range text goes verbatim into the HTTP Range header, e.g. "bytes=0-1023" asks for the
     * first 1024 bytes.
     */
    @GET("files/{file-id}/content")
    @Streaming
    Call<ResponseBody> downloadFileInChunks(@Path("file-id") String itemId, @Header("Range") String range);

    @GET("files/{file-id}/content")
    Call<String> getPolicyFileContent(@Path("file-id") String itemId);


    @GET("files/{file-id}/content")
    Call<String> getFileComment(@Path("file-id") String fileId, @Header("Range") String range);
}
