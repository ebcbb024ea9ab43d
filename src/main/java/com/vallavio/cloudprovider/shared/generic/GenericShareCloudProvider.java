/*
 * Presents shares and mounts on a remote web service as a browsable cloud provider. It lists
 * shares and their items, fetches item metadata, downloads and previews items, uploads files and
 * creates folders, using authenticated HTTP calls with JSON bodies. Item ids are stored as JSON
 * strings with mountid, parentid and itemid keys, or as mount and item joined by "__".
 * getIdsfromFileID turns either form back into a positional array, and the other methods pick
 * their endpoint by that array's length. Downloads post a task, poll its state through two
 * instance fields, stream into a temporary archive and may decrypt it. Uploads and folder creation
 * drive one UploadShare through callbacks and wait on flag arrays until a callback fires.
 */
package com.vallavio.cloudprovider.shared.generic;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.SearchCloudFile;
import com.vallavio.cloudprovider.googledrive.GoogleDriveCloudProvider;
import com.vallavio.cloudprovider.shared.ShareFile;
import com.vallavio.cloudprovider.shared.generic.callbacks.UploadCallback;
import com.vallavio.cloudprovider.shared.generic.callbacks.UploadDataCallback;
import com.vallavio.config.ConfigFile;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.CloudFileService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.operation.vallavio.DecryptOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for share-backed providers. mainUrl and shareName are not assigned here, but getFiles
 * and the revision helpers read them, so a subclass must set them before listing the root.
 */
public abstract class GenericShareCloudProvider extends CloudProvider {

    /**
     * Log tag; in this class it is used only by viewFile's decoding error log.
     */
    private static final String TAG = GenericShareCloudProvider.class.getSimpleName();

    /**
     * Path appended to WSConfig.BASE to list shares at the root, followed by the shares_revision
     * query from getShareRevision.
     */
    protected String mainUrl;
    /**
     * Prefix for the two LocalStorage keys that hold the last shares revision: shareName + "_old"
     * and shareName + "_new".
     */
    protected String shareName;

    /**
     * One UploadShare is used by both startUpload and mkdir. Each call replaces its callback
     * through setUploadCallback, so these operations depend on running one at a time per provider
     * instance.
     */
    private UploadShare uploadShare;

    protected GenericShareCloudProvider(CloudProviderType providerType, JSONObject jsonObject) {
        // The JSON object is passed straight to the superclass. Only the upload helper is created
        // here.
        super(providerType, jsonObject);
        uploadShare = new UploadShare();
    }

    @Override
    public String getAccountIdForTS() {
        // Lower-cased name of the provider type. For example, a type whose toString is "SHARE"
        // gives "share".
        return getCloudProviderType().toString().toLowerCase();
    }

    /**
     * Builds the query string for the root listing from the "_old" key, so each listing sends the
     * revision stored by the previous one.
     */
    protected String getShareRevision() {
        return "?shares_revision=" + LocalStorage.getInstance().getString(shareName + "_old");
    }

    /**
     * Both keys get the same value, but getShareRevision only ever reads the "_old" key.
     */
    protected void saveShareRevision(String revision) {
        LocalStorage.getInstance().setString(shareName + "_old", revision);
        LocalStorage.getInstance().setString(shareName + "_new", revision);
    }

    @Override
    public CloudFile getCloudFileFromCursor(Cursor cursor) {
        // Rows read from the local store for this provider are rebuilt as ShareFile, so share-only
        // fields such as sharedOptions survive.
        return new ShareFile(cursor);
    }

    @Override
    public CloudFile getCloudFileFromFile(File file) {
        // Wraps a local file in a ShareFile so it has the same type as items read from the server.
        return new ShareFile(file);
    }

    @Override
    public int returnMenuItems(String parentPath) {
        int menuType;
        if (parentPath == null || parentPath.equals("/")) {
            if (NccApplication.getAllFiles) {
                menuType = R.menu.main_menu_no_filters_share;
            } else {
                menuType = R.menu.main_menu_no_filters;
            }
        } else {
            menuType = R.menu.local_folder_menu;
        }
        return menuType;
    }

    @Override
    public boolean customizeMenuEntries() {
        return false;
    }

