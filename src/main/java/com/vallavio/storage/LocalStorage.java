/*
 * Keeps app settings and credentials in two stores: plain values in the default SharedPreferences,
 * and sensitive values in an in-memory map that is written out as one encrypted JSON string. The
 * encryption and decryption go through NccClientAndroid's personal-key functions. Callers must
 * call init once, then getInstance, and then loadSecure to fill the secure map from disk. Every
 * secure setter rewrites the whole blob through saveSecureMap. Configured cloud providers are kept
 * as a JSON array string inside that secure map and are matched by type and account_id.
 */
package com.vallavio.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.util.Base64;
import android.text.TextUtils;

import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.config.WSConfig;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.ui.activity.settings.SecureViewStatus;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;
import com.vallavio.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorage {

    private static final String TAG = "LocalStorage";

    /**
     * Preference key for the encrypted blob. Secure values such as tokens, PINs and cloud
     * providers exist on disk only inside this one string, never under their own keys.
     */
    private static final String KEY_STORAGE = "KEY_STORAGE";
    private static final String KEY_IDENTITY_TIME_OUT = "KEY_IDENTITY_TIME_OUT";
    private static final String KEY_CURRENT_LOCATION = "KEY_CURRENT_LOCATION";
    private static final String KEY_AUTH_TOKEN = "KEY_AUTH_TOKEN";
    private static final String KEY_PERSONAL_IDENTITY = "KEY_PERSONAL_IDENTITY";
    private static final String KEY_EMAIL = "KEY_EMAIL";
    private static final String KEY_KEYSTORE_PATH = "KEY_KEYSTORE_PATH";
    private static final String KEY_SSO_TOKEN = "KEY_SSO_TOKEN";
    private static final String KEY_PIN_TIME = "KEY_PIN_TIME";
    private static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    private static final String KEY_LAST_SUCCESS_REQUEST = "KEY_LAST_SUCCESS_REQUEST";
    private static final String KEY_SERVER_TOKEN = "KEY_SERVER_TOKEN";
    private static final String KEY_PIN = "KEY_PIN";
    private static final String KEY_FINGERPRINT_PIN = "KEY_FINGERPRINT_PIN";
    private static final String KEY_CURRENT_FILE_ID = "KEY_CURRENT_FILE_ID";
    private static final String KEY_OFFLINES_VIEW = "KEY_OFFLINES_VIEW";
    private static final String KEY_SSO_PROVIDER = "KEY_SSO_PROVIDER";
    private static final String KEY_DEVICE_AWAKE = "KEY_DEVICE_AWAKE";
    private static final String KEY_ACCOUNT_NAME = "KEY_ACCOUNT_NAME";
    private static final String KEY_COMPUTER_NAME = "KEY_COMPUTER_NAME";
    private static final String KEY_FAILED_ATTEMPTS = "KEY_FAILED_ATTEMPTS";
    private static final String KEY_PIN_ENABLED = "KEY_PIN_ENABLED";
    private static final String KEY_FINGERPRINT_IS_SET = "KEY_FINGERPRINT_IS_SET";
    private static final String KEY_FINGERPRINT_FOR_LOGIN_IS_SET = "KEY_FINGERPRINT_FOR_LOGIN_IS_SET";
    private static final String KEY_FINGERPRINT_PASSWORD = "KEY_FINGERPRINT_PASSWORD";
    private static final String KEY_RECENTITEMS_IS_SET = "KEY_RECENTITEMS_IS_SET";
    private static final String KEY_RECENTITEMS_LIMIT = "KEY_RECENTITEMS_LIMIT";
    private static final String KEY_SECURE_VIEW_STATUS = "KEY_SECURE_VIEW_STATUS";
    /**
     * A few constants have string values that differ from their names, so the stored preference
     * name cannot be read from the constant name.
     */
    private static final String KEY_PIN_UNLINK = "pin_settings_erase";
    private static final String KEY_SHOW_SHARE_ME = "KEY_SHARE_ME";
    private static final String KEY_TOP_SENSITIVE_FILE_IDS = "KEY_TOP_SENSITIVE";
    private static final String KEY_URL = "KEY_URL";
    private static final String KEY_SETTINGS_IDENTITY = "settings_identity";
    private static final String CLOUD_PROVIDERS = "cloud_providers";
    private static final String KEY_DISPLAY_NAME_BASE64 = "display_name_base64";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_AUDIT_SERVER_URL = "KEY_AUDIT_SERVER_URL";

    /**
     * Process-wide instance. It stays null until init runs, so getInstance returns null before
     * then.
     */
    private static LocalStorage mInstance = null;

    private SharedPreferences mSharedPreferences;
    /**
     * Decrypted secure values, keyed by the KEY_* names. A ConcurrentHashMap cannot hold null
     * values, so a secure value that changes must be non-null.
     */
    private Map<String, String> mSecureMap;

    public static void init(Context context){
        L.d("LocalStorage", "init");
        // Calls after the first one keep the existing instance and ignore their context.
        if (mInstance == null)
            mInstance = new LocalStorage(context);
    }

    private LocalStorage(Context context) {
        // Using the application context keeps the instance from holding on to an Activity that
        // passes itself in.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        mSecureMap = new ConcurrentHashMap<>();
    }

    public static LocalStorage getInstance() {
        return mInstance;
    }

    /**
     * Returns the number of secure entries currently in memory. This is 0 before loadSecure
     * succeeds or after unlink.
     */
    public int getSecureMapLength() {
        if(mSecureMap != null)
            return  mSecureMap.size();
        return 0;
    }

    /**
     * Returns true only when a stored blob exists and both decrypts and parses. It returns false
     * when nothing is stored yet or when loadSecureMap fails. Entries already in the map are not
     * cleared first, so loaded keys overwrite them one by one.
     */
    public synchronized boolean loadSecure(){
        boolean isFailed = false;
        L.d("LocalStorage","load started");
        String data =  mSharedPreferences.getString(KEY_STORAGE, null);
        L.d("LocalStorage","secure data:" + data);
        if(!CommonUtil.isEmpty(data)) {
            if(!loadSecureMap(data)) {
               L.e("LocalStorage","cant decrypt secure data- return false");
               isFailed = false;
               return isFailed;
            }
            // The identity timeout preference is read only for the log. Timeouts used by
            // getIdentityTimeOut come from the secure map.
            String timeOutData =  mSharedPreferences.getString(KEY_IDENTITY_TIME_OUT, null);
            L.d("LocalStorage","time out data:" + timeOutData);
            L.d("LocalStorage","load finished successfully");
            return true;
        }
        return false;
    }
    /**
     * Decrypts the blob and copies every top-level JSON field into mSecureMap as a string, through
     * optString. An empty decryption result returns false and leaves the map untouched.
     */
    private boolean loadSecureMap(String data) {
        boolean isSuccess = false;
        String decrypted = NccClientAndroid.decryptWithPersonalKey(data);
        if(CommonUtil.isEmpty(decrypted)) {
            L.d("LocalStorage","error decrypt in NccCommon");
            return isSuccess;
        }
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(decrypted);
            Iterator<String> iterator = jsonData.keys();
            while (iterator.hasNext()) {
                String name = iterator.next();
                mSecureMap.put(name, jsonData.optString(name));
            }
            isSuccess = true;
        } catch (JSONException e) {
            // A parse error can come after some keys were already put, so the whole map is cleared
            // to avoid leaving a partial load behind.
            mSecureMap.clear();
            L.e(TAG, e);
        }
        return isSuccess;
    }

    public void log(){

    }

    /**
     * Lists the names of the preference keys that hold identity and token data, including the
     * literal "tokenValue".
     */
    public static String[] getKeys(){
        return new String[]{KEY_CURRENT_LOCATION,KEY_AUTH_TOKEN,KEY_PERSONAL_IDENTITY,KEY_EMAIL,
                KEY_KEYSTORE_PATH,KEY_SSO_TOKEN,KEY_PIN_TIME,KEY_DEVICE_ID,KEY_STORAGE,KEY_LAST_SUCCESS_REQUEST,
                KEY_SERVER_TOKEN,"tokenValue"};
    }
    public Map<String, ?> getAll() {
        return mSharedPreferences.getAll();
    }

    /**
     * Puts the value only when it differs from the stored one. Both null or equal strings count as
     * unchanged. The full map is re-encrypted and saved on every call, changed or not.
     */
    private void setSecureValue(String keyName, String newValue){
        String oldValue = mSecureMap.get(keyName);

        if (!(newValue == oldValue || (oldValue != null && oldValue.equals(newValue)))) {
            mSecureMap.put(keyName, newValue);
        }
        saveSecureMap();
    }

    /**
     * Serializes the whole map to JSON, encrypts it and commits it under KEY_STORAGE. If
     * encryption returns empty, the previous blob stays on disk while memory keeps the newer
     * values.
     */
    public synchronized void saveSecureMap() {

        JSONObject jsonObject = new JSONObject(mSecureMap);
        String encoded = NccClientAndroid.encryptWithPersonalKey(jsonObject.toString());
        if(CommonUtil.isEmpty(encoded)) {
            L.e(TAG,"encode secure map failed ");
            return;
        }
        // commit writes synchronously, so the blob is on disk before the caller goes on.
        mSharedPreferences.edit().putString(KEY_STORAGE, encoded).commit();

    }
    public String getSSOToken() {
        return mSecureMap.get(LocalStorage.KEY_SSO_TOKEN);
    }
    public void setSSOToken(String ssoToken) {
        setSecureValue(KEY_SSO_TOKEN, ssoToken);
    }

    public void setAuthToken(String authToken) {
        setSecureValue(KEY_AUTH_TOKEN, authToken);
    }

    /**
     * Returns an empty string when no token is stored. Use hasAuthToken to tell an absent token
     * from a stored one.
     */
    public String getAuthToken() {
        String authToken = mSecureMap.get(KEY_AUTH_TOKEN);
        if (null == authToken) {
            authToken = "";
        }
        return authToken;
    }
    public boolean hasAuthToken() {
        String ret = mSecureMap.get(KEY_AUTH_TOKEN);
        return ret != null;
    }
    /**
     * Returns 0 when nothing is stored or when the text does not parse. Long.decode also accepts
     * hex and octal forms, although setKeyLastSuccessRequest stores plain decimal.
     */
    public long getLastSuccessRequest() {
        String lastSuccessRequest = mSecureMap.get(KEY_LAST_SUCCESS_REQUEST);

        long res = 0 ;
        if(CommonUtil.isEmpty(lastSuccessRequest)){
            return res;
        }
        try {
            res = Long.decode(lastSuccessRequest);
        } catch (NumberFormatException e) {
            L.e(TAG, e);
        }
        return res;
    }
    /**
     * Rounds the current time down to a whole minute in milliseconds. For example, 125,999 ms
     * gives nowMinute 2, which is stored as 120,000.
     */
    public void setKeyLastSuccessRequest() {
        long now = System.currentTimeMillis();
        long nowMinute = now / 1000 / 60;
        now = nowMinute * 60 * 1000;
        setSecureValue(KEY_LAST_SUCCESS_REQUEST, String.valueOf(now));
    }
    /**
     * Each identity has its own key, the timeout prefix plus the identity ID. With ID "42" the key
     * is the prefix followed by 42. An absent or unparseable value gives 0.
     */
    public long getIdentityTimeOut(String identityID) {
        String key = KEY_IDENTITY_TIME_OUT + identityID;
        String timeOut;
        long ret = 0;
        if(mSecureMap.containsKey(key)){
            timeOut = mSecureMap.get(key);
            try {
               ret = Long.decode(timeOut);
            } catch (NumberFormatException e) {
               L.e(TAG, e);
            }

        }
        return ret;
    }

    /**
     * Updates only the in-memory map and does not call saveSecureMap. The value reaches disk with
     * the next save triggered by any secure setter or a direct saveSecureMap call.
     */
    public void setIdentityTimeOut(String identityID, long timeout) {
        String oldValue = "";
        String newValue = String.valueOf(timeout);
        String key =   KEY_IDENTITY_TIME_OUT + identityID;
        if(mSecureMap.containsKey(key)){
            oldValue = mSecureMap.get(key);
        }
        if (newValue.equals(oldValue))
            return;

        mSecureMap.put(key, newValue);
    }

    public void setPin(String pin) {
        setSecureValue(KEY_PIN, pin);
    }

    public String getPin() {
      String pin = mSecureMap.get(KEY_PIN);
       if (null == pin) {
           pin = "";
       }
       return pin;
    }

    public void setPinFingerPrint(String pin) {
        setSecureValue(KEY_FINGERPRINT_PIN, pin);
    }

    public String getPinFingerPrint() {
        String pin = mSecureMap.get(KEY_FINGERPRINT_PIN);
        if (null == pin) {
            pin = "";
        }
        return pin;
    }

    public void setCurrentLocation(String currentLocation) {
        mSharedPreferences.edit().putString(KEY_CURRENT_LOCATION, currentLocation).commit();
    }

    public String getCurrentLocation() {
        // Defaults to "/" when no location has been saved.
        return mSharedPreferences.getString(KEY_CURRENT_LOCATION, "/");
    }


    public void setCurrentFileId(String currentFileId) {
        mSharedPreferences.edit().putString(KEY_CURRENT_FILE_ID, currentFileId).commit();
    }

    /**
     * Without an active cloud provider that has a root file ID, returns an empty string even if an
     * ID was saved. Otherwise returns the saved ID, falling back to the provider's root file ID.
     */
    public String getCurrentFileId() {
        String defaultFileId = "";
        if(CloudProviderFactory.getActiveCloudProvider() != null && CloudProviderFactory.getActiveCloudProvider().getRootFileId() != null) {
            defaultFileId = CloudProviderFactory.getActiveCloudProvider().getRootFileId();
            return mSharedPreferences.getString(KEY_CURRENT_FILE_ID, defaultFileId);
        }
        else {
            return defaultFileId;
        }
    }

    public void setPersonalIdentity(String tokenValue) {
        mSharedPreferences.edit().putString(KEY_PERSONAL_IDENTITY, tokenValue).commit();
    }

    public String getPersonalIdentity() {

        return mSharedPreferences.getString(KEY_PERSONAL_IDENTITY, null);
    }
    public void setOfflinesView(boolean v) {
        mSharedPreferences.edit().putBoolean(KEY_OFFLINES_VIEW, v).commit();
    }
    public void setEmail(String email) {
        mSharedPreferences .edit().putString(KEY_EMAIL, email).commit();
    }

    public String getEmail() {
      return mSharedPreferences.getString(KEY_EMAIL,"");
    }

    public void setSSOProvider(String name) {
        mSharedPreferences .edit().putString(KEY_SSO_PROVIDER, name).commit();
    }
    public String getSSOProvider() {
        return mSharedPreferences.getString(KEY_SSO_PROVIDER,"");
    }

    public boolean keepDeviceAwake() {
        //Return true below Android 8.0 by default, false for Android 8.0+
        boolean defaultOnNewVersions = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        // A value stored through setDeviceAwake overrides the version-based default.
        return mSharedPreferences .getBoolean(KEY_DEVICE_AWAKE, defaultOnNewVersions);
    }

    public void setDeviceAwake(boolean value) {
        mSharedPreferences .edit().putBoolean(KEY_DEVICE_AWAKE, value).commit();
    }
    public void setAccountName(String accountName) {
        if(accountName != null)
            L.d(TAG, "AccountName :" + accountName);
        else
            L.d(TAG, "AccountName is null");
        mSharedPreferences .edit().putString(KEY_ACCOUNT_NAME, accountName).commit();
    }
    public String getAccountName() {
        if(mSharedPreferences.contains(KEY_ACCOUNT_NAME))
            L.d(TAG, "AccountName is available");
        else
            L.d(TAG, "AccountName is NOT available");
        return mSharedPreferences.getString(KEY_ACCOUNT_NAME,"");
    }
    public void setComputerName(String computerName) {
        mSharedPreferences .edit().putString(KEY_COMPUTER_NAME, computerName).commit();
    }
    public String getComputerName() {
        return mSharedPreferences.getString(KEY_COMPUTER_NAME,"");
    }

    public String getKeystorePath() {
        return mSharedPreferences.getString(KEY_KEYSTORE_PATH, null);
    }

    public void setKeystorePath(String keystorePath) {
        mSharedPreferences.edit().putString(KEY_KEYSTORE_PATH, keystorePath).commit();
    }

    public long getPinTime() {
        return mSharedPreferences.getLong(KEY_PIN_TIME, 0);
    }

    public void setPinTime(long time) {
        mSharedPreferences.edit().putLong(KEY_PIN_TIME, time).commit();
    }

    public int getPinFailedAttempts() {
        return mSharedPreferences.getInt(KEY_FAILED_ATTEMPTS, 0);
    }

    public void setPinFailedAttempts(int tempts) {
        mSharedPreferences.edit().putInt(KEY_FAILED_ATTEMPTS, tempts).commit();
    }

    public String getDeviceId() {
        return mSharedPreferences.getString(KEY_DEVICE_ID, null);
    }

    public void setDeviceID(String deviceId) {
        mSharedPreferences.edit().putString(KEY_DEVICE_ID, deviceId).commit();
    }
    public boolean isPinEnabled() {
        return mSharedPreferences.getBoolean(KEY_PIN_ENABLED, false);
    }

    public void setPinEnabled(boolean enabled) {
        mSharedPreferences.edit().putBoolean(KEY_PIN_ENABLED, enabled).commit();
    }

    public boolean isFingerPrintEnabled() {
        return mSharedPreferences.getBoolean(KEY_FINGERPRINT_IS_SET, false);
    }

    public void setFingerPrintEnabled(boolean enabled) {
        mSharedPreferences.edit().putBoolean(KEY_FINGERPRINT_IS_SET, enabled).commit();
    }
    public boolean isFingerPrintForLoginEnabled() {
        return mSharedPreferences.getBoolean(KEY_FINGERPRINT_FOR_LOGIN_IS_SET, false);
    }
    public void setFingerPrintForLoginEnabled(boolean enabled) {
        mSharedPreferences.edit().putBoolean(KEY_FINGERPRINT_FOR_LOGIN_IS_SET, enabled).commit();
    }
    public void setPasswordFingerPrint(String password) {
        setSecureValue(KEY_FINGERPRINT_PASSWORD, password);
    }
    public String getPasswordFingerPrint() {
        String pass = mSecureMap.get(KEY_FINGERPRINT_PASSWORD);
        if (null == pass) {
            pass = "";
        }
        return pass;
    }

    public boolean isRecentItemsEnabled() {
        // Recent items are on by default, with a default limit of 20 in getRecentItemsLimit.
        return mSharedPreferences.getBoolean(KEY_RECENTITEMS_IS_SET, true);
    }
    public void setRecentItemsEnabled(boolean enabled) {
        mSharedPreferences.edit().putBoolean(KEY_RECENTITEMS_IS_SET, enabled).commit();
    }

    public int getRecentItemsLimit() {
        return mSharedPreferences.getInt(KEY_RECENTITEMS_LIMIT, 20);
    }
    public void setRecentItemsLimit(int limitValue) {
        mSharedPreferences.edit().putInt(KEY_RECENTITEMS_LIMIT, limitValue).commit();
    }

    public SecureViewStatus getSecureViewStatus() {
        // When nothing is stored, the raw value 2 is passed to SecureViewStatus.fromInteger.
        // setSecureViewStatus stores the enum's returnValue, so the two must stay in step.
        int secureViewStatus = mSharedPreferences.getInt(KEY_SECURE_VIEW_STATUS, 2);
        return SecureViewStatus.fromInteger(secureViewStatus);
    }
    public void setSecureViewStatus(SecureViewStatus sStatus) {
        mSharedPreferences.edit().putInt(KEY_SECURE_VIEW_STATUS, sStatus.returnValue()).commit();
    }

    public boolean isUnlinkAfter5Fails() {
        return  mSharedPreferences.getBoolean(KEY_PIN_UNLINK, false);
    }

    public void setUnlinkAfter5Fails(boolean unlinkAfter5Fails) {
        mSharedPreferences.edit().putBoolean(KEY_PIN_UNLINK, unlinkAfter5Fails).commit();
    }
    public boolean isShowMeEnabled() {
        return  mSharedPreferences.getBoolean(KEY_SHOW_SHARE_ME, true);
    }
    public void setShowShareMe(boolean value) {
        mSharedPreferences.edit().putBoolean(KEY_SHOW_SHARE_ME, value).commit();
    }

    public String getTopSensitiveFileIDs() {
        return mSharedPreferences.getString(KEY_TOP_SENSITIVE_FILE_IDS, "");
    }

    public void setTopSensitiveFileIDs(String fileIDs) {
        mSharedPreferences.edit().putString(KEY_TOP_SENSITIVE_FILE_IDS, fileIDs).commit();
    }

    public void setTokens(JSONArray tokens) {
        mSharedPreferences.edit().putString(KEY_SERVER_TOKEN, tokens.toString()).commit();
    }
    /**
     * Returns null both when nothing is stored and when the stored text is not a valid JSON array.
     */
    public JSONArray getTokens() {
        String tokens = mSharedPreferences.getString(KEY_SERVER_TOKEN, "");
        if (tokens.length() == 0) {
            return null;
        }
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(tokens);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }
    public void setUrl(String url) {
        mSharedPreferences.edit().putString(KEY_URL, url).commit();
    }
    public String getUrl() {
        // WSConfig.BASE is the default. The null branch runs only when no URL was stored and BASE
        // itself is null. In that case a fixed host string is written into both WSConfig.BASE and
        // the preferences, so later calls take the normal path.
        String url = mSharedPreferences.getString(KEY_URL, WSConfig.BASE);
        if(url == null){
            WSConfig.BASE =  "https://www.storage-host.example/";
            mSharedPreferences.edit().putString(KEY_URL, WSConfig.BASE).commit();
           return "https://www.storage-host.example/";
        }
        return url;
    }

    /**
     * Prefers the identity chosen in settings and falls back to the personal identity. A
     * comma-separated value such as "a,b" is reduced to "b" and written back, so the next call
     * reads "b" directly. Returns an empty string when neither is set.
     */
    public String getCurrentIdentityID() {
        String currentIdentity = mSharedPreferences.getString(KEY_SETTINGS_IDENTITY,null);
        if(CommonUtil.isEmpty(currentIdentity)){
            currentIdentity = getPersonalIdentity();
        }
        if(currentIdentity != null) {
            // a comma separated value keeps the identity ID as its second part
            String[] split = currentIdentity.split(",");
            if (split.length >= 2) {
                setCurrentIdentity(split[1]);
                currentIdentity = split[1];
            }
        }
        else {
            currentIdentity = "";
        }
        return currentIdentity;
    }

    public void setCurrentIdentity(String identityID) {
        mSharedPreferences.edit().putString(KEY_SETTINGS_IDENTITY, identityID).commit();
    }

    /**
     * Wipes the in-memory secure map and every preference, including the encrypted blob. A later
     * loadSecure therefore returns false until new values are saved.
     */
    public void unlink(){
        mSecureMap.clear();
        mSharedPreferences.edit().clear().commit();
    }

    public void setBool(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).commit();
    }

    public boolean getBool(String key, boolean defValue) {
        return mSharedPreferences.getBoolean(key, defValue);
    }

    public void setString(String key, String value) {
        mSharedPreferences.edit().putString(key, value).commit();
    }

    /**
     * Returns an empty string for absent keys.
     */
    public String getString(String key) {
        return mSharedPreferences.getString(key, "");
    }

    /**
     *  cloud providers can be get and set as JSON in settings
     */
    
    public int cloudProvidersSize() {
    	// Returns 0 if the stored providers text is not a valid JSON array.
    	try {
	    	String arr = mSecureMap.get(CLOUD_PROVIDERS);
	        if(CommonUtil.isEmpty(arr)) {
	        	 // createProvidersStore puts "[]" into the map before saving, and "[]" is not
	        	 // empty. The recursive call therefore ends on the next pass even if the encrypted
	        	 // save fails.
	        	 createProvidersStore();
	        	 return cloudProvidersSize();
	        } else {
	        	JSONArray cloudProviders = new JSONArray(arr);
	        	return cloudProviders.length();
	        }
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    	return 0;
    }
    
    /**
     * Returns a newly parsed array, so editing it does not change the store until a setter saves
     * it back.
     */
    public JSONArray getCloudProviders() throws JSONException {
    	String arr = mSecureMap.get(CLOUD_PROVIDERS);
        if(CommonUtil.isEmpty(arr)) {
        	createProvidersStore();
        	return getCloudProviders();
        }
        return new JSONArray(arr);
    }
    
    private JSONArray getCloudProvidersStore() throws JSONException {
    	String arr = mSecureMap.get(CLOUD_PROVIDERS);
        if(CommonUtil.isEmpty(arr)) {
        	createProvidersStore();
        	return getCloudProvidersStore();
        }
        return new JSONArray(arr);
    }

    private synchronized void createProvidersStore() throws JSONException {
    	JSONArray cloudProviders = new JSONArray();
    	setSecureValue(CLOUD_PROVIDERS, cloudProviders.toString());
    }
    
    /**
     * A provider matches an entry when type is equal ignoring case and account_id is equal
     * exactly. On a match, the stored is_active flag is copied onto the incoming object before it
     * replaces the entry, so an update never changes which provider is active. Returns false when
     * an entry was replaced and true when one was appended. JSON errors, including a missing type
     * or account_id, are rethrown unchecked.
     */
    public synchronized boolean saveOrUpdateCloudProvider(JSONObject cloudProvider) {
    	try {
	    	JSONArray cloudProviders = getCloudProvidersStore();
            for(int i=0; i<cloudProviders.length(); i++){
            	JSONObject jsonObject = cloudProviders.getJSONObject(i);
            	if(jsonObject.getString("type").equalsIgnoreCase(cloudProvider.getString("type"))
            			&& jsonObject.getString("account_id").equals(cloudProvider.getString("account_id"))  ){
            		if(jsonObject.has("is_active"))
            			cloudProvider.put("is_active", jsonObject.getBoolean("is_active"));
            		cloudProviders.put(i, cloudProvider);
            		setSecureValue(CLOUD_PROVIDERS, cloudProviders.toString());
            		return false;//replaced
            	}
            }
            cloudProviders.put(cloudProvider);
            setSecureValue(CLOUD_PROVIDERS, cloudProviders.toString());
	    	return true; //added
    	} catch (JSONException e) {
			throw new RuntimeException(e);
		}
    }

    /**
     * Collects the display names of stored providers of the same type, compared ignoring case. It
     * passes them with the provider's own display name to Utils.getUniqueName, whose result is
     * returned.
     */
    public String getCorrectNameVariant(CloudProvider cloudProvider) {
        String nameCandidate = cloudProvider.getDisplayName();
        String providerType = cloudProvider.getCloudProviderType().name();
        List<String> names = new ArrayList<>();
        try {
            JSONArray cloudProviders = getCloudProvidersStore();
            for (int j = 0;j < cloudProviders.length();j++) {
                JSONObject jsonObject = cloudProviders.getJSONObject(j);
                String currType = jsonObject.getString("type");
                if (currType.equalsIgnoreCase(providerType)) {
                    String currName = parseDisplayName(jsonObject);
                    names.add(currName);
                }
            }
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return Utils.getUniqueName(names, nameCandidate);
    }

    /**
     * Prefers the Base64 form of the display name, decoded with flags 0 and the platform default
     * charset. When that field is absent or empty it falls back to the plain display name, and
     * throws JSONException if that field is missing too.
     */
    public static String parseDisplayName(JSONObject dump) throws JSONException {
        String ret = null;
        String encodedDisplayName = dump.optString(KEY_DISPLAY_NAME_BASE64);
        if (!TextUtils.isEmpty(encodedDisplayName)) {
            byte[] bytes = Base64.decode(encodedDisplayName, 0);
            ret = new String(bytes);
        }
        if (ret == null) {
            ret = dump.getString(KEY_DISPLAY_NAME);
        }
        return ret;
    }

    /**
     * Here account_id is compared ignoring case. If several entries match, the index is
     * overwritten each time, so only the last match is removed. When nothing matches, nothing is
     * saved.
     */
    public synchronized void removeCloudProvider(JSONObject cloudProvider){
    	try {
	    	JSONArray cloudProviders = getCloudProvidersStore();
	    	int removeIndx = -1;
	        for(int i=0; i<cloudProviders.length(); i++){
	        	JSONObject jsonObject = cloudProviders.getJSONObject(i);
	        	if(jsonObject.getString("type").equalsIgnoreCase(cloudProvider.getString("type"))
	        			&& jsonObject.getString("account_id").equalsIgnoreCase(cloudProvider.getString("account_id"))  ){
	        		removeIndx = i;
	        	}
	        }
	        if(removeIndx > -1)
	        	setSecureValue(CLOUD_PROVIDERS, removeItem(cloudProviders, removeIndx).toString());
    	} catch (JSONException e) {
    		e.printStackTrace();
			throw new RuntimeException(e);
		}
    }
    
    /**
     * Builds a new array without the element at index, since the array is rebuilt rather than
     * edited in place. If reading an element fails, the original array is returned unchanged.
     */
    private JSONArray removeItem(JSONArray data, int index) {
        try {
            JSONArray returnData = new JSONArray();
            for (int i = 0, len = data.length(); i < len; i++)
            {
                if(i != index)
                    returnData.put(data.get(i));
            }
            data = returnData;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
    
    /**
     * Returns the first entry that has an is_active key, whatever its value. Returns null when the
     * list is empty or no entry has the key.
     */
    public synchronized JSONObject getActiveCloudProvider() throws JSONException {
        if (cloudProvidersSize() > 0) {
        	JSONArray cloudProviders = getCloudProviders();
        	for(int i=0; i<cloudProviders.length(); i++) {
        		if(cloudProviders.getJSONObject(i).has("is_active")) {
        			return cloudProviders.getJSONObject(i);
        		}
        	}
        }
        return null;
    }
    
    /**
     * Sets is_active to true on every entry matching the given type and account_id, both ignoring
     * case, and removes the key from all others. This keeps the key-presence check in
     * getActiveCloudProvider working. The whole list is saved once after the loop.
     */
    public synchronized void setActiveCloudProvider(JSONObject activeCloudProvider) throws JSONException {
    	JSONArray cloudProviders = getCloudProvidersStore();
        for(int i=0; i<cloudProviders.length(); i++){
        	JSONObject jsonObject = cloudProviders.getJSONObject(i);
        	if(jsonObject.getString("type").equalsIgnoreCase(activeCloudProvider.getString("type"))
        			&& jsonObject.getString("account_id").equalsIgnoreCase(activeCloudProvider.getString("account_id"))  ){
        		jsonObject.put("is_active",true);
        	} else {
        		jsonObject.remove("is_active");
        	}
        }
        setSecureValue(CLOUD_PROVIDERS, cloudProviders.toString());
    }
    public void setAuditServerUrl(String auditServerUrl) {
        setSecureValue(KEY_AUDIT_SERVER_URL,auditServerUrl);
    }
    /**
     * Returns null, not an empty string, when no audit URL has been stored.
     */
    public String getAuditServerUrl() {
        return  mSecureMap.get(KEY_AUDIT_SERVER_URL);
    }

}
