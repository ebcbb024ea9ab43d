// Stand-in for org.nick.androidkeystore.android.security.NickKeyStoreN (the keystore-daemon
// variant for Android 7 and later; sample code, not served by any registry): only the members the app
// calls. It keeps blobs exactly as NickKeyStore does, so the choice of variant changes nothing.
package org.nick.androidkeystore.android.security;

import android.content.Context;

public class NickKeyStoreN extends NickKeyStore {

    protected NickKeyStoreN(Context context) {
        super(context);
    }

    public static NickKeyStoreN getInstance(Context context) {
        return new NickKeyStoreN(context);
    }
}
