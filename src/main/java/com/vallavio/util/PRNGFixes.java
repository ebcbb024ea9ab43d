package com.vallavio.util;

import android.os.Build;

import java.security.SecureRandom;

/**
 * The SecureRandom fix for Android 4.1-4.3 (API 16-18), whose OpenSSL PRNG could be seeded
 * badly. On those versions the PRNG is reseeded with fresh bytes from /dev/urandom through
 * OpenSSL's RAND_seed; later versions need nothing.
 */
public final class PRNGFixes {

    private static final String TAG = PRNGFixes.class.getSimpleName();

    private PRNGFixes() {
    }

    public static void apply() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        try {
            byte[] seed = new byte[1024];
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream("/dev/urandom"));
            try {
                in.readFully(seed);
            } finally {
                in.close();
            }
            Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto")
                    .getMethod("RAND_seed", byte[].class)
                    .invoke(null, (Object) seed);
            // Make the default SecureRandom pick up the reseeded PRNG.
            new SecureRandom().nextBytes(new byte[16]);
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }
}
