/*
 * Base IntentService that, on Android O and later, puts the service in the foreground with a
 * low-priority notification. It does so once in onCreate and again at the start of each handled
 * intent, so subclasses must call super.onHandleIntent to keep that behaviour. Before building the
 * notification it makes sure the shared channel exists. On older versions it adds nothing to the
 * IntentService defaults.
 */
package com.vallavio.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.ui.activity.MainActivity;

public class NCCIntentService extends IntentService {
    /**
     * Fetched on first need by checkNotificationManager and kept afterwards.
     */
    protected NotificationManager mNotificationManager;

    public NCCIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        codeForO();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        codeForO();
    }

    protected void checkNotificationManager(){
        if(mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
    }

    /**
     * onCreate and onHandleIntent both use foreground ID 11, so each call replaces the same
     * notification.
     */
    private void codeForO() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            checkNotificationManager();
            final String titile = "e-Share";
            final String message = "Running in the background";
            NotificationCompat.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                final String CHANNEL_ID = "e-share.channel";

                // A missing channel is created with low importance; an existing one has its
                // description refreshed and is registered again, which updates it.
                NotificationChannel mChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);
                if (mChannel == null) {
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel newChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);
                    if (newChannel == null) {
                        newChannel = new NotificationChannel(CHANNEL_ID, "Sharing Files", importance);
                        newChannel.setDescription(message);
                        mNotificationManager.createNotificationChannel(newChannel);
                    }
                } else {
                    mChannel.setDescription(message);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                if (mChannel != null)
                    mChannel.enableVibration(false);

                builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            } else {
                builder = new NotificationCompat.Builder(this);
            }

            NccApplication app = (NccApplication) getApplicationContext();
            PendingIntent pi = null;

            // The tap action, which opens MainActivity with the RunningService extra, is added
            // only while the application has a current activity.
            if (app.currentActivity != null) {
                Intent myIntent = new Intent(this, MainActivity.class);
                myIntent.putExtra("RunningService", "value");
                pi = PendingIntent.getActivity(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }


            builder.setSmallIcon(R.drawable.ic_menu_white)
                    .setContentTitle(titile)
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_LOW);

            if (pi != null) {
                builder.setContentIntent(pi);
            }
            // Uses a single zero delay as the vibration pattern.
            builder.setVibrate(new long[] {0L});
            startForeground(11, builder.build());
        }
    }
}
