/*
 * Retrofit declarations for the main OneDrive item operations: metadata by id or by
 * folder-relative path, drive info, listing children, searching, creating folders, deleting, and
 * uploading a whole file in one PUT. Most reads name the same select field list in the URL, so
 * responses carry only those fields; listing and the first search also ask for children.
 * getChildren and the second search page through results with an OData $skiptoken query.
 */
package com.vallavio.cloudprovider.onedrive.api;

import com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive.Drive;
import com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive.OneDriveFileList;
import com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive.OneDriveItem;
import com.vallavio.cloudprovider.onedrive.api.dto.send.OneDriveCreateFolderItem;
import com.vallavio.util.network.TypedOutputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface OneDriveService {

    /**
     * Issues exactly the same request as getItem(String itemId) below.
     */
    @GET("drive/items/{item-id}?select=id,name,size,parentReference,createdDateTime,cTag,eTag,lastModifiedDateTime,webUrl,file,folder,shared")
    Call<OneDriveItem> getItemIfChanged(@Path("item-id") String itemId);

    @GET("drive/items/{item-id}?select=id,name,size,parentReference,createdDateTime,cTag,eTag,lastModifiedDateTime,webUrl,file,folder,shared")
    Call<OneDriveItem> getItem(@Path("item-id") String itemId);

    /**
     * rel-path is URL-encoded by Retrofit, so a slash in it is sent as %2F rather than as a path
     * separator.
     */
    @GET("drive/items/{parent-id}:/{rel-path}?select=id,name,size,parentReference,createdDateTime,cTag,eTag,lastModifiedDateTime,webUrl,file,folder,shared")
    Call<OneDriveItem> getItem(@Path("parent-id") String parentId,
                               @Path("rel-path") String relPath);

    @GET("drive")
    Call<Drive> getDriveInfo();

    /**
     * top=1000 caps each page at 1000 entries; pass a null skipToken for the first page, since
     * Retrofit leaves out null query values.
     */
    @GET("drive/items/{item-id}/children?top=1000&select=id,name,size,parentReference,createdDateTime,cTag,eTag,lastModifiedDateTime,webUrl,file,folder,children,shared")
    Call<OneDriveFileList> getChildren(@Path("item-id") String itemId, @Query("$skiptoken") String skipToken);

    /**
     * The search text goes inside the q='...' call in the path and is URL-encoded by Retrofit like
     * any path value.
     */
    @GET("drive/search(q='{search_text}')?top=1000&select=id,name,size,parentReference,createdDateTime,cTag,eTag,lastModifiedDateTime,webUrl,file,folder,children,shared")
    Call<OneDriveFileList> search(@Path("search_text") String searchText);

    /**
     * The caller picks the select fields; a null select or skipToken drops that query from the
     * URL.
     */
    @GET("drive/search(q='{search_text}')")
    Call<OneDriveFileList> search(@Path("search_text") String searchText, @Query("select") String select, @Query("$skiptoken") String skipToken);

    @POST("drive/items/{parent-id}/children")
    Call<OneDriveItem> mkdir(@Path("parent-id") String parentId,
                             @Body OneDriveCreateFolderItem item);

    @DELETE("drive/items/{item-id}")
    Call<ResponseBody> delete(@Path("item-id") String itemId);

    /**
     * Deletes the item found by a path under the parent, saving a separate lookup of its id.
     */
    @DELETE("drive/items/{parent-id}:/{rel-path}")
    Call<ResponseBody> delete(@Path("parent-id") String parentId,
                              @Path("rel-path") String relPath);


    /**
     * Sends the whole file body in a single PUT, addressed by parent id and file name; the body
     * comes from the TypedOutputStream.
     */
    @PUT("drive/items/{parent-id}/children/{filename}/content")
    Call<OneDriveItem> uploadFile(@Path("parent-id") String parentId,
                                  @Path("filename") String filename,
                                  @Body TypedOutputStream outputStream);

}
