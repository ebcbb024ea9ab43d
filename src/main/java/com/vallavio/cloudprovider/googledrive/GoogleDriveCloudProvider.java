/*
 * Implements the app's cloud provider contract against Drive v3 over one Retrofit client, parsing
 * every reply as org.json objects rather than typed models. Each operation builds its Retrofit
 * call inside a CallFactory, so execute can build it again after a 401 has triggered
 * refreshAccessToken. The token fields are state shared by the OkHttp interceptor, isLinked and
 * dump(). Listing goes through listChildren, which pages listQuery or listSharedDrives, and name
 * lookups through findChild list a whole folder and scan it. Uploads record their
 * TypedOutputStream in a field so that cancelUpload can flag it.
 */
package com.vallavio.cloudprovider.googledrive;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.SearchCloudFile;
import com.vallavio.config.ConfigFile;
import com.vallavio.model.FileModel;
import com.vallavio.model.FolderPolicy;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.GoogleDriveOAuthActivity;
import com.vallavio.util.L;
import com.vallavio.util.network.TypedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * Google Drive, and with the GOOGLE_TEAMDRIVE type the shared (team) drives, through the Drive v3
 * REST API. Sign-in runs through AppAuth: link() starts the authorization request, and
 * GoogleDriveOAuthActivity redeems the code and leaves the tokens in NccApplication.googleDriveBundle
 * for onResume. The folder "root" is My Drive; for team drives it lists the shared drives.
 */
public class GoogleDriveCloudProvider extends CloudProvider {

    private static final String TAG = GoogleDriveCloudProvider.class.getSimpleName();

