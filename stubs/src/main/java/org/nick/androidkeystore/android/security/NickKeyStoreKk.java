// Stand-in for org.nick.androidkeystore.android.security.NickKeyStoreKk (the keystore-daemon
// variant for Android 4.4; sample code, not served by any registry): only the members the app
// calls. It keeps blobs exactly as NickKeyStore does, so the choice of variant changes nothing.
package org.nick.androidkeystore.android.security;

import android.content.Context;

public class NickKeyStoreKk extends NickKeyStore {

    protected NickKeyStoreKk(Context context) {
        super(context);
    }

    public static NickKeyStoreKk getInstance(Context context) {
        return new NickKeyStoreKk(context);
    }
}
