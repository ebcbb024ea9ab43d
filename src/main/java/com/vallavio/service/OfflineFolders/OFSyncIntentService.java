/*
 * Syncs one offline folder per handled intent. onHandleIntent works out which folder to sync,
 * either from explicit folder, account and provider-slug extras or by looking up a push subscribe
 * id in the cloudStorage table, and stores the result in the syncing* fields. startSync loads that
 * folder's row, finds its mount and fetches the folder's entries from the web service. When the
 * version id differs or the row is OutOfDate, parseResult deletes children the server no longer
 * lists, and parseModifiedEntries downloads new or changed entries and writes them with updateDB.
 * The shared flag syncWasSuccessful is cleared by any failed step and decides whether the folder
 * ends Synced or OutOfDate.
 */
package com.vallavio.service.OfflineFolders;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.config.ConfigFile;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.CloudFileService;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.provider.NccContent;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This intent service is in charge of syncing the offline folders.
 */
public class OFSyncIntentService extends GenericFolderIntentService {

    /**
     * Identify the folder being synced. onHandleIntent sets them before startSync, and the later
     * methods use them as query arguments, so they only hold for the intent currently being
     * handled.
     */
    private String syncingFolderID;
    private String syncingAccountID;
    /**
     * Holds a CloudProviderType name, such as "DROPBOX", or the provider type read from the
     * database; it is compared with the PROVIDER_TYPE column and passed to the provider factory.
     */
    private String syncingAccountSlug;
    /**
     * Passed to every downloadFile call; it stays empty unless startSync finds the folder row,
     * which then sets it to "Syncing folder <name>".
     */
    private String notificationTitle = "";
    /**
     * Set from the folder row's providerPath when startSync finds the row.
     */
    private String syncingFolderPath = "";

