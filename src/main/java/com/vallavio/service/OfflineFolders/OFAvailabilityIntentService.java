/*
 * Polls the database until the folder passed in the intent has a stored row, then asks the server
 * which subfolders of that folder are versioned and records the result in the "cloudStorage"
 * table. The inherited helpers supply the mount list, the item-id encoding, the request headers
 * and the database handle. The mount is matched by provider and account, then one GET returns the
 * folder's metadata plus its subfolders. The folder's CONTAINS_OFFLINEFILE flag is set, all child
 * flags are cleared, and the versioned subfolders are flagged again. A local broadcast then tells
 * the UI to refresh.
 */
package com.vallavio.service.OfflineFolders;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.config.WSConfig;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.provider.NccContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OFAvailabilityIntentService extends GenericFolderIntentService {

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            // The same extra key is reused on the refresh broadcast below, so receivers get back
            // the folder object in its database-backed form.
            CloudFile parentAccount = intent.getParcelableExtra("availservice_parent_folderobj");
            // wait until the folder has been stored in the database
            while (parentAccount.getId() == 0) {
                // The row is looked up by account id, provider type and file id, because the
                // object from the intent may not have its database id yet. Once a row matches, the
                // object is rebuilt from the cursor so that getId() returns the stored _id. The
                // loop ends only when such a row exists.
                Cursor cursor = db.query("cloudStorage",
                        NccContent.CloudStorage.PROJECTION,
                        NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + "=? and "
                                + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + "=? and "
                                + NccContent.CloudStorage.Columns.FILE_ID.getName() + "=? ",
                        new String[]{parentAccount.getAccountId(), parentAccount.getProviderType(), parentAccount.getFileId()},
                        null, null, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        parentAccount = new CloudFile(cursor);
                    }
                    cursor.close();
                }
                // The sleep is skipped once the row is found, so the last pass does not wait a
                // second. An interrupt is only logged, and polling goes on.
                if (parentAccount.getId() == 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A null mount list is treated the same as finding no matching mount: both branches
            // end in accountIsNotAssociated.
            JSONArray mountPoints = getMountID();
            if (mountPoints != null) {
                String mount_id = null;
                try {
                    for (int i = 0; i < mountPoints.length(); i++) {
                        JSONObject dic = mountPoints.getJSONObject(i);
                        // A mount matches when its provider_slug equals the lower-cased provider
                        // type and its uid equals the account id. For example, provider type
                        // "Dropbox" matches slug "dropbox". The first match wins. A JSON error
                        // stops the scan and leaves mount_id null.
                        if (dic.getString("provider_slug").equals(parentAccount.getProviderType().toLowerCase()) && dic.getString("uid").equals(parentAccount.getAccountId())) {
                            mount_id = dic.getString("mount_id");
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mount_id != null) {
                    try {
                        // include_subfolders=true makes the response carry a "subfolders" array
                        // next to "metadata", and the loop below depends on that array.
                        String url = WSConfig.BASE + "api/3.0/mounts/" + mount_id + "/items/" + encodeItemID(parentAccount.getFileId()) + "?include_subfolders=true";
                        ConnectionResult connectionResult = NccNetworkConnection.executeGet(url, null, headers);
                        JSONObject jsonObject = new JSONObject(connectionResult.body);
                        Log.d("dd", jsonObject.toString());
                        // A body that carries "reason" is treated as an error reply. Nothing is
                        // written and no refresh is broadcast.
                        if (!jsonObject.has("reason")) {
                            boolean isAvail = jsonObject.getJSONObject("metadata").getBoolean("is_versioned");
                            ContentValues parentFolderContentValues = new ContentValues();
                            parentFolderContentValues.put(NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getName(), isAvail ? 1 : 0);
                            db.update("cloudStorage", parentFolderContentValues, "_id=?", new String[]{String.valueOf(parentAccount.getId())});
                            // Every child is reset to 0 before the versioned ones are set back to
                            // 1. A subfolder that stopped being versioned therefore ends up
                            // cleared instead of keeping a stale flag.
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getName(), 0);
                            db.update("cloudStorage", contentValues, NccContent.CloudStorage.Columns.PARENT_ID.getName() + "=?", new String[]{String.valueOf(parentAccount.getId())});
                            //check to see if any subfolders need resetting

                            JSONArray subfolders = jsonObject.getJSONArray("subfolders");
                            for (int i = 0; i < subfolders.length(); i++) {
                                JSONObject js = subfolders.getJSONObject(i);
                                if (js.getBoolean("is_versioned")) {
                                    String filelowerid = js.getString("id");
                                    // The part from the last slash onward is cut off only when
                                    // that slash is not the first character. For example,
                                    // "Abc/Def" becomes "Abc", while "/Abc" and "Abc" are kept
                                    // whole. The result is lower-cased to match the LOWERFILE_ID
                                    // column.
                                    int n = filelowerid.lastIndexOf("/");
                                    if (n != -1 && n != 0)
                                        filelowerid = filelowerid.substring(0, n);
                                    ContentValues newContentValues = new ContentValues();
                                    newContentValues.put(NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getName(), 1);
                                    newContentValues.put(NccContent.CloudStorage.Columns.VERSION_ID.getName(), js.getString("version_id"));
                                    newContentValues.put(NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getName(), js.optString("version_update_topic_id"));
                                    // The update is limited to the children of this parent, so a
                                    // matching lower-cased id under another folder is not touched.
                                    // Each versioned subfolder also stores its version_id and,
                                    // when present, its update topic id.
                                    db.update("cloudStorage", newContentValues, NccContent.CloudStorage.Columns.PARENT_ID.getName() + "=? and " + NccContent.CloudStorage.Columns.LOWERFILE_ID.getName() + "=?", new String[]{String.valueOf(parentAccount.getId()), filelowerid.toLowerCase()});
                                }
                            }
                            // We want to refresh UI as well.
                            Intent autoRefreshFolder = new Intent("ACTION_REFRESH_FROM_OFFLINE_FOLDERS");
                            // Receivers of ACTION_REFRESH_FROM_OFFLINE_FOLDERS get the folder
                            // object under the same key this service reads from its intent.
                            autoRefreshFolder.putExtra("availservice_parent_folderobj", parentAccount);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(autoRefreshFolder);
                        }
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (SQLiteDatabaseLockedException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // A mount list exists, but none of its entries matches this provider and
                    // account.
                    accountIsNotAssociated(parentAccount, "reason_offline_folder_avail");
                }
            } else {
                accountIsNotAssociated(parentAccount, "reason_offline_folder_avail");
            }
        }
    }
}