    /**
     * Percent-encodes a value for use in a URL. URLEncoder turns spaces into "+", which the
     * replace turns into "%20", so "a b" becomes "a%20b". If encoding fails, the input comes back
     * unchanged.
     */
    private String encodeItemID(String itemId) {
        try {
            itemId = URLEncoder.encode(itemId, "utf-8").replace("+","%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return itemId;
    }

    /**
     * Keeps only the text before the first "&&". For example, "m1&&x" gives "m1", and a string
     * without "&&" is returned whole. The input must be non-null.
     */
    private String getMountID(String str){
        if(str.contains("&&")) {
            return str.split("&&")[0];
        } else {
            return str;
        }
    }

    /**
     * Turns a stored item id into an array of up to three ids: mount, parent, item. A mount point
     * id such as {"id":"7","mountid":"m1"} gives ["m1"], because the "id" key is not read. Text
     * that is not JSON, such as "m1__99" from mkdir or the root id "/", falls back to splitting on
     * "__", giving ["m1","99"] or ["/"].
     */
    public static String[] getIdsfromFileID(String fileID) {
        String[] retValue;
        try {
            JSONObject fileJson = new JSONObject(fileID);
            String mountID = null;
            String parentID = null;
            String itemID = null;

            if (fileJson.has("mountid")) {
                mountID = fileJson.getString("mountid");
            }
            if (fileJson.has("parentid")) {
                parentID = fileJson.getString("parentid");
            }
            if (fileJson.has("itemid")) {
                itemID = fileJson.getString("itemid");
            }
            // The length of the result tells callers what kind of id they hold. Three ids mean an
            // item with a view URL, two mean an item without one, and one means a whole mount.
            if (mountID != null && parentID != null && itemID != null) {
                retValue = new String[]{mountID, parentID, itemID};
            } else if (mountID != null && parentID != null){
                retValue = new String[]{mountID, parentID};
            } else {
                // When mountid is missing, this is a one-element array whose only element is null.
                retValue = new String[]{mountID};
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // JSON parse failures are expected for ids in the "__" form, so they are printed and
            // the plain split is used instead.
            retValue = fileID.split("__");
        }

        return retValue;
    }


    @Override
    public boolean shouldAutoRefresh() {
        boolean refresh = false;
        if (CloudFileService.getInstance() != null) {
            CloudFile root = CloudFileService.getInstance().findFileByFileId("/", this);
            if (root == null) {
                refresh = true;
            } else {
                refresh = false;
            }
        }
        return refresh;
    }

    @Override
    public String sortItemsFromDB(boolean isRoot) {
        if (isRoot) {
            return NccContent.CloudStorage.Columns.LAST_MODIFIED.getName() + " desc";
        } else {
            return super.sortItemsFromDB(isRoot);
        }
    }

    @Override
    public String[] extraSQLArgs(boolean isRoot) {
        String[] anws;
        if (isRoot && !NccApplication.getAllFiles) {
            String deviceID = NccContent.CloudStorage.Columns.IS_SHARE_OFFLINE.getName() + " = ? ";
            anws = new String[]{deviceID, "1"};
        } else {
            anws = new String[]{};
        }
        return anws;
    }

    @Override
    public CloudFile getFiles(CloudFile parent) throws CloudStorageException, ConnectionException {
        if (parent.getFileId().equals("/")) {
            try {
                String url;
                HashMap<String, String> headers;
                List<CloudFile> children;
                boolean isRoot;
                ConnectionResult result;
                headers = new HashMap<>(1);
                // Every service call in this class sends the stored auth token in this header
                // format.
                headers.put("Authorization", "NCC token=" + LocalStorage.getInstance().getAuthToken());
                url = WSConfig.BASE + mainUrl + getShareRevision();
                children = new ArrayList<>();

                // Chooses which set of config names is checked when looking for the offline marker
                // below.
                isRoot = parent.getFileId().equals(getRootFileId());
                result = NccNetworkConnection.executeGet(url, null, headers);
                if (result.code == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(result.body);

                    // The new revision is saved before the entries are parsed, so the next root
                    // listing sends it even if parsing later fails.
                    if (jsonObject.has("shares_revision")) {
                        saveShareRevision(jsonObject.getString("shares_revision"));
                    }

                    if (jsonObject.has("shares")) {

                        Log.d("dd", jsonObject.toString());
                        JSONArray shares = jsonObject.getJSONArray("shares");
                        for (int i = 0; i < shares.length(); i++) {
                            JSONObject entry = shares.getJSONObject(i);
                            // Each entry becomes a directory ShareFile. The builder returns null
                            // only for a null entry.
                            ShareFile cloudFile = mountPointsToCloudFile(entry, parent);
                            if (cloudFile != null) {
                                cloudFile.setParentId(parent.getId());
                                // Config-named entries are kept out of the children. Their only
                                // effect is to mark the parent when one is named ".offline". In
                                // both branches the flag ends up set exactly when the name equals
                                // ".offline" (ignoring case), since that name can match neither
                                // excluded name.
                                if (!ConfigFile.isConfigFile(cloudFile.getName())) {
                                    children.add(cloudFile);
                                } else {
                                    if (isRoot) {
                                        if (!".nCryptedBox".equalsIgnoreCase(cloudFile.getName())
                                                && ".offline".equalsIgnoreCase(cloudFile.getName())) {
                                            parent.containsOfflineFile = true;
                                        }
                                    } else {
                                        if (!".nCryptedBox".equalsIgnoreCase(cloudFile.getName())
                                                && !".vallaVio".equalsIgnoreCase(cloudFile.getName())
                                                && ".offline".equalsIgnoreCase(cloudFile.getName())) {
                                            parent.containsOfflineFile = true;
                                        }
                                    }
                                }
                            }
                        }
                        // Children go onto the parent only when the reply had shares.
                        addChildrenAndPolicy(parent, children, result.code);
                    } else {
                        // A 200 reply without a "shares" key makes the whole method return null.
                        parent = null;
                    }
                } else {
                    // Any reply other than 200 leaves the parent with an empty child list and its
                    // directory flag unchanged.
                    addChildrenAndPolicy(parent, children, result.code);
                }
            } catch (JSONException e) {
                // A malformed body is printed and the parent is returned in whatever state parsing
                // reached.
                e.printStackTrace();
            }
        } else {
            // Mount points store only mountid, so they give a one-element array here. Items built
            // by jsonObjectItemToCloudFile give two or three elements.
            String[] itemIDs = getIdsfromFileID(parent.getFileId());
            if (itemIDs.length == 1) {
                try {
                    String url;
                    HashMap<String, String> headers;
                    List<CloudFile> children;
                    boolean isRoot;
                    ConnectionResult result;
                    headers = new HashMap<>(1);
                    headers.put("Authorization", "NCC token=" + LocalStorage.getInstance().getAuthToken());
                    // Lists the top level of the mount. Any "&&" suffix is stripped from the mount
                    // id first.
                    url = WSConfig.BASE + "api/3.0/mounts/" + getMountID(itemIDs[0]) + "/items";
                    children = new ArrayList<>();

                    isRoot = parent.getFileId().equals(getRootFileId());
                    ShareFile parentFile = (ShareFile) parent;
                    // The URL is escaped as a whole before the GET, since the ids are inserted
                    // raw.
                    result = NccNetworkConnection.executeGet(CommonUtil.stringByAddingPercentEscapesUsingEncoding(url), null, headers);
                    if (result.code == HttpURLConnection.HTTP_OK) {
                        JSONObject jsonObject = new JSONObject(result.body);
                        Log.d("dd", jsonObject.toString());
                        JSONArray jsonItems = jsonObject.getJSONArray("items");
                        for (int i = 0; i < jsonItems.length(); i++) {
                            JSONObject entry = jsonItems.getJSONObject(i);
                            ShareFile cloudFile = jsonObjectItemToCloudFile(entry, parent);
                            if (cloudFile != null) {
                                cloudFile.setParentId(parent.getId());
                                // An item with no options of its own takes the parent's, so a
                                // share's options reach every level below it.
                                if (cloudFile.sharedOptions == null) {
                                    cloudFile.sharedOptions = parentFile.sharedOptions;
                                }
                                if (!ConfigFile.isConfigFile(cloudFile.getName())) {
                                    children.add(cloudFile);
                                } else {
                                    if (isRoot) {
                                        if (!".nCryptedBox".equalsIgnoreCase(cloudFile.getName())
                                                && ".offline".equalsIgnoreCase(cloudFile.getName())) {
                                            parent.containsOfflineFile = true;
                                        }
                                    } else {
                                        if (!".nCryptedBox".equalsIgnoreCase(cloudFile.getName())
                                                && !".vallaVio".equalsIgnoreCase(cloudFile.getName())
                                                && ".offline".equalsIgnoreCase(cloudFile.getName())) {
                                            parent.containsOfflineFile = true;
                                        }
                                    }
                                }
                            }
                        }
                    }else if (result.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // An unauthorized reply is turned into a provider error with this fixed
                        // code instead of an empty listing.
                        throw new GenericShareCloudStorageException(1053);
                    }
                    // Other failures still reach this call, which gives the parent an empty child
                    // list.
                    addChildrenAndPolicy(parent, children, result.code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    String url;
                    HashMap<String, String> headers;
                    List<CloudFile> children;
                    boolean isRoot;
                    ConnectionResult result;
                    headers = new HashMap<>(1);
                    headers.put("Authorization", "NCC token=" + LocalStorage.getInstance().getAuthToken());
                    // Index 1 holds the item's own server id, which jsonObjectItemToCloudFile
                    // stores under "parentid". That is why it is used to ask for that item's
                    // children.
                    url = WSConfig.BASE +  "api/3.0/mounts/" + getMountID(itemIDs[0]) + "/items/" + itemIDs[1] + "/items";
                    children = new ArrayList<>();

                    isRoot = parent.getFileId().equals(getRootFileId());
                    ShareFile parentFile = (ShareFile) parent;
                    result = NccNetworkConnection.executeGet(CommonUtil.stringByAddingPercentEscapesUsingEncoding(url), null, headers);
                    if (result.code == HttpURLConnection.HTTP_OK) {
                        JSONObject jsonObject = new JSONObject(result.body);
                        Log.d("dd", jsonObject.toString());
                        JSONArray jsonItems = jsonObject.getJSONArray("items");
                        for (int i = 0; i < jsonItems.length(); i++) {
                            JSONObject entry = jsonItems.getJSONObject(i);
                            ShareFile cloudFile = jsonObjectItemToCloudFile(entry, parent);
                            if (cloudFile != null) {
                                cloudFile.setParentId(parent.getId());
                                if (cloudFile.sharedOptions == null) {
                                    cloudFile.sharedOptions = parentFile.sharedOptions;
                                }
                                if (!ConfigFile.isConfigFile(cloudFile.getName())) {
                                    children.add(cloudFile);
                                } else {
                                    if (isRoot) {
                                        if (!".nCryptedBox".equalsIgnoreCase(cloudFile.getName())
                                                && ".offline".equalsIgnoreCase(cloudFile.getName())) {
                                            parent.containsOfflineFile = true;
                                        }
                                    } else {
                                        if (!".nCryptedBox".equalsIgnoreCase(cloudFile.getName())
                                                && !".vallaVio".equalsIgnoreCase(cloudFile.getName())
                                                && ".offline".equalsIgnoreCase(cloudFile.getName())) {
                                            parent.containsOfflineFile = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // This branch does not check for an unauthorized reply: any reply other than
                    // 200 yields an empty list.
                    addChildrenAndPolicy(parent, children, result.code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return parent;
    }


    /**
     * Builds a directory entry for a mount point. It uses the entry's url as the local path,
     * created as the modified time and mount_id as the hash, and stores {"id","mountid"} as its
     * id. Because the object is created before the required keys are read, a JSONException returns
     * it partly filled rather than null.
     */
    protected ShareFile mountPointsToCloudFile(JSONObject entry, CloudFile parent) {
        ShareFile cloudFile;
        if (entry == null) {
            cloudFile = null;
        } else {
            cloudFile = null;
                try {
                    File file = new File(entry.optString("url"));
                    cloudFile = new ShareFile(file);
                    cloudFile.setDirectory(true);
                    cloudFile.setName(entry.optString("name"));
                    // getString throws if "created" is missing, which ends the build at this
                    // point.
                    cloudFile.setLastModified(new DateTime(entry.getString("created")));
                    cloudFile.setHash(entry.optString("mount_id"));

                    cloudFile.setProviderType(getCloudProviderType().name());
                    cloudFile.setAccountId(getAccountId());
                    JSONObject retJs = new JSONObject();
                    retJs.put("id", entry.optString("id"));
                    retJs.put("mountid", entry.optString("mount_id"));
                    // getIdsfromFileID ignores "id", so this id later parses to just [mount_id],
                    // which getFiles treats as a mount listing.
                    cloudFile.setFileId(retJs.toString());

                    // "options" must be a JSON object. If it is missing, the offline flag, lock
                    // state and name adjustment below are all skipped.
                    cloudFile.sharedOptions = entry.getJSONObject("options");

                    if (entry.has("is_offline")) {
                        cloudFile.isShareOffline = entry.getBoolean("is_offline");
                    }

                    // The name is adjusted last, after provider and account are set, because
                    // modifyFileName takes the whole file.
                    cloudFile.setName(FileUtil.modifyFileName(cloudFile));

                    if (entry.has("expires_at")) {
                        // A missing key or a JSON null, which reads back as the text "null", means
                        // no expiry, so the share is unlocked.
                        if ((entry.getString("expires_at") == null) || (entry.getString("expires_at").equals("null"))) {
                            cloudFile.sharedLocked = false;
                        } else {
                            DateTime dateTime = new DateTime(entry.getString("expires_at"));
                            // A share locks once its expiry is not in the future. For example, an
                            // expiry one hour ago gives isAfterNow false, so sharedLocked is true.
                            cloudFile.sharedLocked = dateTime.isAfterNow() ? false : true;
                        }
                    } else {
                        cloudFile.sharedLocked = false;
                    }

                    Log.d("Share", entry.optString("name") + "  " + entry.getString("created"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        return cloudFile;
    }

    /**
     * Builds a ShareFile for an item inside a mount. view_url and the last_modified and revision
     * keys must be present; an absent key throws and the part-built file is returned. A value that
     * is JSON null is skipped instead.
     */
    protected ShareFile jsonObjectItemToCloudFile(JSONObject jsonObject, CloudFile parent) {
        ShareFile cloudFile;
        if (jsonObject == null) {
            cloudFile = null;
        } else {
            cloudFile = null;
                try {
                    File file = new File(jsonObject.getString("view_url"));
                    cloudFile = new ShareFile(file);
                    boolean isFolder = jsonObject.optBoolean("is_folder");
                    cloudFile.setDirectory(isFolder);

                    cloudFile.setName(jsonObject.optString("original_name"));
                    // getString returns a JSON null as the text "null", which the second test
                    // filters out before date parsing.
                    if (jsonObject.getString("last_modified") != null && !"null".equals(jsonObject.getString("last_modified"))) {
                        cloudFile.setLastModified(new DateTime(jsonObject.getString("last_modified")));
                    }
                    if (jsonObject.getString("revision") != null && !"null".equals(jsonObject.getString("revision"))) {
                        cloudFile.setHash(jsonObject.optString("revision"));
                    }
                    // The is_zip flag defaults to false when absent.
                    cloudFile.setNCryptedBox(jsonObject.optBoolean("is_zip", false));

                    if (!cloudFile.isDirectory()) {
                        // Size and MIME type are read only for files. Folders keep whatever the
                        // ShareFile constructor set.
                        cloudFile.setSize(jsonObject.optLong("size"));
                        cloudFile.mimeType = jsonObject.optString("mimetype");
                    }

                    // Index 0 is the mount id for both mount points and items, so children inherit
                    // their parent's mount.
                    String[] idsFromParent = getIdsfromFileID(parent.getFileId());
                    String parentMountID = idsFromParent[0];

                    JSONObject retJs = new JSONObject();
                    retJs.put("mountid", parentMountID);
                    // "parentid" holds the item's own server id. For example, id "42" in mount
                    // "m1" with view_url "u" gives {"mountid":"m1","parentid":"42","itemid":"u"},
                    // which parses to ["m1","42","u"].
                    retJs.put("parentid", jsonObject.optString("id"));
                    // The view URL is kept as the third id. viewFile sends it as the preview
                    // target and needs all three ids to be present.
                    retJs.put("itemid", jsonObject.getString("view_url"));
                    cloudFile.setFileId(retJs.toString());

                    cloudFile.setProviderType(getCloudProviderType().name());
                    cloudFile.setAccountId(getAccountId());
                    cloudFile.setName(FileUtil.modifyFileName(cloudFile));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        return cloudFile;
    }

    /**
     * A tolerant builder for file metadata that uses optString, so absent keys give empty text
     * instead of an exception. extra_id is "mount" or "mount__item". With "m1", parentid comes
     * from the JSON "id". With "m1__42", parentid is "42".
     */
    protected ShareFile jsonObjectFileToCloudFile(JSONObject jsonObject, String extra_id) {
        ShareFile cloudFile;
        if (jsonObject == null) {
            cloudFile = null;
        } else {
            cloudFile = null;
                try {
                    String url = jsonObject.optString("view_url");
                    if (url.length() == 0) {
                        // An item with no view URL still needs a path for the File, so the cache
                        // directory path is used.
                        url = FileUtil.getCacheDirectoryPath();
                    }

                    File file = new File(url);
                    cloudFile = new ShareFile(file);
                    cloudFile.setDirectory(false);
                    cloudFile.setName(jsonObject.optString("original_name"));
                    // optString gives "" for an absent key, so both empty text and the text "null"
                    // leave the date unset.
                    if (jsonObject.optString("last_modified") != null && jsonObject.optString("last_modified").length() != 0 && !jsonObject.optString("last_modified").equals("null")) {
                        cloudFile.setLastModified(new DateTime(jsonObject.optString("last_modified")));
                    }

                    if (jsonObject.optString("revision") != null && jsonObject.optString("revision").length() != 0 && !jsonObject.optString("revision").equals("null")) {
                        cloudFile.setHash(jsonObject.optString("revision"));
                    }

                    // This builder always marks the result as a file, so size and MIME type are
                    // always read.
                    cloudFile.setSize(jsonObject.optLong("size"));
                    cloudFile.mimeType = jsonObject.optString("mimetype");
                    cloudFile.setNCryptedBox(jsonObject.optBoolean("is_zip", false));

                    String[] idsArray = extra_id.split("__");
                    JSONObject retJs = new JSONObject();
                    retJs.put("mountid", idsArray[0]);
                    if (idsArray.length == 1) {
                        retJs.put("parentid", jsonObject.optString("id"));
                    } else {
                        retJs.put("parentid", idsArray[1]);
                    }

                    // Without view_url the id has only two keys. It parses to two elements, which
                    // is enough for downloads but not for viewFile.
                    if (jsonObject.has("view_url")) {
                        retJs.put("itemid", jsonObject.getString("view_url"));
                    }

                    cloudFile.setFileId(retJs.toString());

                    cloudFile.setProviderType(getCloudProviderType().name());
                    cloudFile.setAccountId(getAccountId());
                    cloudFile.setName(FileUtil.modifyFileName(cloudFile));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        return cloudFile;
    }

    /**
     * Always installs the children. After a 200 reply, a parent not already marked as a directory
     * becomes one only if it got children. For example, 3 children give true and none give false.
     * A parent already marked as a directory stays one even when empty.
     */
    private void addChildrenAndPolicy(CloudFile parent, List<CloudFile> children, int responseCode) {
        parent.setChildren(children);
        if (responseCode == HttpURLConnection.HTTP_OK) {
            if (!parent.isDirectory()) {
                if (children.size() > 0) {
                    parent.setDirectory(true);
                } else {
                    parent.setDirectory(false);
                }
            }
        }
    }

    @Override
    public CloudFile getFile(String cloudFileId) throws CloudStorageException, ConnectionException {
        ShareFile cloudFile = null;
        String[] fileIds = GenericShareCloudProvider.getIdsfromFileID(cloudFileId);
        String mount_ID = getMountID(fileIds[0]);
        String item_id = null;
        if (fileIds.length > 1) {
            item_id = fileIds[1];
        }
        HashMap<String, String> headers = new HashMap<>(2);
        headers.put("Authorization", "NCC token=" + LocalStorage.getInstance().getAuthToken());
        headers.put("Content-Type", "application/json");
        String url = "";

        if (item_id == null) {
            url = WSConfig.BASE + "api/3.0/mounts/" + mount_ID + "/items";
        } else {
            url = WSConfig.BASE + "api/3.0/mounts/" + mount_ID + "/items/" + item_id;
        }
            try {
                ConnectionResult result = NccNetworkConnection.executeGet(CommonUtil.stringByAddingPercentEscapesUsingEncoding(url), null, headers);
                if (result.code == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(result.body);
                    Log.d("dd", jsonObject.toString());

                    if (item_id == null) {
                        JSONArray files = jsonObject.getJSONArray("items");
                        // Each pass overwrites cloudFile, so the last item wins, and an empty
                        // array leaves null.
                        for (int i = 0; i < files.length(); i++) {
                            JSONObject file = files.getJSONObject(i);
                            cloudFile = jsonObjectFileToCloudFile(file, mount_ID);
                        }
                    } else {
                        JSONArray files = jsonObject.optJSONArray("files");
                        if (files != null) {
                            for (int i = 0; i < files.length(); i++) {
                                JSONObject file = files.getJSONObject(i);
                                cloudFile = jsonObjectFileToCloudFile(file, mount_ID);
                            }
                        }

                        if (files == null || files.length() == 0) {
                            JSONObject metadata = jsonObject.getJSONObject("metadata");
                            // Passing "mount__item" makes the built id keep the requested item id
                            // as its parentid instead of the metadata's own id.
                            cloudFile = jsonObjectFileToCloudFile(metadata, mount_ID + "__" + item_id);
                        }
                    }

                } else {
                    // The error body must itself be JSON; if it is not, the JSONException below
                    // makes the method return null.
                    JSONObject jsonObject = new JSONObject(result.body);
                    // A ShareFile with an empty path serves only to carry errorMessage back to the
                    // caller.
                    cloudFile = new ShareFile("");
                    cloudFile.errorMessage = jsonObject.optString("detail");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        return cloudFile;
    }

    @Override
    public String downloadFile(String cloudFileId, OutputStream outputStream, OnFileProgressListener onFileDownloadProgressListener) throws CloudStorageException, ConnectionException {
        String[] fileId = GenericShareCloudProvider.getIdsfromFileID(cloudFileId);
        String revision = null;
        try {
            if (fileId.length > 1) {
                String item_id = null;
                String mount_ID = getMountID(fileId[0]);
                item_id = fileId[1];
                HashMap<String, String> headers = new HashMap<>(2);
                headers.put("Authorization", "NCC token=" + LocalStorage.getInstance().getAuthToken());
                headers.put("Content-Type", "application/json");
                String url = WSConfig.BASE + "api/3.0/mounts/" + mount_ID + "/items/download";
                // This extra metadata request only serves to learn the MIME type. It may return
                // null or an error-carrying blank file, and both simply skip the conversion.
                ShareFile shareFile = (ShareFile) getFile(cloudFileId);
                JSONObject js = null;

                try {
                    js = new JSONObject();
                    js.put("raw", true);
                    // Types listed in GoogleDriveCloudProvider.GOOGLE_REJECT_MIME_TYPES are
                    // requested as PDF conversions, and the item is flagged with is_download as
                    // well.
                    if (shareFile != null && GoogleDriveCloudProvider.GOOGLE_REJECT_MIME_TYPES.contains(shareFile.mimeType)) {
                        js.put("convert_to", "pdf");
                    }
                    JSONArray ja = new JSONArray();
                    JSONObject ids = new JSONObject();
                    ids.put("item_id", item_id);

                    if (shareFile != null && GoogleDriveCloudProvider.GOOGLE_REJECT_MIME_TYPES.contains(shareFile.mimeType))
                    {
                        ids.put("is_download", true);
                    }

                    ja.put(ids);
                    js.put("items", ja);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A reply other than 200 leaves revision null with no exception, so the caller
                // only sees the null.
                ConnectionResult result = NccNetworkConnection.executePost(url, js.toString(), headers);
                if (result.code == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(result.body);
                    JSONArray tasks = jsonObject.getJSONArray("tasks");
                    // Only one item is requested, so only the first task is read.
                    JSONObject taskObj = tasks.getJSONObject(0);
                    String errorMessage = taskObj.optString("error_message");
                    // A task error that mentions can_download_raw becomes a provider error with a
                    // fixed code instead of a download attempt.
                    if ((errorMessage.length() != 0) && (errorMessage.contains("can_download_raw"))) {
                        throw new GenericShareCloudStorageException(1200);
                    }
                    boolean ready = taskObj.getBoolean("ready");
                    String downUrl = taskObj.getString("download_url");
                    String task_id = taskObj.getString("task_id");
                    // The revision is taken before any bytes move and is set back to null if the
                    // content fetch reports failure.
                    revision = taskObj.getString("revision");
                    if (ready) {
                        boolean status = downloadFileContent(cloudFileId, downUrl, outputStream, onFileDownloadProgressListener);
                        if (!status) {
                            revision = null;
                        }
                    } else {
                        // The shared flags are reset before polling. Each pass makes one status
                        // request. The loop ends when a reply says ready (proceed becomes true) or
                        // the task returns 404 (downloadStatus becomes false). Connection or JSON
                        // errors during polling change neither flag, so the loop goes on.
                        proceed = false;
                        downloadStatus = true;
                        while (!proceed) {
                            if (downloadStatus) {
                                getDownloadStatus(task_id);
                            } else {
                                break;
                            }
                        }
                        // Content is fetched only when the task became ready. A 404 during polling
                        // leaves nothing written and returns null.
                        if (downloadStatus) {
                            boolean status = downloadFileContent(cloudFileId, downUrl, outputStream, onFileDownloadProgressListener);
                            if (!status) {
                                revision = null;
                            }
                        } else {
                            revision = null;
                        }

                    }
                }

            } else {
                // A mount-only id cannot be downloaded, so null is returned and nothing is
                // written.
                revision = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new GenericShareCloudStorageException(1012);
        }
        return revision;
    }

    /**
     * Polling state shared between downloadFile and getDownloadStatus. These are instance fields,
     * not locals, so two downloads running on the same provider instance would share them.
     */
    private boolean proceed;
    private boolean downloadStatus;
    /**
     * Makes one status request for a download task and records the outcome in proceed or
     * downloadStatus.
     */
    private void getDownloadStatus(String task_id) {
        HashMap<String, String> headers = new HashMap<>(2);
        headers.put("Authorization", "NCC token=" + LocalStorage.getInstance().getAuthToken());
        // The task id goes into a query string, so it is percent-encoded first.
        String url = WSConfig.BASE + "cloudwebportal/api/v1/tasks/download/?task_id=" + encodeItemID(task_id);
        try {
            ConnectionResult result = NccNetworkConnection.executeGet(url, null, headers);
            if (result.code == HttpURLConnection.HTTP_OK) {
                JSONObject retObject = new JSONObject(result.body);
                // proceed follows the task's ready flag, so a not-ready reply keeps the polling
                // loop running.
                proceed = retObject.getBoolean("ready");
            } else if (result.code == 404) {
                downloadStatus = false;
            }
        } catch (ConnectionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams the download into a temporary archive. If the archive has a comment, it is decrypted
     * through the policy path or with a password fetched from the server; otherwise it is copied
     * out as is. Returns true once the result is in outputStream, and false when the decrypt
     * operation throws. I/O and JSON errors become a provider error with a fixed code.
     */
    private boolean downloadFileContent(String fileID, String urlString, OutputStream outputStream, OnFileProgressListener onFileDownloadProgressListener) throws CloudStorageException {
        // A random name, made of 32 hex digits from a UUID without dashes plus ".zip", keeps
        // parallel downloads from clashing in the cache directory.
        File file = new File(FileUtil.getCacheDirectoryPath(), UUID.randomUUID().toString().replace("-", "") + ".zip");
            FileOutputStream fileOutputStream = null;
            try {
                // If the temporary file cannot be opened, the stream stays null and the bytes go
                // straight to outputStream with no decryption step.
                fileOutputStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            URL url = null;
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpsURLConnection httpsURLConnection = null;
            try {
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                // The connect timeout is 15 × 60 × 1000 = 900000 ms, which is fifteen minutes. No
                // read timeout is set here.
                httpsURLConnection.setConnectTimeout(15*60*1000);
                httpsURLConnection.setDoInput(true);

                httpsURLConnection.setRequestMethod("GET");
                httpsURLConnection.setRequestProperty("Authorization", "NCC token=" + LocalStorage.getInstance().getAuthToken());
                // Reading a header sends the request, so every request property must be set before
                // this line. contentLength is null when the server sends none.
                String contentLength = httpsURLConnection.getHeaderField("Content-Length");

                long progress = 0;
                // A 1 MiB buffer; each read may return fewer bytes.
                byte[] buffer = new byte[1024 * 1024];
                int iRead;
                try {
                    while ((iRead = httpsURLConnection.getInputStream().read(buffer)) != -1) {
                        if (fileOutputStream != null) {
                            fileOutputStream.write(buffer, 0, iRead);
                        } else {
                            outputStream.write(buffer, 0, iRead);
                        }
                        progress += iRead;
                        // Progress is reported only when Content-Length parses to a positive
                        // number. For example, with 2097152 total and 1048576 read so far, the
                        // listener gets (1048576, 2097152). Parse failures and listener
                        // exceptions, including a null listener, are swallowed.
                        try {
                            if (contentLength != null) {
                                long size = Long.parseLong(contentLength);
                                if (size > 0) {
                                    onFileDownloadProgressListener.onProgress(progress, size);
                                }
                            }
                        } catch(Exception ignored) {
                        }

                    }

                    if (fileOutputStream != null) {
                        // The file is closed before the native code reads its comment, so all
                        // bytes are on disk.
                        fileOutputStream.close();
                        // An archive comment marks the download as encrypted. No comment, or an
                        // empty one, means it is copied out unchanged.
                        String comment = NccClientAndroid.getCommentFromFile(file.getAbsolutePath());
                        if ((comment != null) && (comment.length() != 0)) {
                            FolderPolicy policy = FolderPolicy.fromComment(comment, NccApplication.getAppContext());
                            boolean res = true;
                            // A null or public policy skips the access check, so res stays true
                            // and the decrypt operation runs.
                            if (policy != null && !policy.isPublicPolicy()) {
                                res = AccountUtil.checkAccesspolicy(NccApplication.getAppContext(), policy);
                            }

                            if (res) {
                                // Decryption runs in-process through DecryptOperation. It writes
                                // into the cache folder and reports the result path under the
                                // bundle key read below.
                                Request request = CloudProviderRequestFactory.decrypt(file.getAbsolutePath(), null, false);
                                request.put("cache folder", FileUtil.getCacheDirectoryPath());

                                DecryptOperation decryptOperation = new DecryptOperation();

                                try {
                                    Bundle bundle = decryptOperation.execute(NccApplication.getAppContext(), request);
                                    String decryptPath = bundle.getString("local path to decrypt file");
                                    FileUtil.copyFile(new File(decryptPath), outputStream);
                                    FileUtil.delete(file);
                                    // The temporary archive is deleted only on success paths such
                                    // as this one.
                                    return true;
                                } catch (ConnectionException e) {
                                    // These three failures fall through to the final return false,
                                    // which leaves the temporary archive in place.
                                    e.printStackTrace();
                                } catch (DataException e) {
                                    e.printStackTrace();
                                } catch (NccRequestException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // When the local access check fails, the archive is opened with a
                                // password from the server instead. Index 1 exists because
                                // downloadFile only calls this with ids of two or more elements.
                                String[] fileId = GenericShareCloudProvider.getIdsfromFileID(fileID);
                                String mount_ID = getMountID(fileId[0]);
                                String item_id = fileId[1];
                                // Password endpoint for the item. It uses the mount id with its
                                // "&&" suffix stripped, the same way as the download request.
                                String urlString1 = WSConfig.BASE + "api/3.0/mounts/" + mount_ID + "/items/" + item_id + "/password";
                                URL url1 = null;
                                try {
                                    url1 = new URL(urlString1);
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                                HttpsURLConnection httpsURLConnection1 = null;
                                httpsURLConnection1 = (HttpsURLConnection) url1.openConnection();
                                httpsURLConnection1.setConnectTimeout(15 * 60 * 1000);
                                httpsURLConnection1.setDoInput(true);

                                httpsURLConnection1.setRequestMethod("GET");
                                httpsURLConnection1.setRequestProperty("Authorization", "NCC token=" + LocalStorage.getInstance().getAuthToken());
                                String retString;
                                StringBuffer response = new StringBuffer();
                                String inputLine;
                                // The body is read line by line and joined without line breaks,
                                // which makes no difference to the JSON parse.
                                InputStream in = new BufferedInputStream(httpsURLConnection1.getInputStream());
                                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                                while ((inputLine = bufferedReader.readLine()) != null)
                                    response.append(inputLine);
                                retString = response.toString();
                                bufferedReader.close();
                                httpsURLConnection1.disconnect();
                                if (retString != null) {
                                    JSONObject jsonObject = new JSONObject(retString);
                                    String password = jsonObject.getString("password");
                                    // A null or empty result path makes the raw archive get copied
                                    // out instead of a decrypted file.
                                    String destFile = NccClientAndroid.decryptFileWithPass(file.getAbsolutePath(), FileUtil.getCacheDirectoryPath(), password);
                                    if ((destFile == null) || (destFile.length() == 0)) {
                                        FileUtil.copyFile(file, outputStream);
                                        FileUtil.delete(file);
                                        return true;
                                    } else {
                                        File newFile = new File(destFile);
                                        FileUtil.copyFile(newFile, outputStream);
                                        FileUtil.delete(file);
                                        return true;
                                    }
                                } else {
                                    FileUtil.copyFile(file, outputStream);
                                    FileUtil.delete(file);
                                    return true;
                                }
                            }
                        } else {
                            // An archive without a comment is passed through byte for byte.
                            FileUtil.copyFile(file, outputStream);
                            FileUtil.delete(file);
                            return true;
                        }
                    } else {
                        // Without the temporary file, the data was already written to outputStream
                        // during the loop.
                        return true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Read, copy and password-request I/O failures all become the same provider
                    // error code.
                    throw new GenericShareCloudStorageException(1012);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new GenericShareCloudStorageException(1012);
                }

            } catch (IOException e) {
                e.printStackTrace();
                throw new GenericShareCloudStorageException(1012);
            }
        // Reached only after the decrypt operation throws one of the three caught exceptions.
        return false;
    }

    @Override
    public String viewFile(String cloudFileId, OutputStream outputStream, OnFileProgressListener onFileProgressListener)
            throws CloudStorageException, ConnectionException {

        String retString = null;
        String[] fIds = GenericShareCloudProvider.getIdsfromFileID(cloudFileId);
        if (fIds.length > 2) {
            String mountId = getMountID(fIds[0]);
            String itemId = fIds[1];
            String preview_URL = fIds[2];
            HashMap<String, String> headers = new HashMap<>(2);
            headers.put("Content-Type", "application/json");
            // This endpoint gets no Authorization header; the token travels in the request body
            // instead.
            String url = WSConfig.BASE + "api/2.0/autologin/";
            JSONObject js = null;
            try {
                js = new JSONObject();
                JSONObject ids = new JSONObject();
                ids.put("next", preview_URL);
                ids.put("authtoken", LocalStorage.getInstance().getAuthToken());
                js.put("message", ids);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ConnectionResult result = NccNetworkConnection.executePost(url, js.toString(), headers);
            if (result.code == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(result.body);
                    JSONObject messageObject = jsonObject.getJSONObject("message");
                    String html = messageObject.optString("html");
                    // A missing "html" key reads as "", which decodes to no bytes and so returns
                    // an empty string.
                    byte[] data = Base64.decode(html, Base64.DEFAULT);
                    try {
                        retString = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        L.e(TAG, e);
                        retString = "";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    retString = "";
                }

            }
        }
        return retString;
    }

    @Override
    public CloudFile startUpload(String cloudParentFileId, String localFileName, InputStream inputStream, long length, String parentRev, OnFileProgressListener onFileUploadProgressListener)
            throws CloudStorageException, ConnectionException {
        boolean uploaded = false;
        CloudFile cloudFile = null;
        String item_id = null;
        String[] fileId = GenericShareCloudProvider.getIdsfromFileID(cloudParentFileId);
        String mount_ID = getMountID(fileId[0]);
        if (fileId.length > 1) {
            item_id = fileId[1];
        }
        HashMap<String, String> headers = new HashMap<>(2);
        headers.put("Authorization", "NCC token=" + LocalStorage.getInstance().getAuthToken());
        headers.put("Content-Type", "application/json");
        JSONObject js = null;
        try {
            js = new JSONObject();
            // parent_id is sent only for an item parent. Without it, the request targets the
            // mount's top level.
            js.put("filename", localFileName);

            if (item_id != null) {
                js.put("parent_id", item_id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String recordJS = null;
        String password = null;
        String newName = null;
        String url = WSConfig.BASE + "api/3.0/mounts/" + mount_ID + "/recovery-record";
        try {
            ConnectionResult result = NccNetworkConnection.executePost(url, js.toString(), headers);
            // A 200 reply missing any of the three keys leaves newName null, so nothing is
            // uploaded.
            if (result.code == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(result.body);
                    recordJS = jsonObject.getString("recovery_record");
                    password = jsonObject.getString("password");
                    newName = jsonObject.getString("container_name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (result.code == 422) {
                newName = localFileName;
            } else {
                try {
                    JSONObject jObj = new JSONObject(result.body);
                    String retString = jObj.getString("detail");
                    // Only this exact server text maps to the restricted-folder message. Any other
                    // detail becomes the generic error.
                    if (retString.equals("You are not allowed to upload to this folder")) {
                        throw new GenericShareCloudStorageException("Upload to this folder is restricted");
                    } else {
                        throw new GenericShareCloudStorageException("ERROR UNKNOWN");
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                    throw new GenericShareCloudStorageException("ERROR UNKNOWN");
                }

            }

        } catch (ConnectionException e) {
            e.printStackTrace();
            // Connection failures are rethrown, wrapped in a new ConnectionException.
            throw new ConnectionException(e);
        }

        // A single-element array lets the anonymous callback store the id it receives.
        final String[] parentID = new String[]{""};
        if (newName != null) {
            long fileSize = 0;
            File file = null;
            File encryptedFile = null;
            FileInputStream fileInputStream = null;
            // If a local file with this name already exists, inputStream is not read and the
            // existing file is uploaded instead.
            file = FileUtil.getFilePath(localFileName, null, false);
            if (!file.exists()) {
                FileOutputStream fOutputStream = null;
                try {
                    fOutputStream = new FileOutputStream(file);
                    /*** Copying the Byte From the InputStream to OutputStream because we need to encrypt the file before upload ***/
                    int read = 0;
                    // Copies in 8 KiB chunks. Copy errors are printed, and a short or empty file
                    // continues to the upload.
                    byte[] inbuf = new byte[8192];
                    while ((read = inputStream.read(inbuf,0,inbuf.length))!=-1)
                    {
                        fOutputStream.write(inbuf, 0, read);
                    }

                    fOutputStream.flush();
                    fOutputStream.close();
               } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fOutputStream != null) {
                        try {
                            fOutputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            if ((recordJS != null) && (password != null)) {
                // The encrypted copy sits beside the plain file, under the container name the
                // server gave.
                encryptedFile = new File(file.getParent(), newName);
                NccClientAndroid.encryptFile(file.getAbsolutePath(), encryptedFile.getAbsolutePath(), recordJS, password, true, true);
                // The size sent with the upload id request is that of the encrypted file, not of
                // the original input.
                fileSize = encryptedFile.length();
                try {
                    fileInputStream = new FileInputStream(encryptedFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                fileSize = file.length();
                try {
                    fileInputStream = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The anonymous callbacks can only capture effectively final locals, so these copies
            // are made.
            FileInputStream finalFileInputStream = fileInputStream;
            String finalNewName = newName;
            String finalMount_id = mount_ID;
            long finalFileSize = fileSize;
            final boolean[] status = {false};
            final String[] task = {""};
            // The first-stage callback must be installed before getUploadID runs, so a quick reply
            // finds it. On success it installs the data callback and then starts streaming under
            // the task and file id it received.
            uploadShare.setUploadCallback(new UploadCallback() {
                @Override
                public void onSuccess(String taskID, String fileID) {
                    parentID[0] = fileID;
                    uploadShare.setUploadDataCallback(new UploadDataCallback() {
                        @Override
                        public void onSuccess(String task_id) {
                            if (onFileUploadProgressListener != null) {
                                // Completion is reported with the caller's length for both values.
                                // For example, a 500-byte input gives (500, 500) even though an
                                // encrypted upload sent more bytes.
                                onFileUploadProgressListener.onProgress(length, length);
                            }
                            status[0] = true;
                            task[0] = task_id;
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            // A data failure also sets the flag, only to end the wait below.
                            status[0] = true;
                        }

                        @Override
                        public void onProgress(long progress) {
                            if (onFileUploadProgressListener != null) {
                                onFileUploadProgressListener.onProgress(progress, length);
                            }
                        }
                    });
                    uploadShare.uploadStream(taskID, finalMount_id, fileID, finalFileInputStream, finalNewName, finalFileSize);
                }

                @Override
                public void onFailed(String errorMessage) {
                    // A failure to get an upload id ends the wait without sending any data.
                    status[0] = true;

                }
            });

            uploadShare.getUploadID(mount_ID, fileSize, newName, item_id);
            // Waits in 100 ms steps until one of the callbacks sets status[0]. An interrupt is
            // printed and the waiting goes on.
            while (!status[0]) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Both local copies are removed after the wait, including a plain file that already
            // existed before this call.
            if (encryptedFile != null) {
                FileUtil.delete(encryptedFile);
            }
            if (file != null) {
                FileUtil.delete(file);
            }
            if (task[0].length() != 0) {
            }
        }

        if (uploaded) {
            CloudProvider provider = CloudProviderFactory.getCloudProvider(getCloudProviderType().name(), getAccountId());
            long parentId = ((ShareFile) CloudFileService.from(NccApplication.getAppContext()).findFileByFileId(cloudParentFileId, provider)).getId();
            cloudFile.setParentId(parentId);
            cloudFile.setProviderType(getCloudProviderType().name());
            cloudFile.setAccountId(getAccountId());
        }

        return cloudFile;
    }


    @Override
    public String getFileRevision(CloudFile file) throws ConnectionException, CloudStorageException {
        String parentFileID = null;
        String revision = null;
        CloudFile parentFolder = file.getParent(NccApplication.getAppContext());
        if (parentFolder != null) {
            parentFileID = parentFolder.getFileId();
        }
        if (parentFileID == null) {
            parentFileID = file.getFileId();
        }

        String item_id = null;
        String[] fileId = GenericShareCloudProvider.getIdsfromFileID(parentFileID);
        String mount_ID = getMountID(fileId[0]);
        if (fileId.length > 1) {
            item_id = fileId[1];
            // The id goes into the URL path, and this URL is not escaped as a whole later, so the
            // id is encoded here. For example, "a b" becomes "a%20b".
            item_id = encodeItemID(item_id);
        }

        HashMap<String, String> headers = new HashMap<>(2);
        headers.put("Authorization", "NCC token=" + LocalStorage.getInstance().getAuthToken());
        headers.put("Content-Type", "application/json");
        String url = "";
        if (item_id == null) {
            url = WSConfig.BASE + "api/3.0/mounts/" + mount_ID + "/items";
        } else {
            url = WSConfig.BASE + "api/3.0/mounts/" + mount_ID + "/items/" + item_id + "/items";
        }

        try {
            // This listing is sent as a POST with no body, unlike the GET listings used in
            // getFiles.
            ConnectionResult result = NccNetworkConnection.executePost(url, null, headers);
            if (result.code == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(result.body);
                    Log.d("dd", jsonObject.toString());
                    JSONObject returnObject = null;
                    JSONArray items = jsonObject.getJSONArray("items");
                    String[] ownIds = GenericShareCloudProvider.getIdsfromFileID(file.getFileId());
                    // Index 1 is the item's own server id. For example,
                    // {"mountid":"m1","parentid":"42","itemid":"u"} gives "42", which is compared
                    // with each listed item's "id". A single-element id is compared as a whole.
                    String ownItemId = ownIds.length > 1 ? ownIds[1] : file.getFileId();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        if (item.optString("id").equals(ownItemId)) {
                            returnObject = item;
                            break;
                        }
                    }
                    if (returnObject != null) {
                        revision = returnObject.optString("revision");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (ConnectionException e) {
            e.printStackTrace();
        }

        return revision;
    }

    @Override
    public CloudFile rename(CloudFile cloudFile, String newName) throws CloudStorageException, ConnectionException {
        return null;
    }


    @Override
    public CloudFile mkdir(String cloudParentFileId, String newFolderName) throws CloudStorageException, ConnectionException {

        String item_id = null;
        final CloudFile[] newFile = {null};
        String[] fileId = GenericShareCloudProvider.getIdsfromFileID(cloudParentFileId);
        String mount_ID = getMountID(fileId[0]);
        if (fileId.length > 1) {
            item_id = fileId[1];
        }

        final boolean[] status = {false};
        final String[] newFileId = {null};

        // Success stores the new id. Failure leaves it null, which becomes an error after the
        // wait.
        uploadShare.setUploadCallback(new UploadCallback() {
            @Override
            public void onSuccess(String taskID, String fileID) {
                status[0] = true;
                newFileId[0] = fileID;
            }

            @Override
            public void onFailed(String errorMessage) {
                status[0] = true;

            }
        });

        // A null item id puts the folder at the mount's top level.
        if (item_id == null) {
            uploadShare.getUploadIDForFolder(mount_ID, newFolderName, null);
        } else {
            uploadShare.getUploadIDForFolder(mount_ID, newFolderName, item_id);
        }

        // Waits in 100 ms steps until one of the callbacks sets status[0]. An interrupt is printed
        // and the waiting goes on.
        while (!status[0]) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (newFileId[0] == null) {
            throw new GenericShareCloudStorageException("ERROR UNKNOWN");
        }
        CloudProvider provider = CloudProviderFactory.getCloudProvider(getCloudProviderType().name(), getAccountId());
        ShareFile parentFile = (ShareFile) CloudFileService.from(NccApplication.getAppContext()).findFileByFileId(cloudParentFileId, provider);
        newFile[0] = new ShareFile("");
        // The "__" form is read by getIdsfromFileID's fallback. For example, "m1" and "99" give
        // "m1__99", which parses to ["m1","99"], so listing this folder later asks for
        // items/99/items.
        newFile[0].setFileId(mount_ID + "__" + newFileId[0]);
        newFile[0].setName(newFolderName);
        newFile[0].setDirectory(true);
        newFile[0].setProviderType(getCloudProviderType().name());
        newFile[0].setAccountId(getAccountId());
        if (parentFile.sharedOptions != null) {
            ((ShareFile) newFile[0]).sharedOptions = parentFile.sharedOptions;
        }
        return newFile[0];
    }

    @Override
    public ArrayList<SearchCloudFile> search(String fileId, String rootFolderId, String filter) {
        // No search is run for shares; any input gives an empty list.
        ArrayList<SearchCloudFile> folderList = new ArrayList<>();
        return folderList;
    }

}