    public OFSyncIntentService() {
        super("OFSyncIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Advances the shared notification id once per intent; the cancel calls in startSync and
        // accountIsNotAssociated use this value.
        globalNotifyID++;
        // Cancel the notification if there was one.
        if (intent.hasExtra("syncservice_push_notifyID")) {
            // The default of 0 is never used, because hasExtra was checked first.
            int notifyID = intent.getIntExtra("syncservice_push_notifyID", 0);
            checkNotificationManager();
            mNotificationManager.cancel(notifyID);
        }

        // Cleared first so that ids from an earlier intent cannot satisfy the null check further
        // down.
        syncingAccountID = null;
        syncingAccountSlug = null;
        syncingFolderID = null;

        // Whether a subscribe id is present selects the lookup path: direct extras when it is
        // absent, or a database lookup when it is present.
        final String subscribeID = intent.getStringExtra("syncservice_push_subscribeID");

        // Check which folder we should sync
        if (subscribeID == null) {
            syncingFolderID = intent.getStringExtra("syncservice_folderid");
            syncingAccountID = intent.getStringExtra("syncservice_accountid");
            String serverSlug = intent.getStringExtra("syncservice_accountslug");
            // Maps the server slug to an enum name, for example "onedrive" to "ONEDRIVE". Any
            // other slug leaves syncingAccountSlug null, so the intent ends at the null check
            // below.
            switch (serverSlug) {
                case "google_drive":
                    syncingAccountSlug = CloudProviderType.GOOGLE_DRIVE.name();
                    break;
                case "dropbox":
                    syncingAccountSlug = CloudProviderType.DROPBOX.name();
                    break;
                case "box":
                    syncingAccountSlug = CloudProviderType.BOX.name();
                    break;
                case "onedrive":
                    syncingAccountSlug = CloudProviderType.ONEDRIVE.name();
                    break;
                default:
                    break;
            }
        }
        else {
            // Finds the folder row subscribed under this id, and only the first match is used;
            // when there is no row, all three fields stay null.
            Cursor mCursor =
                    db.query("cloudStorage", NccContent.CloudStorage.PROJECTION,
                            NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getName() + "=?",
                            new String[]{subscribeID}, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    CloudFile folder = new CloudFile(mCursor);
                    syncingAccountSlug = folder.getProviderType();
                    syncingAccountID = folder.getAccountId();
                    syncingFolderID = folder.getFileId();
                }
                mCursor.close();
            }

        }

        // If any of the three ids is missing, nothing is synced. The message is posted to the main
        // looper so that the Toast is created on the main thread.
        if (syncingFolderID == null || syncingAccountSlug == null || syncingAccountID == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(NccApplication.getAppContext(),
                                   "Could not find a Folder matching the topic_id = " + subscribeID,
                                   Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        startSync();
    }

    /**
     * It launches the folder sync.
     */
    private void startSync() {

        CloudFile folder = null;
        // Account, provider type and file id together select the folder row. When no row matches,
        // folder stays null and every branch below ends in accountIsNotAssociated.
        Cursor mCursor =
                db.query("cloudStorage", NccContent.CloudStorage.PROJECTION,
                        NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + "=? and " +
                                NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + "=? and " +
                                NccContent.CloudStorage.Columns.FILE_ID.getName() + "=? ",
                        new String[]{syncingAccountID, syncingAccountSlug, syncingFolderID}, null,
                        null, null);

        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                folder = new CloudFile(mCursor);
                syncingFolderPath = folder.providerPath;
                // The first notification uses a fixed title with the folder name as its text.
                // After that, notificationTitle becomes the "Syncing folder" text that the
                // downloads use.
                notificationTitle = "vallaVio";
                createLocalNotification("Syncing folder " + folder.getName(), notificationTitle,
                                        false, 0L);
                notificationTitle = "Syncing folder " + folder.getName();
            }
            mCursor.close();
        }
        // Reset for each run; parseResult and parseModifiedEntries set it to false when a step
        // fails, and the result branch below reads it.
        syncWasSuccessful = true;
        isNetworkAvail = true;
        // We sync the folder only if we have network available.
        if (CommonUtil.isNetworkAvailable(this)) {
            // Searches the mount list for the entry whose provider_slug equals the lowercased
            // provider type and whose uid equals the account id. For example, provider type
            // "DROPBOX" matches slug "dropbox".
            JSONArray array = getMountID();
            String mount_id = null;
            if (array != null && array.length() > 0 && folder != null) {
                try {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject dic = array.getJSONObject(i);
                        if (dic.getString("provider_slug")
                               .equals(folder.getProviderType().toLowerCase()) &&
                                dic.getString("uid").equals(folder.getAccountId())) {
                            mount_id = dic.getString("mount_id");
                            break;
                        }
                    }
                }
                catch (final JSONException e) {
                    e.printStackTrace();
                }

                if (mount_id != null) {

                    try {
                        // Builds the request for the folder's items from the mount id and the
                        // encoded file id, with subfolders excluded by the query parameter.
                        String url = WSConfig.BASE + "api/3.0/mounts/" + mount_id + "/items/" +
                                encodeItemID(folder.getFileId()) + "?include_subfolders=false";

                        ConnectionResult connectionResult =
                                NccNetworkConnection.executeGet(url, null, headers);

                        if (connectionResult.code == 200) {
                            JSONObject res = new JSONObject(connectionResult.body);
                            JSONObject metadata = res.getJSONObject("metadata");
                            String versionID = "";
                            // A version_id whose text is "null" is stored as an empty string, so
                            // it compares equal to a folder whose saved version is empty.
                            if (!metadata.getString("version_id").equals("null")) {
                                versionID = metadata.getString("version_id");
                            }
                            JSONArray files = res.getJSONArray("files");

                            // Syncs only when the server version differs from the saved one or the
                            // folder was marked OutOfDate. For example, saved "v7", server "v7"
                            // and status Synced means nothing is written and only the notification
                            // is cancelled.
                            if (!folder.versionID.equals(versionID) ||
                                    folder.fileSyncStatus == MainActivity.SyncState.OutOfDate) {
                                // The Syncing status is written and broadcast before the downloads
                                // start, so listeners reading the database see it while
                                // parseResult runs.
                                folder.fileSyncStatus = MainActivity.SyncState.Syncing;
                                db.update("cloudStorage",
                                          folder.allProperties(),
                                          NccContent.CloudStorage.Columns.ID.getName() + " = ?",
                                          new String[]{String.valueOf(folder.getId())});
                                LocalBroadcastManager.getInstance(this).sendBroadcast(
                                        new Intent("ACTION_REFRESH_FROMDB"));
                                parseResult(files, folder);

                                checkNotificationManager();
                                mNotificationManager.cancel(globalNotifyID);

                                // The new version id is saved only on success. After a failed run
                                // the saved version still differs from the server's, so the next
                                // run syncs again.
                                if (syncWasSuccessful) {
                                    ContentValues cv = new ContentValues();
                                    cv.put(NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName(), 1);
                                    cv.put(NccContent.CloudStorage.Columns.VERSION_ID.getName(), versionID);
                                    cv.put(NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getName(),
                                           MainActivity.SyncState.Synced.returnValue());
                                    db.update("cloudStorage", cv,
                                              NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() +
                                                      "=? and " + NccContent.CloudStorage.Columns
                                                      .PROVIDER_TYPE.getName() + "=? and " +
                                                      NccContent.CloudStorage.Columns.FILE_ID
                                                              .getName() + "=? ", new String[]{
                                                      syncingAccountID, syncingAccountSlug,
                                                      syncingFolderID});
                                    // Children are matched by the folder's row id in PARENT_ID,
                                    // not by its provider file id. Each child gets the same
                                    // offline flag, version and status as the folder.
                                    db.update("cloudStorage", cv,
                                              NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() +
                                                      "=? and " + NccContent.CloudStorage.Columns
                                                      .PROVIDER_TYPE.getName() + "=? and " +
                                                      NccContent.CloudStorage.Columns.PARENT_ID
                                                              .getName() + "=? ",
                                              new String[]{
                                                      syncingAccountID, syncingAccountSlug,
                                                      String.valueOf(folder.getId())});
                                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                                            new Intent("ACTION_REFRESH_FROMDB"));
                                }
                                else {
                                    // No version id is written here, and the OutOfDate status
                                    // guarantees the check above passes on the next run.
                                    ContentValues cv = new ContentValues();
                                    cv.put(NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE
                                                   .getName(), 1);
                                    cv.put(NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getName(),
                                           MainActivity.SyncState.OutOfDate.returnValue());
                                    db.update("cloudStorage", cv,
                                              NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() +
                                                      "=? and " + NccContent.CloudStorage.Columns
                                                      .PROVIDER_TYPE.getName() + "=? and " +
                                                      NccContent.CloudStorage.Columns.FILE_ID
                                                              .getName() + "=? ", new String[]{
                                                      syncingAccountID, syncingAccountSlug,
                                                      syncingFolderID});
                                    db.update("cloudStorage", cv,
                                              NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() +
                                                      "=? and " + NccContent.CloudStorage.Columns
                                                      .PROVIDER_TYPE.getName() + "=? and " +
                                                      NccContent.CloudStorage.Columns.PARENT_ID
                                                              .getName() + "=? ",
                                              new String[]{
                                                      syncingAccountID, syncingAccountSlug,
                                                      String.valueOf(folder.getId())});

                                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                                            new Intent("ACTION_REFRESH_FROMDB"));
                                }
                            }
                        }
                        // If the status code is 404, the folder has been deleted from the server = We should notify the user.
                        else if (connectionResult.code == 404) {
                            // Removes the child rows before the folder row, both keyed by the
                            // folder's row id.
                            db.delete("cloudStorage",
                                      NccContent.CloudStorage.Columns.PARENT_ID.getName() + "=?",
                                      new String[]{String.valueOf(folder.getId())});

                            db.delete("cloudStorage",
                                      NccContent.CloudStorage.Columns.ID.getName() + "=?",
                                      new String[]{String.valueOf(folder.getId())});

                            // A final copy is needed because the anonymous Runnable can only
                            // capture a variable that is never reassigned, and folder is.
                            final CloudFile finalFolder = folder;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(NccApplication.getAppContext(),
                                                   "Folder " + finalFolder.getName() +
                                                           " is no longer available",
                                                   Toast.LENGTH_SHORT).show();
                                }
                            });
                            LocalBroadcastManager.getInstance(this).sendBroadcast(
                                    new Intent("ACTION_REFRESH_FROMDB"));
                        }
                        else if (connectionResult.code == 401) {
                            // An unauthorized response is handled the same way as a missing mount.
                            accountIsNotAssociated(folder, "reason_offline_folder_sync");
                        }
                    }
                    catch (ConnectionException e) {
                        // Connection, JSON and locked-database errors are only logged; the finally
                        // block still cancels the sync notification.
                        e.printStackTrace();
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    catch (SQLiteDatabaseLockedException e) {
                        e.printStackTrace();
                    }
                    finally {
                        // Runs for every outcome of the request, including the exceptions caught
                        // above.
                        checkNotificationManager();
                        mNotificationManager.cancel(globalNotifyID);
                    }

                }
                else {
                    // No mount matched this folder's provider and account.
                    accountIsNotAssociated(folder, "reason_offline_folder_sync");
                }
            }
            else {
                // Reached when the mount list is empty or missing, or when the folder row was not
                // found.
                accountIsNotAssociated(folder, "reason_offline_folder_sync");
            }
        }
        // No network: mark the folder as out of date without showing the association error.
        else {
            // Clearing the flag makes accountIsNotAssociated skip the parent's handling and only
            // mark the folder OutOfDate.
            isNetworkAvail = false;
            accountIsNotAssociated(folder, "reason_offline_folder_sync");
        }

    }

    /**
     * Cancels this run's notification and calls the parent's handling only when the network was
     * available. It then marks the folder OutOfDate, which does nothing when folder is null.
     */
    @Override
    protected void accountIsNotAssociated(CloudFile folder, String reason) {
        checkNotificationManager();
        mNotificationManager.cancel(globalNotifyID);
        if (isNetworkAvail) {
            super.accountIsNotAssociated(folder, reason);
        }
        setFolderStatusToOutOfDate(folder);
    }

    /**
     * Marks a folder as being OutOfDate
     */
    private void setFolderStatusToOutOfDate(CloudFile folder) {
        // startSync can pass a null folder when its row was not found, so there is nothing to
        // mark.
        if (folder == null) {
            return;
        }
        folder.fileSyncStatus = MainActivity.SyncState.OutOfDate;
        // Writes every property of the in-memory object, not only the status column, to the row
        // with the folder's id.
        db.update("cloudStorage", folder.allProperties(),
                  NccContent.CloudStorage.Columns.ID.getName() + " = ?",
                  new String[]{String.valueOf(folder.getId())});
        LocalBroadcastManager.getInstance(this)
                             .sendBroadcast(new Intent("ACTION_REFRESH_FROMDB"));
    }

    /**
     * Goes through the changes for a folder and parses them (deletion, or download).
     * @param files        The file entries the server returned for the folder.
     * @param parentFolder The main folder being synced.
     */
    private void parseResult(JSONArray files, CloudFile parentFolder) {
        // Builds a map of the server entries, removes local children that are not in it, and then
        // hands the map to parseModifiedEntries. A JSON error in any entry stops the method before
        // any download and marks the sync unsuccessful.
        try {

            CloudFileService fileService = CloudFileService.from(this);
            // We handle first deletion, then modifications

            // Parse all the new entries.
            HashMap<String, MetadataObj> metaObjs = new HashMap<>();
            for (int i = 0; i < files.length(); i++) {
                JSONObject jObj = files.getJSONObject(i);
                // Entries are keyed by their "id" field; if an id appears twice, only the last
                // entry is kept.
                String path = jObj.getString("id");
                MetadataObj mObj = new MetadataObj();
                mObj.revision = jObj.getString("revision");
                mObj.cloud_provider = jObj.getString("cloud_provider");
                mObj.name = jObj.getString("original_name");
                mObj.size = jObj.getLong("size");
                mObj.guid = jObj.getString("guid");
                metaObjs.put(path, mObj);
            }

            // Parse all the deleted entries
            Cursor mCursor =
                    db.query("cloudStorage", NccContent.CloudStorage.PROJECTION,
                            NccContent.CloudStorage.Columns.PARENT_ID.getName() + "=?",
                            new String[]{String.valueOf(parentFolder.getId())}, null, null, null);

            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    do {
                        CloudFile child = new CloudFile(mCursor);
                        // The file id must match a map key exactly. For example, a child row
                        // "a.txt" with no "a.txt" entry in the server list is deleted locally and
                        // from the database.
                        if (!metaObjs.containsKey(child.getFileId())) {
                            parseDeletedEntries(child, fileService);
                        }
                    } while (mCursor.moveToNext());
                }
                mCursor.close();
            }

            parseModifiedEntries(metaObjs, parentFolder, fileService);
        }
        catch (JSONException e) {
            syncWasSuccessful = false;
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the sync progress of the folder being synced.
     */
    private void updateProgress(int current, int total) {
        // The extras carry the folder id, the number of entries already handled and the total
        // number of entries.
        Intent broadcastIntent = new Intent("ACTION_UPDATE_FOLDER_SYNC");
        broadcastIntent.putExtra("syncservice_folderid", syncingFolderID);
        broadcastIntent.putExtra("syncservice_progresscurrent", current);
        broadcastIntent.putExtra("syncservice_progressmax", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Goes through the current entries of the folder and downloads the missing or changed ones.
     * @param changes      The server's file entries, keyed by file id.
     * @param parentFolder The main folder being synced.
     */
    private void parseModifiedEntries(HashMap<String, MetadataObj> changes, CloudFile parentFolder,
                                      CloudFileService fileService) {
        try {
            CloudProvider provider =
                    CloudProviderFactory.getCloudProvider(syncingAccountSlug, syncingAccountID);
            // Progress is sent before each entry is handled, so three entries report 0/3, 1/3 and
            // 2/3. The closing broadcast after the loop carries no extras.
            int progressCount = 0;
            int progressTotal = changes.keySet().size();
            for (String key : changes.keySet()) {

                MetadataObj currentChange = changes.get(key);
                updateProgress(progressCount, progressTotal);
                progressCount++;

                String fileID = key;
                String rev = currentChange.revision;

                if (parentFolder != null) {
                    // Looks for an existing child row under this folder by account, provider and
                    // lowercased file id, so the match ignores case.
                    Cursor mCursor = db.query("cloudStorage",
                                              NccContent.CloudStorage.PROJECTION,
                                              NccContent.CloudStorage.Columns.PARENT_ID.getName() +
                                                      "=? and " +
                                                      NccContent.CloudStorage.Columns.ACCOUNT_ID
                                                              .getName() + "=? and " +
                                                      NccContent.CloudStorage.Columns.PROVIDER_TYPE
                                                              .getName() + "=? and " +
                                                      NccContent.CloudStorage.Columns.LOWERFILE_ID
                                                              .getName() + "=? ", new String[]{
                            String.valueOf(parentFolder.getId()), syncingAccountID,
                            syncingAccountSlug, fileID.toLowerCase()
                    }, null, null, null);

                    if (mCursor != null) {
                        try {
                        if (mCursor.moveToFirst()) {
                            CloudFile file = new CloudFile(mCursor);
                            // When the row has no stored path, it is rebuilt from the parent's
                            // path and the file name before the local file location is computed.
                            if (TextUtils.isEmpty(file.providerPath)) {
                                file.providerPath = parentFolder.providerPath + "/" + file.getName();
                            }
                            File fileToDownload = FileUtil.getOfflineFolderFile(file);
                            // A file missing locally is always downloaded. A file that exists is
                            // downloaded again only when it is not a directory and its stored
                            // revision differs from the server's.
                            if (!fileToDownload.exists()) {

                                file.setSize(currentChange.size);
                                file.offlineFolderRevision = rev;
                                // The row is written only after a successful download. A failure
                                // clears syncWasSuccessful, but the loop carries on with the
                                // remaining entries.
                                if (downloadFile(file, provider, false, notificationTitle)) {
                                    updateDB(file, parentFolder);
                                }
                                else {
                                    syncWasSuccessful = false;
                                }
                            }
                            else {
                                if (!file.isDirectory() && !file.offlineFolderRevision.equals(rev)) {
                                    file.setSize(currentChange.size);
                                    file.offlineFolderRevision = rev;
                                    if (downloadFile(file, provider, true, notificationTitle)) {
                                        updateDB(file, parentFolder);
                                    }
                                    else {
                                        syncWasSuccessful = false;
                                    }
                                }
                            }
                        }
                        else {

                            // An entry with no row yet is fetched from the provider; null results
                            // and names that ConfigFile recognizes are skipped without counting as
                            // failures.
                            CloudFile file = provider.getFile(fileID);
                            if (file != null && !ConfigFile.isConfigFile(file.getName())) {
                                file.setDirectory(false);
                                if (!file.isDirectory()) {
                                    file.setSize(currentChange.size);
                                }
                                // Sets the path, the parent row id and the revision so that
                                // updateDB stores the new row as a child of this folder.
                                file.providerPath = parentFolder.providerPath + "/" + file.getName();
                                file.setParentId(parentFolder.getId());
                                file.offlineFolderRevision = rev;
                                if (downloadFile(file, provider, false, notificationTitle)) {
                                    updateDB(file, parentFolder);
                                }
                                else {
                                    syncWasSuccessful = false;
                                }
                            }

                        }
                        }
                        finally {
                            mCursor.close();
                        }
                    }
                }
            }
            LocalBroadcastManager.getInstance(this)
                                 .sendBroadcast(new Intent("ACTION_UPDATE_FOLDER_SYNC"));
        }
        catch (ConnectionException e) {
            // Any of these exceptions ends the loop, so the remaining entries are not handled, and
            // the sync is marked unsuccessful.
            syncWasSuccessful = false;
            e.printStackTrace();
        }
        catch (IOException e) {
            syncWasSuccessful = false;
            e.printStackTrace();
        }
        catch (CloudStorageException e) {
            syncWasSuccessful = false;
            e.printStackTrace();
        }
        catch (SQLiteDatabaseLockedException e) {
            syncWasSuccessful = false;
            e.printStackTrace();
        }

    }

    /**
     * Updates or inserts the database entry of a file, taking over the parent's nCrypted box
     * properties for zip files and directories.
     */
    private void updateDB(CloudFile child, CloudFile parent) {

        // Zip files and directories inside an nCrypted box take over the parent's properties and
        // box flag; every other child is stored with the box flag off.
        if ((child.getName().endsWith(".zip") || child.isDirectory()) && parent.isNCryptedBox()) {
            child.setProperties(parent.getProperties());
            child.setNCryptedBox(parent.isNCryptedBox());
        }
        else {
            child.setNCryptedBox(false);
        }

        // Tries an update by file id, provider type and account id, and inserts a new row only
        // when no row was updated, inside one transaction.
        db.beginTransaction();
        int count = db.update("cloudStorage",
                              child.allProperties(),
                              NccContent.CloudStorage.Columns.FILE_ID.getName() + " = ? and " +
                                      NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() +
                                      " = ? and " +
                                      NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?",
                              new String[]{
                                      child.getFileId(), child.getProviderType(),
                                      child.getAccountId()
                              });
        if (count == 0) {
            db.insert("cloudStorage", null, child.allProperties());
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes the offline file if it exist locally, and deletes the corresponding entry
     */
    private void parseDeletedEntries(CloudFile file, CloudFileService fileService) {

        // Deletes the local copy first and then the entry through fileService. An IOException is
        // only logged and does not change syncWasSuccessful.
        try {
            File fileToDelete = FileUtil.getOfflineFolderFile(file);
            FileUtil.delete(fileToDelete);
            CloudProvider provider = CloudProviderFactory.getCloudProvider(file);
            fileService.delete(file, provider);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * File entry of an offline folder as sent back by the server.
     */
    private class MetadataObj {

        public String cloud_provider;
        public String name;
        public long size;
        public String guid;
        public String revision;

    }

}
