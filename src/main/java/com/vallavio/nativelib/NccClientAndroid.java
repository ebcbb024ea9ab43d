/*
 * Declares the Java entry points into the native library that installs the client, holds a
 * keystore and derives keys. It also encrypts and decrypts data and files and manages name
 * tracking. The library loads once, when the class is first initialized. Every method is static
 * and synchronized, so calls from all threads are serialized on the class monitor. One call runs
 * in native code at a time.
 */
package com.vallavio.nativelib;

import com.vallavio.model.NccKey;

public class NccClientAndroid
{

    static {
        // If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError, and the
        // class fails to initialize.
        System.loadLibrary("nccclientandroid");
    }
    
    /**
     * Because the lock is the class object, a long call such as a file encryption blocks every
     * other native call until it returns.
     */
    public synchronized static native String install(String storage, String cache, String provider, String deviceno, String devicedesc, String devicever);
    public synchronized static native void uninitialize(String storage, String cache);     
    public synchronized static native void uninstall(String device);
    public synchronized static native String deriveMasterKey(String password, String email);//returns MK
    public synchronized static native boolean loadKeystore(String password, String ks);
    public synchronized static native void removeKeyByID(String kid);
    /**
     * Several methods return NccKey objects whose fields are filled by native code, so the public
     * fields of NccKey must stay compatible with it.
     */
    public synchronized static native NccKey getKeyByID(String kid);    
    public synchronized static native NccKey getPrivateKey();
    public synchronized static native NccKey getServerKey();
    public synchronized static native void addServerKey(String ks_id, String ks_label, String ks_data, boolean ks_isprivate,String ks_ownerid,String ks_ownerbackupkey, String ks_owneridentityid);
    public synchronized static native void addKey(String ks_id, String ks_label, String ks_type, boolean ks_isprivate, String ks_data,String ks_ownerid,String ks_ownerbackupkey, String ks_owneridentityid);
    public synchronized static native String decryptWithPersonalKey(String in_b64data);
    public synchronized static native String encryptRSA(String data, String pubkeyvalue);
    
    public synchronized static native String generateSSOPassword(String imsi, String pass_entropy);    
    public synchronized static native String encryptWithPersonalKey(String in_data);
	
    public synchronized static native NccKey deriveFolderKey(String owner_id, String folder_key_b64data, String folder_key_uuid);
    public synchronized static native boolean importFolderMasterKey(String folder_master_key_id, String folder_master_key_encrypted_b64data);
    public synchronized static native NccKey getFolderMasterKey(String owner_id);
    public synchronized static native String generateFolderEntropy();
    
    public synchronized static native String getFileComment(String inpath);    
    public synchronized static native String getCommentFromFile(String filepath);
    
    public synchronized static native void deleteKeysByIdentityID(String identity_id);
    public synchronized static native String getBackupKey(String key_id, String key_label);
    
    public synchronized static native String getNameFromTracking(String name);
    public synchronized static native String generatePassword(String total_groups, String pass_groups, int pass_min_length);
    public synchronized static native String reNameWithTracking(String nametracking, String plainname);


    /**
     * NccKey.fromJSON calls this for type 0 keys, passing the raw key-data string to obtain the
     * stored value.
     */
    public synchronized static native String getStorageKeyValue(String xmlprivatekey);
    public synchronized static native String decryptFileWithPass(String infilename, String outfilename, String password);
    public synchronized static native String decryptFileWithKeyValue(String infilename, String outfilename, String keyvalue);
    public synchronized static native String decryptFileWithKey(String infilename, String outfilename, String keyid);
    public synchronized static native String decryptFile(String infilename, String outfilename);
    /**
     * Unlike the decrypt methods, which return a String, this reports its outcome as a boolean.
     */
    public synchronized static native boolean encryptFile(String infilename, String outfilename, String key, String keyid, boolean compressed, boolean nativecompressed);

}
