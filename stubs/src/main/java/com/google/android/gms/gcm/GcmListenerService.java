// Stand-in for Google Play services' com.google.android.gms.gcm.GcmListenerService
// (play-services-gcm is not served by any registry): only the members the app calls, written from
// its callers.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives downstream messages: a start Intent with action "com.google.android.c2dm.intent.RECEIVE"
 * (as GcmReceiver hands it over) whose extras are the message. The sender is taken from "from";
 * "gcm.notification.*" entries are gathered into a "notification" Bundle; onMessageReceived is
 * called on a background thread, once per message.
 */
public abstract class GcmListenerService extends Service {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
                        handleMessage(intent.getExtras() != null ? intent.getExtras() : new Bundle());
                    }
                } finally {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf(startId);
                        }
                    });
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void handleMessage(Bundle extras) {
        String messageType = extras.getString("message_type");
        if (messageType != null && !"gcm".equals(messageType)) {
            // deleted_messages, send_event, send_error: nothing the app listens to.
            return;
        }
        extras.remove("message_type");
        String from = extras.getString("from");
        extras.remove("from");
        Bundle notification = new Bundle();
        for (String key : extras.keySet().toArray(new String[0])) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                notification.putString(key.substring(NOTIFICATION_PREFIX.length()), extras.getString(key));
                extras.remove(key);
            }
        }
        if (!notification.isEmpty()) {
            extras.putBundle("notification", notification);
        }
        onMessageReceived(from, extras);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }
}
