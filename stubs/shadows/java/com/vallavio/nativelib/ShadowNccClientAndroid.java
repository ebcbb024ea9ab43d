// Stand-in for the native library "nccclientandroid" behind com.vallavio.nativelib.NccClientAndroid
// (JNI, not available on this host): a Robolectric shadow that does the library's work in Java with
// the JDK's crypto. The class NccClientAndroid keeps its native declarations; this shadow replaces
// every method the app calls, with the arguments taken by POSITION as the callers pass them (several
// declared parameter names do not match what callers pass).
//
// Formats (the company-server stand-in must issue keys and files exactly this way)
// -----------------------------------------------------------------------------
// Base64 below is java.util.Base64 basic (with padding, no line breaks); text is UTF-8.
// HMAC(k, d) is HmacSHA256 with key bytes k and data bytes d.
//
// * RSA keys: 2048 bits. A public key value is Base64 of the X.509 SubjectPublicKeyInfo DER
//   (PublicKey.getEncoded()); a private key value is Base64 of the PKCS#8 DER
//   (PrivateKey.getEncoded()). Wherever a public key is needed, a private key value is accepted too
//   (its public half is used).
// * Key XML (what KeyStorage.parseBackupKey reads): <key><kid>ID</kid><kv><![CDATA[VALUE]]></kv></key>
//   (the root element's name is free).
// * Storage key XML (type 0 key-data, what NccKey.toXML writes and getStorageKeyValue reads):
//   <zipcipher><kc><sk><skid>ID</skid><skv><![CDATA[VALUE]]></skv></sk></kc></zipcipher>;
//   VALUE is any text (the server's own storage keys: Base64 of 32 random bytes).
// * Login message.keys[] entry with key-backupkey 1 (the account key, given to install):
//   key-id = ID, key-data = key XML with <kid>ID</kid> and <kv> = the account's RSA PRIVATE key
//   (PKCS#8 Base64); or key-data "" and key-data-pem = "-----BEGIN PRIVATE KEY-----" PEM of the same
//   PKCS#8 DER. It becomes getPrivateKey() (type "encryption", not exportable) and is found by
//   getKeyByID(ID). The personal identity (the one without recovery-key-data) should use ID as its
//   recovery-key-id, so files can be recovered with the account key.
// * keys[] other entries: key-type 0 = storage key XML; key-type 1 = key XML with a PKCS#8 value.
// * identities[].recovery-key-data and recovery-keys[].key-value: key XML with the PUBLIC key;
//   recovery-keys[].priv-key-value: key XML with the PRIVATE key (only that allows decryptFile to
//   recover a file through this recovery key). server-key.key-value: key XML, any value.
// * identities[].folder-key-protected-data: Base64 of RSA "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"
//   (OAEP, SHA-1 digest, MGF1 with SHA-1) under the ACCOUNT public key, of the UTF-8 text
//   <fmk><kid>FMK-ID</kid><kv><![CDATA[FMK-VALUE]]></kv></fmk> (at most 214 bytes), FMK-VALUE =
//   Base64 of 32 random bytes. importFolderMasterKey stores it as key FMK-ID (type "fmk") of that
//   identity; getFolderMasterKey(identity id) returns it (null while none was imported, so every
//   identity the app may encrypt for needs this field).
// * deriveFolderKey(fmkId, entropy, folderKeyId) = NccKey{ID folderKeyId, type "storage", value
//   Base64(HMAC(FMK-VALUE text, "folder-key\n" + entropy + "\n" + folderKeyId))}.
// * generatePassword(keyValue, entropy, n) = Base64(HMAC(keyValue text, "password\n" + entropy +
//   "\n" + n)); EncryptOperation uses the target key's value, the comment's <rc rcid> and n = 2.
// * generateSSOPassword(ncckey, uid) = Base64(HMAC(ncckey text, "sso\n" + uid)); uid carries
//   "@<organization-id>" when that id is > 0 (ValidateSSOTokenOperation). "" when ncckey is empty.
// * encryptRSA(publicKeyValue, text) = Base64(OAEP as above (SHA-1/MGF1-SHA-1) of the UTF-8 text).
// * Encrypted file: a ZIP (java.util.zip, UTF-8 names) with ONE entry, named after the plain input
//   file (no folders), method DEFLATED, and the policy XML as the ARCHIVE COMMENT (so it sits in the
//   file's last bytes). Entry data: "NCZ1" (4 ASCII bytes), 1 flag byte (bit 0: the plain content
//   was zlib-deflated, java.util.zip.Deflater defaults, before encryption), 16 bytes salt, 12 bytes
//   IV, then AES-256-GCM (128-bit tag, no AAD) ciphertext. AES key = PBKDF2WithHmacSHA256(password
//   chars, salt, 10000 iterations, 256 bits). Share files (api/3.0) use the server's literal
//   password; own files use generatePassword(targetKey.value, rcid, 2), and every recovery entry
//   <r><rk>ID</rk><rb>encryptRSA(recovery public key, that password)</rb></r>.
// * Name tracking: a tracked name carries "{" + GUID (8-4-4-4-12 hex digits) + "}" right before its
//   extension ("report{0F8FAD5B-D9CB-469F-A165-70867728950E}.pdf.zip"); the plain name is the name
//   without it ("report.pdf.zip"). The extension is the last one, or the last two when the last is
//   "zip" and another comes before it.
// * Keystore file: "NKS1", 12 bytes IV, AES-256-GCM under Base64-decoded deriveMasterKey(secret,
//   account) = Base64(PBKDF2WithHmacSHA256(secret chars, "keystore\n" + account, 10000, 256 bits))
//   of the key records. encryptWithPersonalKey = Base64(12 bytes IV + AES-256-GCM ciphertext) under
//   HMAC(account private key value text, "personal-key").
package com.vallavio.nativelib;

