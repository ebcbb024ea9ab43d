/*
 * Implements the CloudProvider contract against the OneDrive REST API, using Retrofit services on
 * OkHttp clients that attach the current bearer token. Linking goes through a disambiguation
 * dialog and an auth activity; onResume or restore then stores the tokens, account type and drive
 * base URL, and init or prepareActiveCloudServices builds the services from them. Most calls pass
 * each response through handleResponse, which refreshes the token on a 401 and returns null, and
 * the caller repeats the request on the rebuilt services. Personal accounts use SHA-1 hashes and
 * direct session and monitor URLs; directory accounts use eTag or cTag, tempauth splitting and
 * JSON copy polling.
 */
package com.vallavio.cloudprovider.onedrive;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.NccParentItem;
import com.vallavio.cloudprovider.SearchCloudFile;
import com.vallavio.cloudprovider.onedrive.api.OneDriveCopyService;
import com.vallavio.cloudprovider.onedrive.api.OneDriveFileService;
import com.vallavio.cloudprovider.onedrive.api.OneDriveService;
import com.vallavio.cloudprovider.onedrive.api.OneDriveUploadService;
import com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive.Drive;
import com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive.File;
import com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive.Hashes;
import com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive.OneDriveFileList;
import com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive.OneDriveItem;
import com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive.UploadSession;
import com.vallavio.cloudprovider.onedrive.api.dto.send.CopyParentReference;
import com.vallavio.cloudprovider.onedrive.api.dto.send.CreateFolder;
import com.vallavio.cloudprovider.onedrive.api.dto.send.CreateSessionBody;
import com.vallavio.cloudprovider.onedrive.api.dto.send.CreateSessionItem;
import com.vallavio.cloudprovider.onedrive.api.dto.send.OneDriveCopyItem;
import com.vallavio.cloudprovider.onedrive.api.dto.send.OneDriveCreateFolderItem;
import com.vallavio.cloudprovider.onedrive.api.dto.send.OneDriveUpdateItem;
import com.vallavio.cloudprovider.onedrive.auth.OneDriveAuthActivity;
import com.vallavio.cloudprovider.onedrive.auth.OneDriveOAuthApi;
import com.vallavio.cloudprovider.onedrive.auth.model.RedeemAuthCodeResponse;
import com.vallavio.config.ConfigFile;
import com.vallavio.model.FileModel;
import com.vallavio.model.FolderPolicy;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;
import com.vallavio.util.network.TypedOutputStream;
import com.vallavio.util.network.converters.logansquare.LoganSquareConverterFactory;
import com.vallavio.util.network.converters.string.StringConverterFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

public class OneDriveCloudProvider extends CloudProvider {
    private static final String TAG = OneDriveCloudProvider.class.getSimpleName();

    /**
     * Application id sent with token refreshes; link and restore both read it from the ONEDRIVE
     * config section under the business client id key.
     */
    private String clientId;
    private String clientSecret;
    /**
     * Base URL of the drive API for the metadata and file services; onResume and restore append a
     * trailing slash when it is missing, because Retrofit rejects a base URL that doesn't end in
     * '/'.
     */
    private String URL_ONE_DRIVE;

    /**
     * Keys under which dump writes the account type and drive URL, and which restore reads back.
     */
    private final String KEY_ACCOUNT_TYPE = "account_type";
    private final String KEY_URL_DRIVE = "key_url_drive";

    /**
     * JSON-decoding service for metadata calls: items, children pages, search, mkdir, delete and
     * simple uploads.
     */
    private OneDriveService oneDriveService;

    /**
     * String-decoding service for raw content: policy files, the tail-range read in
     * getFileComment, and downloads returned as ResponseBody.
     */
    private OneDriveFileService oneDriveFileService;

    /**
     * Current OAuth tokens. generateOkHttpClient captures the access token when a client is built,
     * so the services must be rebuilt whenever it changes, which init does after every refresh.
     */
    private String accessToken;
    private String refreshToken;

    /**
     * Counts consecutive failed whole-upload attempts in startUpload. It is instance state, so the
     * count carries over between calls until a session is created and it is reset.
     */
    private int attemptsToUploadAFile = 0;

    /**
     * Email chosen in the link dialog; dump writes it in preference to the base class email when
     * it is set.
     */
    private String accountEmail = null;

    /**
     * Cache of parent lookups made while building search paths, keyed by item id and kept for the
     * life of this instance, so later searches reuse earlier lookups.
     */
    private HashMap<String, NccParentItem> parentsMap = new HashMap<String, NccParentItem>();

    /**
     * Chooses the hash source, the upload URL handling and the copy monitoring path; it stays null
     * until onResume or restore sets it.
     */
    private OneDriveType accountType;

    /**
     * Set by cancelUpload and checked once per chunk in startUpload, which clears it at the start
     * of every upload.
     */
    boolean isCanceled = false;

    /**
     * The base class receives the ONEDRIVE type; clientId, the tokens and the drive URL are set
     * later by link, onResume or restore.
     */
    public OneDriveCloudProvider(String clientId, String clientSecret) {
        super(CloudProviderType.ONEDRIVE, null);
    }

    @Override
    public void link(final Activity ctx) {
        // On success the dialog's choice starts the auth activity for a result with the configured
        // client id, the email and the account type; on failure any message is shown and the host
        // activity is finished.
        DisambiguationDialog dd = new DisambiguationDialog(ctx, new DisambiguationDialog.DisambiguationDialogCallback() {
            @Override
            public void onSuccess(final OneDriveType acount, String email) {
                JSONObject config = null;
                try {
                    // A missing ONEDRIVE section is printed and leaves config null, and then
                    // nothing is launched.
                    config = CloudProviderFactory.getConfig().getJSONObject(CloudProviderType.ONEDRIVE.name());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (config != null) {
                    // The pin time is stamped with the current time on both the success and the
                    // failure path.
                    LocalStorage.getInstance().setPinTime(System.currentTimeMillis());

                    accountEmail = email;
                    // Both branches read the same config key; they differ only in the account type
                    // passed to the auth activity.
                    if (acount == OneDriveType.MicrosoftAccount) {

                        try {
                            clientId = config.getString("ONE_DRIVE_BUSINESS_CLIENT_ID");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ctx.startActivityForResult(OneDriveAuthActivity.start(ctx, clientId, email, OneDriveType.MicrosoftAccount.toPresentation()), 489);
                    } else {
                        try {
                            clientId = config.getString("ONE_DRIVE_BUSINESS_CLIENT_ID");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ctx.startActivityForResult(OneDriveAuthActivity.start(ctx, clientId, email, OneDriveType.ActiveDirectory.toPresentation()), 489);
                    }

                }
            }

            @Override
            public void onFailed(int provider, String message) {
                // An empty message has nothing to show; the pin time is stamped and the activity
                // finished either way.
                if (message.length() != 0) {
                    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
                }
                LocalStorage.getInstance().setPinTime(System.currentTimeMillis());
                ctx.finish();
            }
        });
        dd.show();
    }

    @Override
    public void unlink() {

    }

    @Override
    public void onLinkSuccessful() throws ConnectionException, CloudStorageException {
        // The services must exist before the drive lookup below, since that lookup goes through
        // oneDriveService.
        prepareActiveCloudServices(accessToken);
        retrieveActiveAccountInfo();
    }

    private void retrieveActiveAccountInfo() throws ConnectionException, OneDriveCloudStorageException {
        // Display name comes from the drive owner's user and the account id from the drive id, so
        // the drive response must carry owner.user.
        Drive driveInfo = doRetrieveDriveInfo();
        Uri uri = Uri.parse(URL_ONE_DRIVE);
        uri.getHost();
        setDisplayName(driveInfo.owner.user.displayName);
        setAccountId(driveInfo.id);
    }

    /**
     * Fetches drive metadata; an IOException is turned into a ConnectionException by
     * handleException, which always throws.
     */
    private Drive doRetrieveDriveInfo() throws OneDriveCloudStorageException, ConnectionException {
        for (int i = 0; i < 2; i++) {
            try {
                return oneDriveService.getDriveInfo().execute().body();
            } catch (IOException e) {
                e.printStackTrace();
                handleException(e);
            }
        }
        throw new OneDriveCloudStorageException("Too many reties");
    }

    /**
     * Stores both tokens and rebuilds the services so that every later request carries the new
     * access token.
     */
    private void init(String accessToken, String refreshToken) {
        setAccessToken(accessToken);
        setRefreshToken(refreshToken);
        prepareActiveCloudServices(accessToken);
    }

    /**
     * Builds the two services that share URL_ONE_DRIVE as base URL, so it must run after
     * URL_ONE_DRIVE is set.
     */
    private void prepareActiveCloudServices(String accessToken) {
        prepareOneDriveService(accessToken);
        prepareOneDriveFileService(accessToken);
    }

    private void prepareOneDriveService(String accessToken) {
        final OkHttpClient client = generateOkHttpClient(accessToken);
        // LoganSquare maps JSON responses onto the OneDriveItem, OneDriveFileList and Drive types
        // used throughout.
        final Retrofit retrofit = new Retrofit.Builder().baseUrl(this.URL_ONE_DRIVE).client(client).addConverterFactory(LoganSquareConverterFactory.create()).build();
        oneDriveService = retrofit.create(OneDriveService.class);
    }

    private void prepareOneDriveFileService(String accessToken) {
        final OkHttpClient client = generateOkHttpClient(accessToken);
        // The string converter lets policy and comment reads come back as plain text instead of
        // parsed JSON.
        final Retrofit retrofit = new Retrofit.Builder().baseUrl(this.URL_ONE_DRIVE).client(client).addConverterFactory(StringConverterFactory.create()).build();
        oneDriveFileService = retrofit.create(OneDriveFileService.class);
    }

    /**
     * Upload and copy services take their own base URL because upload-session and copy-monitor
     * URLs differ from the drive URL; each is built fresh per call with the current access token.
     */
    private OneDriveUploadService prepareOneDriveUploadService(String accessToken, String endpointURL) {
        final OkHttpClient client = generateOkHttpClient(accessToken);
        final Retrofit retrofit = new Retrofit.Builder().baseUrl(endpointURL).client(client).addConverterFactory(LoganSquareConverterFactory.create()).build();
        return retrofit.create(OneDriveUploadService.class);
    }

    private OneDriveCopyService prepareOneDriveCopyService(String accessToken, String endpointURL) {
        final OkHttpClient client = generateOkHttpClient(accessToken);
        final Retrofit retrofit = new Retrofit.Builder().baseUrl(endpointURL).client(client).addConverterFactory(LoganSquareConverterFactory.create()).build();
        return retrofit.create(OneDriveCopyService.class);
    }

    /**
     * Every request from the returned client carries the token given here, so a client built
     * before a refresh keeps sending the old token. Connect timeout is 15 s and read timeout 20 s.
     */
    private static OkHttpClient generateOkHttpClient(final String accessToken) {
        final OkHttpClient.Builder clientBuilder;
        clientBuilder = new OkHttpClient.Builder().connectTimeout(15000, TimeUnit.MILLISECONDS).readTimeout(20000, TimeUnit.MILLISECONDS).addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                // Add the bearer token to every request
                Request request = original.newBuilder().header("Authorization", "Bearer " + accessToken).method(original.method(), original.body()).build();

                return chain.proceed(request);
            }
        });
        final OkHttpClient client = clientBuilder.build();
        return client;
    }