    /**
     * Google-native documents. They have no file content of their own and are fetched as PDF.
     */
    public static final Collection<String> GOOGLE_REJECT_MIME_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "application/vnd.google-apps.document",
            "application/vnd.google-apps.presentation",
            "application/vnd.google-apps.spreadsheet",
            "application/vnd.google-apps.drawing")));

    /**
     * Drive marks folders by this MIME type; isDirectory and the shared-drive listing both rely on
     * it.
     */
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    /**
     * Base for the relative paths in DriveApi; those paths have no leading slash, so Retrofit
     * keeps the drive/v3 part when resolving them.
     */
    private static final String API_URL = "https://www.googleapis.com/drive/v3/";
    /**
     * The upload calls use this absolute URL as given instead of resolving it against API_URL.
     */
    private static final String UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3/files";
    /**
     * The auth, token and revoke endpoints below are all built on this host, and the interceptor
     * compares request hosts against it.
     */
    private static final String AUTH_HOST = "accounts.google.com";
    private static final String AUTH_ENDPOINT = "https://" + AUTH_HOST + "/o/oauth2/auth";
    private static final String TOKEN_ENDPOINT = "https://" + AUTH_HOST + "/o/oauth2/token";
    private static final String REVOKE_ENDPOINT = "https://" + AUTH_HOST + "/o/oauth2/revoke";
    private static final String SCOPE_USER_INFO = "https://www.googleapis.com/auth/userinfo.profile";

    /**
     * Fields requested for single files and list entries; revisionOf, fill and firstParent read
     * only these, so any field they need must be added here.
     */
    private static final String FILE_FIELDS = "id,name,mimeType,size,modifiedTime,md5Checksum,parents,shared";
    /**
     * Wraps the file fields for list replies and adds the page token that listQuery loops on.
     */
    private static final String LIST_FIELDS = "nextPageToken,files(" + FILE_FIELDS + ")";

    /**
     * Content type of the metadata bodies built by jsonBody; its charset makes OkHttp encode the
     * text as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    /**
     * Drive v3 calls. Every reply is read as plain JSON; the upload and token calls use absolute
     * URLs on their own hosts.
     */
    interface DriveApi {
        @GET("about")
        Call<ResponseBody> about(@Query("fields") String fields);

        /**
         * supportsAllDrives lets ids from shared drives resolve; the only caller passes true.
         */
        @GET("files/{id}")
        Call<ResponseBody> getFile(@Path("id") String id, @Query("fields") String fields, @Query("supportsAllDrives") boolean allDrives);

        /**
         * A null corpora, as personal providers pass, is left out of the URL by Retrofit; team
         * providers ask for allDrives and includeItemsFromAllDrives.
         */
        @GET("files")
        Call<ResponseBody> listFiles(@Query("q") String q, @Query("fields") String fields, @Query("pageSize") int pageSize,
                                     @Query("pageToken") String pageToken, @Query("corpora") String corpora,
                                     @Query("supportsAllDrives") boolean allDrives, @Query("includeItemsFromAllDrives") boolean includeAllDrives);

        @GET("drives")
        Call<ResponseBody> listDrives(@Query("pageSize") int pageSize, @Query("pageToken") String pageToken);

        /**
         * Streaming leaves the body unbuffered, so large files are read from the socket while they
         * are copied; a null range sends no Range header.
         */
        @Streaming
        @GET("files/{id}?alt=media")
        Call<ResponseBody> download(@Path("id") String id, @Header("Range") String range, @Query("supportsAllDrives") boolean allDrives);

        /**
         * Drive converts a native document to mimeType on its side and streams the result.
         */
        @Streaming
        @GET("files/{id}/export")
        Call<ResponseBody> export(@Path("id") String id, @Query("mimeType") String mimeType);

        @DELETE("files/{id}")
        Call<ResponseBody> delete(@Path("id") String id, @Query("supportsAllDrives") boolean allDrives);

        @POST("files")
        Call<ResponseBody> create(@Body RequestBody metadata, @Query("fields") String fields, @Query("supportsAllDrives") boolean allDrives);

        /**
         * Used to rename (metadata with a name, no parent changes) and to move (empty metadata,
         * with addParents and removeParents as comma-separated ids).
         */
        @PATCH("files/{id}")
        Call<ResponseBody> update(@Path("id") String id, @Body RequestBody metadata, @Query("addParents") String addParents,
                                  @Query("removeParents") String removeParents, @Query("fields") String fields,
                                  @Query("supportsAllDrives") boolean allDrives);

        @POST("files/{id}/copy")
        Call<ResponseBody> copy(@Path("id") String id, @Body RequestBody metadata, @Query("fields") String fields, @Query("supportsAllDrives") boolean allDrives);

        /**
         * Multipart upload: one request carrying a JSON metadata part followed by the content
         * part.
         */
        @POST(UPLOAD_URL + "?uploadType=multipart")
        Call<ResponseBody> upload(@Body RequestBody multipart, @Query("fields") String fields, @Query("supportsAllDrives") boolean allDrives);

        /**
         * Replaces only the content of an existing file; its name and parents stay as they are.
         */
        @PATCH(UPLOAD_URL + "/{id}?uploadType=media")
        Call<ResponseBody> uploadNewVersion(@Path("id") String id, @Body RequestBody media, @Query("fields") String fields, @Query("supportsAllDrives") boolean allDrives);

        /**
         * Form-encoded refresh grant, sent to the sign-in host rather than the API base.
         */
        @FormUrlEncoded
        @POST(TOKEN_ENDPOINT)
        Call<ResponseBody> refreshToken(@Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                                        @Field("refresh_token") String refreshToken, @Field("grant_type") String grantType);

        @FormUrlEncoded
        @POST(REVOKE_ENDPOINT)
        Call<ResponseBody> revokeToken(@Field("token") String token);
    }

    /**
     * Builds a fresh Call on each use; a Retrofit Call runs only once, so the retry after a token
     * refresh needs a new one.
     */
    private interface CallFactory {
        Call<ResponseBody> create();
    }

    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;

    /**
     * Null or empty means unlinked; unlink clears only this token and keeps the refresh token.
     */
    private String accessToken;
    /**
     * refreshAccessToken may replace it with a rotated token; dump writes it out with the access
     * token.
     */
    private String refreshToken;

    private DriveApi driveApi;

    /**
     * The running upload, so that cancelUpload can flag it. Only the latest upload is tracked.
     */
    private TypedOutputStream uploadOutputStream = null;

    /**
     * optString gives an empty string for a missing key, so a config without client values still
     * builds a provider.
     */
    public GoogleDriveCloudProvider(CloudProviderType cloudProviderType, JSONObject config) {
        super(cloudProviderType, config);
        clientId = config.optString("CONFIG_CLIENT_ID");
        clientSecret = config.optString("CONFIG_CLIENT_SECRET");
        redirectUri = config.optString("CONFIG_REDIRECT_URI");
        // Runs last so driveApi exists before any other method is called.
        prepareService();
    }

    /**
     * The single switch between personal and shared-drive behaviour: root listing, corpora, search
     * scope, root name and the business flag.
     */
    private boolean isTeam() {
        return getCloudProviderType() == CloudProviderType.GOOGLE_TEAMDRIVE;
    }

    /**
     * One client for every call. The interceptor reads the token field on each request, so a
     * refreshed token is used at once.
     */
    private void prepareService() {
        // A connection must open within 15 s, and each read may wait up to 20 s; a stall past that
        // raises an IOException, which surfaces as ConnectionException.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                .readTimeout(20000L, TimeUnit.MILLISECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        // The token and revoke calls go to the sign-in host without a bearer.
                        if (accessToken == null || AUTH_HOST.equals(original.url().host())) {
                            return chain.proceed(original);
                        }
                        // newBuilder keeps the method, URL and body and only sets the header,
                        // replacing any earlier Authorization value.
                        return chain.proceed(original.newBuilder().header("Authorization", "Bearer " + accessToken).build());
                    }
                })
                .build();
        // No converter is added, so every DriveApi method must return ResponseBody and take
        // RequestBody bodies, which Retrofit handles by itself.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(API_URL).client(client).build();
        driveApi = retrofit.create(DriveApi.class);
    }

    // ---- sign-in ----

    /**
     * Opens Google's consent page through AppAuth. The code comes back to GoogleDriveOAuthActivity,
     * which also receives the client secret for the token exchange.
     */
    @Override
    public void link(Activity ctx) {
        // Clears tokens left from an earlier sign-in so they cannot be taken for this one.
        NccApplication.googleDriveBundle = null;
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(Uri.parse(AUTH_ENDPOINT), Uri.parse(TOKEN_ENDPOINT));
        // Asks for Drive access plus the basic profile scope, with the authorization-code flow.
        AuthorizationRequest request = new AuthorizationRequest.Builder(serviceConfiguration, clientId, ResponseTypeValues.CODE, Uri.parse(redirectUri))
                .setScopes(GoogleDriveOAuthActivity.SCOPE_DRIVE, SCOPE_USER_INFO)
                .build();
        Intent completion = new Intent(ctx, GoogleDriveOAuthActivity.class);
        completion.putExtra("CONFIG_CLIENT_SECRET", clientSecret);
        // AppAuth adds the response to this intent, so it must stay mutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        // Using the request's hash as request code keeps separate sign-in attempts from sharing
        // one PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras when codes match.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, request.hashCode(), completion, flags);
        new AuthorizationService(ctx).performAuthorizationRequest(request, pendingIntent);
    }

    /**
     * Revoking a token ends the account's whole grant, which the other drive row of the same
     * account uses too; so only the last linked row of the account revokes it.
     */
    @Override
    public void unlink() {
        // The refresh token is revoked when present; the access token serves when none was stored.
        String token = refreshToken != null ? refreshToken : accessToken;
        // The local unlink takes effect even when the remote revoke is skipped or fails.
        accessToken = null;
        if (token == null) {
            return;
        }
        // Looks for a linked provider of the other Drive type on the same account, for example a
        // team-drive row while this is the personal one; finding one keeps the grant alive.
        for (CloudProvider other : CloudProviderFactory.getMyCloudProviders()) {
            if (other.getCloudProviderType() != getCloudProviderType() && other instanceof GoogleDriveCloudProvider
                    && getAccountId().equals(other.getAccountId()) && other.isLinked()) {
                return;
            }
        }
        // Asynchronous: unlink returns before the reply arrives, and the result is only logged.
        driveApi.revokeToken(token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                L.i(TAG, "Google Drive account fully unlinked");
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                L.i(TAG, "Failed to fully unlink Google Drive account");
            }
        });
    }

    @Override
    public boolean isLinked() {
        // Only the access token counts; a refresh token alone does not make the provider linked.
        return !TextUtils.isEmpty(accessToken);
    }

    /**
     * Takes the tokens GoogleDriveOAuthActivity left in the bundle ("accessToken",
     * "refreshToken"). The bundle is consumed, so a later resume does not link again.
     */
    @Override
    public void onResume(Bundle extras) {
        // Any bundle without an access token, including a null bundle, reports a failed link; the
        // refresh token may still be null on success.
        if (extras != null && extras.getString("accessToken") != null) {
            accessToken = extras.getString("accessToken");
            refreshToken = extras.getString("refreshToken");
            NccApplication.googleDriveBundle = null;
            if (mOnLinkListener != null) {
                mOnLinkListener.onLinkSuccessful();
            }
        } else {
            if (mOnLinkListener != null) {
                mOnLinkListener.onLinkFailed();
            }
        }
    }

    /**
     * The account id is the user's Drive permission id, which stays the same across sign-ins.
     */
    @Override
    public void onLinkSuccessful() throws ConnectionException, CloudStorageException {
        JSONObject user = getAboutUser();
        setAccountId(user.optString("permissionId"));
        setDisplayName(user.optString("displayName"));
        setEmail(user.optString("emailAddress"));
        // isBusinessAccountInternal depends only on the provider type, so it needs no further
        // request.
        setBusinessAccount(isBusinessAccountInternal());
    }

    private JSONObject getAboutUser() throws ConnectionException, GoogleDriveCloudException {
        JSONObject about = executeJson(new CallFactory() {
            @Override
            public Call<ResponseBody> create() {
                // Partial-response field mask: Drive returns only these three user fields.
                return driveApi.about("user(displayName,emailAddress,permissionId)");
            }
        });
        JSONObject user = about.optJSONObject("user");
        if (user == null) {
            throw new GoogleDriveCloudException("No user in the about reply");
        }
        return user;
    }

    /**
     * Tokens the company server holds for a Drive account ("provider_uid", "access_token",
     * "refresh_token"). They are handed to the linked provider of that account, which is saved
     * with them; nothing happens when that account is not linked here.
     */
    public void getTokensFromServer(JSONObject token) {
        // optString yields "" for a missing uid and the explicit null default for a missing token,
        // so isEmpty catches both.
        String uid = token.optString("provider_uid");
        String serverAccessToken = token.optString("access_token", null);
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(serverAccessToken)) {
            return;
        }
        String serverRefreshToken = token.optString("refresh_token", null);
        // Looked up by type name and account id, so the tokens reach that stored instance, which
        // may be a different object from this one.
        CloudProvider linked = CloudProviderFactory.getCloudProvider(getCloudProviderType().name(), uid);
        if (linked instanceof GoogleDriveCloudProvider) {
            GoogleDriveCloudProvider provider = (GoogleDriveCloudProvider) linked;
            provider.accessToken = serverAccessToken;
            // A reply without a refresh token keeps the one already held.
            if (!TextUtils.isEmpty(serverRefreshToken)) {
                provider.refreshToken = serverRefreshToken;
            }
            CloudProviderFactory.updateMyCloudProvider(provider);
        }
    }

    /**
     * Redeems the refresh token. The new token pair is saved with the provider so it outlives the
     * process. Failure means the user must link again (1041).
     */
    private synchronized void refreshAccessToken() throws ConnectionException, GoogleDriveCloudException {
        // Without a refresh token, no request is made and the error is thrown at once.
        if (TextUtils.isEmpty(refreshToken)) {
            throw new GoogleDriveCloudException(1041);
        }
        try {
            // Runs synchronously on the caller's thread; synchronized makes concurrent refreshes
            // run one after another.
            Response<ResponseBody> response = driveApi.refreshToken(clientId, clientSecret, refreshToken, "refresh_token").execute();
            if (!response.isSuccessful() || response.body() == null) {
                throw new GoogleDriveCloudException(1041);
            }
            JSONObject json = new JSONObject(response.body().string());
            accessToken = json.getString("access_token");
            // The default keeps the stored refresh token when the reply has none.
            refreshToken = json.optString("refresh_token", refreshToken);
            // Saving is skipped while no storage instance exists or while the account id is still
            // empty.
            if (LocalStorage.getInstance() != null && !TextUtils.isEmpty(getAccountId())) {
                LocalStorage.getInstance().saveOrUpdateCloudProvider(dump());
            }
        } catch (IOException e) {
            throw new ConnectionException(e);
        } catch (JSONException e) {
            // A reply without access_token, or one that is not JSON, ends up here.
            throw new GoogleDriveCloudException(1041);
        }
    }

    // ---- request plumbing ----

    private Response<ResponseBody> execute(CallFactory factory) throws ConnectionException, GoogleDriveCloudException {
        return execute(factory, true);
    }

    /**
     * Runs the call; with retry, a 401 refreshes the token and runs it once more. 404 throws with
     * that code, any other failure with 303.
     */
    private Response<ResponseBody> execute(CallFactory factory, boolean retry) throws ConnectionException, GoogleDriveCloudException {
        // At most two passes: attempt 0 may refresh the token and loop, and attempt 1 throws on
        // any failure.
        for (int attempt = 0; ; attempt++) {
            Response<ResponseBody> response;
            try {
                response = factory.create().execute();
            } catch (IOException e) {
                throw new ConnectionException(e);
            }
            if (response.isSuccessful()) {
                return response;
            }
            int code = response.code();
            // The error body is closed at once so its connection is released; its text is never
            // read.
            if (response.errorBody() != null) {
                response.errorBody().close();
            }
            // Example: an expired token gives 401, refreshAccessToken sets a new accessToken, and
            // the next pass builds a new call that the interceptor signs with it.
            if (code == 401 && attempt == 0 && retry) {
                refreshAccessToken();
            } else if (code == 401) {
                throw new GoogleDriveCloudException(1041);
            } else if (code == 404) {
                throw new GoogleDriveCloudException(404);
            } else {
                throw new GoogleDriveCloudException(303);
            }
        }
    }

    private JSONObject executeJson(CallFactory factory) throws ConnectionException, GoogleDriveCloudException {
        return executeJson(factory, true);
    }

    private JSONObject executeJson(CallFactory factory, boolean retry) throws ConnectionException, GoogleDriveCloudException {
        // body.string() reads the whole reply into memory and closes it, so this path suits
        // metadata, not file content.
        Response<ResponseBody> response = execute(factory, retry);
        try {
            ResponseBody body = response.body();
            // A success with no body, such as 204, reads as an empty object.
            return body == null ? new JSONObject() : new JSONObject(body.string());
        } catch (IOException e) {
            throw new ConnectionException(e);
        } catch (JSONException e) {
            throw new GoogleDriveCloudException("Unreadable reply", e);
        }
    }

    private static RequestBody jsonBody(JSONObject json) {
        return RequestBody.create(JSON, json.toString());
    }

    private JSONObject getDriveFile(final String fileId) throws ConnectionException, GoogleDriveCloudException {
        return executeJson(new CallFactory() {
            @Override
            public Call<ResponseBody> create() {
                // Always asks with supportsAllDrives, so ids inside shared drives work for both
                // provider types.
                return driveApi.getFile(fileId, FILE_FIELDS, true);
            }
        });
    }

    /**
     * All children of a folder (every page), trashed ones left out. For team drives the root
     * "children" are the shared drives themselves, as folders.
     */
    private List<JSONObject> listChildren(String folderId) throws ConnectionException, GoogleDriveCloudException {
        // The team-drive root holds no files of its own; its children are the shared drives.
        if (isTeam() && getRootFileId().equals(folderId)) {
            return listSharedDrives();
        }
        // Single quotes in the id are escaped because the id sits inside a quoted query literal;
        // for example, id abc gives 'abc' in parents and trashed = false.
        final String q = "'" + folderId.replace("'", "\\'") + "' in parents and trashed = false";
        return listQuery(q);
    }

    private List<JSONObject> listQuery(final String q) throws ConnectionException, GoogleDriveCloudException {
        List<JSONObject> result = new ArrayList<>();
        String pageToken = null;
        do {
            // Copied into a final local so the anonymous CallFactory can capture it; a retry
            // rebuilds the call with this same page token.
            final String token = pageToken;
            JSONObject page = executeJson(new CallFactory() {
                @Override
                public Call<ResponseBody> create() {
                    // Up to 1000 entries per page; team providers search all drives, while
                    // personal ones leave corpora out.
                    return driveApi.listFiles(q, LIST_FIELDS, 1000, token, isTeam() ? "allDrives" : null, true, isTeam());
                }
            });
            JSONArray files = page.optJSONArray("files");
            if (files != null) {
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.optJSONObject(i);
                    if (file != null) {
                        result.add(file);
                    }
                }
            }
            // A missing nextPageToken gives null and ends the loop; for example, 2500 children
            // take at least three requests.
            pageToken = page.optString("nextPageToken", null);
        } while (!TextUtils.isEmpty(pageToken));
        return result;
    }

    private List<JSONObject> listSharedDrives() throws ConnectionException, GoogleDriveCloudException {
        List<JSONObject> result = new ArrayList<>();
        String pageToken = null;
        do {
            final String token = pageToken;
            JSONObject page = executeJson(new CallFactory() {
                @Override
                public Call<ResponseBody> create() {
                    // Shared drives are paged 100 at a time, without the file field mask.
                    return driveApi.listDrives(100, token);
                }
            });
            JSONArray drives = page.optJSONArray("drives");
            if (drives != null) {
                for (int i = 0; i < drives.length(); i++) {
                    JSONObject drive = drives.optJSONObject(i);
                    if (drive != null) {
                        try {
                            // A shared drive is the root folder of its own tree.
                            drive.put("mimeType", FOLDER_MIME_TYPE);
                            // Marked shared so that fill sets the shared flag on each shared
                            // drive.
                            drive.put("shared", true);
                        } catch (JSONException ignore) {
                        }
                        result.add(drive);
                    }
                }
            }
            pageToken = page.optString("nextPageToken", null);
        } while (!TextUtils.isEmpty(pageToken));
        return result;
    }

    /**
     * The first child with exactly this name, a folder when folder is true and a file otherwise.
     */
    private JSONObject findChild(String parentId, String name, boolean folder) throws ConnectionException, GoogleDriveCloudException {
        // Lists the whole folder, every page, and then scans it, so the cost grows with the folder
        // size; Drive allows duplicate names, and the first match in list order wins.
        for (JSONObject child : listChildren(parentId)) {
            // The folder flag keeps a file and a folder of the same name apart.
            if (name.equals(child.optString("name")) && folder == isDirectory(child)) {
                return child;
            }
        }
        return null;
    }

    private static boolean isDirectory(JSONObject file) {
        return FOLDER_MIME_TYPE.equals(file.optString("mimeType"));
    }

    /**
     * The revision of a file: its MD5 when Drive stores content, otherwise (native documents,
     * folders) its modification time.
     */
    private static String revisionOf(JSONObject file) {
        // The null default makes an absent checksum empty, which sends the lookup on to
        // modifiedTime; a missing time gives "".
        String md5 = file.optString("md5Checksum", null);
        return !TextUtils.isEmpty(md5) ? md5 : file.optString("modifiedTime", "");
    }

    private CloudFile entryToCloudFile(JSONObject entry) {
        if (entry == null) {
            return null;
        }
        String id = entry.optString("id");
        CloudFile cloudFile = new CloudFile(id);
        fill(cloudFile, entry);
        return cloudFile;
    }

    private void fill(CloudFile cloudFile, JSONObject entry) {
        cloudFile.setName(entry.optString("name"));
        cloudFile.setFileId(entry.optString("id"));
        // Stays false when Drive omits the field.
        cloudFile.shared = entry.optBoolean("shared", false);
        cloudFile.setProviderType(getCloudProviderType().name());
        cloudFile.setAccountId(getAccountId());
        cloudFile.setDirectory(isDirectory(entry));
        // An absent size, as for folders, gives 0.
        cloudFile.setSize(entry.optLong("size", 0L));
        cloudFile.mimeType = entry.optString("mimeType", "");
        cloudFile.setHash(revisionOf(entry));
        String modified = entry.optString("modifiedTime", null);
        if (!TextUtils.isEmpty(modified)) {
            // Joda parses the ISO-8601 time Drive returns; without a time, the last-modified value
            // is left as it was.
            cloudFile.setLastModified(new DateTime(modified));
        }
    }

    private static String firstParent(JSONObject entry) {
        JSONArray parents = entry.optJSONArray("parents");
        // Null when the list is missing or empty; getParentCloudFile and search follow only this
        // first parent.
        return parents == null || parents.length() == 0 ? null : parents.optString(0, null);
    }

    private void copyStream(InputStream in, OutputStream out, long total, OnFileProgressListener listener) throws IOException {
        // Reports after each chunk of up to 8 KiB; for example, a 20000-byte file gives progress
        // 8192, 16384 and 20000. Neither stream is closed here.
        byte[] buffer = new byte[8192];
        long progress = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            progress += n;
            if (listener != null) {
                listener.onProgress(progress, total);
            }
        }
    }

    // ---- files ----

    @Override
    public CloudFile getFiles(CloudFile cloudFile) throws CloudStorageException, ConnectionException {
        String folderId = cloudFile.getFileId();
        boolean isRoot = getRootFileId().equals(folderId);
        // The root alias is not fetched; other folders are fetched for the modification time used
        // as their hash below.
        JSONObject folder = isRoot ? null : getDriveFile(folderId);
        List<JSONObject> children = listChildren(folderId);

        boolean isEncrypted = false;
        List<CloudFile> cloudFiles = new ArrayList<>(children.size());
        cloudFile.containsOfflineFile = false;
        for (JSONObject child : children) {
            CloudFile cf = entryToCloudFile(child);
            cf.setParentId(cloudFile.getId());
            createCloudPath(cf, cloudFile);
            // Config files are kept out of the visible children; the branches below only record
            // what they imply.
            if (!ConfigFile.isConfigFile(cf.getName())) {
                cloudFiles.add(cf);
            } else if (!isRoot && (".nCryptedBox".equalsIgnoreCase(cf.getName()) || ".vallaVio".equalsIgnoreCase(cf.getName()))) {
                isEncrypted = true;
            } else if (".offline".equalsIgnoreCase(cf.getName())) {
                cloudFile.containsOfflineFile = true;
            }
        }
        // The root changes hash on every listing so it is always refreshed; other folders use
        // their modification time.
        cloudFile.setHash(isRoot ? String.valueOf(System.currentTimeMillis()) : folder.optString("modifiedTime", ""));
        cloudFile.setChildren(cloudFiles);
        cloudFile.setDirectory(true);
        // The policy is read only for encrypted folders; a failure is logged and leaves the policy
        // null, so the listing still returns.
        if (isEncrypted) {
            String policy = null;
            try {
                // Lists the folder once or twice more through findChild to locate the policy file.
                policy = getNCryptedBoxFileContent(folderId);
            } catch (Exception e) {
                L.e(TAG, e);
            }
            cloudFile.getProperties().setPolicy(policy);
        }
        return cloudFile;
    }

    @Override
    public CloudFile getFile(String fileId) throws CloudStorageException, ConnectionException {
        return entryToCloudFile(getDriveFile(fileId));
    }

    /**
     * Reads the last 5000 bytes; everything from the first "<zipcipher" on is the file's policy.
     */
    @Override
    public CloudFile getFileComment(final String fileId) throws CloudStorageException, ConnectionException {
        CloudFile cloudFile = getFile(fileId);
        // Folders and native documents have no byte content to take a range of, so they return
        // without a policy.
        if (cloudFile.isDirectory() || GOOGLE_REJECT_MIME_TYPES.contains(cloudFile.mimeType)) {
            return cloudFile;
        }
        long size = cloudFile.getSize();
        // Example: size 12000 gives "bytes=7000-", the last 5000 bytes; size 3000 gives
        // "bytes=0-", the whole file.
        final String range = "bytes=" + (size <= 5000L ? 0 : size - 5000L) + "-";
        Response<ResponseBody> response = execute(new CallFactory() {
            @Override
            public Call<ResponseBody> create() {
                return driveApi.download(fileId, range, true);
            }
        });
        String comment;
        try {
            // The tail is read into memory as text before the marker is searched.
            comment = response.body() == null ? "" : response.body().string();
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
        int marker = comment.indexOf("<zipcipher");
        if (marker > -1) {
            cloudFile.getProperties().setPolicy(comment.substring(marker));
            cloudFile.setNCryptedBox(true);
        }
        return cloudFile;
    }

    /**
     * The folder's policy: ".vallaVio/policy.ncc", or the older ".nCryptedBox" file. Null when
     * there is neither.
     */
    @Override
    public String getNCryptedBoxFileContent(String fileId) throws CloudStorageException, ConnectionException {
        JSONObject policyFile = null;
        // The newer location wins; the older file in the folder itself is looked for only when the
        // newer one is missing.
        JSONObject policyFolder = findChild(fileId, ".vallaVio", true);
        if (policyFolder != null) {
            policyFile = findChild(policyFolder.optString("id"), "policy.ncc", false);
        }
        if (policyFile == null) {
            policyFile = findChild(fileId, ".nCryptedBox", false);
        }
        if (policyFile == null) {
            return null;
        }
        final String policyId = policyFile.optString("id");
        Response<ResponseBody> response = execute(new CallFactory() {
            @Override
            public Call<ResponseBody> create() {
                // A null range downloads the whole policy file.
                return driveApi.download(policyId, null, true);
            }
        });
        try {
            return response.body() == null ? "" : response.body().string();
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Writes the content to the stream, which is closed afterwards, and returns the file's
     * revision. Native documents are written as PDF.
     */
    @Override
    public String downloadFile(final String fileId, OutputStream outputStream, OnFileProgressListener onFileDownloadProgressListener) throws CloudStorageException, ConnectionException {
        final JSONObject entry = getDriveFile(fileId);
        // Native documents have no bytes to download, so they go through export as PDF; everything
        // else goes through alt=media.
        final boolean isNative = GOOGLE_REJECT_MIME_TYPES.contains(entry.optString("mimeType"));
        Response<ResponseBody> response = execute(new CallFactory() {
            @Override
            public Call<ResponseBody> create() {
                return isNative ? driveApi.export(fileId, "application/pdf") : driveApi.download(fileId, null, true);
            }
        });
        ResponseBody body = response.body();
        try {
            if (body != null) {
                // The progress total for exports is the reply's length, which is -1 when the
                // server sends none; downloads use the stored size and fall back to the reply
                // length.
                copyStream(body.byteStream(), outputStream, isNative ? body.contentLength() : entry.optLong("size", body.contentLength()), onFileDownloadProgressListener);
            }
        } catch (IOException e) {
            throw new ConnectionException(e);
        } finally {
            // Both streams are closed even on failure; a close error on the output is ignored so
            // it cannot replace the result.
            if (body != null) {
                body.close();
            }
            try {
                outputStream.close();
            } catch (IOException ignore) {
            }
        }
        // The revision comes from the metadata fetched before the download, not from the content
        // just written.
        return revisionOf(entry);
    }

    /**
     * Native documents are converted by Drive into the given type; the stream is left open.
     */
    @Override
    public void exportFile(final String fileId, final String mimeType, OutputStream outputStream, OnFileProgressListener onFileProgressListener) throws CloudStorageException, ConnectionException {
        Response<ResponseBody> response = execute(new CallFactory() {
            @Override
            public Call<ResponseBody> create() {
                return driveApi.export(fileId, mimeType);
            }
        });
        ResponseBody body = response.body();
        if (body == null) {
            // An empty reply writes nothing and reports no progress.
            return;
        }
        try {
            copyStream(body.byteStream(), outputStream, body.contentLength(), onFileProgressListener);
        } catch (IOException e) {
            throw new ConnectionException(e);
        } finally {
            body.close();
        }
    }

    @Override
    public InputStream getFileInputStream(final String fileId) throws CloudStorageException, ConnectionException {
        Response<ResponseBody> response = execute(new CallFactory() {
            @Override
            public Call<ResponseBody> create() {
                return driveApi.download(fileId, null, true);
            }
        });
        // The caller owns the returned stream and must close it to release the connection; a read
        // error after this point is not retried.
        return response.body() == null ? null : response.body().byteStream();
    }

    @Override
    public CloudFile getParentCloudFile(String fileId) throws CloudStorageException, ConnectionException {
        // Two requests: one for the file's parents and one for the parent itself.
        String parentId = firstParent(getDriveFile(fileId));
        if (parentId == null) {
            return null;
        }
        CloudFile parent = getFile(parentId);
        // Marked as a folder whatever MIME type the reply carried.
        parent.setDirectory(true);
        return parent;
    }

    @Override
    public void delete(final String fileId) throws CloudStorageException, ConnectionException {
        ResponseBody body = execute(new CallFactory() {
            @Override
            public Call<ResponseBody> create() {
                // Drive's files.delete removes the item without moving it to the trash.
                return driveApi.delete(fileId, true);
            }
        }).body();
        // Drive answers 204, which has no body.
        if (body != null) {
            // Closing the body releases the connection when a body does come back.
            body.close();
        }
    }

    /**
     * Deletes the first file with exactly this name in the folder; nothing when there is none.
     */
    @Override
    public void delete(String parentFileId, String fileName) throws CloudStorageException, ConnectionException {
        JSONObject file = findChild(parentFileId, fileName, false);
        if (file != null) {
            delete(file.optString("id"));
        }
    }

    @Override
    public void deleteFolder(String fileId) throws CloudStorageException, ConnectionException {
        // Folders use the same call as files.
        delete(fileId);
    }

    @Override
    public void deletePolicy(String fileId) throws CloudStorageException, ConnectionException {
        // Removes the policy from both locations; the policy subfolder itself stays in place.
        JSONObject policyFolder = findChild(fileId, ".vallaVio", true);
        if (policyFolder != null) {
            delete(policyFolder.optString("id"), "policy.ncc");
        }
        delete(fileId, ".nCryptedBox");
    }

    /**
     * The current revision; it is also written into the file's hash.
     */
    @Override
    public String getFileRevision(CloudFile cloudFile) throws ConnectionException, CloudStorageException {
        JSONObject entry = getDriveFile(cloudFile.getFileId());
        String revision = revisionOf(entry);
        cloudFile.setHash(revision);
        // The size falls back to the current value when Drive sends none, as for native documents.
        cloudFile.setSize(entry.optLong("size", cloudFile.getSize()));
        return revision;
    }

    @Override
    public long getFileSize(String fileId) throws ConnectionException, CloudStorageException {
        return getDriveFile(fileId).optLong("size", 0L);
    }

    @Override
    public CloudFile mkdir(String parentFileId, String folderName) throws CloudStorageException, ConnectionException {
        final JSONObject metadata = new JSONObject();
        try {
            metadata.put("name", folderName);
            metadata.put("mimeType", FOLDER_MIME_TYPE);
            // Drive v3 takes parents as an array; only the given parent is set.
            metadata.put("parents", new JSONArray().put(parentFileId));
        } catch (JSONException e) {
            throw new GoogleDriveCloudException("Cannot build request", e);
        }
        // The name is not checked first, so two calls make two folders of the same name; the reply
        // carries FILE_FIELDS, so the new folder comes back with its id and time.
        return entryToCloudFile(executeJson(new CallFactory() {
            @Override
            public Call<ResponseBody> create() {
                return driveApi.create(jsonBody(metadata), FILE_FIELDS, true);
            }
        }));
    }

    /**
     * The policy goes into the folder's ".vallaVio" subfolder (made on first use), the readme
     * beside it into the folder itself. Existing files get a new version.
     */
    @Override
    public void uploadPolicyFiles(String cloudParentFileId, InputStream policyInputStream, long policyLength, InputStream readMeInputStream, long readMeLength) throws CloudStorageException, ConnectionException {
        JSONObject policyFolder = findChild(cloudParentFileId, ".vallaVio", true);
        String policyFolderId = policyFolder != null ? policyFolder.optString("id") : mkdir(cloudParentFileId, ".vallaVio").getFileId();
        // Both files go through upload, so an existing file of the same name gets a new version,
        // and no progress is reported.
        upload(policyFolderId, "policy.ncc", policyInputStream, policyLength, "text/xml", null);
        upload(cloudParentFileId, "- vallaVio Readme -.htm", readMeInputStream, readMeLength, "text/html", null);
    }

    /**
     * Moves the item into the target folder, out of all its current parents.
     */
    @Override
    public CloudFile move(final String fileIdFrom, final String fileIdTo) throws CloudStorageException, ConnectionException {
        // The current parents are fetched first because Drive's update needs the ids it should
        // remove.
        JSONArray parents = getDriveFile(fileIdFrom).optJSONArray("parents");
        StringBuilder oldParents = new StringBuilder();
        // Example: parents [a, b] become "a,b"; with no parents, removeParents stays null, and
        // Retrofit drops it from the URL.
        for (int i = 0; parents != null && i < parents.length(); i++) {
            if (oldParents.length() > 0) {
                oldParents.append(',');
            }
            oldParents.append(parents.optString(i));
        }
        final String removeParents = oldParents.length() > 0 ? oldParents.toString() : null;
        return entryToCloudFile(executeJson(new CallFactory() {
            @Override
            public Call<ResponseBody> create() {
                // Empty metadata means only the parent lists change; the body is rebuilt each time
                // the call is created.
                return driveApi.update(fileIdFrom, jsonBody(new JSONObject()), fileIdTo, removeParents, FILE_FIELDS, true);
            }
        }));
    }

    @Override
    public CloudFile rename(final CloudFile cloudFile, String newName) throws CloudStorageException, ConnectionException {
        final JSONObject metadata = new JSONObject();
        try {
            metadata.put("name", newName);
        } catch (JSONException e) {
            throw new GoogleDriveCloudException("Cannot build request", e);
        }
        return entryToCloudFile(executeJson(new CallFactory() {
            @Override
            public Call<ResponseBody> create() {
                // There is no parent change, so both parent arguments are null and left out of the
                // URL.
                return driveApi.update(cloudFile.getFileId(), jsonBody(metadata), null, null, FILE_FIELDS, true);
            }
        }));
    }

    @Override
    public CloudFile copy(final String fileIdFrom, String fileIdToParent, String name) throws CloudStorageException, ConnectionException {
        final JSONObject metadata = new JSONObject();
        try {
            metadata.put("name", name);
            // Drive copies the item on its side into the given parent under the new name; no
            // content passes through this device.
            metadata.put("parents", new JSONArray().put(fileIdToParent));
        } catch (JSONException e) {
            throw new GoogleDriveCloudException("Cannot build request", e);
        }
        return entryToCloudFile(executeJson(new CallFactory() {
            @Override
            public Call<ResponseBody> create() {
                return driveApi.copy(fileIdFrom, jsonBody(metadata), FILE_FIELDS, true);
            }
        }));
    }

    @Override
    public CloudFile copy(String fileIdFrom, CloudProvider providerFrom, String fileIdToParent, String name) throws CloudStorageException, ConnectionException {
        // The content flows through this device: the source's stream becomes the upload body, and
        // an existing file of the same name gets a new version.
        InputStream inputStream = providerFrom.getFileInputStream(fileIdFrom);
        long length = providerFrom.getFileSize(fileIdFrom);
        return upload(fileIdToParent, name, inputStream, length, "application/octet-stream", null);
    }

    @Override
    public CloudFile startUpload(String cloudParentFileId, String name, InputStream inputStream, long length, String parentRev, OnFileProgressListener onFileUploadProgressListener) throws CloudStorageException, ConnectionException {
        // Uploads as generic binary data and reports progress to the given listener.
        return upload(cloudParentFileId, name, inputStream, length, "application/octet-stream", onFileUploadProgressListener);
    }

    /**
     * Uploads a new version when the folder already has a file of this name, otherwise a new file
     * (metadata and content in one multipart request). The lookup before it refreshes an expired
     * token; the upload itself is sent once, since its stream cannot be read twice. After a
     * cancel the new file is removed and null returned.
     */
    private CloudFile upload(String parentId, String name, InputStream inputStream, long length, String contentType, OnFileProgressListener listener) throws CloudStorageException, ConnectionException {
        JSONObject existing = findChild(parentId, name, false);
        // The same body serves both the new-version and the new-file paths, and carries the
        // isCanceled flag that cancelUpload sets.
        final TypedOutputStream media = new TypedOutputStream(inputStream, contentType, length, listener);
        uploadOutputStream = media;
        Call<ResponseBody> call;
        if (existing != null) {
            call = driveApi.uploadNewVersion(existing.optString("id"), media, FILE_FIELDS, true);
        } else {
            JSONObject metadata = new JSONObject();
            try {
                metadata.put("name", name);
                metadata.put("parents", new JSONArray().put(parentId));
            } catch (JSONException e) {
                throw new GoogleDriveCloudException("Cannot build request", e);
            }
            // multipart/related with the metadata part first and the content second.
            RequestBody multipart = new MultipartBody.Builder()
                    .setType(MediaType.parse("multipart/related"))
                    .addPart(jsonBody(metadata))
                    .addPart(media)
                    .build();
            call = driveApi.upload(multipart, FILE_FIELDS, true);
        }
        // The call is built once outside the factory, and returning that same call means it can
        // run only once, which is why retry is off below.
        final Call<ResponseBody> uploadCall = call;
        JSONObject created;
        try {
            created = executeJson(new CallFactory() {
                @Override
                public Call<ResponseBody> create() {
                    return uploadCall;
                }
            }, false);
        } finally {
            // Cleared even on failure so that cancelUpload cannot flag a finished upload.
            uploadOutputStream = null;
        }
        if (media.isCanceled) {
            // A cancelled new file is deleted again; a cancelled new version of an existing file
            // is not rolled back.
            if (existing == null && created.has("id")) {
                try {
                    delete(created.optString("id"));
                } catch (CloudStorageException e) {
                    // Deletion failures of the storage kind are only logged; a ConnectionException
                    // still propagates.
                    L.e(TAG, e);
                }
            }
            return null;
        }
        return entryToCloudFile(created);
    }

    /**
     * Only flags the running upload; the upload notices it when its request returns.
     */
    @Override
    public void cancelUpload() {
        TypedOutputStream media = uploadOutputStream;
        if (media != null) {
            media.isCanceled = true;
        }
    }

    /**
     * Any failure, including a network error, reads as false.
     */
    @Override
    public boolean fileIDExists(String fileId) {
        try {
            getDriveFile(fileId);
            return true;
        } catch (ConnectionException | GoogleDriveCloudException e) {
            L.e(TAG, e);
            return false;
        }
    }

    @Override
    public boolean isFileExists(String parentFileId, String fileName) throws CloudStorageException, ConnectionException {
        return findChild(parentFileId, fileName, false) != null;
    }

    @Override
    public boolean isFolderExists(String parentFileId, String folderName) throws CloudStorageException, ConnectionException {
        return findChild(parentFileId, folderName, true) != null;
    }

    /**
     * Breadth-first walk below the folder, which itself is not returned. Files carry their
     * folder's policy; shared folders are linked as the files' parent model. Progress reports the
     * running byte total and file count after each folder.
     */
    @Override
    public ArrayList<FileModel> getRecursiveFiles(String rootCloudFileId, AtomicBoolean userCanceledFlag, OnFileProgressListener onFileProgressListener, Context ctx) throws CloudStorageException, ConnectionException {
        // Queue of folder ids still to list; each is taken once, in breadth-first order.
        Queue<String> queue = new LinkedList<>();
        ArrayList<FileModel> resultFiles = new ArrayList<>();
        queue.add(rootCloudFileId);
        int totalFilesCount = 0;
        long totalFilesSize = 0;
        boolean root = true;
        // Cancelling is checked only between folders, so a folder already started is finished
        // first.
        while (!queue.isEmpty() && !userCanceledFlag.get()) {
            String folderId = queue.poll();
            List<JSONObject> children = listChildren(folderId);
            // Folders are built with 1 as the last argument and files with 0; the shared bit 2 and
            // the encrypted bit 4 are ORed into type below.
            FileModel folderModel = new FileModel(folderId, 0L, 1);
            // Looked up once per folder and shared by every file listed in it.
            FolderPolicy policy = getPolicyForFolder(folderId, ctx);
            folderModel.policy = policy;
            // Every folder except the starting one costs an extra request for its name and shared
            // flag.
            if (!root) {
                JSONObject folder = getDriveFile(folderId);
                folderModel.name = folder.optString("name");
                if (folder.optBoolean("shared", false)) {
                    folderModel.type |= 2;   // shared flag
                }
                resultFiles.add(folderModel);
            }
            for (JSONObject child : children) {
                String name = child.optString("name");
                if (isDirectory(child)) {
                    // The policy subfolder is not walked into; it only marks its parent as
                    // encrypted.
                    if (".vallaVio".equals(name)) {
                        folderModel.type |= 4;   // encrypted flag
                    } else {
                        queue.offer(child.optString("id"));
                    }
                } else if (ConfigFile.isConfigFile(name)) {
                    if (".nCryptedBox".equals(name)) {
                        folderModel.type |= 4;   // encrypted flag
                    }
                } else {
                    long size = child.optLong("size", 0L);
                    FileModel model = new FileModel(child.optString("id"), size, 0);
                    model.policy = policy;
                    model.name = name;
                    if (folderModel.isShared()) {
                        model.parentModel = folderModel;
                    }
                    resultFiles.add(model);
                    totalFilesCount++;
                    totalFilesSize += size;
                }
            }
            if (onFileProgressListener != null) {
                // Example: after a folder with files of 100 and 250 bytes, following 3 earlier
                // files totalling 1000 bytes, the listener gets (1350, 5).
                onFileProgressListener.onProgress(totalFilesSize, totalFilesCount);
            }
            root = false;
        }
        return resultFiles;
    }

    /**
     * Name search below the folder fileId. Each hit's path is the chain of folder names between
     * fileId and the hit, e.g. "/A/B/". Config files and hits outside the folder are left out; a
     * cancel returns the hits found so far.
     */
    @Override
    public ArrayList<SearchCloudFile> search(String fileId, String rootFolderId, String filter) {
        ArrayList<SearchCloudFile> result = new ArrayList<>();
        try {
            // Parents are real ids, so the "root" alias is resolved first. For team drives the
            // root stands for all shared drives, and any hit counts.
            boolean anywhere = isTeam() && getRootFileId().equals(fileId);
            String folderId = getRootFileId().equals(fileId) && !isTeam() ? getDriveFile(fileId).optString("id") : fileId;
            // Backslashes are escaped before quotes so that the added escapes are not doubled; for
            // example, the filter it's gives name contains 'it\'s'.
            String q = "name contains '" + filter.replace("\\", "\\\\").replace("'", "\\'") + "' and trashed = false";
            // Cache of fetched folders by id, shared by all hits, so a parent chain common to many
            // hits is fetched only once.
            Map<String, JSONObject> folders = new HashMap<>();
            for (JSONObject hit : listQuery(q)) {
                if (cancelSearchProcess) {
                    break;
                }
                String name = hit.optString("name");
                // Keeps only names that contain the filter anywhere, ignoring case, and drops
                // config files.
                if (ConfigFile.isConfigFile(name) || !name.toLowerCase().contains(filter.toLowerCase())) {
                    continue;
                }
                String parentId = firstParent(hit);
                String path = "/";
                JSONObject directParent = null;
                boolean found = false;
                // Walks up through first parents until the search folder is reached or the chain
                // ends; names are prepended, so B and then A give "/A/B/".
                while (parentId != null && !cancelSearchProcess) {
                    JSONObject parent = folders.get(parentId);
                    if (parent == null) {
                        parent = getDriveFile(parentId);
                        folders.put(parentId, parent);
                    }
                    if (directParent == null) {
                        directParent = parent;
                    }
                    // Both ids are compared because folderId may still be an alias while the
                    // fetched entry carries the real id.
                    if (parentId.equals(folderId) || parent.optString("id").equals(folderId)) {
                        found = true;
                        break;
                    }
                    path = "/" + parent.optString("name") + path;
                    parentId = firstParent(parent);
                }
                // On team drives, a chain that runs out without a cancel counts as a hit under the
                // root.
                if (anywhere && parentId == null) {
                    found = true;
                }
                // A hit with no parent leaves directParent null and is dropped.
                if (!found || directParent == null) {
                    continue;
                }
                SearchCloudFile searchCloudFile = new SearchCloudFile(hit.optString("id"));
                fill(searchCloudFile, hit);
                // ".zip" is cut out wherever it appears in the path, so "/X.zip/Y/" becomes
                // "/X/Y/".
                searchCloudFile.searchPath = path.replace(".zip", "");
                CloudFile parentFolder = entryToCloudFile(directParent);
                parentFolder.setDirectory(true);
                searchCloudFile.parentFolderID = parentFolder.getFileId();
                searchCloudFile.parentFolderName = parentFolder.getName();
                searchCloudFile.parentFolder = parentFolder;
                result.add(searchCloudFile);
            }
        } catch (ConnectionException | GoogleDriveCloudException e) {
            L.e(TAG, e);
        }
        return result;
    }

    @Override
    public String getRootFileId() {
        // Drive's alias for the user's root folder; Utils.getFilePath stops at it.
        return "root";
    }

    @Override
    public String getRootFileName() {
        return isTeam() ? "Team Drives" : "My Drive";
    }

    // ---- account ----

    @Override
    public String getUserID() throws ConnectionException {
        try {
            // Fetched live; on a Drive error the stored account id is returned, while a connection
            // error still propagates.
            return getAboutUser().optString("permissionId");
        } catch (GoogleDriveCloudException e) {
            L.e(TAG, e);
            return getAccountId();
        }
    }

    @Override
    protected String getUserDisplayName() {
        return displayName;
    }

    @Override
    protected String getUserEmail() {
        return email;
    }

    /**
     * Team drives belong to an organisation; a personal Drive does not.
     */
    @Override
    protected boolean isBusinessAccountInternal() {
        return isTeam();
    }

    @Override
    public JSONObject dump() {
        // Reuses the restored dump object, so keys this method does not set are kept.
        if (dump == null) {
            dump = new JSONObject();
        }
        try {
            dump.put("type", getCloudProviderType().toString());
            dump.put("account_id", getAccountId());
            dumpDisplayName();
            dump.put("email", getEmail());
            dump.put("business_account", isBusinessAccount());
            // org.json's put with a null value removes the key, so a missing token drops its entry
            // from the dump.
            dump.put("access_token", accessToken);
            dump.put("refresh_token", refreshToken);
        } catch (JSONException e) {
            L.d(TAG, e.getMessage());
            throw new IllegalStateException("Can not parse JSON");
        }
        return dump;
    }

    @Override
    public CloudProvider restore(JSONObject dump) {
        this.dump = dump;
        try {
            // getString throws on a missing account id or access token, which skips every later
            // line and leaves the provider partly restored.
            setAccountId(dump.getString("account_id"));
            restoreDisplayName(dump);
            setEmail(dump.optString("email"));
            setBusinessAccount(dump.optBoolean("business_account"));
            accessToken = dump.getString("access_token");
            // A missing refresh token stays null, so a later refreshAccessToken fails without
            // making a request.
            refreshToken = dump.optString("refresh_token", null);
        } catch (JSONException e) {
            L.d(TAG, e.getMessage());
        }
        return this;
    }
}
