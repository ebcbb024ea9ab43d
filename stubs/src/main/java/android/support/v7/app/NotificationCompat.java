// Stand-in for appcompat-v7's android.support.v7.app.NotificationCompat (removed from appcompat-v7
// 27+, the app builds on 28.0.0): only the members the app calls; it delegates to the support v4
// NotificationCompat.
package android.support.v7.app;

import android.content.Context;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {

    public static class Builder extends android.support.v4.app.NotificationCompat.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
