// Stand-in for org.nick.androidkeystore.android.security.NickKeyStore (sample code talking to the
// system keystore daemon, not served by any registry): only the members the app calls, written from
// its callers. Secret blobs are kept as files in the app's private "keystore" directory.
package org.nick.androidkeystore.android.security;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NickKeyStore {

    public enum State {
        UNLOCKED
    }

    private final File mDir;

    protected NickKeyStore(Context context) {
        mDir = context.getDir("keystore", Context.MODE_PRIVATE);
    }

    public static NickKeyStore getInstance(Context context) {
        return new NickKeyStore(context);
    }

    /** App-private storage is always usable. */
    public State state() {
        return State.UNLOCKED;
    }

    public boolean put(String key, byte[] value) {
        File file = file(key);
        File tmp = new File(mDir, file.getName() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(value);
                out.getFD().sync();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(file);
    }

    /** The blob, or null when there is none. */
    public byte[] get(String key) {
        File file = file(key);
        if (!file.isFile()) {
            return null;
        }
        try {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                byte[] value = new byte[(int) in.length()];
                in.readFully(value);
                return value;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public boolean delete(String key) {
        return file(key).delete();
    }

    private File file(String key) {
        try {
            return new File(mDir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
