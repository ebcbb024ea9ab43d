/*
 * Declares Retrofit calls for file and folder metadata, listing, creation, deletion, update, copy
 * and search. Each returns a Call, and nothing is sent until the caller executes or enqueues it.
 * The fields query parameter fixes which properties come back, so a BoxItem field that is left out
 * of a path here stays null, zero or false after parsing. Listing is paged with limit=1000 and an
 * offset, so a caller walks a large folder by raising offset in steps of 1000.
 */
package com.vallavio.cloudprovider.box.api;

import com.vallavio.cloudprovider.box.api.dto.BoxCollectionPage;
import com.vallavio.cloudprovider.box.api.dto.BoxItem;
import com.vallavio.cloudprovider.box.api.dto.BoxSearchCollectionPage;
import com.vallavio.cloudprovider.box.api.dto.CreateItemRequest;
import com.vallavio.cloudprovider.box.api.dto.UpdateItemRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BoxFileService {

    @GET("folders/{folder-id}?fields=type,id,etag,name,size,parent,item_collection,content_modified_at,modified_at,has_collaborations")
    Call<BoxItem> getFolder(@Path("folder-id") String folderId);

    /**
     * Asks only for type, id and name, a lighter listing for when etag, size and the other fields
     * are not needed.
     */
    @GET("folders/{folder-id}/items?limit=1000&fields=type,id,name")
    Call<BoxCollectionPage> getChildrenNano(@Path("folder-id") String folderId, @Query("offset") int offset);

    @GET("folders/{folder-id}/items?limit=1000&fields=type,id,etag,sha1,name,size,parent,content_modified_at,modified_at,has_collaborations")
    Call<BoxCollectionPage> getChildren(@Path("folder-id") String folderId, @Query("offset") int offset);

    @GET("files/{file-id}?fields=type,id,etag,sha1,name,size,parent,content_modified_at")
    Call<BoxItem> getFile(@Path("file-id") String fileId);

    @POST("folders")
    Call<BoxItem> mkdir(@Body CreateItemRequest payload);

    /**
     * recursive=true asks the server to delete the folder together with everything inside it.
     */
    @DELETE("folders/{folder-id}?recursive=true")
    Call<ResponseBody> deleteFolder(@Path("folder-id") String folderId);

    @DELETE("files/{file-id}")
    Call<ResponseBody> deleteFile(@Path("file-id") String fileId);

    @PUT("folders/{folder_id}")
    Call<BoxItem> updateFolder(@Path("folder_id") String folderId, @Body UpdateItemRequest itemToBeUpdated);

    @PUT("files/{file-id}")
    Call<BoxItem> updateFile(@Path("file-id") String itemId, @Body UpdateItemRequest itemToBeUpdated);

    @POST("files/{file-id}/copy")
    Call<BoxItem> copyFile(@Path("file-id") String itemId, @Body CreateItemRequest payload);

    /**
     * With encoded=false, Retrofit percent-encodes the query text, so callers pass it unescaped.
     */
    @GET("search?fields=type,id,etag,name,size,parent,item_collection,content_modified_at,modified_at,has_collaborations,path_collection")
    Call<BoxSearchCollectionPage> search(@Query(value = "query", encoded = false) String query);
}
