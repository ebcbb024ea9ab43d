// Stand-in for Google Play services' com.google.android.gms.iid.InstanceID (play-services-iid is not
// served by any registry): only the members the app calls, written from its callers. There is no
// push network: tokens are made and kept on the device.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The app install's identity. A registration token is made once per (sender, scope) and kept in
 * app-private preferences, so it stays the same until the app's data is cleared.
 */
public class InstanceID {

    /** Preferences file shared with GcmPubSub. */
    public static final String PREFS = "com.google.android.gms.appid";

    private static InstanceID sInstance;

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID(context);
        }
        return sInstance;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = mPrefs.getString(key, null);
        if (token == null) {
            String id = mPrefs.getString("id", null);
            if (id == null) {
                id = random(8);
                mPrefs.edit().putString("id", id).commit();
            }
            token = id + ":" + random(105);
            mPrefs.edit().putString(key, token).commit();
        }
        return token;
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
