// Stand-in for Google Play services' com.google.android.gms.gcm.GcmPubSub (play-services-gcm is not
// served by any registry): only the members the app calls, written from its callers. There is no
// push network: subscriptions are recorded on the device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Topic subscriptions of a registration token, kept in the app-private preferences beside the
 * token ("topics|" + token holds the set of topics).
 */
public class GcmPubSub {

    private static GcmPubSub sInstance;

    private final SharedPreferences mPrefs;

    private GcmPubSub(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(InstanceID.PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized GcmPubSub getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GcmPubSub(context);
        }
        return sInstance;
    }

    /** topic is "/topics/" followed by the topic name. */
    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IllegalArgumentException("Invalid appInstanceToken: " + registrationToken);
        }
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]{1,900}")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        String key = "topics|" + registrationToken;
        Set<String> topics = new HashSet<String>(mPrefs.getStringSet(key, new HashSet<String>()));
        topics.add(topic);
        mPrefs.edit().putStringSet(key, topics).commit();
    }
}
