/*
 * Subscribes offline folders to server-side update topics. When started on its own, the service
 * scans the "cloudStorage" table for offline directory rows that have no subscribe id yet. It
 * matches each row to a mount by provider and account, then calls subscribeToFolder. That method
 * posts to the item's subscribe endpoint and, on success, stores the returned topic id in the row
 * and on the folder object. Error replies turn into toasts, a push-token revalidation, or the
 * inherited accountIsNotAssociated handling. Subclasses reuse subscribeToFolder through the
 * protected method and the named constructor.
 */
package com.vallavio.service.OfflineFolders;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.config.WSConfig;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OFSubscribeIntentService extends GenericFolderIntentService {

    /**
     * Lets a subclass run under its own worker name while sharing subscribeToFolder.
     */
    public OFSubscribeIntentService(String name) {
        super(name);
    }

    public OFSubscribeIntentService() {
        super("OFSubscribeIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        JSONArray mountPoints = getMountID();
        if (mountPoints != null) {
            // Only offline directories whose SUBSCRIBE_ID is still an empty string are selected. A
            // folder whose subscription fails keeps the empty id, so a later run of this service
            // tries it again.
            Cursor cursor = db.query("cloudStorage", NccContent.CloudStorage.PROJECTION, NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName() + "=1 and " + NccContent.CloudStorage.Columns.IS_DIRECTORY.getName() + "=1 and " + NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getName() + "=''", null, null, null, null);
            // When the query returns no rows, nothing is subscribed and the cursor is simply
            // closed.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CloudFile folder = new CloudFile(cursor);
                    String mount_id = null;
                    try {
                        for (int i = 0; i < mountPoints.length(); i++) {
                            JSONObject dic = mountPoints.getJSONObject(i);
                            // Mounts are matched the same way as in the other offline-folder
                            // services: the lower-cased provider type against provider_slug, and
                            // the account id against uid.
                            if (dic.getString("provider_slug").equals(folder.getProviderType().toLowerCase()) && dic.getString("uid").equals(folder.getAccountId())) {
                                mount_id = dic.getString("mount_id");
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (mount_id != null) {
                        subscribeToFolder(folder, mount_id);
                    } else {
                        accountIsNotAssociated(folder, "reason_offline_folder_subscribe");
                    }
                } while (cursor.moveToNext());
            }
            // The cursor is closed whether or not it held any rows.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Subscribes the folder on the given mount and saves the topic id when the server returns one.
     * Network and JSON errors are only logged, so callers carry on whatever the outcome.
     */
    protected void subscribeToFolder(final CloudFile folder, String mount_id) {
        try {
            String url = WSConfig.BASE + "api/3.0/mounts/" + mount_id + "/items/" + encodeItemID(folder.getFileId()) + "/subscribe";
            // The POST body is empty. The request relies on the inherited headers, and the
            // endpoint is chosen by the mount id and the encoded item id.
            ConnectionResult connectionResult = NccNetworkConnection.executePOSTWithCustomHeader(this, url, "", headers);

            if (connectionResult.code == 200) {
                JSONObject jsonObject = new JSONObject(connectionResult.body);
                Log.d("dd", jsonObject.toString());
                // A 200 reply without "topic_id" writes nothing, so the row keeps its empty
                // subscribe id.
                if (jsonObject.has("topic_id")) {
                    String topic_id = jsonObject.getString("topic_id");
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getName(), topic_id);
                    db.update("cloudStorage", contentValues, "_id=?", new String[]{String.valueOf(folder.getId())});
                    folder.subscribeID = topic_id;
                }
            } else if (connectionResult.code == 403) {
                JSONObject jsonObject = new JSONObject(connectionResult.body);
                // A 403 body must contain "reason" and "detail", or the JSONException handler is
                // reached. A reason not listed below is ignored.
                String reason = jsonObject.getString("reason");
                jsonObject.getString("detail");
                if (reason.equals("push_token_not_found")) {
                    // push token is not available, we'll reset it here
                    LocalStorage ls = LocalStorage.getInstance();
                    String currentToken = ls.getString("tokenValue");
                    // Revalidation runs only when a token value is already stored. The
                    // availability flag is set to true and the validation request is queued, with
                    // a listener that ignores every result.
                    if (currentToken.length() != 0) {
                        ls.setBool("tokenIsAvailable", true);
                        Request requestObject = CloudProviderRequestFactory.validateToken();
                        NccApplication.getRequestManager().execute(requestObject, new RequestManager.RequestListener() {
                            @Override
                            public void onRequestFinished(Request request, Bundle resultData) {
                            }

                            @Override
                            public void onRequestConnectionError(Request request, int statusCode) {
                            }

                            @Override
                            public void onRequestDataError(Request request) {
                            }

                            @Override
                            public void onRequestCustomError(Request request, Bundle resultData) {
                            }
                        });

                    }
                } else if (reason.equals("not_available_offline")) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NccApplication.getAppContext(), "Folder " + folder.getName() + " is not available for offline usage", 0).show();
                        }
                    });
                } else if (reason.equals("not_shared_securely")) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NccApplication.getAppContext(), "Folder " + folder.getName() + " is not shared securely", 0).show();
                        }
                    });
                } else if (reason.equals("no_key_access")) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NccApplication.getAppContext(), "Request access to folder " + folder.getName(), 0).show();
                        }
                    });
                }
            } else if (connectionResult.code == 401) {
                // A 401 reply is handed to the shared account-not-associated handling, the same as
                // a missing mount.
                accountIsNotAssociated(folder, "reason_offline_folder_subscribe");
            } else {
                final ConnectionResult finalConnectionResult = connectionResult; //can't reference a non-final object in an Anonymous Declaration
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Every other status code shows the raw code and body in a short toast.
                        Toast.makeText(NccApplication.getAppContext(), "Unknown error " + finalConnectionResult.code + " body " + finalConnectionResult.body, 0).show();
                    }
                });
            }
        } catch (ConnectionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
