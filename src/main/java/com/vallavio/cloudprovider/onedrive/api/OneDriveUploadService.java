/*
 * Retrofit declarations for OneDrive resumable uploads. createUploadSession opens a session for a
 * file name under a parent folder; the bytes then go up in pieces, each marked with a
 * Content-Range header. Middle pieces return the updated UploadSession, and the last piece returns
 * the finished OneDriveItem. The plain variants PUT to the client's base URL, while the WithParam
 * variants PUT to an encoded path with the upload's query values passed one by one.
 */
package com.vallavio.cloudprovider.onedrive.api;

import com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive.OneDriveItem;
import com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive.UploadSession;
import com.vallavio.cloudprovider.onedrive.api.dto.send.CreateSessionBody;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface OneDriveUploadService
{

	@POST("drive/items/{parent-id}:/{filename}:/createUploadSession")
	Call<UploadSession> createUploadSession(@Path("parent-id") String parentId,
											@Path("filename") String filename,
											@Body CreateSessionBody sessionDescriptor);

	/**
	 * "." PUTs to the base URL itself, so the client must be built on the session's upload URL.
	 */
	@PUT(".")
	Call<UploadSession> uploadFragment(@Body RequestBody body,
									   @Header("Content-Range") String contentRange);

	@PUT(".")
	Call<OneDriveItem> uploadLastFragment(@Body RequestBody body,
										  @Header("Content-Range") String contentRange);

	/**
	 * encoded=true keeps slashes in urlPath as given, while guid and path are still URL-encoded.
	 */
	@PUT("{url_path}")
	Call<UploadSession> uploadFragmentWithParam(
			@Path(value = "url_path", encoded = true) String urlPath,
			@Query(value = "guid", encoded = false) String guid,
			@Query(value = "path", encoded = false) String path,
			@Query("overwrite") String overwrite,
			@Query("rename") String rename,
			@Query("dc") String dc,
			@Query("tempauth") String tempauth,
			@Body RequestBody body,
			@Header("Content-Range") String contentRange);

	@PUT("{url_path}")
	Call<OneDriveItem> uploadLastFragmentWithParam(
			@Path(value = "url_path", encoded = true) String urlPath,
			@Query(value = "guid", encoded = false) String guid,
			@Query(value = "path", encoded = false) String path,
			@Query("overwrite") String overwrite,
			@Query("rename") String rename,
			@Query("dc") String dc,
			@Query("tempauth") String tempauth,
			@Body RequestBody body, @Header("Content-Range") String contentRange);
}
