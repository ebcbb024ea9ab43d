/*
 * Base started Service whose codeForO lets subclasses put themselves in the foreground on Android
 * O and later, with a low-priority notification on the same channel ID as NCCIntentService. onBind
 * returns null, so clients cannot bind to it. Unlike NCCIntentService, nothing here calls codeForO
 * automatically. Subclasses pass the text, which also becomes the channel name when the channel is
 * first created here.
 */
package com.vallavio.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.ui.activity.MainActivity;

public class NCCService extends Service {
    protected NotificationManager mNotificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void checkNotificationManager(){
        if(mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

    }

    /**
     * Uses foreground notification ID 21 by default.
     */
    protected void codeForO(String message){
        codeForO(message, 21);
    }

    protected void codeForO(String message, int notificationId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            checkNotificationManager();
            final String titile = "e-Share";
            NotificationCompat.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                final String CHANNEL_ID = "e-share.channel";

                // If the channel already exists only its description changes here; its name stays
                // whatever it was created with.
                NotificationChannel mChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);
                if (mChannel == null) {
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel newChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);
                    if (newChannel == null) {
                        newChannel = new NotificationChannel(CHANNEL_ID, message, importance);
                        newChannel.setDescription(message);
                        mNotificationManager.createNotificationChannel(newChannel);
                    }
                } else {
                    mChannel.setDescription(message);
                }
                // An existing channel is registered again with vibration off; a newly created one
                // was registered above without that call.
                if (mChannel != null) {
                    mChannel.enableVibration(false);
                    mNotificationManager.createNotificationChannel(mChannel);
                }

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
            builder.setVibrate(new long[] {0L});
            // Calling again with the same ID replaces this service's foreground notification.
            startForeground(notificationId, builder.build());
        }
    }
}
