/*
 * Exposes the shares the user created as a cloud provider whose folders are share mount points.
 * The constructor sets the inherited shareName and mainUrl fields. getShareRevision builds a query
 * string from a locally stored revision, and mountPointsToCloudFile turns each mount-point JSON
 * entry into a ShareFile whose file id is itself a small JSON object. getRecipients and
 * addRecipients parse that id back out, call the share REST endpoints with the stored auth token
 * on a new thread, and report through RecipientsCallback. dump writes type, account id, display
 * name, email and business flag, and restore reads them back.
 */
package com.vallavio.cloudprovider.shared.myshares;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.shared.ShareFile;
import com.vallavio.cloudprovider.shared.generic.GenericShareCloudProvider;
import com.vallavio.config.WSConfig;
import com.vallavio.model.FileModel;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySharesCloudProvider extends GenericShareCloudProvider {

    private final static String TAG = MySharesCloudProvider.class.getSimpleName();

    public MySharesCloudProvider() {
        super(CloudProviderType.MYSHARES, null);
        // shareName also forms the storage key for the revision read in getShareRevision.
        shareName = "my_shares";
        mainUrl = "api/3.0/shares/by-me/";
    }

    @Override
    protected String getShareRevision() {
        // Reads the value stored under "my_shares_old"; with a stored "42" the result is
        // "?shares_revision=42&include_can_read=true&include_can_download=true&include_can_create=true".
        return "?shares_revision=" + LocalStorage.getInstance().getString(shareName + "_old")
                + "&include_can_read=true&include_can_download=true&include_can_create=true";
    }

    @Override
    public void deleteFolder(String folderId) throws CloudStorageException, ConnectionException {

    }

    @Override
    public void link(Activity context) {
        // No sign-in flow is needed: linking reports success at once when a listener is set.
        if (mOnLinkListener != null) {
            mOnLinkListener.onLinkSuccessful();
        }
    }

    @Override
    public void onLinkSuccessful() throws ConnectionException, CloudStorageException {
        // Resets the saved share revision to an empty string before the account fields are filled.
        saveShareRevision("");

        setEmail(LocalStorage.getInstance().getEmail());
        setDisplayName("My Shares");
        // The account id is the provider type's title rather than a per-user id, so it is the same
        // for every user.
        setAccountId(CloudProviderType.MYSHARES.getTitle());
        setBusinessAccount(true);
    }

    @Override
    public void unlink() {

    }

    @Override
    public boolean isLinked() {
        return true;
    }

    @Override
    public void onResume(Bundle extras) {

    }


    @Override
    protected String getUserDisplayName() {
        return null;
    }

    @Override
    protected String getUserEmail() {
        return null;
    }

    @Override
    protected boolean isBusinessAccountInternal() {
        return false;
    }

    @Override
    public CloudFile getFileComment(String fileId)
            throws CloudStorageException, ConnectionException {
        return null;
    }

    @Override
    public String getNCryptedBoxFileContent(String fileId)
            throws CloudStorageException, ConnectionException {
        return null;
    }

    @Override
    public void deletePolicy(String folderId)
            throws CloudStorageException, ConnectionException {

    }

    @Override
    public void delete(String fileId)
            throws CloudStorageException, ConnectionException {
    }

    @Override
    public void delete(String parentFileId, String fileName)
            throws CloudStorageException, ConnectionException {
    }


    @Override
    public long getFileSize(String fileId)
            throws ConnectionException, CloudStorageException {
        return 0;
    }

    @Override
    public void uploadPolicyFiles(
            String fileId, InputStream inputStreamPolicy, long sizePolicy, InputStream inputStreamREADME, long sizeREADME)
            throws CloudStorageException, ConnectionException {

    }

    @Override
    public CloudFile move(String fromFileId, String toFileId)
            throws CloudStorageException, ConnectionException {
        return null;
    }

    @Override
    public CloudFile copy(String fromFileId, String toId, String fileName)
            throws CloudStorageException, ConnectionException {
        return null;
    }

    @Override
    public CloudFile copy(String fromFileId, CloudProvider fromCloudProvider, String toId, String fileName)
            throws CloudStorageException, ConnectionException {
        return null;
    }

    @Override
    public void cancelUpload() {

    }

    @Override
    public boolean isFileExists(String parentFileId, String fileName)
            throws ConnectionException, CloudStorageException {
        return false;
    }

    @Override
    public boolean fileIDExists(String fileId) {
        return false;
    }

    @Override
    public boolean isFolderExists(String parentFileId, String fileName)
            throws ConnectionException, CloudStorageException {
        return false;
    }

    @Override
    public ArrayList<FileModel> getRecursiveFiles(
            String fileId, AtomicBoolean cancel, CloudProvider.OnFileProgressListener mOnFileProgressListener, Context context)
            throws CloudStorageException, ConnectionException {
        return null;
    }

    @Override
    public String getUserID() throws ConnectionException {
        return null;
    }

    @Override
    public JSONObject dump() {
        // Reuses the object handed to restore when there is one, so keys written here overwrite
        // its values and any other keys in it are kept.
        if (dump == null) {
            dump = new JSONObject();
        }
        try {
            dump.put("type", getCloudProviderType().toString());
            dump.put("account_id", getAccountId());
            dumpDisplayName();
            dump.put("email", getEmail());
            dump.put("business_account", isBusinessAccount());
        } catch (JSONException e) {
            // A JSONException from put becomes an unchecked exception, so callers need not declare
            // it.
            throw new IllegalStateException("Can not parse JSON");
        }
        return dump;
    }

    @Override
    public CloudProvider restore(JSONObject json) {
        // The given object becomes the dump, so a later dump call writes into it.
        this.dump = json;
        try {
            // A missing key throws and skips the remaining setters; the error is only logged and
            // the partly restored provider is still returned.
            setAccountId(json.getString("account_id"));
            restoreDisplayName(json);
            setEmail(json.getString("email"));
            // The stored business_account value is not read; the flag is always set to true,
            // matching onLinkSuccessful.
            setBusinessAccount(true);
        } catch (JSONException e1) {
            L.d(TAG, e1.getMessage());
        }
        return this;
    }

    @Override
    public String getRootFileId() {
        return "/";
    }

    @Override
    public String getRootFileName() {
        return "/";
    }

    @Override
    public InputStream getFileInputStream(String fileId)
            throws CloudStorageException, ConnectionException {
        return null;
    }

    @Override
    public CloudFile getParentCloudFile(String fileId)
            throws CloudStorageException, ConnectionException {
        return null;
    }

    @Override
    protected ShareFile mountPointsToCloudFile(JSONObject entry, CloudFile parent) {
        // Because the result is filled step by step, a JSONException midway, such as a missing
        // last_modified read with getString, returns a partly filled ShareFile rather than null.
        if (entry == null) return null;

        ShareFile result = null;
        try {
            // optString yields an empty string when url is absent, so the File is still created.
            File file = new File(entry.optString("url"));
            result = new ShareFile(file);
            result.setDirectory(true);
            result.setName(entry.optString("name"));
            result.setLastModified(new DateTime(entry.getString("last_modified")));
            result.setHash(entry.optString("mount_id"));
            result.setProviderType(getCloudProviderType().name());
            result.setAccountId(getAccountId());

            // The file id packs both ids, e.g. {"id":"7","mountid":"m1"}; getRecipients and
            // addRecipients parse it back to read "id".
            JSONObject o = new JSONObject();
            o.put("id", entry.optString("id"));
            o.put("mountid", entry.optString("mount_id"));

            result.setFileId(o.toString());
            // Without this key isShareOffline keeps whatever value the ShareFile already had.
            if (entry.has("is_offline") == true) {
                result.isShareOffline = entry.getBoolean("is_offline");
            }

            // Server-supplied options are used as they are; otherwise the three permissions are
            // derived from the individual fields.
            if (entry.has("options")) {
                result.sharedOptions = entry.getJSONObject("options");
            } else {
                boolean isSingleFile = entry.optBoolean("is_single_file");
                JSONObject sharedOptions = new JSONObject();
                boolean canCreate;

                // An explicit can_create wins; without it a single-file share gets false and any
                // other share true, so {"is_single_file":true} gives can_create false, can_read
                // true, can_download true.
                if (entry.has("can_create")) {
                    canCreate = entry.getBoolean("can_create");
                } else if (isSingleFile) {
                    canCreate = false;
                } else {
                    canCreate = true;
                }
                sharedOptions.put("can_create", canCreate);
                // can_read and can_download default to true when absent.
                sharedOptions.put("can_read", entry.has("can_read") ? entry.getBoolean("can_read") : true);
                sharedOptions.put("can_download", entry.has("can_download") ? entry.getBoolean("can_download") : true);
                result.sharedOptions = sharedOptions;
            }

            // The name is reworked only after the options are set, so modifyFileName runs on the
            // finished ShareFile.
            String name = FileUtil.modifyFileName(result);
            result.setName(name);

            result.sharedLocked = false;

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Fetches the share's recipient emails and identity id on a new thread, and the callback runs
     * on that thread. It is called only on status 200: any other status, a connection error or a
     * JSON error ends with no callback.
     */
    public void getRecipients(final CloudFile cloudFile, final RecipientsCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = "";
                try {
                    JSONObject o = new JSONObject(cloudFile.getFileId());
                    // If the file id is not JSON, id stays empty and the request goes to the by-me
                    // URL with no share id.
                    id = o.optString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HashMap<String, String> header = new HashMap<String, String>(1);
                header.put("Authorization", "NCC token=" + LocalStorage.getInstance().getAuthToken());
                String url = WSConfig.BASE + "api/3.0/shares/by-me/" + id + "?include_recipients=true";
                ConnectionResult result;
                try {

                    result = NccNetworkConnection.executeGet(CommonUtil.stringByAddingPercentEscapesUsingEncoding(url), null, header);
                    if (result.code == 200) {
                        JSONObject root = new JSONObject(result.body);
                        Log.d("dd", root.toString());
                        JSONObject shareObject = root.getJSONObject("share");
                        // identity_id and recipients are required, so a missing one throws and
                        // skips the callback; a recipient without an email adds an empty string.
                        String identityID = shareObject.getString("identity_id");
                        JSONArray array = shareObject.getJSONArray("recipients");
                        ArrayList<String> emails = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            emails.add(obj.optString("email"));
                        }
                        if (cb != null) {
                            cb.onGetSuccessful(emails, identityID);
                        }
                    }
                } catch (ConnectionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends a PATCH to the 3.1 share endpoint with body {"recipients":[...],"identity_id":...} on
     * a new thread, and the callback runs on that thread. The emails list is read there, so the
     * caller should not change it while the request is running.
     */
    public void addRecipients(final CloudFile cloudFile, final String identityID,
                              final ArrayList<String> emails, final RecipientsCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = "";
                try {
                    JSONObject o = new JSONObject(cloudFile.getFileId());
                    id = o.optString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONArray recipients = new JSONArray();
                for (String e : emails) {
                    recipients.put(e);
                }
                JSONObject json = null;
                try {
                    json = new JSONObject();
                    json.put("recipients", recipients);
                    json.put("identity_id", identityID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HashMap<String, String> header = new HashMap<String, String>(1);
                header.put("Authorization", "NCC token=" + LocalStorage.getInstance().getAuthToken());
                header.put("Content-type", "application/json");
                String url = WSConfig.BASE + "api/3.1/shares/" + id;
                try {
                    ConnectionResult result = NccNetworkConnection
                            .executePatch(CommonUtil.stringByAddingPercentEscapesUsingEncoding(url), json.toString(), header);
                    // Only 200 counts as success; any other status reports false with the body's
                    // detail text when it is a JSON object holding one, else "Network error".
                    if (result.code == 200) {
                        if (cb != null) {
                            cb.onPatchSuccessful(true, null);
                        }
                    } else {
                        if (cb != null) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(result.body);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String reason = "Network error";
                            if (jsonObject != null && jsonObject.has("detail")) {
                                reason = jsonObject.optString("detail");
                            }
                            cb.onPatchSuccessful(false, reason);
                        }
                    }
                } catch (ConnectionException e) {
                    e.printStackTrace();
                    // A connection failure reports false with the same fallback reason.
                    if (cb != null) {
                        cb.onPatchSuccessful(false, "Network error");
                    }
                }
            }
        }).start();
    }

}
