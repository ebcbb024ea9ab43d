/*
 * Retrofit declarations for copying OneDrive items, checking a copy's progress, and updating an
 * item. copy asks the server for asynchronous handling; the status calls then target either the
 * client's base URL itself or an already encoded path with force303 and tempauth queries.
 */
package com.vallavio.cloudprovider.onedrive.api;

import com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive.OneDriveItem;
import com.vallavio.cloudprovider.onedrive.api.dto.send.OneDriveCopyItem;
import com.vallavio.cloudprovider.onedrive.api.dto.send.OneDriveUpdateItem;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface OneDriveCopyService
{

	@Headers({
		  "Prefer: respond-async"
	})
	@POST("drive/items/{item-id}/copy")
	Call<ResponseBody> copy(@Path("item-id") String parentId,
							 @Body OneDriveCopyItem item);

	/**
	 * "." sends the GET to the base URL itself, so the client must be built on the status URL.
	 */
	@GET(".")
	Call<ResponseBody> checkCopyStatus();


	@GET("{url_path}")
	Call<ResponseBody> checkCopyStatusWithQuery(
			@Path(value = "url_path", encoded = true) String urlPath,
			@Query("force303") int force303,
			@Query("tempauth") String tempauth);

	@PATCH("drive/items/{item-id}")
	Call<OneDriveItem> update(@Path("item-id") String itemId,
										  @Body OneDriveUpdateItem item);
}
