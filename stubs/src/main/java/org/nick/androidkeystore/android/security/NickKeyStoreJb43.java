// Stand-in for org.nick.androidkeystore.android.security.NickKeyStoreJb43 (the keystore-daemon
// variant for Android 4.3; sample code, not served by any registry): only the members the app
// calls. It keeps blobs exactly as NickKeyStore does, so the choice of variant changes nothing.
package org.nick.androidkeystore.android.security;

import android.content.Context;

public class NickKeyStoreJb43 extends NickKeyStore {

    protected NickKeyStoreJb43(Context context) {
        super(context);
    }

    public static NickKeyStoreJb43 getInstance(Context context) {
        return new NickKeyStoreJb43(context);
    }
}
