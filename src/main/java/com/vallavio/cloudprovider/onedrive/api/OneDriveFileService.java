/*
 * Retrofit declarations that read OneDrive file content: a streamed full download, a ranged read
 * returned as text, and a read of a file found by a path under a folder.
 */
package com.vallavio.cloudprovider.onedrive.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface OneDriveFileService
{
	@GET("drive/items/{file-id}/content")
	@Streaming
	@Headers("Range: bytes=0-")
	public Call<ResponseBody> downloadFile(@Path("file-id") String id);

	@GET("drive/items/{file-id}/content")
	public Call<String> getFileComment(@Path("file-id") String fileId, @Header("Range") String range);

	@GET("drive/items/{file-id}:/{rel-path}:/content")
	public Call<String> getPolicyFileContent(@Path("file-id") String fileId, @Path("rel-path") String relPath);
}
