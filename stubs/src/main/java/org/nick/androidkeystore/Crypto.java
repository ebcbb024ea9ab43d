// Stand-in for org.nick.androidkeystore.Crypto (sample code, not served by any registry): only the
// members the app calls, written from its callers.
package org.nick.androidkeystore;

import android.util.Base64;

import java.security.SecureRandom;

public class Crypto {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** length secure-random bytes. */
    public static byte[] generateIv(int length) {
        byte[] b = new byte[length];
        RANDOM.nextBytes(b);
        return b;
    }

    public static String toBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
