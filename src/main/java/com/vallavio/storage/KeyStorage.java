/*
 * Keeps a per-account keystore in the native NccClientAndroid library and guards it with a random
 * secret. setup makes the secret, stores it in the secure SecretStore when that is unlocked or
 * else in local storage, derives a master key from it and the account name, and installs a
 * keystore at a path recorded in LocalStorage. load later reads the secret back, re-derives the
 * key and opens the keystore. The key methods forward to the native library and reuse the path and
 * key fields held on the singleton. init must run before getInstance returns anything but null.
 */
package com.vallavio.storage;

import android.content.Context;

import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nick.androidkeystore.Crypto;
import org.nick.androidkeystore.android.security.NickKeyStore;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class KeyStorage {

    private static final String TAG = "KeyStorage";

    /**
     * Set once by init and null until then, so getInstance callers depend on init having run.
     */
    private static KeyStorage sInstance = null;

    SecretStore mSecretStorage;
    /**
     * Keystore path and derived master key, set by setup or load; addKeysFromValidateMessage and
     * save pass key to the native calls, so a fresh instance has a null key until one of those
     * runs.
     */
    String path;
    String key;

    private KeyStorage(Context context) {
        this.mSecretStorage = new SecretStore(context);
    }

    /**
     * Only the first call builds the instance; later calls with another Context are ignored.
     */
    public static void init(Context context) {
        L.d(TAG, "init");
        if (sInstance == null) {
            sInstance = new KeyStorage(context);
        }
    }

    /**
     * setup and load use the same UNLOCKED test to pick the secure store over local storage.
     */
    public boolean isSecureKeyStorage() {
        return mSecretStorage.getState() == NickKeyStore.State.UNLOCKED;
    }

    public void setup(Context context, String accountName, String loginName, String accountKeyXML, String serverKeyXML) {
        L.d(TAG, "setup");
        boolean saveresult = false;
        // The Base64 text, not the raw 32 bytes, is what gets stored and fed to deriveMasterKey,
        // so load must return this exact string.
        byte[] secret = Crypto.generateIv(32);
        String strsecret = Crypto.toBase64(secret);
        // The secure save is tried only when the store is UNLOCKED; a locked store or a false
        // result falls through to local storage, and if both fail nothing is derived or installed.
        if (mSecretStorage.getState() == NickKeyStore.State.UNLOCKED)
            saveresult = mSecretStorage.save(strsecret);
        if (!saveresult)
            saveresult = mSecretStorage.saveLocal(context, strsecret);
        if (!saveresult) {
            throw new RuntimeException("Local storage is not available");
        }

        // The master key depends on both the secret and the account name, so load must derive it
        // with the same account name to open this keystore.
        this.key = NccClientAndroid.deriveMasterKey(strsecret, accountName);
        this.path = FileUtil.generateKeyStoragePath(context);
        // The path is persisted so load can find the keystore again.
        LocalStorage.getInstance().setKeystorePath(path);
        NccClientAndroid.install(path, key, accountName, loginName, accountKeyXML, serverKeyXML);
    }

    /**
     * Removes the secret from both stores; the keystore file is not touched here, but load will
     * return false once no secret remains.
     */
    public void uninstall(Context context) {
        L.d(TAG, "uninstall");
        mSecretStorage.delete();
        mSecretStorage.deleteLocal(context);
    }

    /**
     * Returns false for an empty account name, an empty keystore path or no secret in either
     * store; otherwise returns what loadKeystore reports.
     */
    public boolean load(Context context) {
        boolean loadresult = false;
        L.d(TAG, "load");
        String accountName = LocalStorage.getInstance().getAccountName();
        if (CommonUtil.isEmpty(accountName)) {
            L.d(TAG, "accountName is empty - unlink");
            return loadresult;
        }
        this.path = LocalStorage.getInstance().getKeystorePath();
        if (CommonUtil.isEmpty(path)) {
            L.d(TAG, "KeystorePath is empty - unlink");
            return loadresult;
        }
        String secret = null;
        L.d(TAG, "secret storage state =" + mSecretStorage.getState().toString());
        if (mSecretStorage.getState() == NickKeyStore.State.UNLOCKED) {
            // Prefer the secure store; move any locally kept secret into it
            secret = mSecretStorage.load();
            // A local copy is deleted whenever the store is unlocked, even if the secure store
            // already holds a secret; the secure value wins.
            String localsecret = mSecretStorage.loadLocal(context);
            if (!CommonUtil.isEmpty(localsecret)) {
                mSecretStorage.deleteLocal(context);
            }
            // If only the local copy existed, it is moved into the secure store and used for this
            // load.
            if (CommonUtil.isEmpty(secret)) {
                if (!CommonUtil.isEmpty(localsecret)) {
                    mSecretStorage.save(localsecret);
                    secret = localsecret;
                }
            }
        }
        // Covers a locked secure store, where the unlocked branch above was skipped.
        if (CommonUtil.isEmpty(secret)) {
            L.d(TAG, "read from local");
            secret = mSecretStorage.loadLocal(context);
        }
        if (CommonUtil.isEmpty(secret)) {
            L.d(TAG, "secret is empty - unlink");
            return loadresult;
        }
        key = NccClientAndroid.deriveMasterKey(secret, accountName);
        loadresult = NccClientAndroid.loadKeystore(path, key);
        return loadresult;
    }

    public static KeyStorage getInstance() {
        return sInstance;
    }

    /**
     * Three checks in order: the keystore opens, LocalStorage.loadSecure succeeds, and an auth
     * token is present; the first failure returns false.
     */
    public boolean loadKeyStorageAndAuthToken(Context context) {
        boolean loaded = false;
        if (!KeyStorage.getInstance().load(context)) {
            L.d(TAG, "key storage return false");
            return loaded;
        }
        if (!LocalStorage.getInstance().loadSecure()) {
            L.d(TAG, "key storage loadSecure return false");
            return loaded;
        }
        if (!LocalStorage.getInstance().hasAuthToken()) {
            L.d(TAG, "key storage authtoken is empty ");
            return loaded;
        }
        loaded = true;
        return loaded;
    }


    /**
     * Returns this so calls can be chained; unlike removeKeyFromStorage it does not call save.
     */
    public synchronized KeyStorage addKeyToStorage(NccKey key) {
        NccClientAndroid.addKey(key.ID, key.name, key.value, key.exportable, key.ownerid, key.ownerbackupkey, key.owneridentityid, key.type);
        return this;
    }

    public synchronized void removeKeyFromStorage(String kid) {
        NccClientAndroid.removeKeyByID(kid);
        save();
    }

    /**
     * Opens the keystore with the current key, applies the server key, identities and disabled
     * identities, then calls uninitialize. Each section has its own try, so a JSON error in one
     * does not skip the later ones.
     */
    public synchronized void addKeysFromValidateMessage(JSONObject jobj, LocalStorage config) {
        NccClientAndroid.loadKeystore(config.getKeystorePath(), key);

        if (jobj.has("server-key")) {
            try {
                // optString gives an empty string when key-value is absent; that fails to parse,
                // parseBackupKey returns null and no server key is added.
                NccKey serverKey = parseBackupKey(jobj.getJSONObject("server-key").optString("key-value"));
                if (serverKey != null) {
                    serverKey.type = "server";
                    addServerKey(serverKey);
                }
            } catch (JSONException e) {
                L.e(TAG, e);
            }
        }

        try {
            // A missing identities array throws and is logged; within this block an exception from
            // addBackupKeys also skips recovery and folder keys.
            JSONArray jkeys = jobj.getJSONArray("identities");

            getInstance().addBackupKeys(jkeys);
            getInstance().importInactiveRecoveryKeys(jkeys);
            getInstance().addFolderMasterKeys(jkeys);
        } catch (JSONException e) {
            L.e(TAG, e);
        }

        if (jobj.has("disabled-identities")) {
            try {
                JSONArray jkeys = jobj.getJSONArray("disabled-identities");
                // A missing identity-id throws and stops processing of the remaining entries.
                for(int i=0; i< jkeys.length(); i++){
                    JSONObject dis = jkeys.getJSONObject(i);
                    String identityid =  dis.getString("identity-id");
                    deleteKeyByIdentityID(identityid);
                }
            } catch (JSONException e) {
                L.e(TAG, e);
            }
        }

        NccClientAndroid.uninitialize(config.getKeystorePath(), key);
    }

    /**
     * For each identity with recovery-keys, every entry becomes a public key owned by that
     * identity and linked to its enabled recovery-key-id; such identities must carry id and
     * recovery-key-id or the whole loop aborts.
     */
    private void importInactiveRecoveryKeys(JSONArray jkeys) throws JSONException {
        for (int i = 0; i < jkeys.length(); i++) {
            JSONObject jkey = jkeys.getJSONObject(i);
            if (jkey.has("recovery-keys")) {
                JSONArray jrecoverykeys = jkey.getJSONArray("recovery-keys");
                String identityID = jkey.getString("id");
                String enabledRecoveryKey = jkey.getString("recovery-key-id");
                for (int j = 0; j < jrecoverykeys.length(); j++) {
                    JSONObject jrkey = jrecoverykeys.getJSONObject(j);
                    String keyxml = jrkey.optString("priv-key-value");
                    // optString yields an empty string when priv-key-value is absent, so the
                    // public key-value is used instead.
                    if (keyxml.length() == 0) {
                        keyxml = jrkey.getString("key-value");
                    }
                    NccKey key = parseBackupKey(keyxml);
                    if (key != null) {
                        key.name = jrkey.getString("key-label");
                        key.owneridentityid = identityID;
                        key.ownerbackupkey = enabledRecoveryKey;
                        key.type = "public";
                        addKey(key);
                    }
                }
            }
        }
    }

    public void deleteKeyByIdentityID(String identityID){
        NccClientAndroid.deleteKeysByIdentityID(identityID);
    }

    /**
     * Identities carrying recovery-key-data become non-exportable keys; one with account-name is
     * typed encryption, otherwise public.
     */
    private void addBackupKeys(JSONArray jkeys) throws JSONException {
        for (int i = 0; i < jkeys.length(); i++) {
            JSONObject jkey = jkeys.getJSONObject(i);
            if (jkey.has("recovery-key-data")) {
                String keyxml = jkey.getString("recovery-key-data");
                NccKey key = parseBackupKey(keyxml);
                if (key != null) {
                    key.name = CommonUtil.getStringfromJson(jkey, "name");
                    key.exportable = false;
                    key.ownerid = CommonUtil.getStringfromJson(jkey, "account-name");
                    key.owneridentityid = CommonUtil.getStringfromJson(jkey, "id");
                    key.ownerbackupkey = CommonUtil.getStringfromJson(jkey, "recovery-key-id");
                    if (jkey.has("account-name"))
                        key.type = "encryption";
                    else
                        key.type = "public";
                    addKey(key);
                }
            }
        }
    }

    /**
     * The protected folder-key data is passed unparsed, paired with its identity id.
     */
    private void addFolderMasterKeys(JSONArray jidentities) throws JSONException {
        for (int i = 0; i < jidentities.length(); i++) {
            JSONObject jidentity = jidentities.getJSONObject(i);
            if (jidentity.has("folder-key-protected-data")) {
                String keydata = jidentity.getString("folder-key-protected-data");
                String identityid = jidentity.getString("id");
                NccClientAndroid.importFolderMasterKey(keydata, identityid);
            }
        }
    }

    /**
     * Closes the keystore through uninitialize using the path and key from setup or load.
     */
    public void save() {
        NccClientAndroid.uninitialize(path, key);
    }

    private void addKey(NccKey key) {
        NccClientAndroid.addKey(key.ID, key.name, key.value, key.exportable, key.ownerid, key.ownerbackupkey, key.owneridentityid, key.type);
    }

    private void addServerKey(NccKey key) {
        NccClientAndroid.addServerKey(key.ID, key.name, key.value, key.exportable, key.ownerid, key.ownerbackupkey, key.owneridentityid);
    }

    /**
     * An empty ID returns null without a native call; the lookup runs under the same lock as the
     * add and remove methods.
     */
    public NccKey getKey(String keyID) {
        NccKey key;
        if (CommonUtil.isEmpty(keyID))
            return null;
        synchronized (this) {
            key = NccClientAndroid.getKeyByID(keyID);
            if (key == null)
                return null;
        }
        return key;
    }

    public synchronized NccKey getPrivateKey() {
        NccKey key = NccClientAndroid.getPrivateKey();
        return key;
    }

    public synchronized NccKey getServerKey(){
        NccKey key = NccClientAndroid.getServerKey();
        return key;
    }

    /**
     * Returns null for null input, a builder that cannot be created or XML that fails to parse;
     * otherwise an NccKey with ID from the kid text and value from the kv CDATA, every other field
     * left at its default.
     */
    public static NccKey parseBackupKey(String keyxml) {
        if (null == keyxml)
            return null;
        NccKey key = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Key XML needs no DTD; refuse one where the parser supports it
        try {
            // If the parser does not support this feature the error is logged and parsing goes on
            // with entity expansion still turned off.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            L.e(TAG, e);
        }
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            L.e(TAG, e);
            return null;
        }
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(keyxml));
        Document doc;
        try {
            doc = db.parse(is);
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }

        key = new NccKey();
        key.ID = CommonUtil.getTextFromNode(doc, "kid");
        key.value = CommonUtil.getCDATAFromNode(doc, "kv");

        return key;
    }

    // IDs wrapped in braces are not private keys
    public static boolean isKeyPrivate(String keyID) {
        // For example, "{abc}" gives false, while "abc" and "{abc" both give true.
        if (keyID == null)
            return false;
        if (!keyID.startsWith("{") || !keyID.endsWith("}"))
            return true;
        return false;
    }

    /**
     * Returns true if ownerbackupkey is in storage; otherwise true for the first listed key whose
     * stored copy is not typed public. Keys missing from storage are skipped, so an empty list
     * with no backup key gives false.
     */
    public boolean findValidKeys(List<NccKey> nccKeys, String ownerbackupkey) {
        boolean found = false;
        if (CommonUtil.isNotEmpty(ownerbackupkey)) {
            NccKey key = getKey(ownerbackupkey);
            if (key != null)
                found = true;
        }
        if (!found) {
            Iterator<NccKey> iterator = nccKeys.iterator();
            while (iterator.hasNext()) {
                NccKey key = iterator.next();
                NccKey keyFromStorage = getKey(key.ID);
                if (keyFromStorage != null) {
                    if ("public".equals(keyFromStorage.type)) {
                        continue;
                    } else {
                        found = true;
                        break;
                    }
                }
            }
        }
        return found;
    }
}