    @Override
    public boolean isLinked() {
        // Linked means a non-empty access token is held; its expiry isn't checked here.
        return !TextUtils.isEmpty(getAccessToken());
    }

    @Override
    public void onResume(Bundle extras) {
        // Both token extras must be present; otherwise the link listener is told of failure and
        // nothing is stored.
        if (extras != null && extras.containsKey("com.vallavio.cloudprovider.onedrive.accessToken") && extras.containsKey("com.vallavio.cloudprovider.onedrive.refreshToken")) {
            String accessToken = extras.getString("com.vallavio.cloudprovider.onedrive.accessToken");
            String refreshToken = extras.getString("com.vallavio.cloudprovider.onedrive.refreshToken");

            setAccessToken(accessToken);
            setRefreshToken(refreshToken);
            accountType = OneDriveType.fromRepresentation(extras.getString("com.vallavio.cloudprovider.onedrive.account.type"));
            URL_ONE_DRIVE = extras.getString("com.vallavio.cloudprovider.onedrive.driveurl");

            // HttpUrl reports an empty last path segment when the URL ends in '/': a path /v1.0/me
            // gives segments v1.0 and me, so '/' is appended, while /v1.0/me/ ends with an empty
            // segment and stays as it is.
            if (URL_ONE_DRIVE.length() != 0) {
                HttpUrl httpUrl = HttpUrl.parse(URL_ONE_DRIVE);
                List<String> pathSegments = httpUrl.pathSegments();
                if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
                    URL_ONE_DRIVE = URL_ONE_DRIVE + "/";
                }
            }

            if (mOnLinkListener != null) {
                mOnLinkListener.onLinkSuccessful();
            }
        } else {
            if (mOnLinkListener != null) {
                mOnLinkListener.onLinkFailed();
            }
        }
    }


    @Override
    public CloudFile getFiles(CloudFile cloudFile) throws CloudStorageException, ConnectionException {
        // Lists a folder in one pass: its metadata first, then every page of children, then each
        // child is mapped, given its parent id and path, and config files are kept out of the
        // visible list.
        final OneDriveItem folder = getOneDriveItem(cloudFile);
        // childCount only presizes the list; paging goes on until nextLink is empty.
        final List<OneDriveItem> children = getOneDriveChildren(folder.id, folder.folder.childCount);
        boolean isEncrypted = false;
        final List<CloudFile> driveCloudFiles = new ArrayList<CloudFile>(children.size());

        // Cleared before the scan, so a folder whose .offline marker has been removed loses the
        // flag.
        cloudFile.containsOfflineFile = false;
        CloudFile cf;
        for (final OneDriveItem f : children) {
            cf = entryToCloudFile(f);

            cf.setParentId(cloudFile.getId());
            createCloudPath(cf, cloudFile);
            // Config files are hidden from the listing but set two flags: a marker sitting
            // directly under the drive root marks the folder encrypted, and .offline marks it as
            // holding offline content.
            if (!ConfigFile.isConfigFile(cf.getName())) {
                driveCloudFiles.add(cf);
            } else { // non-visible file
                if ((".nCryptedBox".equalsIgnoreCase(cf.getName()) || ".vallaVio".equalsIgnoreCase(cf.getName())) && f.parentReference != null) {
                    // Only a marker whose parent path is exactly the drive root counts; markers in
                    // nested folders don't set the flag here.
                    if ("/drive/root:".equals(f.parentReference.path)) {
                        isEncrypted = true;
                    }
                } else if (".offline".equalsIgnoreCase(cf.getName())) {
                    cloudFile.containsOfflineFile = true;
                }
            }
        }

        // The folder hash is its eTag when present; otherwise it is a brace-wrapped concatenation
        // of child eTags with quotes and braces removed, so eTags "{A,1}" and "{B,2}" give
        // {A,1B,2}. Hidden config children are included in that concatenation, but only when at
        // least one visible child exists; otherwise the hash is {}.
        if (!TextUtils.isEmpty(folder.eTag)) {
            cloudFile.setHash(folder.eTag);
        } else {
            String builder = "{";
            if (driveCloudFiles.size() > 0) {
                for (final OneDriveItem f : children) {
                    builder += f.eTag.replace("\"", "").replace("}", "").replace("{", "");
                }
            }
            builder += "}";
            cloudFile.setHash(builder);
        }

        cloudFile.setChildren(driveCloudFiles);
        cloudFile.setDirectory(true);

        // A failure loading the policy is logged and leaves a null policy rather than failing the
        // listing.
        if (isEncrypted) {
            String nCryptedBoxFileContent = null;
            try {
                nCryptedBoxFileContent = getNCryptedBoxFileContent(cloudFile.getFileId());
            } catch (Exception e) {
                L.e(TAG, e);
            }
            cloudFile.getProperties().setPolicy(nCryptedBoxFileContent);
        }
        return cloudFile;
    }

    /**
     * Fetches folder metadata with getItemIfChanged; a null result means the token was just
     * refreshed, so the call repeats on the rebuilt service.
     */
    private OneDriveItem getOneDriveItem(final CloudFile cloudFile) throws OneDriveCloudStorageException, ConnectionException {
        for (int i = 0; i < 2; i++) {
            try {
                final retrofit2.Response<OneDriveItem> response = oneDriveService.getItemIfChanged(cloudFile.getFileId()).execute();
                final OneDriveItem item = handleResponse(response);
                return item != null ? item : getOneDriveItem(cloudFile);
            } catch (IOException e) {
                e.printStackTrace();
                handleException(e);
            }
        }
        throw new OneDriveCloudStorageException("Too many reties");
    }

    private List<OneDriveItem> getOneDriveChildren(String folderId, int childCount) throws ConnectionException, OneDriveCloudStorageException {
        List<OneDriveItem> children;
        // 0 and -1 mean no size hint; getRecursiveFiles passes -1.
        if (childCount != 0 && childCount != -1) {
            children = new ArrayList<OneDriveItem>(childCount);
        } else {
            children = new ArrayList<OneDriveItem>();
        }
        OneDriveFileList oneDriveFileList;
        String skipToken = null;
        while (true) {
            oneDriveFileList = getOneDriveChildrenPage(folderId, skipToken);
            for (int i = 0; i < oneDriveFileList.value.size(); i++) {
                OneDriveItem item = oneDriveFileList.value.get(i);
                // Only items with a file or a folder facet are kept; anything else in the page is
                // dropped.
                if (item.file != null || item.folder != null) {
                    children.add(item);
                }
            }
            String nextLink = oneDriveFileList.nextLink;
            if (TextUtils.isEmpty(nextLink)) {
                break;
            }
            // The next page is requested by its skip token alone, not by the full nextLink URL.
            skipToken = extractSkipToken(nextLink);
        }
        return children;
    }

    /**
     * Pulls the skip token value out of a nextLink. For ...?$skiptoken=abc&$top=5 the match on
     * skiptoken is followed by '=', and the value runs to the next '&', giving abc; with no later
     * '&' it runs to the end. Returns null when skiptoken or the following '=' is absent. The
     * match is case-sensitive.
     */
    private String extractSkipToken(String nextLink) {
        String skipToken = null;
        final int skipTokenStart = nextLink.indexOf("skiptoken");
        if (skipTokenStart != -1) {
            final int skipTokenEnd = nextLink.indexOf('=', skipTokenStart);
            if (skipTokenEnd != -1) {
                final int skipTokenValueStart = skipTokenEnd + 1;
                int skipTokenValueEnd = nextLink.indexOf('&', skipTokenValueStart);
                if (skipTokenValueEnd == -1) {
                    skipTokenValueEnd = nextLink.length();
                }
                skipToken = nextLink.substring(skipTokenValueStart, skipTokenValueEnd);
            }
        }
        return skipToken;
    }

    /**
     * One page of children; a null skipToken asks for the first page, and a null result after a
     * refresh repeats the same page.
     */
    private OneDriveFileList getOneDriveChildrenPage(String folderId, String skipToken) throws OneDriveCloudStorageException, ConnectionException {
        for (int i = 0; i < 2; i++) {
            try {
                final retrofit2.Response<OneDriveFileList> response = oneDriveService.getChildren(folderId, skipToken).execute();
                final OneDriveFileList oneDriveFileList = handleResponse(response);
                return oneDriveFileList != null ? oneDriveFileList : getOneDriveChildrenPage(folderId, skipToken);
            } catch (IOException e) {
                e.printStackTrace();
                handleException(e);
            }
        }
        throw new OneDriveCloudStorageException("Too many reties");
    }

    /**
     * Synchronized, so concurrent callers hitting a 401 refresh one at a time.
     */
    private synchronized void refreshAccessToken() throws ConnectionException, OneDriveCloudStorageException {
        try {
            // Redeems the refresh token at the common v2.0 token endpoint with the refresh_token
            // grant and the fixed scope list; the client built here has no auth interceptor.
            final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://login.microsoftonline.com/common/oauth2/v2.0/").addConverterFactory(LoganSquareConverterFactory.create()).build();
            final OneDriveOAuthApi businessOAuthApi = retrofit.create(OneDriveOAuthApi.class);
            RedeemAuthCodeResponse redeemAuthCodeResponse =
                    businessOAuthApi
                            .refreshToken(clientId, "openid offline_access profile Files.ReadWrite.All user.read", refreshToken, "refresh_token", OneDriveOAuthApi.URL_CALLBACK)
                            .execute()
                            .body();

            // The token response may replace the refresh token too, so both are stored, the
            // services rebuilt, and the provider state persisted through dump so a restart uses
            // the new tokens.
            init(redeemAuthCodeResponse.accessToken, redeemAuthCodeResponse.refreshToken);
            LocalStorage.getInstance().saveOrUpdateCloudProvider(dump());
        } catch (Exception e) {
            e.printStackTrace();
            handleException(e);
        }
    }

    @Override
    public CloudFile getFile(final String fileId) throws CloudStorageException, ConnectionException {
        CloudFile cloudFile = null;
        try {
            final retrofit2.Response<OneDriveItem> response = oneDriveService.getItem(fileId).execute();
            final OneDriveItem item = handleResponse(response);
            // A null item means the token was refreshed, so getFile calls itself with the same id.
            cloudFile = item != null ? entryToCloudFile(item) : getFile(fileId);


        } catch (IOException e) {
            e.printStackTrace();
            handleException(e);
        }
        return cloudFile;
    }

    @Override
    protected String getUserDisplayName() {
        throw new UnsupportedOperationException("Not Implemented and Not Used");
    }

    @Override
    protected String getUserEmail() {
        throw new UnsupportedOperationException("Not Implemented and Not Used");
    }

    @Override
    protected boolean isBusinessAccountInternal() {
        throw new UnsupportedOperationException("Not Implemented and Not Used");
    }

    @Override
    public CloudFile getFileComment(String fileId) throws CloudStorageException, ConnectionException {
        CloudFile cloudFile = null;
        try {
            final retrofit2.Response<OneDriveItem> r = oneDriveService.getItem(fileId).execute();
            final OneDriveItem item = handleResponse(r);
            if (item != null) {
                // Reads at most the last 5000 bytes, where a trailing comment is looked for. For a
                // 12000-byte file start is 7000 and the header is bytes=7000-; files of 5000 bytes
                // or less are read from 0.
                final long start = item.size > 5000L
                        ? (item.size - 5000L)
                        : 0;
                final retrofit2.Response<String> response = oneDriveFileService.getFileComment(fileId, "bytes=" + start + "-").execute();
                // 416 means the range can't be served; it is mapped to the non-null string empty
                // so the item is still returned, just without a policy.
                final String comment = response.code() == 416 ? "empty" : handleResponse(response);

                if (comment != null) {
                    cloudFile = entryToCloudFile(item);

                    // Everything from the first <zipcipher onward becomes the policy, and the file
                    // is flagged as an encrypted box.
                    final int idx = comment.indexOf("<zipcipher");
                    if (idx > -1) {
                        cloudFile.getProperties().setPolicy(comment.substring(idx));
                        cloudFile.setNCryptedBox(true);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            handleException(e);
        }
        return cloudFile;
    }

    @Override
    public String getNCryptedBoxFileContent(String fileId) throws CloudStorageException, ConnectionException {
        String configFileContent = null;
        try {
            // Tries the current policy path first and falls back to the legacy .nCryptedBox name
            // only on 404. A 401 on either request refreshes the token and restarts from the
            // current path.
            final retrofit2.Response<String> response = oneDriveFileService.getPolicyFileContent(fileId, ".vallaVio/policy.ncc").execute();
            if (response.isSuccessful()) {
                configFileContent = response.body();
            } else if (response.code() == 401) {
                refreshAccessToken();
                configFileContent = getNCryptedBoxFileContent(fileId);
            } else if (response.code() == 404) {
                final retrofit2.Response<String> tryOldPathResponse = oneDriveFileService.getPolicyFileContent(fileId, ".nCryptedBox").execute();
                if (tryOldPathResponse.isSuccessful()) {
                    configFileContent = tryOldPathResponse.body();
                } else if (tryOldPathResponse.code() == 401) {
                    refreshAccessToken();
                    configFileContent = getNCryptedBoxFileContent(fileId);
                } else if (tryOldPathResponse.code() == 404) {
                    // Neither file exists, so the folder has no policy. A first response that is
                    // not a success, 401 or 404 also leaves null; an unexpected code on the legacy
                    // request throws with code 303.
                    configFileContent = null;
                } else {
                    throw new OneDriveCloudStorageException(303);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            handleException(e);
        }

        return configFileContent;
    }

    @Override
    public String downloadFile(String fileId, OutputStream outputStream, OnFileProgressListener onFileDownloadProgressListener) throws CloudStorageException, ConnectionException {
        InputStream is = null;
        String revHash = null;
        try {
            // Metadata is fetched first because the returned revision hash comes from it, not from
            // the download.
            retrofit2.Response<OneDriveItem> response = oneDriveService.getItem(fileId).execute();
            OneDriveItem file = handleResponse(response);
            if (file != null) {
                retrofit2.Response<ResponseBody> downloadFileResponse = oneDriveFileService.downloadFile(fileId).execute();
                ResponseBody responseBody = handleResponse(downloadFileResponse);
                // handleResponse only returns for a success or after a 401 refresh, so a
                // non-success here means the download is repeated with the new token.
                if (downloadFileResponse.isSuccessful()) {
                    is = responseBody.byteStream();
                    // contentLength is -1 when the length is unknown; it goes to the progress
                    // listener unchanged.
                    final long totalSize = responseBody.contentLength();
                    is = new BufferedInputStream(is);
                    copyStream(is, outputStream, totalSize, onFileDownloadProgressListener);
                    // Personal accounts report the SHA-1 from the hashes facet, or an empty string
                    // without one; other accounts use eTag, then cTag, then an empty string.
                    if (accountType == OneDriveType.MicrosoftAccount) {
                        Hashes hashes = file.file.hashes;
                        revHash = hashes == null ? "" : hashes.sha1Hash;
                    } else {
                        revHash = file.eTag != null ? file.eTag : file.cTag != null ? file.cTag : "";
                    }
                } else {
                    revHash = downloadFile(fileId, outputStream, onFileDownloadProgressListener);
                }
            } else {
                revHash = downloadFile(fileId, outputStream, onFileDownloadProgressListener);
            }
        } catch (Exception ex) {
            handleException(ex);
        } finally {
            // The caller's output stream is closed here on every path, including failures, so
            // callers must not write to it afterwards.
            try {
                outputStream.close();
            } catch (IOException ignore) {
            }

            if (is != null)
                try {
                    is.close();
                } catch (IOException ignore) {
                }
        }
        return revHash;
    }

    /**
     * Copies in 4096-byte reads until end of stream, reporting the running total against size
     * after each write. It closes neither stream.
     */
    private void copyStream(final InputStream in, final OutputStream out, final long size, OnFileProgressListener onFileDownloadProgressListener) throws IOException {
        final byte[] buffer = new byte[4096];
        long totalCount = 0;
        int count;
        while (-1 != (count = in.read(buffer))) {
            out.write(buffer, 0, count);
            totalCount += count;
            if (onFileDownloadProgressListener != null) {
                onFileDownloadProgressListener.onProgress(totalCount, size);
            }
        }
    }

    @Override
    public void deleteFolder(String fileId) throws CloudStorageException, ConnectionException {
        try {
            // A non-success that gets past handleResponse can only be the post-refresh null case,
            // so the delete is repeated.
            retrofit2.Response<ResponseBody> response = oneDriveService.delete(fileId).execute();
            ResponseBody body = handleResponse(response);
            if (!response.isSuccessful()) {
                deleteFolder(fileId);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handleException(e);
        }
    }

    @Override
    public void delete(String cloudId) throws CloudStorageException, ConnectionException {
        try {
            retrofit2.Response<ResponseBody> response = oneDriveService.delete(cloudId).execute();
            final ResponseBody body = handleResponse(response);
            if (!response.isSuccessful()) {
                delete(cloudId);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handleException(e);
        }
    }

    /**
     * Deletes the child named fileName under cloudId. Every exception is printed and swallowed, so
     * this overload never throws to its caller.
     */
    @Override
    public void delete(String cloudId, String fileName) throws CloudStorageException, ConnectionException {
        try {
            retrofit2.Response<ResponseBody> response = oneDriveService.delete(cloudId, fileName).execute();
            final ResponseBody body = handleResponse(response);
            if (!response.isSuccessful()) {
                delete(cloudId, fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deletePolicy(String fileId) throws CloudStorageException, ConnectionException {
        // Removes both the legacy and the current policy file; because the named delete swallows
        // errors, a missing first file doesn't stop the second deletion.
        deletePolicyFile(fileId, ".nCryptedBox");
        deletePolicyFile(fileId, ".vallaVio/policy.ncc");
    }

    private void deletePolicyFile(String parentId, final String fileName) throws OneDriveCloudStorageException, ConnectionException {
        try {
            delete(parentId, fileName);
            return;
        } catch (CloudStorageException e) {
            e.printStackTrace();
            throw new OneDriveCloudStorageException("Too many reties");
        }
    }

    @Override
    public String getFileRevision(CloudFile cloudFile) throws ConnectionException, CloudStorageException {
        try {
            final retrofit2.Response<OneDriveItem> response = oneDriveService.getItem(cloudFile.getFileId()).execute();
            final OneDriveItem item = handleResponse(response);
            String revHash = "";
            if (item == null) {
                return getFileRevision(cloudFile);
            } else {
                if (accountType == OneDriveType.MicrosoftAccount) {
                    Hashes hashes = item.file.hashes;
                    revHash = hashes == null ? "" : hashes.sha1Hash;
                } else {
                    revHash = item.eTag != null ? item.eTag : item.cTag != null ? item.cTag : "";
                }
                cloudFile.setHash(revHash);
                cloudFile.setSize(item.size);
            }
            return revHash;
        } catch (IOException e) {
            e.printStackTrace();
            handleException(e);
            return null;
        }
    }

    @Override
    public long getFileSize(String fileId) throws ConnectionException, CloudStorageException {
        // Size comes from a full metadata fetch through getFile.
        CloudFile cloudFile = getFile(fileId);
        return cloudFile.getSize();
    }

    @Override
    public CloudFile mkdir(String parentFileId, String folderName) throws CloudStorageException, ConnectionException {
        CloudFile dir = null;

        try {
            final OneDriveCreateFolderItem folder = new OneDriveCreateFolderItem();
            folder.name = folderName;
            // The empty folder facet in the body asks the API to create a folder rather than a
            // file.
            folder.folder = new CreateFolder();
            final retrofit2.Response<OneDriveItem> response = oneDriveService.mkdir(parentFileId, folder).execute();
            final OneDriveItem item = handleResponse(response);
            dir = item != null ? entryToCloudFile(item) : mkdir(parentFileId, folderName);
        } catch (IOException e) {
            e.printStackTrace();
            handleException(e);
        }

        return dir;
    }

    @Override
    public void uploadPolicyFiles(String cloudParentFileId, InputStream configFileInputStream, long configFileSize, InputStream readmeInputStream, long readmeFileSize) throws CloudStorageException, ConnectionException {
        uploadPolicyFile(cloudParentFileId, configFileInputStream, configFileSize);
        uploadReadMeFile(cloudParentFileId, readmeInputStream, readmeFileSize);
    }

    /**
     * Ensures a .vallaVio folder exists under parentId, then uploads the policy into it as
     * policy.ncc with type text/xml.
     */
    private void uploadPolicyFile(String parentId, final InputStream inputStream, final long policyFileSize) throws ConnectionException, CloudStorageException {
        try {
            String policyParentFolderId = getPolicyFolderId(parentId);
            if (policyParentFolderId == null) {
                CloudFile cloudFile = mkdir(parentId, ".vallaVio");
                policyParentFolderId = cloudFile.getFileId();
            }
            // The stream is buffered into a byte array so that a retry after a 401 can resend the
            // same bytes from a new ByteArrayInputStream; the original stream is already consumed
            // by then.
            final ByteArrayOutputStream policyBuffer = new ByteArrayOutputStream();
            copyStream(inputStream, policyBuffer, policyFileSize, null);
            final byte[] policyBytes = policyBuffer.toByteArray();
            final TypedOutputStream song = new TypedOutputStream(new ByteArrayInputStream(policyBytes), "text/xml", policyFileSize);
            final retrofit2.Response<OneDriveItem> response = oneDriveService.uploadFile(policyParentFolderId, "policy.ncc", song).execute();
            final OneDriveItem item = handleResponse(response);
            if (item == null) {
                uploadPolicyFile(parentId, new ByteArrayInputStream(policyBytes), policyFileSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handleException(e);
        }
    }

    /**
     * Returns the id of the .vallaVio child of parentId, or null on any exception. A 404 from
     * handleResponse lands in this catch, which is how uploadPolicyFile learns it must create the
     * folder.
     */
    private String getPolicyFolderId(String parentId) throws ConnectionException, CloudStorageException {
        String policyParentFolderId = null;
        try {
            final retrofit2.Response<OneDriveItem> response = oneDriveService.getItem(parentId, ".vallaVio").execute();
            final OneDriveItem item = handleResponse(response);
            policyParentFolderId = item == null ? getPolicyFolderId(parentId) : item.id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return policyParentFolderId;
    }

    /**
     * Uploads the readme as an HTML file directly into parentId, buffered for the same resend
     * reason as the policy upload.
     */
    private void uploadReadMeFile(String parentId, final InputStream inputStream, final long readmeFileSize) throws ConnectionException, OneDriveCloudStorageException {
        try {
            OneDriveItem oneDriveItem = new OneDriveItem();

            final String name = "- vallaVio Readme -.htm";
            oneDriveItem.name = name;
            oneDriveItem.file = new File();

            final ByteArrayOutputStream readmeBuffer = new ByteArrayOutputStream();
            copyStream(inputStream, readmeBuffer, readmeFileSize, null);
            final byte[] readmeBytes = readmeBuffer.toByteArray();
            final TypedOutputStream song = new TypedOutputStream(new ByteArrayInputStream(readmeBytes), "text/html", readmeFileSize);
            final retrofit2.Response<OneDriveItem> response = oneDriveService.uploadFile(parentId, name, song).execute();
            final OneDriveItem item = handleResponse(response);
            if (item == null) {
                uploadReadMeFile(parentId, new ByteArrayInputStream(readmeBytes), readmeFileSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handleException(e);
        }
    }

    @Override
    public CloudFile move(String fileIdFrom, String fileIdTo) throws CloudStorageException, ConnectionException {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public CloudFile rename(CloudFile cloudFile, String newName) throws CloudStorageException, ConnectionException {

        // Only the name is sent, so the item keeps its parent folder.
        final OneDriveUpdateItem destination = new OneDriveUpdateItem();
        destination.name = newName;

        // A copy service on the drive base URL carries the update call; it is built per call with
        // the current token.
        final OneDriveCopyService oneDriveCopyService = prepareOneDriveCopyService(accessToken, URL_ONE_DRIVE);
        CloudFile renamedCloudFile = null;
        try {
            final retrofit2.Response<OneDriveItem> response = oneDriveCopyService.update(cloudFile.getFileId(), destination).execute();
            final OneDriveItem oneDriveItem = handleResponse(response);
            // An IOException is printed and null returned; entryToCloudFile also returns null for
            // a null item.
            renamedCloudFile = entryToCloudFile(oneDriveItem);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return renamedCloudFile;
    }


    @Override
    public CloudFile copy(String fileIdFrom, String fileIdToParent, String name) throws CloudStorageException, ConnectionException {

        final OneDriveCopyItem destination = new OneDriveCopyItem();
        destination.name = name;

        final CopyParentReference parent = new CopyParentReference();
        // The root alias is resolved to the real root id before it goes into the copy body's
        // parentReference.
        parent.id = resolveParentId(fileIdToParent);
        destination.parentReference = parent;
        String query = null;
        String tempauth = null;
        String copiedItemID = null;
        String tempUrl = null;
        final OneDriveCopyService oneDriveCopyService = prepareOneDriveCopyService(accessToken, URL_ONE_DRIVE);

        // initiateCopy returns the Location header of the 202 response, the URL that reports the
        // copy's progress.
        final String url = initiateCopy(fileIdFrom, destination, oneDriveCopyService);

        // Directory accounts poll the monitor URL as JSON every 2 s: a percentageComplete of
        // exactly 100 gives the new item id from resourceId, status failed throws, and unreadable
        // JSON throws.
        if (accountType == OneDriveType.ActiveDirectory) {

            tempUrl = url;

            CommonUtil.convertStringToUrl(tempUrl);

            final HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Content-Type", "application/json");
            boolean isCancel = false;

            // Poll the monitor URL until the copy reports completion
            while (!isCancel) {
                ConnectionResult connectionResult = NccNetworkConnection.executeGet(tempUrl, null, hashMap);
                try {
                    JSONObject res = new JSONObject(connectionResult.body);
                    double percentage = res.optDouble("percentageComplete", 0);
                    if (percentage == 100.0) {
                        copiedItemID = res.optString("resourceId");
                        isCancel = true;
                    } else if ("failed".equals(res.optString("status"))) {
                        throw new OneDriveCloudStorageException("Copy failed");
                    } else {
                        try {
                            // An interrupt during the wait is printed and polling goes on.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new OneDriveCloudStorageException("Copy monitor returned an unreadable status", e);
                }
            }


        } else {

            // Personal accounts turn the monitor URL into a Retrofit base URL with the required
            // trailing slash; query, tempauth and tempUrl are still null here, so checkCopyStatus
            // uses the plain status call.
            String location = url;
            if (url.length() != 0) {
                HttpUrl httpUrl = HttpUrl.parse(url);
                List<String> pathSegments = httpUrl.pathSegments();
                if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
                    location = url + "/";
                }
            }

            final OneDriveCopyService copyService = prepareOneDriveCopyService(accessToken, location);
            copiedItemID = checkCopyStatus(copyService, query, tempauth, tempUrl);
        }


        // The result carries only the new id, the name copy and the account id; callers needing
        // full metadata must fetch it.
        CloudFile c = new CloudFile("");
        c.setFileId(copiedItemID);
        c.setName("copy");
        c.setAccountId(accountId);

        return c;
    }

    /**
     * Only the root alias needs a lookup; any other id is returned unchanged. A null item after a
     * token refresh repeats the lookup.
     */
    private String resolveParentId(String parentId) throws OneDriveCloudStorageException, ConnectionException {
        if ("root".equals(parentId)) {
            for (int i = 0; i < 2; i++) {
                try {
                    final retrofit2.Response<OneDriveItem> response = oneDriveService.getItem(parentId).execute();
                    final OneDriveItem item = handleResponse(response);
                    parentId = item != null ? item.id : resolveParentId(parentId);
                    return parentId;
                } catch (Exception e) {
                    handleException(e);
                }
            }
            throw new OneDriveCloudStorageException("Too many reties");
        } else {
            return parentId;
        }

    }

    private String initiateCopy(String fileIdFrom, OneDriveCopyItem destination, OneDriveCopyService oneDriveCopyService) throws ConnectionException, OneDriveCloudStorageException {
        for (int i = 0; i < 2; i++) {
            try {
                final retrofit2.Response<ResponseBody> response2 = oneDriveCopyService.copy(fileIdFrom, destination).execute();
                // Anything but 202 Accepted is a failed start. The code is checked before
                // handleResponse, so a 401 here raises IllegalStateException rather than a
                // refresh.
                if (response2.code() != 202) {
                    throw new IllegalStateException("Copy initiation returned unexpected result code: " + response2.code() + "; expected status = " + 202);
                }
                final ResponseBody body = handleResponse(response2);
                final String location = getLocationHeaderValue(response2);
                return location;
            } catch (IOException e) {
                e.printStackTrace();
                handleException(e);
            }
        }
        throw new OneDriveCloudStorageException("Too many reties");
    }

    /**
     * Waits 1 s before each status request. IOExceptions are counted and retried, and the second
     * one ends in OneDriveCloudStorageException; an interrupt during the wait also throws.
     */
    private String checkCopyStatus(OneDriveCopyService copyService, String query, String tempauth, String tempUrl) throws ConnectionException, OneDriveCloudStorageException {
        int retry = 0;
        boolean isCancel = false;
        String copiedItemID = null;
        while (!isCancel) {
            if (retry >= 2) {
                throw new OneDriveCloudStorageException("Too many reties");
            }
            try {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new OneDriveCloudStorageException("Copy operation interrupted", e);
                }

                final retrofit2.Response<ResponseBody> response3;
                if (query != null && tempauth != null) {
                    response3 = copyService.checkCopyStatusWithQuery(tempUrl, Integer.parseInt(query), tempauth).execute();
                } else {
                    response3 = copyService.checkCopyStatus().execute();
                }

                // 200 and 202 are accepted; any other code throws IllegalStateException.
                if (response3.code() != 202) {
                    if (response3.code() != 200) {
                        throw new IllegalStateException("Copy status check returned unexpected status code : " + response3.code() + "; expected status = " + 202);
                    }
                }

                final ResponseBody responseBody = handleResponse(response3);

                // The new item's id is the last path segment of the request behind the final
                // response. OkHttp records that request after following redirects, so it is the
                // URL the monitor redirected to, not the monitor URL itself.
                List<String> itemUrlSegments = response3.raw().request().url().pathSegments();
                copiedItemID = itemUrlSegments.get(itemUrlSegments.size() - 1);

                isCancel = true;
            } catch (IOException e) {
                e.printStackTrace();
                retry++;
            }
        }
        return copiedItemID;
    }


    /**
     * Finds the Location header by case-insensitive name and returns its first value; a response
     * without one throws IllegalStateException.
     */
    private String getLocationHeaderValue(final retrofit2.Response response) {
        for (final String headerName : response.headers().names()) {
            if ("location".equals(headerName.toLowerCase())) {
                return (String) response.headers().values(headerName).get(0);
            }
        }
        throw new IllegalStateException("no location header in response");
    }


    /**
     * A cross-provider copy streams the source file into startUpload with its size taken from the
     * source provider; the input stream is closed whatever the outcome.
     */
    @Override
    public CloudFile copy(String fileIdFrom, CloudProvider providerFrom, String fileIdToParent, String name) throws CloudStorageException, ConnectionException {
        final InputStream inputStream = providerFrom.getFileInputStream(fileIdFrom);
        try {
            final long size = providerFrom.getFileSize(fileIdFrom);
            return startUpload(fileIdToParent, name, inputStream, size, null, null);
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
        }
    }

    @Override
    public CloudFile startUpload(String cloudParentFileId, String name, InputStream inputStream, long size, String revHash, OnFileProgressListener onFileUploadProgressListener) throws CloudStorageException, ConnectionException {
        isCanceled = false;
        OneDriveItem oneDriveFile = null;
        String url = URL_ONE_DRIVE;
        OneDriveUploadService oneDriveUploadService = prepareOneDriveUploadService(accessToken, url);

        CloudFile cloudFile = null;
        boolean sessionCreated = false;

        try {
            // The chunk loop below only runs while bytes remain, so an empty file is sent as one
            // simple upload instead of through a session.
            if (size == 0) {
                final retrofit2.Response<OneDriveItem> emptyResponse = oneDriveService.uploadFile(cloudParentFileId, name, new TypedOutputStream(inputStream, "application/octet-stream", 0L)).execute();
                final OneDriveItem emptyItem = handleResponse(emptyResponse);
                return emptyItem != null ? entryToCloudFile(emptyItem) : startUpload(cloudParentFileId, name, inputStream, size, revHash, onFileUploadProgressListener);
            }
            CreateSessionItem c = new CreateSessionItem();

            c.name = name;

            CreateSessionBody b = new CreateSessionBody();
            b.item = c;

            // The session is created in the parent folder for the given name; its uploadUrl
            // receives every fragment.
            final retrofit2.Response<UploadSession> sessionResponse = oneDriveUploadService.createUploadSession(cloudParentFileId, name, b).execute();
            UploadSession uploadSession = handleResponse(sessionResponse);
            if (uploadSession == null) {
                return startUpload(cloudParentFileId, name, inputStream, size, revHash, onFileUploadProgressListener);
            }



            String upLoadUrl = null;
            String guid = null;
            String path = null;
            String overwrite = null;
            String rename = null;
            String relPath = null;
            String dc = null;
            String tempauth = null;
            // The counter is reset once a session has been created. Only IOExceptions before that
            // reset are retried, since later ones may have consumed part of the stream.
            attemptsToUploadAFile = 0;
            sessionCreated = true;

            // Personal accounts use the session URL directly as the upload service's base URL,
            // with a trailing slash added.
            if (accountType == OneDriveType.MicrosoftAccount) {
                upLoadUrl = uploadSession.uploadUrl;
                if (upLoadUrl.length() != 0) {
                    HttpUrl httpUrl = HttpUrl.parse(upLoadUrl);
                    List<String> pathSegments = httpUrl.pathSegments();
                    if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
                        upLoadUrl = upLoadUrl + "/";
                    }
                }

                oneDriveUploadService = prepareOneDriveUploadService(accessToken, upLoadUrl);
            } else {
                url = uploadSession.uploadUrl;

                // Directory accounts split a tempauth URL into scheme plus authority as base URL,
                // the path, and the guid, path, overwrite, rename, dc and tempauth query values,
                // which the WithParam calls send back separately. A URL without tempauth leaves
                // the service on URL_ONE_DRIVE and those values null.
                int status = url.indexOf("tempauth");
                if (status != -1) {

                    // Business upload URLs carry their parameters in the query string
                    Uri uri = Uri.parse(uploadSession.uploadUrl);
                    tempauth = uri.getQueryParameter("tempauth");
                    guid = uri.getQueryParameter("guid");
                    path = uri.getQueryParameter("path");
                    overwrite = uri.getQueryParameter("overwrite");
                    rename = uri.getQueryParameter("rename");
                    dc = uri.getQueryParameter("dc");

                    relPath = uri.getPath();

                    upLoadUrl = uri.getScheme() + "://" + uri.getAuthority();

                    if (upLoadUrl.length() != 0) {
                        HttpUrl httpUrl = HttpUrl.parse(upLoadUrl);
                        List<String> pathSegments = httpUrl.pathSegments();
                        if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
                            upLoadUrl = upLoadUrl + "/";
                        }
                    }
                    oneDriveUploadService = prepareOneDriveUploadService(accessToken, upLoadUrl);
                }
            }

            // Fragments are 3,932,160 bytes (1024 × 480 × 8); the buffer is reused, and each
            // RequestBody takes only its first length bytes.
            int chunk = 1024 * 480 * 8;
            byte[] fileContent = new byte[chunk];
            long fileSize = size;
            long totalSize = size;
            long startIndex = 0;
            // For size 10,000,000 the ranges 0-3932159 and 3932160-7864319 go as plain fragments,
            // then 7864320-9999999/10000000 is the last chunk, whose response gives the item.
            // Cancellation is checked only between chunks.
            while (fileSize > 0 && !isCanceled) {

                // readFully throws EOFException when the stream is shorter than size; that reaches
                // the outer catch after the session exists, so it goes to handleException.
                int length = readFully(inputStream, fileContent, (int) Math.min(chunk, fileSize));
                fileSize -= length;

                if (onFileUploadProgressListener != null) {
                    // Progress is reported before the chunk is sent, so it shows bytes already
                    // accepted and never reaches the total.
                    onFileUploadProgressListener.onProgress(startIndex, totalSize);
                }

                long endIndex = startIndex + length - 1;
                // lastChunk is true once this chunk reaches the final byte; endIndex is then set
                // to totalSize - 1.
                boolean lastChunk = endIndex >= (totalSize - 1);
                if (lastChunk) {
                    endIndex = totalSize - 1;
                }
                String contentRange = "bytes " + startIndex + "-" + endIndex + "/" + totalSize;
                // A null media type sends the bytes without a Content-Type header.
                RequestBody body = RequestBody.create(null, fileContent, 0, length);
                try {

                    if (lastChunk) {
                        if (accountType == OneDriveType.MicrosoftAccount) {
                            // The last fragment's response body is the created item, which becomes
                            // the result.
                            oneDriveFile = oneDriveUploadService.uploadLastFragment(body, contentRange).execute().body();
                        } else {
                            oneDriveFile = oneDriveUploadService.uploadLastFragmentWithParam(relPath, guid, path, overwrite, rename, dc, tempauth, body, contentRange).execute().body();
                        }

                        cloudFile = entryToCloudFile(oneDriveFile);
                        return cloudFile;
                    }

                    final retrofit2.Response<?> fragmentResponse;
                    if (accountType == OneDriveType.MicrosoftAccount) {
                        fragmentResponse = oneDriveUploadService.uploadFragment(body, contentRange).execute();
                    } else {
                        fragmentResponse = oneDriveUploadService.uploadFragmentWithParam(relPath, guid, path, overwrite, rename, dc, tempauth, body, contentRange).execute();
                    }
                    // A failed middle fragment ends the upload with its HTTP code; the session is
                    // not resumed.
                    if (!fragmentResponse.isSuccessful()) {
                        throw new OneDriveCloudStorageException(fragmentResponse.code());
                    }
                    startIndex += length;
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new OneDriveCloudStorageException(e);
                }
            }
            // After a cancel, the item with this name in the parent is deleted; delete errors are
            // only logged and null is returned.
            if (isCanceled) {
                try {
                    delete(cloudParentFileId, name);
                } catch (CloudStorageException | ConnectionException e) {
                    L.e(TAG, e);
                }
            } else {
                throw new IllegalStateException("Should never get here under normal conditions");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Allows up to two retries of the whole upload before a session exists. Otherwise, or
            // on the third consecutive failure, the exception goes to handleException.
            attemptsToUploadAFile++;
            if (!sessionCreated && attemptsToUploadAFile <= 2) {
                cloudFile = startUpload(cloudParentFileId, name, inputStream, size, revHash, onFileUploadProgressListener);
            } else {
                handleException(e);
            }
        }

        return cloudFile;
    }

    /**
     * Blocks until exactly length bytes are in buffer, because InputStream.read may return fewer;
     * an early end of stream throws EOFException.
     */
    private static int readFully(final InputStream in, final byte[] buffer, final int length) throws IOException {
        int total = 0;
        while (total < length) {
            final int count = in.read(buffer, total, length - total);
            if (count == -1) {
                throw new EOFException("Stream ended before the expected size");
            }
            total += count;
        }
        return total;
    }

    @Override
    public void cancelUpload() {
        // Only sets the flag; startUpload stops at its next chunk boundary.
        isCanceled = true;
    }

    @Override
    public boolean fileIDExists(String location) {
        boolean result = false;
        CloudFile cloudFile = null;
        try {
            cloudFile = getFile(location);
        } catch (ConnectionException | CloudStorageException e) {
            L.e(TAG, e);
        }
        if (cloudFile != null) {
            result = true;
        }
        return result;
    }


    @Override
    public boolean isFileExists(final String parentId, final String name) throws CloudStorageException, ConnectionException {
        boolean isExists = false;
        try {
            final retrofit2.Response<OneDriveItem> response = oneDriveService.getItem(parentId, name).execute();
            OneDriveItem item = null;
            try {
                item = handleResponse(response);
            } catch (OneDriveCloudStorageException exc) {
                if (exc.getErrorCode() == 404) {
                    return isExists;
                }
                throw exc;
            }
            if (item != null) {
                isExists = isFile(item);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            handleException(e);
        }
        return isExists;
    }

    @Override
    public boolean isFolderExists(final String parentId, final String name) throws CloudStorageException, ConnectionException {
        boolean isExists = false;
        try {
            final retrofit2.Response<OneDriveItem> response = oneDriveService.getItem(parentId, name).execute();
            OneDriveItem item = null;
            try {
                item = handleResponse(response);
            } catch (OneDriveCloudStorageException exc) {
                if (exc.getErrorCode() == 404) {
                    return isExists;
                }
                throw exc;
            }
            if (item != null) {
                isExists = isDirectory(item);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            handleException(e);
        }
        return isExists;
    }


    @Override
    public ArrayList<FileModel> getRecursiveFiles(final String fileId, AtomicBoolean cancel, final OnFileProgressListener listener, Context ctx) throws CloudStorageException, ConnectionException {
        final Queue<String> folders = new LinkedList<>();
        final ArrayList<FileModel> models = new ArrayList<>();

        folders.add(fileId);
        long totalSize = 0;
        int fileCount = 0;
        boolean firstEntry = true;
        // Cancel is checked once per folder, so a folder already started is finished.
        while (folders.size() > 0 && !cancel.get()) {
            String cloudFileId = folders.poll();
            List<OneDriveItem> children = getOneDriveChildren(cloudFileId, -1);

            FileModel currentModel = new FileModel(cloudFileId, 0, 1);
            FolderPolicy policy = getPolicyForFolder(cloudFileId, ctx);
            currentModel.policy = policy;
            // Folder name and shared flag come from a separate getFile call per folder.
            CloudFile cloudFile = getFile(cloudFileId);
            currentModel.name = cloudFile.getName();

            // The starting folder is never added, so its shared bit is not set either.
            if (!firstEntry && cloudFile.shared)
                currentModel.type |= 2;

            if (!firstEntry) {
                models.add(currentModel);
            }

            for (OneDriveItem child : children) {
                if (isDirectory(child)) {
                    // .vallaVio folders are not descended into; they only set bit 4 on the current
                    // folder.
                    if (".vallaVio".equals(child.name)) {
                        currentModel.type |= 4;
                        continue;
                    }
                    // add to folders
                    folders.offer(child.id);
                } else {
                    if (ConfigFile.isConfigFile(child.name)) {
                        if (".nCryptedBox".equals(child.name)) {
                            currentModel.type |= 4;
                        }
                    } else {
                        FileModel fileModel = new FileModel(child.id, child.size, 0);
                        fileModel.policy = policy;
                        fileModel.name = child.name;
                        if (currentModel.isShared())
                            fileModel.parentModel = currentModel;
                        models.add(fileModel);
                        fileCount++;
                        totalSize += child.size;
                    }
                }
            }
            // The listener gets the running byte total and file count. A start folder with file a
            // of 10 bytes and folder F holding b of 5 bytes gives models a, F, b and reports (10,
            // 1) then (15, 2).
            if (listener != null) {
                listener.onProgress(totalSize, fileCount);
            }
            firstEntry = false;
        }
        return models;
    }

    @Override
    public String getUserID() throws ConnectionException {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public JSONObject dump() {
        // Reuses the dump set by restore, if any, so other keys already in it are kept.
        if (dump == null) {
            dump = new JSONObject();
        }
        try {
            dump.put("type", getCloudProviderType().toString());
            dump.put("account_id", getAccountId());
            dumpDisplayName();
            if (accountEmail != null) {
                dump.put("email", accountEmail);
            } else {
                dump.put("email", getEmail());
            }

            dump.put("business_account", isBusinessAccount());
            dump.put("access_token", getAccessToken());
            dump.put("refresh_token", getRefreshToken());
            // A null account type is saved as ActiveDirectory, and restore reads it back that way.
            if (accountType != null) {
                dump.put(KEY_ACCOUNT_TYPE, accountType.toPresentation());
            } else {
                dump.put(KEY_ACCOUNT_TYPE, OneDriveType.ActiveDirectory.toPresentation());
            }
            dump.put(KEY_URL_DRIVE, URL_ONE_DRIVE);
        } catch (JSONException e) {
            L.d(TAG, e.getMessage());
            throw new IllegalStateException("Can not parse JSON");
        }
        return dump;
    }

    @Override
    public CloudProvider restore(JSONObject dump) {
        // A dump without the account type key is treated as a personal account on the Graph /me
        // base URL; both keys are read together, so a dump with the type must also carry the URL.
        this.dump = dump;
        try {
            setAccountId(dump.getString("account_id"));
            restoreDisplayName(dump);
            setEmail(dump.getString("email"));
            setBusinessAccount(dump.getBoolean("business_account"));
            String accessToken = dump.getString("access_token");
            String refreshToken = dump.getString("refresh_token");
            if (dump.has(KEY_ACCOUNT_TYPE)) {
                accountType = OneDriveType.fromRepresentation(dump.getString(KEY_ACCOUNT_TYPE));
                this.URL_ONE_DRIVE = dump.getString(KEY_URL_DRIVE);
            } else {
                accountType = OneDriveType.MicrosoftAccount;
                this.URL_ONE_DRIVE = "https://graph.microsoft.com/v1.0/me";
            }

            if (URL_ONE_DRIVE.length() != 0) {
                HttpUrl httpUrl = HttpUrl.parse(URL_ONE_DRIVE);
                List<String> pathSegments = httpUrl.pathSegments();
                if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
                    URL_ONE_DRIVE = URL_ONE_DRIVE + "/";
                }
            }

            // Client id and secret come from the current config, not from the dump; init then
            // builds the services. A JSON error is only logged and leaves this partly restored.
            final JSONObject configOneDrive = CloudProviderFactory.getConfig().getJSONObject(CloudProviderType.ONEDRIVE.name());

            clientId = configOneDrive.getString("ONE_DRIVE_BUSINESS_CLIENT_ID");
            clientSecret = configOneDrive.getString("ONE_DRIVE_BUSINESS_CLIENT_SECRET");
            this.init(accessToken, refreshToken);
        } catch (JSONException e) {
            L.d(TAG, e.getMessage());
        }
        return this;
    }

    @Override
    public String getRootFileId() {
        // root is the API alias for the drive root; resolveParentId replaces it with the real id
        // where an id is required.
        return "root";
    }

    @Override
    public String getRootFileName() {
        return "root";
    }

    @Override
    public InputStream getFileInputStream(final String fileId) throws CloudStorageException, ConnectionException {
        for (int i = 0; i < 2; i++) {
            try {
                retrofit2.Response<ResponseBody> downloadFileResponse = oneDriveFileService.downloadFile(fileId).execute();
                ResponseBody responseBody = handleResponse(downloadFileResponse);
                return downloadFileResponse.isSuccessful() ? responseBody.byteStream() : getFileInputStream(fileId);
            } catch (Exception ex) {
                handleException(ex);
            }
        }
        throw new OneDriveCloudStorageException("Too many reties");
    }

    @Override
    public CloudFile getParentCloudFile(String fileId) throws CloudStorageException, ConnectionException {
        CloudFile parentCloudFile = null;
        try {
            final retrofit2.Response<OneDriveItem> response = oneDriveService.getItem(fileId).execute();
            final OneDriveItem item = handleResponse(response);

            if (item == null) {
                return getParentCloudFile(fileId);
            } else {
                if (item.parentReference != null && item.parentReference.id != null) {
                    String parentFolderId = item.parentReference.id;
                    OneDriveItem parentFolder = oneDriveService.getItem(parentFolderId).execute().body();
                    parentCloudFile = entryToCloudFile(parentFolder);
                }
            }

        } catch (Exception ex) {
            handleException(ex);
        }

        return parentCloudFile;
    }

    /**
     * Maps API metadata onto a CloudFile. Shared is the presence of the shared facet and directory
     * the presence of the folder facet; folders hash by eTag or an empty string, files by the
     * account-type rule used in downloadFile.
     */
    private CloudFile entryToCloudFile(final OneDriveItem entry) {
        if (entry == null) {
            return null;
        }
        final CloudFile cloudFile = new CloudFile(entry.id);
        cloudFile.setName(entry.name);
        cloudFile.setFileId(entry.id);
        boolean isShared;
        if (entry.shared != null) {
            isShared = true;
        } else {
            isShared = false;
        }
        cloudFile.shared = isShared;
        cloudFile.setProviderType(this.getCloudProviderType().name());
        cloudFile.setAccountId(getAccountId());

        final boolean isDirectory = isDirectory(entry);
        cloudFile.setDirectory(isDirectory);
        cloudFile.setSize(entry.size);
        if (isDirectory) {
            if (!TextUtils.isEmpty(entry.eTag)) {
                cloudFile.setHash(entry.eTag);
            } else {
                cloudFile.setHash("");
            }

        } else {
            String revHash = "";
            if (accountType == OneDriveType.MicrosoftAccount) {
                Hashes hashes = entry.file.hashes;
                revHash = hashes == null ? "" : hashes.sha1Hash;
            } else {
                revHash = entry.eTag != null ? entry.eTag : entry.cTag != null ? entry.cTag : "";
            }
            cloudFile.setHash(revHash);
        }
        cloudFile.setLastModified(new DateTime(entry.lastModifiedDateTime));
        return cloudFile;
    }


    /**
     * Same mapping as entryToCloudFile for search results, except that a personal-account file
     * without a file facet keeps its hash unset instead of reading hashes.
     */
    private SearchCloudFile entryToSearchCloudFile(final OneDriveItem entry) {
        if (entry == null) {
            return null;
        }
        final SearchCloudFile searchCloudFile = new SearchCloudFile(entry.id);
        searchCloudFile.setName(entry.name);
        searchCloudFile.setFileId(entry.id);
        boolean isShared;
        if (entry.shared != null) {
            isShared = true;
        } else {
            isShared = false;
        }
        searchCloudFile.shared = isShared;
        searchCloudFile.setProviderType(this.getCloudProviderType().name());
        searchCloudFile.setAccountId(getAccountId());

        final boolean isDirectory = isDirectory(entry);
        searchCloudFile.setDirectory(isDirectory);
        searchCloudFile.setSize(entry.size);
        if (isDirectory) {
            if (!TextUtils.isEmpty(entry.eTag)) {
                searchCloudFile.setHash(entry.eTag);
            } else {
                searchCloudFile.setHash("");
            }
        } else {
            if (accountType == OneDriveType.MicrosoftAccount) {
                if (entry.file != null) {
                    Hashes hashes = entry.file.hashes;
                    searchCloudFile.setHash(hashes == null ? "" : hashes.sha1Hash);
                }
            } else {
                searchCloudFile.setHash(entry.eTag != null ? entry.eTag : entry.cTag != null ? entry.cTag : "");
            }
        }
        searchCloudFile.setLastModified(new DateTime(entry.lastModifiedDateTime));
        return searchCloudFile;
    }

    @Override
    public ArrayList<SearchCloudFile> search(final String folderFileID, final String folderPath, String query) {
        ArrayList<SearchCloudFile> searchResults = new ArrayList<SearchCloudFile>();
        try {
            retrofit2.Response<OneDriveFileList> response = oneDriveService.search(query).execute();
            final OneDriveFileList items = handleResponse(response);
            for (int i = 0; i < items.value.size(); i++) {
                // The cancel flag ends the loop over the current page.
                if (cancelSearchProcess)
                    break;
                {
                    OneDriveItem oneDriveFolderItem = items.value.get(i);
                    addSearchCloudFile(searchResults, oneDriveFolderItem, folderFileID, folderPath, query);
                }
            }
            String nextPageToken = items.nextLink;
            boolean nextPageContentExists = !TextUtils.isEmpty(nextPageToken);
            while (nextPageContentExists) {
                String extract = extractSkipToken(nextPageToken);
                response = oneDriveService.search(query,
                        "id,name,size,parentReference,createdDateTime,cTag,eTag,lastModifiedDateTime,webUrl,file,folder,children,shared", extract).execute();
                final OneDriveFileList newItems = handleResponse(response);
                nextPageToken = newItems.nextLink;

                for (int i = 0; i < newItems.value.size(); i++) {
                    if (cancelSearchProcess)
                        break;
                    {
                        OneDriveItem oneDriveFolderItem = newItems.value.get(i);
                        addSearchCloudFile(searchResults, oneDriveFolderItem, folderFileID, folderPath, query);
                    }
                }

                nextPageContentExists = !TextUtils.isEmpty(nextPageToken);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OneDriveCloudStorageException e) {
            e.printStackTrace();
        }
        return searchResults;
    }

    /**
     * Keeps results whose name contains the query, ignoring case, leaving out the two marker
     * names, and only when they lie under folderFileID. A direct child gets searchPath /; deeper
     * ones walk their parents upward. A result is added only when its parent folder can be
     * fetched.
     */
    private void addSearchCloudFile(ArrayList<SearchCloudFile> searchResults, OneDriveItem oneDriveFolderItem, String folderFileID, String folderPath, String query) throws IOException {
        String parentFileID;
        NccParentItem nccParentItem;
        String path = "";
        SearchCloudFile searchCloudFile = entryToSearchCloudFile(oneDriveFolderItem);
        if (!".nCryptedBox".equalsIgnoreCase(searchCloudFile.getName()) && !".vallaVio".equalsIgnoreCase(searchCloudFile.getName())) {
            if (searchCloudFile.getName().toLowerCase().contains(query.toLowerCase())) {
                if (oneDriveFolderItem.parentReference != null) {
                    parentFileID = oneDriveFolderItem.parentReference.id;
                    if (parentFileID.equals(folderFileID)) {
                        searchCloudFile.searchPath = "/" + path;
                        // .zip is removed wherever it appears in the path string.
                        searchCloudFile.searchPath = searchCloudFile.searchPath.replace(".zip", "");
                        CloudFile parentCloudFile = null;
                        try {
                            parentCloudFile = getParentCloudFile(searchCloudFile.getFileId());
                        } catch (CloudStorageException e) {
                            e.printStackTrace();
                        } catch (ConnectionException e) {
                            e.printStackTrace();
                        }
                        if (parentCloudFile != null) {
                            parentCloudFile.setProviderType(this.getCloudProviderType().name());
                            parentCloudFile.setAccountId(this.getAccountId());
                            parentCloudFile.setDirectory(true);
                            searchCloudFile.parentFolderID = parentCloudFile.getFileId();
                            searchCloudFile.parentFolderName = parentCloudFile.getName();
                            searchCloudFile.parentFolder = parentCloudFile;
                            searchResults.add(searchCloudFile);
                        }
                        return;
                    }
                    // Walk up the parent chain, caching each parent, to build the display path
                    while (!parentFileID.equals(folderFileID) && !parentFileID.equals(folderPath)) {
                        if (parentsMap.containsKey(parentFileID)) {
                            nccParentItem = parentsMap.get(parentFileID);
                        } else {
                            OneDriveItem parentData = oneDriveService.getItem(parentFileID).execute().body();
                            nccParentItem = new NccParentItem();
                            nccParentItem.itemName = parentData.name;

                            if (parentData.parentReference != null && parentData.parentReference.id != null) {
                                nccParentItem.itemID = parentData.parentReference.id;
                            }

                            parentsMap.put(parentFileID, nccParentItem);
                        }
                        if (nccParentItem.itemID.length() != 0) {
                            parentFileID = nccParentItem.itemID;
                        } else {
                            parentFileID = folderPath;
                        }
                        // The drive root's name is left out of the path.
                        if (!nccParentItem.itemName.equals("root")) {
                            path = nccParentItem.itemName + "/" + path;
                        }
                        if (cancelSearchProcess) {
                            break;
                        }
                    }
                    if (parentFileID.equals(folderFileID)) {
                        searchCloudFile.searchPath = "/" + path;
                        searchCloudFile.searchPath = searchCloudFile.searchPath.replace(".zip", "");
                        CloudFile parentCloudFile = null;
                        try {
                            parentCloudFile = getParentCloudFile(searchCloudFile.getFileId());
                        } catch (CloudStorageException e) {
                            e.printStackTrace();
                        } catch (ConnectionException e) {
                            e.printStackTrace();
                        }
                        if (parentCloudFile != null) {
                            parentCloudFile.setProviderType(this.getCloudProviderType().name());
                            parentCloudFile.setAccountId(this.getAccountId());
                            parentCloudFile.setDirectory(true);
                            searchCloudFile.parentFolderID = parentCloudFile.getFileId();
                            searchCloudFile.parentFolderName = parentCloudFile.getName();
                            searchCloudFile.parentFolder = parentCloudFile;
                            searchResults.add(searchCloudFile);
                        }
                    }
                }
            }
        }
    }


    /**
     * A null item is not a directory.
     */
    private boolean isDirectory(final OneDriveItem file) {
        return file != null && file.folder != null;
    }


    /**
     * Unlike isDirectory, expects a non-null item.
     */
    private boolean isFile(final OneDriveItem file) {
        return file.file != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Rethrows ex so the catch clauses sort it by type: IOExceptions become ConnectionException,
     * ConnectionException and OneDriveCloudStorageException pass through, anything else is
     * wrapped. It never returns normally.
     */
    private void handleException(final Exception ex) throws ConnectionException, OneDriveCloudStorageException {
        try {
            throw ex;
        } catch (IOException e) {
            throw new ConnectionException(e);
        } catch (final ConnectionException | OneDriveCloudStorageException e) {
            // Already properly handled, don't need to do anything
            throw e;
        } catch (final Exception e) {
            throw new OneDriveCloudStorageException("Unknown exception", e);
        }
    }

    /**
     * Turns a Retrofit response into its body. A 401 refreshes the token, throws if the refresh
     * fails, and returns null. Callers treat null as "send the same request again with the new
     * token". A 404 throws with code 404, which isFileExists and isFolderExists test for. Every
     * other failure throws with code 303.
     */
    private <T> T handleResponse(final retrofit2.Response<T> response) throws OneDriveCloudStorageException {
        T body = null;
        if (response.isSuccessful()) {
            body = response.body();
        } else if (response.code() == 401) {
            try {
                refreshAccessToken();
            } catch (ConnectionException e) {
                e.printStackTrace();
                // Wrapped so that handleResponse declares only OneDriveCloudStorageException; a
                // refresh failure reaches callers as a storage error, not a connection error.
                throw new OneDriveCloudStorageException("Token refresh failed", e);
            } catch (OneDriveCloudStorageException e) {
                e.printStackTrace();
                throw e;
            }
        } else if (response.code() == 404) {
            throw new OneDriveCloudStorageException(404);
        } else {
            throw new OneDriveCloudStorageException(303);
        }
        return body;
    }

}
