/*
 * Keeps one passphrase string in two separate places: under the fixed alias "NccCloud" in a
 * platform keystore wrapper chosen by SDK level, and as raw bytes in an app-private file named
 * "tmp". The keystore pair save/load converts through UTF-8 and signals failure with false or null
 * instead of throwing. The file pair saveLocal/loadLocal works on the files directory of whatever
 * Context the caller passes each time. The two stores are independent, and nothing here copies one
 * into the other.
 */
package com.vallavio.storage;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.vallavio.util.L;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.FileUtils;
import org.nick.androidkeystore.android.security.NickKeyStore;
import org.nick.androidkeystore.android.security.NickKeyStoreJb43;
import org.nick.androidkeystore.android.security.NickKeyStoreKk;
import org.nick.androidkeystore.android.security.NickKeyStoreM;
import org.nick.androidkeystore.android.security.NickKeyStoreN;

public class SecretStore {

    private static final boolean IS_JB43 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    private static final boolean IS_KK = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    /**
     * True above API 22, or on a preview build whose codename is "MNC", so an M preview device
     * whose SDK_INT is still 22 also counts as M.
     */
    private static final boolean IS_M = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
            || "MNC".equals(Build.VERSION.CODENAME);
    private static final boolean IS_N = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;


    private NickKeyStore mNickKeyStore;

    public SecretStore(Context context) {
        // Checks run newest first so each device gets the most specific wrapper; e.g. SDK 24
        // satisfies every flag but takes the N branch, and only devices below JB 4.3 fall through
        // to the base NickKeyStore.
        if (IS_N) {
            mNickKeyStore = NickKeyStoreN.getInstance(context);
        } else if (IS_M) {
            mNickKeyStore = NickKeyStoreM.getInstance(context);
        } else if (IS_KK) {
            mNickKeyStore = NickKeyStoreKk.getInstance(context);
        } else if (IS_JB43) {
            mNickKeyStore = NickKeyStoreJb43.getInstance(context);
        } else {
            mNickKeyStore = NickKeyStore.getInstance(context);
        }
    }

    public NickKeyStore.State getState() {
      return mNickKeyStore.state();
    }

    /**
     * Returns false if encoding fails, otherwise whatever put reports; a null pass throws
     * NullPointerException from getBytes.
     */
    public boolean save(String pass) {
        byte[] pin;
        try {
            pin = pass.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        boolean result = mNickKeyStore.put("NccCloud", pin);
        Log.d("NccKeyStore", "put key success: " + result);
        return  result;
    }

    /**
     * Returns null both when no entry exists under the alias and when decoding fails, so callers
     * cannot tell those two cases apart.
     */
    public String load() {
        byte[] key = mNickKeyStore.get("NccCloud");
        String pin = null;
        if (key == null) {
            Log.w("NccKeyStore", "Encryption key not found in keystore: ");
        } else {
            try {
                pin = new String(key, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return pin;
    }

    public boolean saveLocal(Context context, String pass) {
        // Removing the old file first means that if opening or writing fails below, no earlier
        // passphrase is left behind.
        context.deleteFile("tmp");
        boolean result = false;
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("tmp", Context.MODE_PRIVATE);
            // getBytes() here uses the platform default charset, not the UTF-8 that save uses.
            fos.write(pass.getBytes());
            // result becomes true only after this close succeeds; the finally block then closes
            // the same stream a second time.
            fos.close();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public String loadLocal(Context context) {
        File file = new File(context.getFilesDir(), "tmp");
        String pass = null;
        if (!file.exists()) {
            L.d("NccKeyStore", "file tmp not exists ");
        } else {
            try {
                // The charset-less readFileToString decodes with the platform default, the same
                // charset saveLocal wrote with.
                pass = FileUtils.readFileToString(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return pass;
    }

    public void delete() {
        L.d("NccKeyStore", "delete");
        // When the keystore is not UNLOCKED the entry stays in place and no error is reported.
        if(getState() == NickKeyStore.State.UNLOCKED) {
            mNickKeyStore.delete("NccCloud");
        }
    }

    public void deleteLocal(Context context) {
        L.d("NccKeyStore", "delete local");
        File file = new File(context.getFilesDir(), "tmp");
        // The boolean from delete is ignored, so a missing file is not treated as an error.
        file.delete();
    }


}
