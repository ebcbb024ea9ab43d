/*
 * Polls a server task until it finishes, then posts a notification that the named file is ready.
 * Each poll is a GET carrying the saved auth token. A successful task whose result names a
 * next_task switches the loop to that id, so a chain of tasks is followed to its end. A non-200
 * reply, unparseable JSON, a ready task that is not SUCCESS, or a ConnectionException ends the
 * handling with no notification.
 */
package com.vallavio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.R;
import com.vallavio.config.WSConfig;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.storage.LocalStorage;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncShareService extends NCCIntentService {

    public SyncShareService() {
        super("SyncShareService");
    }

    public SyncShareService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        if (intent != null) {
            // taskID is reassigned inside the loop when a task chains to another; fileName is used
            // only in the notification text.
            String taskID = intent.getStringExtra("taskid_service");
            String fileName = intent.getStringExtra("filename_service");

            HashMap<String, String> headerParms = new HashMap<String, String>(2);
            // The headers are built once and reused for every poll, including the polls for
            // chained tasks.
            headerParms.put("Authorization", "NCC token=" + LocalStorage.getInstance().getAuthToken());
            headerParms.put("Content-Type", "application/json");

            try {
                boolean done = false;

                while (!done) {

                    // Poll the task status, following any chained next_task
                    String serviceURL = WSConfig.BASE + "cloudwebportal/api/v1/tasks/?task_id=" + taskID;

                    ConnectionResult queryResult  = NccNetworkConnection.executeGet(serviceURL,null,headerParms);

                    // Any other status code returns at once, so a single failed poll abandons the
                    // whole chain.
                    if (queryResult.code == 200) {

                        try {

                            JSONObject soapResponse = new JSONObject(queryResult.body);

                            Log.d("dd",soapResponse.toString());

                            // getJSONObject throws JSONException when task_results or the entry
                            // for this id is missing, and the catch below then returns without
                            // notifying.
                            JSONObject taskResult = soapResponse.getJSONObject("task_results").getJSONObject(taskID);

                            // "ready" alone does not post the notification: the branches below overwrite
                            // done, so only a SUCCESS state with no follow-up task ends the loop normally.
                            done = taskResult.getBoolean("ready");

                            // optString gives an empty string when state is absent, so a missing
                            // state counts as not successful instead of throwing.
                            boolean success = taskResult.optString("state").equals("SUCCESS");

                            if (success) {

                                JSONObject result = taskResult.optJSONObject("result");
                                String nextTaskid = "";
                                if (result != null) {
                                    nextTaskid = result.optString("next_task");
                                }

                                // The literal "null" check covers a JSON null next_task, which
                                // optString returns as that text; only a real, non-empty id
                                // continues the chain.
                                if (nextTaskid != null && nextTaskid.length() != 0 && !nextTaskid.equals("null")) {
                                    done =  false;
                                    // Changing taskID changes both the next poll URL and the key
                                    // read from task_results.
                                    taskID = nextTaskid;
                                } else {
                                    done = true;
                                }
                            } else if (done) {
                                return;
                            } else {
                                done = false;
                            }

                            try {
                                // The pause also runs after the final SUCCESS, so the notification
                                // appears about two seconds after completion; an interrupt is only
                                // printed and does not stop the loop.
                                Thread.sleep(2 * 1000);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                            return;
                        }
                    } else {
                        return;
                    }
                }

                String notifText = "File " + fileName + " is now ready";
                NotificationCompat.Builder mBuilder =
                        (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.nccnotifyicon)
                                .setContentTitle("e-Share")
                                .setContentText(notifText)
                                .setPriority(Notification.PRIORITY_DEFAULT);
                // The notification id is fixed at 0, so a later finished file replaces the earlier
                // notification instead of adding a second one.
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // mId allows you to update the notification later on.
                mNotificationManager.notify(0, mBuilder.build());

            } catch (ConnectionException e) {
                e.printStackTrace();
            }
        }
    }
}
