package com.vallavio.ui.fingerprint;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.vallavio.util.L;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The cipher a fingerprint authentication unlocks: an AES key in the Android key store that may
 * only be used after the user authenticated with a fingerprint.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerCipher {

    private static final String TAG = "FingerCipher";
    private static final String KEY_NAME = "fingerprint_key";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    public Cipher defaultCipher;
    private KeyStore mKeyStore;

    /**
     * Creates the key (replacing an older one) and the cipher object.
     */
    public void start() {
        try {
            mKeyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            mKeyStore.load(null);
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
            defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Initialises the cipher with the key for encryption.
     *
     * @return false when the key is gone or was invalidated (for instance a new fingerprint was
     * enrolled)
     */
    public boolean initCipher() {
        if (mKeyStore == null || defaultCipher == null) {
            return false;
        }
        try {
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
            defaultCipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            L.e(TAG, e);
            return false;
        }
    }
}
