/*
 * Adapts the Box REST API to the app's CloudProvider contract: listing folders, reading and
 * streaming content, uploading, renaming, copying and deleting items, plus the hidden .vallaVio
 * folder whose policy.ncc carries a folder's policy. prepareCloudServices builds five Retrofit
 * services, each on its own OkHttp client that stamps the access token on every request. Those
 * services must therefore be rebuilt whenever the token changes, and init does that on restore and
 * after a refresh. Most calls go through handleResponse, which turns a 401 into a token refresh
 * and a null result; the calling method then sends the same request again by calling itself. Other
 * failures become ConnectionException or BoxCloudStorageException through handleException. Tokens
 * and account data live in a JSON dump that restore reads back and that refreshAccessToken saves
 * through LocalStorage.
 */
package com.vallavio.cloudprovider.box;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.SearchCloudFile;
import com.vallavio.cloudprovider.box.api.BoxFileContentService;
import com.vallavio.cloudprovider.box.api.BoxFileService;
import com.vallavio.cloudprovider.box.api.BoxFileUploadService;
import com.vallavio.cloudprovider.box.api.BoxUserInfoService;
import com.vallavio.cloudprovider.box.api.dto.BoxCollectionPage;
import com.vallavio.cloudprovider.box.api.dto.BoxItem;
import com.vallavio.cloudprovider.box.api.dto.BoxSearchCollectionPage;
import com.vallavio.cloudprovider.box.api.dto.BoxSearchItem;
import com.vallavio.cloudprovider.box.api.dto.CreateItemRequest;
import com.vallavio.cloudprovider.box.api.dto.ParentFolder;
import com.vallavio.cloudprovider.box.api.dto.UpdateItemRequest;
import com.vallavio.cloudprovider.box.api.dto.User;
import com.vallavio.cloudprovider.box.auth.BoxAuthActivity;
import com.vallavio.cloudprovider.box.auth.BoxAuthApi;
import com.vallavio.cloudprovider.box.auth.dto.RedeemAuthCodeResponse;
import com.vallavio.config.ConfigFile;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FileModel;
import com.vallavio.model.FolderPolicy;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.L;
import com.vallavio.util.network.TypedOutputStream;
import com.vallavio.util.network.converters.logansquare.LoganSquareConverterFactory;
import com.vallavio.util.network.converters.string.StringConverterFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class BoxCloudProvider extends CloudProvider {

    private static final String TAG = BoxCloudProvider.class.getSimpleName();

    /**
     * Parses Box's content-modified timestamps in entryToCloudFile and entryToSearchCloudFile:
     * year, month, day, a literal T, time to the second, then a zone offset. A string in any other
     * shape makes Joda's parseDateTime throw an IllegalArgumentException.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern("y-MM-dd'T'HH:mm:ssZ");

    /**
     * OAuth client credentials. They are passed to the auth activity when linking and sent with
     * every token refresh and revoke call.
     */
    private final String clientId;
    private final String clientSecret;

    /**
     * Current bearer token. Each OkHttp client copies it when the client is built, so changing
     * this field alone does not change what requests send; init rebuilds the services for that.
     */
    private String accessToken;
    /**
     * Redeemed for a new token pair in refreshAccessToken and revoked in unlink; a refresh
     * replaces it with the token Box returns.
     */
    private String refreshToken;

    /**
     * All five services stay null until prepareCloudServices runs, which happens in init (restore
     * and token refresh) and in onLinkSuccessful. Any API call made before that fails on a null
     * service.
     */
    private BoxAuthApi boxAuthService;
    private BoxUserInfoService userInfoService;
    private BoxFileService boxFileService;
    private BoxFileContentService boxFileContentService;
    private BoxFileUploadService boxFileUploadService;

    /**
     * The stream of the upload in progress, shared with cancelUpload so that it can set
     * isCanceled. Only one upload is tracked: starting another replaces the reference.
     */
    TypedOutputStream uploadOutputStream = null;

    /**
     * Builds no services, so the provider can make requests only after restore or
     * onLinkSuccessful.
     */
    public BoxCloudProvider(String clientId, String clientSecret) {
        super(CloudProviderType.BOX, null);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Order matters: the tokens are stored first because prepareBoxAuthService reads the
     * accessToken field rather than this argument.
     */
    private void init(String accessToken, String refreshToken) {
        setAccessToken(accessToken);
        setRefreshToken(refreshToken);
        prepareCloudServices(accessToken);
    }

    @Override
    public void link(Activity ctx) {
        // Starts the auth screen for a result with request code 325; nothing is stored by this
        // call.
        ctx.startActivityForResult(BoxAuthActivity.start(ctx, clientId, clientSecret), 325);
    }

    @Override
    public void unlink() {
        // Revokes the refresh token with the client credentials and sends the access token as a
        // Bearer value. The call is asynchronous and both outcomes are only logged; the stored
        // tokens are not changed here.
        Call<ResponseBody> call = boxAuthService.revokeToken(clientId, clientSecret, refreshToken, "Bearer " + accessToken);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                L.i(TAG, "Box account fully unlinked");
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                L.i(TAG, "Failed to fully unlink Box account");
            }
        });
    }

    @Override
    public boolean isLinked() {
        // Linked means only that an access token is held. The token is not checked against Box.
        return !TextUtils.isEmpty(getAccessToken());
    }

    @Override
    public void onLinkSuccessful() throws ConnectionException, CloudStorageException {
        // Rebuilds the services with the token stored by onResume, then loads the account id,
        // email and display name. It has to run before any other API call after linking.
        prepareCloudServices(accessToken);
        retrieveAccountInfo();
    }

    @Override
    public void onResume(Bundle bundle) {
        // Both token keys must be present; if either is missing, or there is no bundle, the
        // listener hears that the link failed. The tokens are stored here, but the services are
        // not built.
        if (bundle != null && bundle.containsKey("com.vallavio.cloudprovider.box.accessToken") && bundle.containsKey("com.vallavio.cloudprovider.box.refreshToken")) {
            String accessToken = bundle.getString("com.vallavio.cloudprovider.box.accessToken");
            String refreshToken = bundle.getString("com.vallavio.cloudprovider.box.refreshToken");
            setAccessToken(accessToken);
            setRefreshToken(refreshToken);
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
        // The folder's metadata supplies the hash set below. Its children are then read page by
        // page, which takes one request per page.
        BoxItem parent = getBoxFolder(cloudFile.getFileId(), cloudFile.getHash());
        List<BoxItem> children = getBoxItemChildren(parent.id);

        boolean isEncrypted = false;
        List<CloudFile> driveCloudFiles = new ArrayList<>(children.size());

        // Reset before the scan so that a .offline file removed since the last listing no longer
        // counts.
        cloudFile.containsOfflineFile = false;
        for (BoxItem f : children) {
            CloudFile cf = entryToCloudFile(f);
            cf.setParentId(cloudFile.getId());
            createCloudPath(cf, cloudFile);

            // Folders get a constant placeholder hash in a listing; a folder's real hash is set
            // only when getFiles runs on that folder itself.
            if (cf.isDirectory())  cf.setHash("fake hash");

            // Config files are kept out of the children. Among them, .nCryptedBox or .vallaVio in
            // any letter case marks the folder encrypted unless the item sits directly under root
            // id "0". A root-level marker falls through to the .offline test and is then ignored.
            // .offline is tested only when isConfigFile is true.
            if (!ConfigFile.isConfigFile(cf.getName())) {
                driveCloudFiles.add(cf);
            } else if (f.parent != null && (".nCryptedBox".equalsIgnoreCase(cf.getName()) || ".vallaVio".equalsIgnoreCase(cf.getName())) && !"0".equals(f.parent.id)) {
                isEncrypted |= true;
            } else if (".offline".equalsIgnoreCase(cf.getName())) {
                cloudFile.containsOfflineFile = true;
            }
        }
        // The root gets the current time as its hash, so it always differs from the hash seen
        // before; other folders use Box's modified-at value.
        if (getRootFileId().equals(cloudFile.getFileId())) {
            cloudFile.setHash(String.valueOf(System.currentTimeMillis()));
        } else {
            cloudFile.setHash(parent.modifiedAt);
        }
        cloudFile.setChildren(driveCloudFiles);
        cloudFile.setDirectory(true);
        if (isEncrypted) {
            String policy = null;
            // A failure while reading the policy is logged, not thrown, and the folder then
            // carries a null policy.
            try {
                policy = getNCryptedBoxFileContent(cloudFile.getFileId());
            } catch (Exception e) {
                L.e(TAG, e);
            }
            cloudFile.getProperties().setPolicy(policy);
        }
        return cloudFile;
    }

    /**
     * When handleResponse returns null after refreshing the token, the same request is sent again.
     * handleException always throws, so a null return comes only from a successful response with
     * no body.
     */
    private BoxItem getBoxFolder(String folderId, String hash) throws BoxCloudStorageException, ConnectionException {
        BoxItem folder = null;
        try {
            Response<BoxItem> getFolderResponse = boxFileService.getFolder(folderId).execute();
            folder = handleResponse(getFolderResponse);
            if (folder == null) {
                folder = getBoxFolder(folderId, hash);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        return folder;
    }

    /**
     * Collects every child across pages. Example: totalCount 250 and limit 100 give requests at
     * offsets 0, 100 and 200, then the loop stops at 300. An empty folder takes one request and
     * returns an empty list.
     */
    private List<BoxItem> getBoxItemChildren(String folderId) throws ConnectionException, BoxCloudStorageException {
        List<BoxItem> result = new ArrayList<>();
        int currentOffset = 0;
        BoxCollectionPage boxCollectionPage;
        do {
            boxCollectionPage = getBoxItemChildrenPage(folderId, currentOffset);
            for (int i = 0; i < boxCollectionPage.entries.size(); i++) {
                BoxItem item = boxCollectionPage.entries.get(i);
                result.add(item);
            }
            // The loop advances only by the page limit the server reports, so it ends only while
            // that limit is positive.
            currentOffset += boxCollectionPage.limit;
        } while (currentOffset < boxCollectionPage.totalCount);
        return result;
    }

    private BoxCollectionPage getBoxItemChildrenPage(String folderId, int offset) throws BoxCloudStorageException, ConnectionException {
        BoxCollectionPage boxCollectionPage = null;
        try {
            // Same retry pattern as getBoxFolder: a null after a refresh repeats the page request
            // at the same offset.
            Response<BoxCollectionPage> boxCollectionPageResponse = boxFileService.getChildren(folderId, offset).execute();
            boxCollectionPage = handleResponse(boxCollectionPageResponse);
            if (boxCollectionPage == null) {
                boxCollectionPage = getBoxItemChildrenPage(folderId, offset);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        return boxCollectionPage;
    }

    @Override
    public CloudFile getFile(String fileId) throws CloudStorageException, ConnectionException {
        BoxItem entry;
        try {
            entry = getBoxFile(fileId);
        } catch (BoxCloudStorageException e) {
            // a folder id (ApplyPolicyOperation asks for subfolders too): the files endpoint knows only files
            entry = getBoxFolder(fileId, null);
        }
        return entryToCloudFile(entry);
    }

    @Override
    public CloudFile getFileComment(String fileId) throws CloudStorageException, ConnectionException {
        // The metadata comes first because the byte range below is computed from the file size.
        CloudFile cloudFile = getFile(fileId);
        String comment = doGetFileComment(fileId, cloudFile.getSize());
        // Everything from the first "<zipcipher" to the end of the fetched tail becomes the
        // policy; for example, a tail "...PK<zipcipher a=1/>" gives "<zipcipher a=1/>". Without
        // the marker, the returned file has neither a policy nor the encryption flag set.
        int securePolicyMarker = comment.indexOf("<zipcipher");
        if (securePolicyMarker > -1) {
            cloudFile.getProperties().setPolicy(comment.substring(securePolicyMarker));
            cloudFile.setNCryptedBox(true);
        }
        return cloudFile;
    }

    private String doGetFileComment(String fileId, long fileSize) throws ConnectionException, BoxCloudStorageException {
        String result = null;
        // only the last 5000 bytes of the file are requested
        long startByte = fileSize <= 5000L ? 0 : fileSize - 5000L;
        try {
            // The range is open-ended, so the server sends everything from startByte to the end of
            // the file.
            Response<String> getFileCommentResponse = boxFileContentService.getFileComment(fileId, "bytes=" + startByte + "-").execute();
            result = handleResponse(getFileCommentResponse);
            if (result == null) {
                result = doGetFileComment(fileId, fileSize);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        return result;
    }

    /**
     * Returns null when there is no .vallaVio folder, when the item has no parent folder, or
     * when "policy.ncc" is not among the folder's children. The name match is exact and
     * case-sensitive.
     */
    @Override
    public String getNCryptedBoxFileContent(String fileId) throws CloudStorageException, ConnectionException {
        // Looks for .vallaVio directly inside fileId, so fileId is expected to be a folder id.
        BoxItem vallaVioItem = findBoxItem(fileId, ".vallaVio", "folder");
        BoxItem policyItem = null;
        String result = null;
        if (vallaVioItem != null) {
            // Serves only as the gate named above and costs extra requests: a file lookup that
            // falls back to a folder lookup, then the parent folder's metadata.
            CloudFile parentCloudFile = getParentCloudFile(fileId);
            if (parentCloudFile != null) {
                // Reads every page of the .vallaVio children before scanning them for the policy
                // file.
                List<BoxItem> vallaVioItemChildren = getBoxItemChildren(vallaVioItem.id);
                for (BoxItem vallaVioItemChild : vallaVioItemChildren) {
                    if ("policy.ncc".equals(vallaVioItemChild.name)) {
                        policyItem = vallaVioItemChild;
                        break;
                    }
                }
                if (policyItem != null) {
                    result = doGetPolicyFileContent(policyItem);
                }
            }
        }
        return result;
    }

    /**
     * Walks the nano child listing page by page and stops at the first item whose type and name
     * both match exactly. For example, a file named .vallaVio does not match a search for a
     * folder. Returns null when the last page has no match.
     */
    private BoxItem findBoxItem(String parentFolderId, String itemName, String itemType) throws ConnectionException, BoxCloudStorageException {
        BoxItem digLevelInfo = null;
        BoxCollectionPage boxCollectionPage;
        int currentOffset = 0;
        boolean isFound = false;
        do {
            boxCollectionPage = getBoxItemChildrenPageNano(parentFolderId, currentOffset);
            for (BoxItem item : boxCollectionPage.entries) {
                if (itemType.equals(item.type) && itemName.equals(item.name)) {
                    digLevelInfo = item;
                    isFound = true;
                    break;
                }
            }
            // As in getBoxItemChildren, the loop makes progress only while the reported page limit
            // is positive.
            currentOffset += boxCollectionPage.limit;
        } while (!isFound && currentOffset < boxCollectionPage.totalCount);
        return digLevelInfo;
    }

    private BoxCollectionPage getBoxItemChildrenPageNano(String parentFolderId, int offset) throws BoxCloudStorageException, ConnectionException {
        BoxCollectionPage boxCollectionPage = null;
        try {
            // The nano listing feeds only findBoxItem, which compares type and name alone.
            Response<BoxCollectionPage> boxCollectionPageNanoResponse = boxFileService.getChildrenNano(parentFolderId, offset).execute();
            boxCollectionPage = handleResponse(boxCollectionPageNanoResponse);
            if (boxCollectionPage == null) {
                boxCollectionPage = getBoxItemChildrenPageNano(parentFolderId, offset);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        return boxCollectionPage;
    }

    private String doGetPolicyFileContent(BoxItem policyItem) throws BoxCloudStorageException, ConnectionException {
        String result = null;
        try {
            // Fetched through the content service, whose String converter returns the policy text
            // as it is.
            Response<String> policyContentResponse = boxFileContentService.getPolicyFileContent(policyItem.id).execute();
            result = handleResponse(policyContentResponse);
            if (result == null) {
                result = "";    // null means the access token was refreshed; return empty content instead
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        return result;
    }

    /**
     * Central status check for every call that goes through it. A success returns the body. A 401
     * refreshes the token and returns null; a failed refresh throws. Callers read null as
     * "token refreshed, send the request again". 409 and 403 throw with that code, and every other
     * failure status throws BoxCloudStorageException(303).
     */
    private <T> T handleResponse(Response<T> response) throws BoxCloudStorageException {
        if (response.isSuccessful()) {
            return response.body();
        } else if (response.code() == 401) {
            try {
                // A successful refresh rebuilds every service through init, so the caller's
                // repeated request goes out with the new token.
                refreshAccessToken();
            } catch (ConnectionException e) {
                e.printStackTrace();
                // A network failure during the refresh is reported as code 1041, the same code
                // refreshAccessToken uses for an empty or failed refresh.
                throw new BoxCloudStorageException(1041);
            } catch (BoxCloudStorageException e) {
                e.printStackTrace();
                throw e;
            }
        } else if (response.code() == 409) {
            throw new BoxCloudStorageException(409);
        } else if (response.code() == 403) {
            throw new BoxCloudStorageException(403);
        } else {
            throw new BoxCloudStorageException(303);
        }
        // Reached only after a successful refresh.
        return null;
    }

    @Override
    public String downloadFile(String fileId, OutputStream outputStream, OnFileProgressListener onFileDownloadProgressListener) throws CloudStorageException, ConnectionException {
        // The metadata is read first only for its sha1, which is returned as the file's revision
        // once the download finishes.
        BoxItem boxItem = getBoxFile(fileId);
        return doDownloadFile(fileId, outputStream, onFileDownloadProgressListener, boxItem);
    }

    private String doDownloadFile(String fileId, OutputStream outputStream, OnFileProgressListener onFileDownloadProgressListener,
                                  BoxItem boxItem) throws ConnectionException, CloudStorageException {
        BufferedInputStream bufferedIn = null;
        String result = null;
        try {
            Response<ResponseBody> downloadFileResponse = boxFileContentService.downloadFile(fileId).execute();
            // By this point a failed status has already thrown unless it was a 401 followed by a
            // refresh, so a non-success status below means the request is sent again.
            ResponseBody responseBody = handleResponse(downloadFileResponse);
            if (downloadFileResponse.isSuccessful()) {
                InputStream inputStream = responseBody.byteStream();
                // OkHttp reports -1 when the server sends no length; the listener then receives -1
                // as its total.
                long contentLength = downloadFileResponse.raw().body().contentLength();
                bufferedIn = new BufferedInputStream(inputStream);
                copyStream(bufferedIn, outputStream, contentLength, onFileDownloadProgressListener);
                result = boxItem.sha1;
            } else {
                // The repeated request writes into the same stream; the refused attempt wrote
                // nothing to it.
                result = doDownloadFile(fileId, outputStream, onFileDownloadProgressListener, boxItem);
            }
        } catch (Exception ex) {
            handleException(ex);
        } finally {
            try {
                outputStream.close();
            } catch (IOException ignore) { }
            if (null != bufferedIn) {
                try {
                    bufferedIn.close();
                } catch (IOException ignore) { }
            }
        }
        return result;
    }

    @Override
    public boolean downloadFileInChunks(String fileId, String revision, OutputStream stream, String range) throws NccRequestException {
        boolean result = false;
        try {
            Call<ResponseBody> downloadFileCall = boxFileContentService.downloadFileInChunks(fileId, "bytes=" + range);
            Response<ResponseBody> downlaodFileRespose = downloadFileCall.execute();
            ResponseBody responseBody = null;
            try {
                responseBody = handleResponse(downlaodFileRespose);
                if (downlaodFileRespose.isSuccessful()) {
                    result = true;
                    InputStream inputStream = responseBody.byteStream();
                    long contentLength = responseBody.contentLength();
                    BufferedInputStream bufferedIn = new BufferedInputStream(inputStream);
                    copyStream(bufferedIn, stream, contentLength, null);
                } else {
                    // A 401 that led to a refresh returns here without throwing, so the same range
                    // is requested again.
                    result = downloadFileInChunks(fileId, revision, stream, range);
                }
            } catch (BoxCloudStorageException e) {
                e.printStackTrace();
                throw new NccRequestException(1012);
            } finally {
                if (responseBody != null) {
                    responseBody.close();
                }
            }
        } catch (IOException e) {
            throw new NccRequestException(1012);
        }
        return result;
    }

    /**
     * Copies in reads of up to 4096 bytes and reports the running total after each write. Example:
     * a 10000-byte stream read in full buffers reports 4096, 8192 and then 10000. Neither stream
     * is closed, and fileSize is only passed on to the listener.
     */
    private void copyStream(InputStream ins, OutputStream outs, long fileSize, OnFileProgressListener listener) throws IOException {
        int n = 0;
        long progress = 0;
        byte[] buffer = new byte[4096];
        while (-1 != (n = ins.read(buffer))) {
            outs.write(buffer, 0, n);
            progress += n;

            if (listener != null) {
                listener.onProgress(progress, fileSize);
            }
        }
    }

    /**
     * Removes only policy.ncc. The .vallaVio folder and anything else in it stay.
     */
    @Override
    public void deletePolicy(String cloudFileId) throws CloudStorageException, ConnectionException {
        BoxItem vallaVioItem = findBoxItem(cloudFileId, ".vallaVio", "folder");
        if (vallaVioItem != null) {
            // policy.ncc must be a file directly inside .vallaVio; if either the folder or the
            // file is missing, the method ends without an error.
            BoxItem policyItem = findBoxItem(vallaVioItem.id, "policy.ncc", "file");
            if (policyItem != null) {
                delete(policyItem.id);
            }
        }
    }

    @Override
    public void deleteFolder(String cloudFileId) throws CloudStorageException, ConnectionException {
        try {
            // Success is judged by status rather than by the body, because a delete can succeed
            // with an empty body.
            Response<ResponseBody> deleteFolderResponse = boxFileService.deleteFolder(cloudFileId).execute();
            ResponseBody responseBody = handleResponse(deleteFolderResponse);
            // A failed status that did not throw is a 401 after a refresh, so the same delete is
            // sent again.
            if (!deleteFolderResponse.isSuccessful()) {
                deleteFolder(cloudFileId);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    @Override
    public void delete(String fileId) throws CloudStorageException, ConnectionException {
        try {
            Response<ResponseBody> deleteFileResponse = boxFileService.deleteFile(fileId).execute();
            ResponseBody responseBody = handleResponse(deleteFileResponse);
            // Same status check and repeat as deleteFolder, but on the files endpoint.
            if (!deleteFileResponse.isSuccessful()) {
                delete(fileId);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    @Override
    public void delete(String parentFileId, String fileName) throws CloudStorageException, ConnectionException {
        // Only a file with exactly this name matches. If none is found, nothing happens and no
        // error is raised.
        BoxItem updatedInfo = findBoxItem(parentFileId, fileName, "file");
        if (updatedInfo != null) {
            delete(updatedInfo.id);
        }
    }

    @Override
    public String getFileRevision(CloudFile file) throws ConnectionException, CloudStorageException {
        // The sha1 serves as the revision and is also written into the given file's hash.
        BoxItem boxItem = getBoxFile(file.getFileId());
        file.setHash(boxItem.sha1);
        return boxItem.sha1;
    }

    @Override
    public long getFileSize(String fileId) throws ConnectionException, CloudStorageException {
        // Goes through getFile, so a folder id also resolves through its folder fallback.
        CloudFile cloudFile = getFile(fileId);
        return cloudFile.getSize();
    }

    @Override
    public CloudFile mkdir(String parentFileId, String folderName) throws CloudStorageException, ConnectionException {
        CloudFile cloudFolder = null;
        try {
            ParentFolder parentFolder = new ParentFolder();
            parentFolder.id = parentFileId;

            CreateItemRequest createItemRequest = new CreateItemRequest();
            createItemRequest.name = folderName;
            createItemRequest.parent = parentFolder;

            // A 409 answer becomes BoxCloudStorageException(409) through handleResponse; a null
            // after a refresh sends the same creation again.
            Response<BoxItem> createdFolderResponse = boxFileService.mkdir(createItemRequest).execute();

            BoxItem boxItem = handleResponse(createdFolderResponse);
            if (boxItem == null) {
                cloudFolder = mkdir(parentFileId, folderName);
            } else {
                cloudFolder = entryToCloudFile(boxItem);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        return cloudFolder;
    }

    @Override
    public void uploadPolicyFiles(String cloudParentFileId, InputStream policyInputStream, long policyLength, InputStream readMeInputStream, long readMeLength) throws CloudStorageException, ConnectionException {
        // The policy goes first; if its upload throws, the readme is not uploaded.
        uploadPolicyFile(cloudParentFileId, policyInputStream, policyLength);
        uploadReadMeFile(cloudParentFileId, readMeInputStream, readMeLength);
    }

    /**
     * Creates the .vallaVio folder on first use, then uploads the policy into it. The readme
     * goes beside it in the parent folder.
     */
    private void uploadPolicyFile(String cloudParentFileId, InputStream policyInputStream, long policyLength) throws ConnectionException, CloudStorageException {
        BoxItem vallaVioItem = findBoxItem(cloudParentFileId, ".vallaVio", "folder");
        String vallaVioFolderId;
        if (vallaVioItem == null) {
            vallaVioFolderId = mkdir(cloudParentFileId, ".vallaVio").getFileId();
        } else {
            vallaVioFolderId = vallaVioItem.id;
        }
        // Posted as a new file of type text/xml with no progress listener.
        uploadFile(vallaVioFolderId, policyInputStream, policyLength, "policy.ncc", "text/xml", null);
    }

    private void uploadReadMeFile(String cloudParentFileId, InputStream readMeInputStream, long readMeLength) throws ConnectionException, BoxCloudStorageException {
        uploadFile(cloudParentFileId, readMeInputStream, readMeLength, "- vallaVio Readme -.htm", "text/html", null);
    }

    private CloudFile uploadFile(String folderFileId, InputStream inputStream, long length, String fileName, String contentType, OnFileProgressListener onFileUploadProgressListener) throws ConnectionException, BoxCloudStorageException {
        CloudFile cloudFile = null;
        try {
            // The input is not read here: TypedOutputStream supplies it as the request body when
            // the request is written.
            uploadOutputStream = new TypedOutputStream(inputStream, contentType, length, onFileUploadProgressListener);
            MultipartBody.Part body = MultipartBody.Part.createFormData(fileName, fileName, uploadOutputStream);
            // The parent folder id goes as its own form part next to the file part, and fileName
            // serves as both that part's field name and its file name.
            Response<BoxCollectionPage> uploadFileResponse = boxFileUploadService.uploadFile(RequestBody.create(MultipartBody.FORM, folderFileId), body).execute();
            BoxCollectionPage boxCollectionPage = handleResponse(uploadFileResponse);
            if (boxCollectionPage == null) {
                // The refused request has read the stream; a file is read again from its start.
                if (inputStream instanceof FileInputStream) ((FileInputStream) inputStream).getChannel().position(0);
                cloudFile = uploadFile(folderFileId, inputStream, length, fileName, contentType, onFileUploadProgressListener);
            } else if (!uploadOutputStream.isCanceled){
                // A new-file upload is expected to return exactly one entry; any other count is
                // thrown as an error.
                if (boxCollectionPage.totalCount != 1) {
                    throw new BoxCloudStorageException("Unexpected result of file uploading: total_count = " + boxCollectionPage.totalCount);
                }
                uploadOutputStream = null;
                cloudFile = entryToCloudFile(boxCollectionPage.entries.get(0));
            } else {
                // The cancel flag is checked only after Box has answered, so a canceled upload can
                // already exist remotely. It is removed by name from the target folder, a failed
                // delete is only printed, and null is returned.
                try { delete(folderFileId, fileName); } catch(CloudStorageException cse) { cse.printStackTrace(); }
                uploadOutputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            handleException(e);
        }
        return cloudFile;
    }

    /**
     * Same flow as uploadFile, but it posts to an existing file id, which Box stores as a new
     * version of that file.
     */
    private CloudFile uploadNewFileVersion(String fileId, InputStream inputStream, long length, String fileName, String contentType, OnFileProgressListener onFileUploadProgressListener) throws ConnectionException, BoxCloudStorageException {
        CloudFile cloudFile = null;
        try {
            uploadOutputStream = new TypedOutputStream(inputStream, contentType, length, onFileUploadProgressListener);
            MultipartBody.Part body = MultipartBody.Part.createFormData(fileName, fileName, uploadOutputStream);
            Response<BoxCollectionPage> uploadNewFileVersion = boxFileUploadService.uploadNewFileVersion(fileId, body).execute();
            BoxCollectionPage boxCollectionPage = handleResponse(uploadNewFileVersion);
            if (boxCollectionPage == null) {
                // The refused request has read the stream; a file is read again from its start.
                if (inputStream instanceof FileInputStream) ((FileInputStream) inputStream).getChannel().position(0);
                cloudFile = uploadNewFileVersion(fileId, inputStream, length, fileName, contentType, onFileUploadProgressListener);
            } else if (!uploadOutputStream.isCanceled){
                if (boxCollectionPage.totalCount != 1) {
                    uploadOutputStream = null;
                    throw new BoxCloudStorageException("Unexpected result of file uploading: total_count = " + boxCollectionPage.totalCount);
                }
                uploadOutputStream = null;
                cloudFile = entryToCloudFile(boxCollectionPage.entries.get(0));
            } else {
                try { delete(fileId, fileName); } catch(CloudStorageException cse) { L.d(TAG, cse.getMessage()); }
                uploadOutputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            handleException(e);
        }
        return cloudFile;
    }

    @Override
    public CloudFile move(String fileIdFrom, String fileIdTo) throws CloudStorageException, ConnectionException {
        // Moving is not supported for Box; callers get an UnsupportedOperationException.
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Failures are passed to handleException. After a 401 that refreshed the token, the rename
     * is sent again.
     */
    @Override
    public CloudFile rename(CloudFile cloudFile, String newName) throws CloudStorageException, ConnectionException {
        CloudFile result = null;
        String folderId = cloudFile.getFileId();
        UpdateItemRequest updateItemRequest = new UpdateItemRequest();
        updateItemRequest.name = newName;
        // Box has separate update endpoints for folders and files, chosen by the entry's directory
        // flag; folderId holds the item id in both branches.
        if (cloudFile.isDirectory()) {
            try {
                Response<BoxItem> updateFolderResponse = boxFileService.updateFolder(folderId, updateItemRequest).execute();
                BoxItem boxItem = handleResponse(updateFolderResponse);
                result = boxItem == null ? rename(cloudFile, newName) : entryToCloudFile(boxItem);
            } catch (Exception ex) {
                handleException(ex);
            }
        } else {
            try {
                Response<BoxItem> updateFileResponse = boxFileService.updateFile(folderId, updateItemRequest).execute();
                BoxItem boxItem = handleResponse(updateFileResponse);
                result = boxItem == null ? rename(cloudFile, newName) : entryToCloudFile(boxItem);
            } catch (Exception ex) {
                handleException(ex);
            }
        }
        return result;

    }

    @Override
    public CloudFile copy(String sourceId, String destinationFolderId, String folderName) throws CloudStorageException, ConnectionException {
        CreateItemRequest createItemRequest = new CreateItemRequest();
        ParentFolder parentFolder = new ParentFolder();
        parentFolder.id = destinationFolderId;
        createItemRequest.parent = parentFolder;
        // folderName becomes the name of the copy in the destination folder.
        createItemRequest.name = folderName;

        CloudFile result = null;
        try {
            // A null after a refresh sends the same copy request again; a name conflict reaches
            // the caller as code 409.
            Response<BoxItem> updateItemRequestResponse = boxFileService.copyFile(sourceId, createItemRequest).execute();
            BoxItem boxItem = handleResponse(updateItemRequestResponse);
            if (boxItem == null) {
                result = copy(sourceId, destinationFolderId, folderName);
            } else {
                result = entryToCloudFile(boxItem);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        return result;
    }

    @Override
    public CloudFile copy(String fileId, CloudProvider provider, String destinationFolderId, String cloudFileName) throws CloudStorageException, ConnectionException {
        // Reads through the other provider's stream and size, then posts a new file with no
        // content type and no progress listener. Unlike startUpload, it does not check for an
        // existing file of that name.
        InputStream inputStream = provider.getFileInputStream(fileId);
        long length = provider.getFileSize(fileId);
        return uploadFile(destinationFolderId, inputStream, length, cloudFileName, null, null);
    }

    @Override
    public CloudFile startUpload(String cloudParentFileId, String name, InputStream inputStream, long length, String parentRev, OnFileProgressListener onFileUploadProgressListener) throws CloudStorageException, ConnectionException {
        // An existing file with the same exact name receives a new version instead of a second
        // file, so repeated uploads of one name keep a single item.
        BoxItem conflictingItem = findBoxItem(cloudParentFileId, name, "file");
        if (conflictingItem == null) {
            return uploadFile(cloudParentFileId, inputStream, length, name, "application/octet-stream", onFileUploadProgressListener);
        } else {
            return uploadNewFileVersion(conflictingItem.id, inputStream, length, name, null, onFileUploadProgressListener);
        }
    }

    @Override
    public void cancelUpload() {
        // Only sets the flag on the current stream; the upload methods check it once Box has
        // answered and then delete what was uploaded. With no upload in progress, nothing happens.
        if (uploadOutputStream != null)
            uploadOutputStream.isCanceled = true;
    }

    @Override
    public boolean fileIDExists(String fileId) {
        // Any ConnectionException or BoxCloudStorageException yields false, so a network failure
        // is reported the same way as a missing file.
        BoxItem boxItem = null;
        try {
            boxItem = getBoxFile(fileId);
        } catch (ConnectionException e) {
            e.printStackTrace();
        } catch (BoxCloudStorageException e) {
            e.printStackTrace();
        }
        return boxItem != null;
    }

    @Override
    public boolean isFileExists(String parentFileId, String fileName) throws ConnectionException, CloudStorageException {
        // An exact, case-sensitive name match restricted to files, searched page by page.
        BoxItem findBoxItemResponse = findBoxItem(parentFileId, fileName, "file");
        return findBoxItemResponse != null;
    }

    @Override
    public boolean isFolderExists(String parentFileId, String folderName) throws ConnectionException, CloudStorageException {
        BoxItem findBoxItemResponse = findBoxItem(parentFileId, folderName, "folder");
        return findBoxItemResponse != null;
    }

    @Override
    public ArrayList<FileModel> getRecursiveFiles(String rootCloudFileId, AtomicBoolean userCanceledFlag, OnFileProgressListener onFileProgressListener, Context ctx) throws CloudStorageException, ConnectionException {
        // Breadth-first walk: each polled folder is listed, its subfolders are queued, and its
        // files are added to the flat result with that folder's policy.
        Queue<String> queue = new LinkedList<>();
        ArrayList<FileModel> resultFiles = new ArrayList<>();
        queue.add(rootCloudFileId);

        int totalFilesCount = 0;
        long totalFilesSize = 0;
        boolean root = true;

        // The cancel flag is checked once per folder, so a canceled walk still finishes the folder
        // it is on and returns what it has collected.
        while (queue.size() > 0 && !userCanceledFlag.get()) {
            String curCloudFolderId = queue.poll();
            List<BoxItem> currentChildren = getBoxItemChildren(curCloudFolderId);

            FileModel curFolderModel = new FileModel(curCloudFolderId, 0L, 1);
            // Each folder costs its child listing, its own metadata and a policy lookup.
            BoxItem boxFolder = getBoxFolder(curCloudFolderId, null);
            if (boxFolder != null) {
                curFolderModel.name = boxFolder.name;
            }
            FolderPolicy policy = getPolicyForFolder(curCloudFolderId, ctx);
            curFolderModel.policy = policy;
            // The starting folder itself is never added to the result, although its files are.
            if (!root) {
                if (boxFolder.has_collaborations) {
                    curFolderModel.type |= 2;   // shared flag
                }
                // Added now; flags set later in the loop still show because the list holds this
                // same object.
                resultFiles.add(curFolderModel);
            }

            for (BoxItem f : currentChildren) {
                if (isDirectory(f)) {
                    if (".vallaVio".equals(f.name)) {
                        curFolderModel.type |= 4;   // encrypted flag
                    } else {
                        // The .vallaVio folder is never descended into.
                        queue.offer(f.id);
                    }
                } else {
                    if (ConfigFile.isConfigFile(f.name)) {
                        // Here the marker names are matched case-sensitively, unlike the
                        // equalsIgnoreCase tests in getFiles.
                        if (".nCryptedBox".equals(f.name)) {
                            curFolderModel.type |= 4;   // encrypted flag
                        }
                    } else {
                        FileModel model = new FileModel(f.id, (long) f.size, 0);
                        model.policy = policy;
                        model.name = f.name;
                        // A file links to its folder model only when that folder is shared.
                        if (curFolderModel.isShared()) {
                            model.parentModel = curFolderModel;
                        }
                        resultFiles.add(model);

                        totalFilesCount++;
                        totalFilesSize += f.size;
                    }
                }
            }
            if (onFileProgressListener != null) {
                // Reports after each folder: the running byte total as progress and the file count
                // as total. For example, files of 10, 20 and 30 bytes so far give onProgress(60,
                // 3).
                onFileProgressListener.onProgress(totalFilesSize, totalFilesCount);
            }
            root = false;
        }
        return resultFiles;
    }

    @Override
    public InputStream getFileInputStream(String fileId) throws CloudStorageException, ConnectionException {
        InputStream result = null;
        try {
            Response<ResponseBody> downloadFileResponse = boxFileContentService.downloadFile(fileId).execute();
            ResponseBody responseBody = handleResponse(downloadFileResponse);
            if (downloadFileResponse.isSuccessful()) {
                // The body stream is returned open, and the caller owns it and must close it.
                result = responseBody.byteStream();
            } else {
                result = getFileInputStream(fileId);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        return result;
    }

    @Override
    public CloudFile getParentCloudFile(String destinationFolderId) throws CloudStorageException, ConnectionException {
        CloudFile result = null;
        BoxItem boxItem = null;
        try {
            // The id may belong to a file or a folder: the file lookup is tried first, and its
            // BoxCloudStorageException redirects the lookup to the folder endpoint.
            boxItem = getBoxFile(destinationFolderId);
        } catch (BoxCloudStorageException dse) {
            boxItem = getBoxFolder(destinationFolderId, null);
        }
        // When the metadata has no parent, the result is null.
        if (boxItem != null && boxItem.parent != null) {
            BoxItem parentFolder = getBoxFolder(boxItem.parent.id, null);
            result = entryToCloudFile(parentFolder);
        }
        return result;
    }

    private BoxItem getBoxFile(String fileId) throws BoxCloudStorageException, ConnectionException {
        BoxItem boxItem = null;
        try {
            Response<BoxItem> remoteFile = boxFileService.getFile(fileId).execute();
            boxItem = handleResponse(remoteFile);
            if (boxItem == null) {
                boxItem = getBoxFile(fileId);
            }
        } catch (Exception ex) {
            handleException(ex);
            boxItem = getBoxFile(fileId);
        }
        return boxItem;
    }

    @Override
    public String getRootFileId() {
        // getFiles compares folder ids against this value to give the root a time-based hash.
        return "0";
    }

    @Override
    public String getRootFileName() {
        return "All Files";
    }

    /**
     * Returns null for a null entry. The hash is modifiedAt for folders and sha1 for files, so a
     * folder's hash changes with its modification time and a file's hash with its content.
     */
    private CloudFile entryToCloudFile(BoxItem entry) {
        if (entry == null) {
            return null;
        }

        CloudFile cloudFile = new CloudFile(entry.id);
        cloudFile.setName(entry.name);
        cloudFile.setFileId(entry.id);
        if(entry.has_collaborations == true){
            cloudFile.shared = true;
        } else {
            cloudFile.shared = false;
        }
        cloudFile.setProviderType(getCloudProviderType().name());
        cloudFile.setAccountId(getAccountId());

        boolean isDirectory = isDirectory(entry);
        cloudFile.setDirectory(isDirectory);
        // The size is cast to long; a folder carries whatever size Box reports for it.
        cloudFile.setSize((long) entry.size);

        if (isDirectory) {
            cloudFile.setHash(entry.modifiedAt);
        } else {
            cloudFile.setHash(entry.sha1);
        }

        if (entry.contentModifiedAt != null) {
            DateTime lastModifiedDateTime = FORMATTER.parseDateTime(entry.contentModifiedAt);
            cloudFile.setLastModified(lastModifiedDateTime);
        }

        return cloudFile;
    }

    /**
     * Mirrors entryToCloudFile field for field, producing a SearchCloudFile from a search result.
     */
    private SearchCloudFile entryToSearchCloudFile(BoxSearchItem entry) {
        if (entry == null) {
            return null;
        }

        SearchCloudFile searchCloudFile = new SearchCloudFile(entry.id);
        searchCloudFile.setName(entry.name);
        searchCloudFile.setFileId(entry.id);
        if(entry.has_collaborations == true){
            searchCloudFile.shared = true;
        } else {
            searchCloudFile.shared = false;
        }
        searchCloudFile.setProviderType(getCloudProviderType().name());
        searchCloudFile.setAccountId(getAccountId());

        boolean isDirectory = isDirectory(entry);
        searchCloudFile.setDirectory(isDirectory);
        searchCloudFile.setSize((long) entry.size);

        if (isDirectory) {
            searchCloudFile.setHash(entry.modifiedAt);
        } else {
            searchCloudFile.setHash(entry.sha1);
        }

        if (entry.contentModifiedAt != null) {
            DateTime lastModifiedDateTime = FORMATTER.parseDateTime(entry.contentModifiedAt);
            searchCloudFile.setLastModified(lastModifiedDateTime);
        }

        return searchCloudFile;
    }

    @Override
    public ArrayList<SearchCloudFile> search(String fileId, String rootFolderId, String filter) {
        ArrayList<SearchCloudFile> result = new ArrayList<>();
        try {
            // One request: only the entries of the returned page are examined. After a 401
            // followed by a refresh, the page is null and the result stays empty.
            Response<BoxSearchCollectionPage> searchResponse = boxFileService.search(filter).execute();
            BoxSearchCollectionPage boxSearchCollectionPage = handleResponse(searchResponse);

            if (boxSearchCollectionPage != null) {
                for (BoxSearchItem entry : boxSearchCollectionPage.entries) {
                    // Cancellation returns the matches collected so far.
                    if (cancelSearchProcess)
                        return result;

                    String path = "";

                    boolean isFound = false;

                    BoxCollectionPage paths = entry.pathCollection;
                    boolean gotoNext = false;

                    // Builds the path below fileId from the ancestors that follow it. Example:
                    // ancestors [root 0, A, B] with fileId "0" give "/A/B/"; with fileId A they
                    // give "/B/". An entry without fileId among its ancestors is skipped.
                    for (BoxItem item: paths.entries) {

                        if(gotoNext){
                            path = path + item.name + "/";
                        }

                        if (item.id.equals(fileId)) {
                            isFound = true;
                            path = "/";
                            gotoNext = true;
                        }

                    }

                    if (isFound == true) {
                        SearchCloudFile searchCloudFile = entryToSearchCloudFile(entry);
                        searchCloudFile.searchPath = path;
                        // Every ".zip" is stripped from the path, wherever it occurs.
                        searchCloudFile.searchPath = searchCloudFile.searchPath.replace(".zip", "");

                        if (".nCryptedBox".equalsIgnoreCase(searchCloudFile.getName()) || ".vallaVio".equalsIgnoreCase(searchCloudFile.getName()) ||
                                !searchCloudFile.getName().toLowerCase().contains(filter.toLowerCase())) {
                            // skip config entries and names not matching the filter
                        } else {
                            // The last ancestor in the path collection is taken as the entry's
                            // parent folder.
                            BoxItem rootItem = paths.entries.get(paths.entries.size() - 1);

                            CloudFile parent = entryToCloudFile(rootItem);
                            if (parent != null) {
                                parent.setProviderType(getCloudProviderType().name());
                                parent.setAccountId(getAccountId());
                                parent.setDirectory(true);
                                searchCloudFile.parentFolderID = parent.getFileId();
                                searchCloudFile.parentFolderName = parent.getName();
                                searchCloudFile.parentFolder = parent;
                                result.add(searchCloudFile);
                            }
                        }
                    }
                }
            }
        } catch (IOException ie) {
            ie.printStackTrace();
        } catch (BoxCloudStorageException bcse) {
            bcse.printStackTrace();
        }
        return result;
    }

    @Override
    public String getUserID() throws ConnectionException {
        throw new UnsupportedOperationException("Not Implemented and Not Used");
    }

    private boolean isDirectory(BoxItem entry) {
        // Only the type "folder" counts as a directory; every other type is treated as a file.
        return "folder".equals(entry.type);
    }

    /**
     * Needs the services built, which is why onLinkSuccessful prepares them first.
     */
    private void retrieveAccountInfo() throws ConnectionException, BoxCloudStorageException {
        User accountInfo = doRetrieveAccountInfo();
        setEmail(accountInfo.email);
        setDisplayName(accountInfo.name);
        setAccountId(accountInfo.id);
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

    /**
     * The body is taken through handleResponse, so a failed status throws, and a 401 refreshes
     * the token and sends the request again.
     */
    private User doRetrieveAccountInfo() throws ConnectionException, BoxCloudStorageException {
        User accountInfo = null;
        try {
            Response<User> userInfoResponse = userInfoService.userInfo().execute();
            accountInfo = handleResponse(userInfoResponse);
            if (accountInfo == null) {
                accountInfo = doRetrieveAccountInfo();
            }
        } catch (Exception ex) {
            handleException(ex);
            accountInfo = doRetrieveAccountInfo();
        }
        return accountInfo;
    }

    /**
     * synchronized serializes refreshes: two threads that both saw a 401 refresh one after the
     * other, each using the refresh token that is current at that moment.
     */
    private synchronized void refreshAccessToken() throws ConnectionException, BoxCloudStorageException {
        try {
            // Redeems the stored refresh token with the refresh_token grant and the client
            // credentials.
            Call<RedeemAuthCodeResponse> refreshAccessTokenCall = boxAuthService.refreshAccessToken(clientId, clientSecret, refreshToken, "refresh_token", "https://localhost");
            Response<RedeemAuthCodeResponse> refreshAccessTokenResponse = refreshAccessTokenCall.execute();
            RedeemAuthCodeResponse redeemAuthCodeResponse = refreshAccessTokenResponse.body();
            // A non-success answer leaves the body null and is reported as code 1041.
            if (redeemAuthCodeResponse == null) {
                throw new BoxCloudStorageException(1041);
            }
            // init stores the new token pair and rebuilds all services, and the dump is then saved
            // so that a later restore uses the new tokens.
            init(redeemAuthCodeResponse.accessToken, redeemAuthCodeResponse.refreshToken);
            LocalStorage.getInstance().saveOrUpdateCloudProvider(dump());
        } catch (IOException e) {
            e.printStackTrace();
            throw new BoxCloudStorageException(1041);
        }
    }

    /**
     * Each service gets its own client with the current token; any change to the token requires
     * calling this again.
     */
    private void prepareCloudServices(String accessToken) {
        prepareBoxAuthService();
        prepareUserInfoService(accessToken);
        prepareBoxService(accessToken);
        prepareBoxFileContentService(accessToken);
        prepareBoxFileUploadService(accessToken);
    }

    private void prepareBoxFileUploadService(String accessToken) {
        // Uploads go to the separate upload host and expect JSON collection pages in reply.
        OkHttpClient client = generateOkHttpClient(accessToken);
        Retrofit retrofit =  new Retrofit.Builder()
                .baseUrl("https://upload.box.com/api/2.0/")
                .client(client)
                .addConverterFactory(LoganSquareConverterFactory.create())
                .build();
        boxFileUploadService = retrofit.create(BoxFileUploadService.class);
    }

    private void prepareBoxFileContentService(String accessToken) {
        // Uses the String converter, so file tails and policy text come back as plain strings
        // rather than parsed JSON.
        OkHttpClient client = generateOkHttpClient(accessToken);
        Retrofit retrofit =  new Retrofit.Builder()
                .baseUrl("https://api.box.com/2.0/")
                .client(client)
                .addConverterFactory(StringConverterFactory.create())
                .build();
        boxFileContentService = retrofit.create(BoxFileContentService.class);
    }

    private void prepareBoxService(String accessToken) {
        OkHttpClient client = generateOkHttpClient(accessToken);
        Retrofit retrofit =  new Retrofit.Builder()
                .baseUrl("https://api.box.com/2.0/")
                .client(client)
                .addConverterFactory(LoganSquareConverterFactory.create())
                .build();
        boxFileService = retrofit.create(BoxFileService.class);
    }

    private void prepareBoxAuthService() {
        // Uses the accessToken field rather than a parameter, so the field must already hold the
        // new token when this runs.
        OkHttpClient client = generateOkHttpClient(accessToken);
        Retrofit retrofit =  new Retrofit.Builder()
                .baseUrl("https://app.box.com/api/oauth2/")
                .client(client)
                .addConverterFactory(LoganSquareConverterFactory.create())
                .build();
        boxAuthService = retrofit.create(BoxAuthApi.class);
    }

    private void prepareUserInfoService(String accessToken) {
        OkHttpClient client = generateOkHttpClient(accessToken);
        Retrofit retrofit =  new Retrofit.Builder()
                .baseUrl("https://api.box.com/2.0/")
                .client(client)
                .addConverterFactory(LoganSquareConverterFactory.create())
                .build();
        userInfoService = retrofit.create(BoxUserInfoService.class);
    }


    /**
     * 15-second connect and 20-second read timeouts. The interceptor adds the token captured here
     * as a Bearer Authorization header to every request while keeping the original method and
     * body.
     */
    private static OkHttpClient generateOkHttpClient(final String accessToken) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .readTimeout(20000L, TimeUnit.MILLISECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        Request request = original.newBuilder()
                                .header("Authorization", "Bearer " + accessToken)
                                .method(original.method(), original.body())
                                .build();
                        return chain.proceed(request);
                    }
                });
        OkHttpClient client = clientBuilder.build();
        return client;
    }

    @Override
    public JSONObject dump() {
        // Reuses the dump object set by restore and overwrites its keys, tokens included. A
        // JSONException becomes an IllegalStateException.
        if (dump == null) {
            dump = new JSONObject();
        }
        try {
            dump.put("type", getCloudProviderType().toString());
            dump.put("account_id", getAccountId());
            dumpDisplayName();
            dump.put("email", getEmail());
            dump.put("business_account", isBusinessAccount());
            dump.put("access_token", getAccessToken());
            dump.put("refresh_token", getRefreshToken());
        } catch (JSONException e) {
            L.d(TAG, e.getMessage());
            throw new IllegalStateException("Can not parse JSON");
        }
        return dump;
    }

    @Override
    public CloudProvider restore(JSONObject dump) {
        // Any missing key throws a JSONException, which is only logged, and the remaining steps
        // are skipped. For example, a dump without "email" restores no tokens and builds no
        // services.
        this.dump = dump;
        try {
            setAccountId(dump.getString("account_id"));
            restoreDisplayName(dump);
            setEmail(dump.getString("email"));
            setBusinessAccount(dump.getBoolean("business_account"));
            String restoredAccessToken = dump.getString("access_token");
            String restoredRefreshToken = dump.getString("refresh_token");
            init(restoredAccessToken, restoredRefreshToken);
        } catch (JSONException e) {
            L.d(TAG, e.getMessage());
        }
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Storing a token here does not rebuild the services; requests keep the old token until
     * prepareCloudServices or init runs.
     */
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
     * Never returns normally: IOException becomes ConnectionException, ConnectionException and
     * BoxCloudStorageException are rethrown as they are, and anything else is wrapped as an
     * "Unknown exception".
     */
    private void handleException(Exception ex) throws ConnectionException, BoxCloudStorageException {
        try {
            throw ex;
        } catch (IOException e) {
            throw new ConnectionException(e);
        } catch (ConnectionException | BoxCloudStorageException ce) {
            throw ce;
        } catch (Exception e) {
            throw new BoxCloudStorageException("Unknown exception", e);
        }
    }
}
