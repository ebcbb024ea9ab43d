/*
 * Makes one cloud folder available offline. The folder row is written and the folder is marked as
 * syncing, with a progress notification shown. Its mount is found, and the folder's direct files
 * are listed from the server. Each file is fetched through the cloud provider, downloaded, and
 * inserted or updated in the "cloudStorage" table. The shared syncWasSuccessful flag is set to
 * true before the files are processed and cleared by any failure. That flag decides whether the
 * folder and its children are stored as Synced or as OutOfDate. In both cases the folder is then
 * subscribed for updates through the inherited subscribeToFolder.
 */
package com.vallavio.service.OfflineFolders;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.config.WSConfig;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.provider.NccContent;
import com.vallavio.ui.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending the subscribe service lets a folder be subscribed right after it has been made
 * offline, in the same worker call.
 */
public class OFSetIntentService extends OFSubscribeIntentService {

    public OFSetIntentService() {
        super("OFSetIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        checkNotificationManager();
        // Each run takes a new notification id. The notification created below is the one
        // cancelled at the end of each handled response code other than 200, 401, 404 and 500.
        globalNotifyID++;
        final CloudFile folder = intent.getParcelableExtra("param folder");
        try {
            // The folder's row is overwritten with all of its properties before the in-memory
            // status changes to Syncing. The broadcast then makes the UI reload from the database.
            db.update("cloudStorage", folder.allProperties(), NccContent.CloudStorage.Columns.ID.getName() + " = ?", new String[]{String.valueOf(folder.getId())});
            folder.fileSyncStatus = MainActivity.SyncState.Syncing;
            createLocalNotification("Offline Folder", "Making folder " + folder.getName() + " offline", false, 0);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_REFRESH_FROMDB"));
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
        }
        JSONArray mountPoints = getMountID();
        if (mountPoints != null) {
            String mount_id = null;
            try {
                for (int i = 0; i < mountPoints.length(); i++) {
                    JSONObject dic = mountPoints.getJSONObject(i);
                    if (dic.getString("provider_slug").equals(folder.getProviderType().toLowerCase()) && dic.getString("uid").equals(folder.getAccountId())) {
                        mount_id = dic.getString("mount_id");
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mount_id != null) {
                try {
                    // include_subfolders=false is used because only the folder's direct "files"
                    // array is processed here. Subfolders are not walked.
                    String url = WSConfig.BASE + "api/3.0/mounts/" + mount_id + "/items/" + encodeItemID(folder.getFileId()) + "?include_subfolders=false";
                    ConnectionResult connectionResult = NccNetworkConnection.executeGet(url, null, headers);
                    if (connectionResult.code == 200) {
                        JSONObject jsonObject = new JSONObject(connectionResult.body);
                        Log.d("dd", "for folder " + folder.getFileId() + " cursor is " + jsonObject.toString());
                        JSONObject metadataObj = jsonObject.getJSONObject("metadata");
                        // The flag must be true before makeFolderOffline runs, because that method
                        // only ever sets it to false.
                        syncWasSuccessful = true; //assume everything was downloaded correctly unless a flag specifies otherwise

                        // get versionID from metadata
                        String versionID = "";
                        // org.json returns the text "null" from getString when the value is JSON
                        // null, so that case is mapped to an empty version id.
                        if (!metadataObj.getString("version_id").equals("null")) {
                            versionID = metadataObj.getString("version_id");
                        }
                        JSONArray subfiles = jsonObject.getJSONArray("files");
                        // When the server lists no files, every existing child row of the folder
                        // is deleted instead of being synced.
                        if (subfiles.length() > 0)
                            makeFolderOffline(folder, subfiles, "Making folder " + folder.getName() + " offline");
                        else
                            db.delete("cloudStorage", NccContent.CloudStorage.Columns.PARENT_ID.getName() + "=?", new String[]{String.valueOf(folder.getId())});

                        if (syncWasSuccessful) {
                            // update folder$ parameter isFolderOffline
                            ContentValues parentFolderValues = new ContentValues();
                            // Both outcomes mark the folder as offline. Only the sync status and
                            // the version id differ between the Synced and OutOfDate branches.
                            parentFolderValues.put(NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName(), 1);

                            // add a synced parameter to folder
                            parentFolderValues.put(NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getName(), MainActivity.SyncState.Synced.returnValue());
                            parentFolderValues.put(NccContent.CloudStorage.Columns.VERSION_ID.getName(), versionID);
                            db.update("cloudStorage", parentFolderValues, "_id=?",
                                    new String[]{String.valueOf(folder.getId())});

                            // Also update children's rows
                            db.update("cloudStorage", parentFolderValues, NccContent.CloudStorage.Columns.PARENT_ID.getName()+"=?",
                                    new String[]{String.valueOf(folder.getId())});

                            // The in-memory object is kept in step with the row before
                            // subscribeToFolder, which may also set its subscribeID.
                            folder.isFolderOffline = true;
                            folder.fileSyncStatus = MainActivity.SyncState.Synced;
                            folder.versionID = versionID;
                            subscribeToFolder(folder, mount_id);
                            //make a toast
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Toasts are posted to the main looper because this handler
                                    // runs on the service's worker thread. The duration 0 is
                                    // Toast.LENGTH_SHORT.
                                    Toast.makeText(NccApplication.getAppContext(), "Folder " + folder.getName() + " is now offline", 0).show();
                                }
                            });
                            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_REFRESH_FROMDB"));
                        } else {
                            // update folder$ parameter isFolderOffline
                            ContentValues parentFolderValues = new ContentValues();
                            parentFolderValues.put(NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName(), 1);

                            // add an out of date parameter to folder
                            parentFolderValues.put(NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getName(), MainActivity.SyncState.OutOfDate.returnValue());
                            // After a partial sync the version id is cleared, so no version is
                            // recorded as synced for this folder or its children.
                            parentFolderValues.put(NccContent.CloudStorage.Columns.VERSION_ID.getName(), "");
                            db.update("cloudStorage", parentFolderValues, "_id=?",
                                    new String[]{String.valueOf(folder.getId())});

                            // Also update children's rows
                            db.update("cloudStorage", parentFolderValues, NccContent.CloudStorage.Columns.PARENT_ID.getName()+"=?",
                                    new String[]{String.valueOf(folder.getId())});

                            folder.isFolderOffline = true;
                            folder.fileSyncStatus = MainActivity.SyncState.OutOfDate;
                            folder.versionID = "";
                            subscribeToFolder(folder, mount_id);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_REFRESH_FROMDB"));
                            //make a toast
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(NccApplication.getAppContext(), "Folder " + folder.getName() + " is not offline", 0).show();
                                }
                            });

                        }
                        // The progress notification is removed only after the folder rows, the
                        // subscription and the broadcast are done.
                        checkNotificationManager();
                        mNotificationManager.cancel(globalNotifyID);
                    } else if (connectionResult.code == 404) {
                        checkNotificationManager();
                        mNotificationManager.cancel(globalNotifyID);
                        // The children are deleted before the folder's own row, so no child row is
                        // left pointing at a missing parent.
                        db.delete("cloudStorage", NccContent.CloudStorage.Columns.PARENT_ID.getName() + "=?", new String[]{String.valueOf(folder.getId())});
                        db.delete("cloudStorage", NccContent.CloudStorage.Columns.ID.getName() + "=?", new String[]{String.valueOf(folder.getId())});
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(NccApplication.getAppContext(), "Folder " + folder.getName() + " is no longer available", 0).show();
                            }
                        });
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_REFRESH_FROMDB"));

                    } else if (connectionResult.code == 401) {
                        checkNotificationManager();
                        mNotificationManager.cancel(globalNotifyID);
                        // On 401 the notification is cancelled, but the folder row keeps whatever
                        // it held before.
                        accountIsNotAssociated(folder, "reason_offline_folder_subscribe");
                    } else if (connectionResult.code == 500) {
                        // A 500 reply only removes the notification. Any other unhandled code
                        // leaves it shown and changes nothing.
                        checkNotificationManager();
                        mNotificationManager.cancel(globalNotifyID);
                    }
                } catch (ConnectionException e) {
                    // Network and parse failures reset the folder to the Normal status and report
                    // the account problem through setFolderStatusToNormal.
                    e.printStackTrace();
                    //reset to normal
                    setFolderStatusToNormal(folder);
                } catch (JSONException e) {
                    e.printStackTrace();
                    setFolderStatusToNormal(folder);
                } catch (SQLiteDatabaseLockedException e) {
                    // A locked database is only logged here, and the folder row is not reset.
                    e.printStackTrace();
                }
            } else {
                // A mount list exists, but no entry matches this folder's provider and account, so
                // the folder is reset to Normal.
                setFolderStatusToNormal(folder);
            }
        } else {
            accountIsNotAssociated(folder, "reason_offline_folder_subscribe");
        }
    }

    /**
     * Reports the account problem first, then stores the folder with the Normal sync status and
     * asks the UI to reload. A locked database only stops the write and the broadcast.
     */
    private void setFolderStatusToNormal(CloudFile folder) {
        accountIsNotAssociated(folder, "reason_offline_folder_subscribe");
        try {
            folder.fileSyncStatus = MainActivity.SyncState.Normal;
            db.update("cloudStorage", folder.allProperties(), NccContent.CloudStorage.Columns.ID.getName() + " = ?", new String[]{String.valueOf(folder.getId())});
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_REFRESH_FROMDB"));
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads and stores each file entry of the server listing. The third argument is passed
     * unchanged to downloadFile; the caller gives it the notification text. Any single failure
     * clears syncWasSuccessful. A missing file or a failed download skips only that entry, while
     * an exception stops the remaining ones.
     */
    private void makeFolderOffline(CloudFile folder, JSONArray cursor, String folderName) {
        CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(folder);
        // load folder policy

        try {
            // The folder's policy content is read before any file so that folder.getProperties()
            // holds the parsed policy when it is copied onto files below. A failure here is only
            // logged, and the files are still processed.
            String panelBinInputStream = cloudProvider.getNCryptedBoxFileContent(folder.getFileId());

            if (panelBinInputStream != null) {
                folder.parsePolicy(this, panelBinInputStream);
            }
        } catch (CloudStorageException ex) {
            ex.printStackTrace();
        } catch (ConnectionException ex) {
            ex.printStackTrace();
        }
        try
        {
            for (int i = 0; i < cursor.length(); i++) {
                JSONObject JSONcursor = cursor.getJSONObject(i);

                String fileID = JSONcursor.getString("id");
                // The server's "revision" is stored as the file's offlineFolderRevision. A missing
                // "id", "revision" or "size" throws a JSONException and ends the loop.
                String versionID = JSONcursor.getString("revision");

                // The file is resolved through the provider by its id. A null result counts as a
                // failed sync for the whole folder.
                CloudFile cloudFile = cloudProvider.getFile(fileID);
                if (cloudFile != null) {
                    cloudFile.offlineFolderRevision = versionID;
                    cloudFile.setSize(JSONcursor.getLong("size"));

                    // Set parent ID
                    cloudFile.setParentId(folder.getId());

                    // Set providerPath
                    if (folder.providerPath.length() == 0) {
                         // The path is built from the folder's path. A folder with an empty path
                         // gives "/root/a.pdf" for a file named "a.pdf", and a folder path
                         // "/root/Docs" gives "/root/Docs/a.pdf".
                         cloudFile.providerPath = "/root/" + cloudFile.getName();
                    }
                    else
                        cloudFile.providerPath = folder.providerPath + "/" + cloudFile.getName();

                    // The row is written only after a successful download, so a failed file gets
                    // no new or updated row.
                    if (downloadFile(cloudFile, cloudProvider, false, folderName)) {

                        boolean isNCBox = false;
                        // A file inherits the folder's properties and its NCrypted flag only when
                        // it is a ".zip" file or a directory and the folder itself is an NCrypted
                        // box. Every other file is stored with the flag false.
                        if ((cloudFile.getName().endsWith(".zip") || cloudFile.isDirectory()) && folder.isNCryptedBox()) {
                            isNCBox = true;
                        }
                        if (isNCBox) {
                            cloudFile.setProperties(folder.getProperties());
                            cloudFile.setNCryptedBox(folder.isNCryptedBox());
                        }
                        else {
                            cloudFile.setNCryptedBox(false);
                        }
                        // Upsert keyed on file id, provider type and account id: an existing row
                        // is updated, and when no row matched a new one is inserted.
                        int rows = db.update("cloudStorage", cloudFile.allProperties(), NccContent.CloudStorage.Columns.FILE_ID.getName() + " = ? and " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ? and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?", new String[]{cloudFile.getFileId(), cloudFile.getProviderType(), cloudFile.getAccountId()});
                        if (rows == 0) {
                            db.insert("cloudStorage", null, cloudFile.allProperties());
                        }
                    } else {
                        syncWasSuccessful = false;
                    }
                } else {  //file not found
                    syncWasSuccessful = false;
                }
            }
        }
        catch(JSONException e) {
            // Any of these exceptions ends processing of the remaining entries and marks the sync
            // as failed.
            e.printStackTrace();
            syncWasSuccessful = false;
        } catch (ConnectionException e) {
            e.printStackTrace();
            syncWasSuccessful = false;
        } catch (CloudStorageException e) {
            e.printStackTrace();
            syncWasSuccessful = false;
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
            syncWasSuccessful = false;
        }
    }

}
