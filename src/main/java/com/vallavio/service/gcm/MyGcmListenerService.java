package com.vallavio.service.gcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.vallavio.service.OfflineFolders.OFSyncIntentService;

public class MyGcmListenerService extends GcmListenerService {

    private Bundle incomingData = null;
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        incomingData = data;
        Bundle notification = data.getBundle("notification");
        String title = "", body = "";
        if (notification != null) {
            title = notification.getString("title");
            body = notification.getString("body");
        }

        // Every received message starts an offline folder sync. If topic_id is missing, the extra
        // is null.
        if (incomingData != null) {
            Intent oIntent = new Intent(MyGcmListenerService.this, OFSyncIntentService.class);
            oIntent.putExtra("syncservice_push_subscribeID", incomingData.getString("topic_id"));
            startService(oIntent);
        }
    }
}
