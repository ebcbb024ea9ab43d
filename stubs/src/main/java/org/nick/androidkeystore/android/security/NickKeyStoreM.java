// Stand-in for org.nick.androidkeystore.android.security.NickKeyStoreM (the keystore-daemon
// variant for Android 6; sample code, not served by any registry): only the members the app
// calls. It keeps blobs exactly as NickKeyStore does, so the choice of variant changes nothing.
package org.nick.androidkeystore.android.security;

import android.content.Context;

public class NickKeyStoreM extends NickKeyStore {

    protected NickKeyStoreM(Context context) {
        super(context);
    }

    public static NickKeyStoreM getInstance(Context context) {
        return new NickKeyStoreM(context);
    }
}