import android.util.Log;

import com.vallavio.model.NccKey;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

@Implements(NccClientAndroid.class)
public class ShadowNccClientAndroid {

    private static final String TAG = "NccClientAndroid";

    private static final String TYPE_FMK = "fmk";
    private static final String RSA_OAEP = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private static final String AES_GCM = "AES/GCM/NoPadding";
    private static final int KDF_ITERATIONS = 10000;
    private static final byte[] FILE_MAGIC = "NCZ1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] KEYSTORE_MAGIC = "NKS1".getBytes(StandardCharsets.US_ASCII);
    private static final int FLAG_DEFLATED = 1;
    private static final Pattern TRACKING_ID = Pattern.compile(
            "\\{[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\}");

    private static final SecureRandom sRandom = new SecureRandom();

    // The open keystore: null while none is installed or loaded.
    private static NccKey sPrivateKey;
    private static NccKey sServerKey;
    private static Map<String, NccKey> sKeys;
    private static String sPath;

    @Resetter
    public static synchronized void reset() {
        sPrivateKey = null;
        sServerKey = null;
        sKeys = null;
        sPath = null;
    }

    /** Skips the class's System.loadLibrary. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    // ---------------------------------------------------------------- keystore

    /** Base64 of PBKDF2(secret, "keystore\n" + account name): the keystore's AES key. */
    @Implementation
    protected static synchronized String deriveMasterKey(String secret, String accountName) {
        try {
            byte[] key = pbkdf2(secret == null ? "" : secret,
                    utf8("keystore\n" + (accountName == null ? "" : accountName)));
            return b64(key);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "deriveMasterKey", e);
            return "";
        }
    }

    /**
     * A new keystore at path holding only the account key (key-data of the login's backup key, as
     * key XML or PEM), saved under masterKey. Returns "0", or "" when it cannot be written. The
     * login password (fourth) is not needed: the account key arrives unprotected.
     */
    @Implementation
    protected static synchronized String install(String path, String masterKey, String accountName,
                                                 String password, String keyData, String keyId) {
        NccKey key = new NccKey();
        String value = keyData == null ? "" : keyData.trim();
        String id = keyId;
        if (value.startsWith("<")) {
            Document doc = parseXml(value);
            if (doc != null) {
                value = textOf(doc, "kv");
                if (isEmpty(id)) {
                    id = textOf(doc, "kid");
                }
            }
        }
        PrivateKey privateKey = toPrivateKey(value);
        if (privateKey != null) {
            value = b64(privateKey.getEncoded());
        }
        key.ID = id == null ? "" : id;
        key.name = accountName;
        key.type = NccKey.TYPE_ENCRYPTION;
        key.value = value;
        key.exportable = false;
        key.ownerid = accountName;
        key.ownerbackupkey = key.ID;
        key.owneridentityid = "";
        sPrivateKey = key;
        sServerKey = null;
        sKeys = new LinkedHashMap<>();
        sPath = path;
        return save(path, masterKey) ? "0" : "";
    }

    /** Opens the keystore file at path; false for a missing file or a wrong key. */
    @Implementation
    protected static synchronized boolean loadKeystore(String path, String masterKey) {
        if (isEmpty(path) || isEmpty(masterKey) || !new File(path).isFile()) {
            return false;
        }
        try {
            byte[] data = Files.readAllBytes(new File(path).toPath());
            if (data.length < KEYSTORE_MAGIC.length + 12 || !startsWith(data, KEYSTORE_MAGIC)) {
                return false;
            }
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unb64(masterKey), "AES"),
                    new GCMParameterSpec(128, data, KEYSTORE_MAGIC.length, 12));
            int offset = KEYSTORE_MAGIC.length + 12;
            byte[] plain = cipher.doFinal(data, offset, data.length - offset);

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            NccKey privateKey = readKey(in);
            NccKey serverKey = in.readBoolean() ? readKey(in) : null;
            Map<String, NccKey> keys = new LinkedHashMap<>();
            for (int n = in.readInt(); n > 0; n--) {
                NccKey key = readKey(in);
                keys.put(key.ID, key);
            }
            sPrivateKey = privateKey;
            sServerKey = serverKey;
            sKeys = keys;
            sPath = path;
            return true;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "loadKeystore " + path, e);
            return false;
        }
    }

    /** Saves the open keystore to path under masterKey; it stays open. */
    @Implementation
    protected static synchronized void uninitialize(String path, String masterKey) {
        save(path, masterKey);
    }

    /** Deletes the keystore file and closes the keystore. */
    @Implementation
    protected static synchronized void uninstall(String unused) {
        if (!isEmpty(sPath)) {
            new File(sPath).delete();
        }
        reset();
    }

    @Implementation
    protected static synchronized void addKey(String id, String label, String value, boolean exportable,
                                              String ownerId, String ownerBackupKey, String ownerIdentityId,
                                              String type) {
        if (sKeys == null || id == null) {
            return;
        }
        sKeys.put(id, newKey(id, label, type, value, exportable, ownerId, ownerBackupKey, ownerIdentityId));
    }

    @Implementation
    protected static synchronized void addServerKey(String id, String label, String value, boolean exportable,
                                                    String ownerId, String ownerBackupKey, String ownerIdentityId) {
        if (sKeys == null) {
            return;
        }
        sServerKey = newKey(id, label, NccKey.TYPE_SERVER, value, exportable, ownerId, ownerBackupKey, ownerIdentityId);
    }

    /** A copy of the key with that id (added keys first, then the account and server keys); null when absent. */
    @Implementation
    protected static synchronized NccKey getKeyByID(String id) {
        NccKey key = findKey(id);
        return key == null ? null : copy(key);
    }

    @Implementation
    protected static synchronized void removeKeyByID(String id) {
        if (sKeys != null && id != null) {
            sKeys.remove(id);
        }
    }

    @Implementation
    protected static synchronized void deleteKeysByIdentityID(String identityId) {
        if (sKeys == null || identityId == null) {
            return;
        }
        Iterator<NccKey> it = sKeys.values().iterator();
        while (it.hasNext()) {
            if (identityId.equals(it.next().owneridentityid)) {
                it.remove();
            }
        }
    }

    @Implementation
    protected static synchronized NccKey getPrivateKey() {
        return sPrivateKey == null ? null : copy(sPrivateKey);
    }

    @Implementation
    protected static synchronized NccKey getServerKey() {
        return sServerKey == null ? null : copy(sServerKey);
    }

    /**
     * Callers pass the identity's folder-key-protected-data first and the identity id second:
     * decrypts the folder master key with the account key and stores it for that identity.
     */
    @Implementation
    protected static synchronized boolean importFolderMasterKey(String protectedData, String identityId) {
        if (sKeys == null || sPrivateKey == null || isEmpty(protectedData)) {
            return false;
        }
        PrivateKey privateKey = toPrivateKey(sPrivateKey.value);
        if (privateKey == null) {
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance(RSA_OAEP);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            Document doc = parseXml(new String(cipher.doFinal(unb64(protectedData)), StandardCharsets.UTF_8));
            if (doc == null) {
                return false;
            }
            String id = textOf(doc, "kid");
            String value = textOf(doc, "kv");
            if (isEmpty(id) || isEmpty(value)) {
                return false;
            }
            sKeys.put(id, newKey(id, "folder master key", TYPE_FMK, value, false,
                    sPrivateKey.ownerid, sPrivateKey.ID, identityId));
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "importFolderMasterKey", e);
            return false;
        }
    }

    /** The folder master key imported for the identity; null when there is none. */
    @Implementation
    protected static synchronized NccKey getFolderMasterKey(String identityId) {
        if (sKeys == null || identityId == null) {
            return null;
        }
        for (NccKey key : sKeys.values()) {
            if (TYPE_FMK.equals(key.type) && identityId.equals(key.owneridentityid)) {
                return copy(key);
            }
        }
        return null;
    }

    @Implementation
    protected static synchronized String generateFolderEntropy() {
        return UUID.randomUUID().toString();
    }

    /** The folder key of a privacy policy, derived from its folder master key; null when that key is unknown. */
    @Implementation
    protected static synchronized NccKey deriveFolderKey(String fmkId, String folderEntropy, String folderKeyId) {
        NccKey fmk = findKey(fmkId);
        if (fmk == null || isEmpty(fmk.value)) {
            return null;
        }
        try {
            String value = b64(hmac(utf8(fmk.value), "folder-key\n" + folderEntropy + "\n" + folderKeyId));
            return newKey(folderKeyId, "folder key", NccKey.TYPE_STORAGE, value, true,
                    fmk.ownerid, fmk.ownerbackupkey, fmk.owneridentityid);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "deriveFolderKey", e);
            return null;
        }
    }

    /** The value inside storage key XML (<skv>); "" when there is none. */
    @Implementation
    protected static synchronized String getStorageKeyValue(String keyXml) {
        Document doc = parseXml(keyXml);
        if (doc == null) {
            return "";
        }
        String value = textOf(doc, "skv");
        return value == null ? "" : value;
    }

    // ---------------------------------------------------------------- passwords and personal key

    /** Callers pass the key value, the entropy and the group count. */
    @Implementation
    protected static synchronized String generatePassword(String keyValue, String entropy, int groups) {
        if (isEmpty(keyValue)) {
            return "";
        }
        try {
            return b64(hmac(utf8(keyValue), "password\n" + entropy + "\n" + groups));
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "generatePassword", e);
            return "";
        }
    }

    /** Callers pass the ncckey and the uid. */
    @Implementation
    protected static synchronized String generateSSOPassword(String ncckey, String uid) {
        if (isEmpty(ncckey)) {
            return "";
        }
        try {
            return b64(hmac(utf8(ncckey), "sso\n" + uid));
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "generateSSOPassword", e);
            return "";
        }
    }

    /** Callers pass the (recovery) public key value first and the text second. */
    @Implementation
    protected static synchronized String encryptRSA(String publicKeyValue, String data) {
        PublicKey publicKey = toPublicKey(publicKeyValue);
        if (publicKey == null || data == null) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(RSA_OAEP);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return b64(cipher.doFinal(utf8(data)));
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "encryptRSA", e);
            return "";
        }
    }

    @Implementation
    protected static synchronized String encryptWithPersonalKey(String data) {
        byte[] key = personalKey();
        if (key == null || data == null) {
            return "";
        }
        try {
            byte[] iv = random(12);
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(utf8(data));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return b64(out);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "encryptWithPersonalKey", e);
            return "";
        }
    }

    @Implementation
    protected static synchronized String decryptWithPersonalKey(String blob) {
        byte[] key = personalKey();
        if (key == null || isEmpty(blob)) {
            return "";
        }
        try {
            byte[] data = unb64(blob);
            if (data.length < 12 + 16) {
                return "";
            }
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "decryptWithPersonalKey", e);
            return "";
        }
    }

    // ---------------------------------------------------------------- names

    /** The name without its tracking id; never null. */
    @Implementation
    protected static synchronized String getNameFromTracking(String name) {
        if (name == null) {
            return "";
        }
        return TRACKING_ID.matcher(name).replaceAll("");
    }

    /** newPlainName carrying the tracking id of trackedName; newPlainName when trackedName has none. */
    @Implementation
    protected static synchronized String reNameWithTracking(String trackedName, String newPlainName) {
        if (newPlainName == null) {
            return "";
        }
        Matcher matcher = TRACKING_ID.matcher(trackedName == null ? "" : trackedName);
        if (!matcher.find()) {
            return newPlainName;
        }
        String plain = getNameFromTracking(newPlainName);
        int dot = extensionStart(plain);
        return plain.substring(0, dot) + matcher.group() + plain.substring(dot);
    }

    // ---------------------------------------------------------------- files

    /**
     * Callers pass the input, the output, the policy comment and the password (then two compression
     * flags): writes the encrypted ZIP described at the top. Only the first flag has an effect.
     */
    @Implementation
    protected static synchronized boolean encryptFile(String inPath, String outPath, String comment, String password,
                                                      boolean compressed, boolean nativeCompressed) {
        if (isEmpty(inPath) || isEmpty(outPath) || isEmpty(password)) {
            return false;
        }
        File in = new File(inPath);
        File out = new File(outPath);
        try {
            byte[] salt = random(16);
            byte[] iv = random(12);
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pbkdf2(password, salt), "AES"),
                    new GCMParameterSpec(128, iv));
            try (InputStream input = new FileInputStream(in);
                 ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out), StandardCharsets.UTF_8)) {
                zip.setComment(comment == null ? "" : comment);
                zip.putNextEntry(new ZipEntry(in.getName()));
                zip.write(FILE_MAGIC);
                zip.write(compressed ? FLAG_DEFLATED : 0);
                zip.write(salt);
                zip.write(iv);
                OutputStream encrypted = new CipherSink(cipher, zip);
                OutputStream plain = compressed ? new DeflaterOutputStream(encrypted, new Deflater()) : encrypted;
                copy(input, plain);
                plain.close();
                zip.closeEntry();
            }
            return true;
        } catch (IOException | GeneralSecurityException e) {
            Log.e(TAG, "encryptFile " + inPath, e);
            out.delete();
            return false;
        }
    }

    /** The policy comment of an encrypted file; "" for any other file. */
    @Implementation
    protected static synchronized String getFileComment(String path) {
        return readComment(path);
    }

    @Implementation
    protected static synchronized String getCommentFromFile(String path) {
        return readComment(path);
    }

    @Implementation
    protected static synchronized String decryptFileWithPass(String inPath, String outDir, String password) {
        return decryptTo(inPath, outDir, password);
    }

    /** password = generatePassword(keyValue, rcid of the comment, 2). */
    @Implementation
    protected static synchronized String decryptFileWithKeyValue(String inPath, String outDir, String keyValue) {
        Document doc = parseXml(readComment(inPath));
        if (doc == null) {
            return "";
        }
        return decryptTo(inPath, outDir, generatePassword(keyValue, rcid(doc), 2));
    }

    /** Callers pass storage key XML (GetKey's key-data) as the third argument. */
    @Implementation
    protected static synchronized String decryptFileWithKey(String inPath, String outDir, String keyData) {
        return decryptFileWithKeyValue(inPath, outDir, getStorageKeyValue(keyData));
    }

    /**
     * With the keys of the keystore: the target key named in the comment (the folder key when it
     * names a folder master key), else each recovery entry whose key the keystore holds privately.
     */
    @Implementation
    protected static synchronized String decryptFile(String inPath, String outDir) {
        Document doc = parseXml(readComment(inPath));
        if (doc == null) {
            return "";
        }
        String rcid = rcid(doc);
        boolean v2 = "2".equals(doc.getDocumentElement().getAttribute("ver"));
        List<Element> recoveries = new ArrayList<>();
        NodeList records = doc.getElementsByTagName("r");
        for (int i = 0; i < records.getLength(); i++) {
            Element record = (Element) records.item(i);
            if (child(record, "rb") != null) {
                recoveries.add(record);
                continue;
            }
            String targetId = childText(record, v2 ? "v2:rk" : "rk");
            if (isEmpty(targetId)) {
                targetId = childText(record, v2 ? "rk" : "v2:rk");
            }
            String fmkId = childText(record, "fmk");
            NccKey target;
            if (!isEmpty(fmkId) && findKey(fmkId) != null) {
                target = deriveFolderKey(fmkId, childText(record, "fe"), targetId);
            } else {
                target = findKey(targetId);
            }
            if (target != null && !isEmpty(target.value)) {
                String result = decryptTo(inPath, outDir, generatePassword(target.value, rcid, 2));
                if (!isEmpty(result)) {
                    return result;
                }
            }
        }
        for (Element record : recoveries) {
            PrivateKey privateKey = recoveryPrivateKey(findKey(childText(record, "rk")));
            if (privateKey == null) {
                continue;
            }
            try {
                Cipher cipher = Cipher.getInstance(RSA_OAEP);
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                String password = new String(cipher.doFinal(unb64(childText(record, "rb").trim())),
                        StandardCharsets.UTF_8);
                String result = decryptTo(inPath, outDir, password);
                if (!isEmpty(result)) {
                    return result;
                }
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                Log.e(TAG, "decryptFile recovery " + childText(record, "rk"), e);
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- helpers

    /** Decrypts the single entry of the ZIP at inPath into outDir; its path, or "" on any failure. */
    private static String decryptTo(String inPath, String outDir, String password) {
        if (isEmpty(inPath) || isEmpty(outDir) || isEmpty(password) || isEmpty(readComment(inPath))) {
            return "";
        }
        File dir = new File(outDir);
        dir.mkdirs();
        File temp = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(inPath), StandardCharsets.UTF_8)) {
            ZipEntry entry = zip.getNextEntry();
            if (entry == null) {
                return "";
            }
            String name = new File(entry.getName()).getName();
            byte[] header = new byte[FILE_MAGIC.length + 1 + 16 + 12];
            if (!readFully(zip, header) || !startsWith(header, FILE_MAGIC)) {
                return "";
            }
            boolean deflated = (header[FILE_MAGIC.length] & FLAG_DEFLATED) != 0;
            byte[] salt = new byte[16];
            System.arraycopy(header, FILE_MAGIC.length + 1, salt, 0, 16);
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pbkdf2(password, salt), "AES"),
                    new GCMParameterSpec(128, header, FILE_MAGIC.length + 1 + 16, 12));

            temp = File.createTempFile("dec", ".tmp", dir);
            try (OutputStream fileOut = new FileOutputStream(temp)) {
                OutputStream plain = deflated ? new InflaterOutputStream(fileOut) : fileOut;
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = zip.read(buffer)) != -1) {
                    byte[] part = cipher.update(buffer, 0, read);
                    if (part != null) {
                        plain.write(part);
                    }
                }
                plain.write(cipher.doFinal());
                plain.close();
            }
            File target = new File(dir, name);
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target.getPath();
        } catch (IOException | GeneralSecurityException e) {
            Log.e(TAG, "decrypt " + inPath, e);
            if (temp != null) {
                temp.delete();
            }
            return "";
        }
    }

    /** The ZIP archive comment when it is a policy (holds "<zipcipher"); "" otherwise, never an exception. */
    private static String readComment(String path) {
        if (isEmpty(path) || !new File(path).isFile()) {
            return "";
        }
        try (ZipFile zip = new ZipFile(new File(path), StandardCharsets.UTF_8)) {
            String comment = zip.getComment();
            return comment != null && comment.contains("<zipcipher") ? comment : "";
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    private static String rcid(Document doc) {
        NodeList rc = doc.getElementsByTagName("rc");
        return rc.getLength() == 0 ? "" : ((Element) rc.item(0)).getAttribute("rcid");
    }

    /** The private key that opens a recovery entry: the key's own value, or the account key for its public half. */
    private static PrivateKey recoveryPrivateKey(NccKey key) {
        if (key == null) {
            return null;
        }
        PrivateKey privateKey = toPrivateKey(key.value);
        if (privateKey != null || sPrivateKey == null) {
            return privateKey;
        }
        PublicKey publicKey = toPublicKey(key.value);
        PrivateKey accountKey = toPrivateKey(sPrivateKey.value);
        if (publicKey instanceof RSAPublicKey && accountKey instanceof RSAPrivateCrtKey
                && ((RSAPublicKey) publicKey).getModulus().equals(((RSAPrivateCrtKey) accountKey).getModulus())) {
            return accountKey;
        }
        return null;
    }

    private static byte[] personalKey() {
        if (sPrivateKey == null || isEmpty(sPrivateKey.value)) {
            return null;
        }
        try {
            return hmac(utf8(sPrivateKey.value), "personal-key");
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "personalKey", e);
            return null;
        }
    }

    private static NccKey findKey(String id) {
        if (id == null) {
            return null;
        }
        if (sKeys != null && sKeys.containsKey(id)) {
            return sKeys.get(id);
        }
        if (sPrivateKey != null && id.equals(sPrivateKey.ID)) {
            return sPrivateKey;
        }
        if (sServerKey != null && id.equals(sServerKey.ID)) {
            return sServerKey;
        }
        return null;
    }

    private static boolean save(String path, String masterKey) {
        if (sKeys == null || isEmpty(path) || isEmpty(masterKey)) {
            return false;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeKey(out, sPrivateKey);
            out.writeBoolean(sServerKey != null);
            if (sServerKey != null) {
                writeKey(out, sServerKey);
            }
            out.writeInt(sKeys.size());
            for (NccKey key : sKeys.values()) {
                writeKey(out, key);
            }
            out.flush();

            byte[] iv = random(12);
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unb64(masterKey), "AES"), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(bytes.toByteArray());
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (OutputStream fileOut = new FileOutputStream(file)) {
                fileOut.write(KEYSTORE_MAGIC);
                fileOut.write(iv);
                fileOut.write(encrypted);
            }
            sPath = path;
            return true;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "save keystore " + path, e);
            return false;
        }
    }

    private static void writeKey(DataOutputStream out, NccKey key) throws IOException {
        writeString(out, key.ID);
        writeString(out, key.name);
        writeString(out, key.type);
        writeString(out, key.value);
        out.writeBoolean(key.exportable);
        writeString(out, key.ownerid);
        writeString(out, key.ownerbackupkey);
        writeString(out, key.owneridentityid);
    }

    private static NccKey readKey(DataInputStream in) throws IOException {
        NccKey key = new NccKey();
        key.ID = readString(in);
        key.name = readString(in);
        key.type = readString(in);
        key.value = readString(in);
        key.exportable = in.readBoolean();
        key.ownerid = readString(in);
        key.ownerbackupkey = readString(in);
        key.owneridentityid = readString(in);
        return key;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
            return;
        }
        byte[] b = utf8(s);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] b = new byte[length];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static NccKey newKey(String id, String name, String type, String value, boolean exportable,
                                 String ownerId, String ownerBackupKey, String ownerIdentityId) {
        NccKey key = new NccKey();
        key.ID = id;
        key.name = name;
        key.type = type;
        key.value = value;
        key.exportable = exportable;
        key.ownerid = ownerId;
        key.ownerbackupkey = ownerBackupKey;
        key.owneridentityid = ownerIdentityId;
        return key;
    }

    private static NccKey copy(NccKey key) {
        return newKey(key.ID, key.name, key.type, key.value, key.exportable, key.ownerid,
                key.ownerbackupkey, key.owneridentityid);
    }

    /** A key value as DER bytes: PEM, or Base64 (line breaks allowed); null when it is neither. */
    private static byte[] keyBytes(String value) {
        if (isEmpty(value)) {
            return null;
        }
        String text = value.trim();
        if (text.startsWith("-----BEGIN")) {
            text = text.replaceAll("-----[A-Z ]+-----", "");
        }
        try {
            return Base64.getMimeDecoder().decode(text.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static PrivateKey toPrivateKey(String value) {
        byte[] der = keyBytes(value);
        if (der == null) {
            return null;
        }
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static PublicKey toPublicKey(String value) {
        byte[] der = keyBytes(value);
        if (der == null) {
            return null;
        }
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (GeneralSecurityException | RuntimeException e) {
            PrivateKey privateKey = toPrivateKey(value);
            if (!(privateKey instanceof RSAPrivateCrtKey)) {
                return null;
            }
            RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
            try {
                return KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
            } catch (GeneralSecurityException e2) {
                return null;
            }
        }
    }

    private static byte[] pbkdf2(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, KDF_ITERATIONS, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(utf8(data));
    }

    private static Document parseXml(String xml) {
        if (isEmpty(xml)) {
            return null;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Failures are reported through the exception below only, not printed by the parser
            db.setErrorHandler(new DefaultHandler());
            return db.parse(new InputSource(new StringReader(xml.trim())));
        } catch (Exception e) {
            Log.e(TAG, "parse xml", e);
            return null;
        }
    }

    /** Text (CDATA included) of the first element with that tag; null when there is none. */
    private static String textOf(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static Element child(Element parent, String tag) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && tag.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String childText(Element parent, String tag) {
        Element element = child(parent, tag);
        return element == null ? "" : element.getTextContent().trim();
    }

    /** Where the extension (with its dot) starts: the last one, or the last two when the last is "zip". */
    private static int extensionStart(String name) {
        int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            return name.length();
        }
        if (name.substring(dot + 1).equalsIgnoreCase("zip")) {
            int previous = name.lastIndexOf('.', dot - 1);
            if (previous > 0) {
                return previous;
            }
        }
        return dot;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static boolean readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            int read = in.read(b, off, b.length - off);
            if (read == -1) {
                return false;
            }
            off += read;
        }
        return true;
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        sRandom.nextBytes(b);
        return b;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static byte[] unb64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Encrypts what is written and passes it on; close() writes the GCM tag but leaves the target
     * open (the ZIP entry is closed by the caller).
     */
    private static class CipherSink extends OutputStream {
        private final Cipher cipher;
        private final OutputStream target;

        CipherSink(Cipher cipher, OutputStream target) {
            this.cipher = cipher;
            this.target = target;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            byte[] part = cipher.update(b, off, len);
            if (part != null) {
                target.write(part);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                target.write(cipher.doFinal());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }
}
