/*
 * Declares multipart upload calls. One posts a new version of the content to an existing file id.
 * The other creates a file under the folder named in a parent_id form part. Both read the response
 * as a BoxCollectionPage.
 */
package com.vallavio.cloudprovider.box.api;

import com.vallavio.cloudprovider.box.api.dto.BoxCollectionPage;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface BoxFileUploadService {

    @Multipart
    @POST("files/{file-id}/content")
    Call<BoxCollectionPage> uploadNewFileVersion(@Path("file-id") String fileId,
                                                 @Part MultipartBody.Part file);

    @Multipart
    @POST("files/content")
    Call<BoxCollectionPage> uploadFile(@Part("parent_id") RequestBody parentId,
                                       @Part MultipartBody.Part file);
}
