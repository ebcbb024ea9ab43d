package com.vallavio.cloudprovider;

import android.content.Context;
import android.text.TextUtils;

import com.vallavio.cloudprovider.box.BoxCloudProvider;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.cloudprovider.googledrive.GoogleDriveCloudProvider;
import com.vallavio.cloudprovider.onedrive.OneDriveCloudProvider;
import com.vallavio.cloudprovider.shared.myshares.MySharesCloudProvider;
import com.vallavio.cloudprovider.shared.sharedwithme.SharedWthMeCloudProvider;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.L;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The linked accounts and the app's per-provider settings.
 *
 * The accounts live in LocalStorage's secure "cloud_providers" entry: a JSON array of provider
 * dumps, the active one marked with "is_active". Every read goes back to that entry, so a wipe of
 * the storage is seen at once. Instances are kept per type and account id, so callers get the same
 * object each time and its in-memory state (tokens, services) survives.
 */
public class CloudProviderFactory {

    private static final String TAG = CloudProviderFactory.class.getSimpleName();

    private static JSONObject config;

    private static final Map<String, CloudProvider> instances = new HashMap<>();

    private CloudProviderFactory() {
    }

    /**
     * Builds the app's client ids and secrets per provider, keyed by CloudProviderType name. The
     * Dropbox key must match the "db-<key>" scheme of the Dropbox AuthActivity in the manifest, and
     * the Google redirect uses the application id as its scheme, as AppAuth's
     * RedirectUriReceiverActivity expects.
     */
    public static synchronized void setConfig(Context context) {
        try {
            JSONObject cfg = new JSONObject();

            JSONObject dropbox = new JSONObject();
            dropbox.put("CONFIG_APP_KEY", "vallavio");
            dropbox.put("CONFIG_APP_SECRET", "vallavio-dropbox-secret");
            cfg.put(CloudProviderType.DROPBOX.name(), dropbox);

            JSONObject box = new JSONObject();
            box.put("CONFIG_CLIENT_ID", "vallavio-box");
            box.put("CONFIG_CLIENT_SECRET", "vallavio-box-secret");
            cfg.put(CloudProviderType.BOX.name(), box);

            JSONObject google = new JSONObject();
            google.put("CONFIG_CLIENT_ID", "vallavio-google");
            google.put("CONFIG_CLIENT_SECRET", "vallavio-google-secret");
            google.put("CONFIG_REDIRECT_URI", context.getPackageName() + ":/oauth2redirect");
            cfg.put(CloudProviderType.GOOGLE_DRIVE.name(), google);
            cfg.put(CloudProviderType.GOOGLE_TEAMDRIVE.name(), google);

            JSONObject oneDrive = new JSONObject();
            oneDrive.put("ONE_DRIVE_BUSINESS_CLIENT_ID", "vallavio-onedrive");
            oneDrive.put("ONE_DRIVE_BUSINESS_CLIENT_SECRET", "vallavio-onedrive-secret");
            cfg.put(CloudProviderType.ONEDRIVE.name(), oneDrive);

            config = cfg;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject getConfig() {
        if (config == null) {
            throw new IllegalStateException("setConfig has not run");
        }
        return config;
    }

    private static JSONObject configFor(CloudProviderType type) {
        try {
            return getConfig().getJSONObject(type.name());
        } catch (JSONException e) {
            throw new IllegalStateException("No config for " + type.name(), e);
        }
    }

    /**
     * A new, unlinked provider of the given type.
     */
    public static CloudProvider createCloudProvider(CloudProviderType type) {
        switch (type) {
            case DROPBOX:
                return new DropboxCloudProvider(type, configFor(type));
            case BOX: {
                JSONObject box = configFor(type);
                return new BoxCloudProvider(box.optString("CONFIG_CLIENT_ID"), box.optString("CONFIG_CLIENT_SECRET"));
            }
            case GOOGLE_DRIVE:
            case GOOGLE_TEAMDRIVE:
                return new GoogleDriveCloudProvider(type, configFor(type));
            case ONEDRIVE: {
                JSONObject oneDrive = configFor(type);
                return new OneDriveCloudProvider(oneDrive.optString("ONE_DRIVE_BUSINESS_CLIENT_ID"), oneDrive.optString("ONE_DRIVE_BUSINESS_CLIENT_SECRET"));
            }
            case MYSHARES:
                return new MySharesCloudProvider();
            case SHAREDWITHME:
                return new SharedWthMeCloudProvider();
            default:
                throw new IllegalArgumentException("Unknown provider type " + type);
        }
    }

    private static String key(String type, String accountId) {
        return type.toUpperCase() + "/" + accountId;
    }

    private static String key(CloudProvider provider) {
        return key(provider.getCloudProviderType().name(), provider.getAccountId());
    }

    /**
     * The stored dumps, or an IllegalStateException when the store cannot be read (for example
     * before LocalStorage has been set up).
     */
    private static JSONArray storedProviders() {
        LocalStorage storage = LocalStorage.getInstance();
        if (storage == null) {
            throw new IllegalStateException("LocalStorage is not initialized");
        }
        try {
            return storage.getCloudProviders();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The instance for one stored dump, restoring it on first use.
     */
    private static CloudProvider fromDump(JSONObject dump) throws JSONException {
        String type = dump.getString("type");
        String accountId = dump.getString("account_id");
        String key = key(type, accountId);
        CloudProvider provider = instances.get(key);
        if (provider == null) {
            provider = createCloudProvider(CloudProviderType.valueOf(type.toUpperCase()));
            provider.restore(dump);
            instances.put(key, provider);
        }
        return provider;
    }

    /**
     * All linked providers in the order they were added.
     */
    public static synchronized Set<CloudProvider> getMyCloudProviders() {
        JSONArray stored = storedProviders();
        Set<CloudProvider> providers = new LinkedHashSet<>();
        Set<String> keys = new LinkedHashSet<>();
        for (int i = 0; i < stored.length(); i++) {
            try {
                CloudProvider provider = fromDump(stored.getJSONObject(i));
                providers.add(provider);
                keys.add(key(provider));
            } catch (JSONException | IllegalArgumentException e) {
                L.e(TAG, e);
            }
        }
        // Instances whose entry has gone (unlinked or wiped) are dropped.
        instances.keySet().retainAll(keys);
        return providers;
    }

    public static int myCloudProvidersSize() {
        LocalStorage storage = LocalStorage.getInstance();
        return storage == null ? 0 : storage.cloudProvidersSize();
    }

    /**
     * The linked provider holding this account id, whatever its type, or null.
     */
    public static synchronized CloudProvider getCloudProvider(String accountId) {
        if (accountId == null) {
            return null;
        }
        for (CloudProvider provider : getMyCloudProviders()) {
            if (accountId.equals(provider.getAccountId())) {
                return provider;
            }
        }
        return null;
    }

    /**
     * The linked provider of this type and account, or null. The type may be given as the enum
     * name in any case ("GOOGLE_DRIVE", "google_drive") or as the type's title ("My Shares").
     */
    public static synchronized CloudProvider getCloudProvider(String type, String accountId) {
        if (type == null || accountId == null) {
            return null;
        }
        for (CloudProvider provider : getMyCloudProviders()) {
            CloudProviderType providerType = provider.getCloudProviderType();
            boolean sameType = providerType.name().equalsIgnoreCase(type) || providerType.getTitle().equals(type);
            if (sameType && accountId.equals(provider.getAccountId())) {
                return provider;
            }
        }
        return null;
    }

    /**
     * The provider the file belongs to, or null when that account is not linked.
     */
    public static CloudProvider getCloudProvider(CloudFile cloudFile) {
        if (cloudFile == null) {
            return null;
        }
        return getCloudProvider(cloudFile.getProviderType(), cloudFile.getAccountId());
    }

    public static synchronized CloudProvider getActiveCloudProvider() {
        LocalStorage storage = LocalStorage.getInstance();
        if (storage == null) {
            return null;
        }
        try {
            JSONObject active = storage.getActiveCloudProvider();
            if (active == null) {
                return null;
            }
            return getCloudProvider(active.getString("type"), active.getString("account_id"));
        } catch (JSONException | IllegalStateException e) {
            L.e(TAG, e);
            return null;
        }
    }

    /**
     * Marks the provider active in the store. It must already be linked; null clears nothing.
     */
    public static synchronized void setActiveCloudProvider(CloudProvider provider) {
        if (provider == null) {
            return;
        }
        try {
            LocalStorage.getInstance().setActiveCloudProvider(identity(provider));
        } catch (JSONException e) {
            L.e(TAG, e);
        }
    }

    /**
     * Stores the provider's dump (replacing an entry of the same type and account) and makes this
     * instance the one handed out for it.
     */
    public static synchronized void addMyCloudProvider(CloudProvider provider) {
        LocalStorage.getInstance().saveOrUpdateCloudProvider(provider.dump());
        instances.put(key(provider), provider);
    }

    public static synchronized void updateMyCloudProvider(CloudProvider provider) {
        addMyCloudProvider(provider);
    }

    public static synchronized void removeMyCloudProvider(CloudProvider provider) {
        try {
            LocalStorage.getInstance().removeCloudProvider(identity(provider));
        } catch (JSONException e) {
            L.e(TAG, e);
        }
        instances.remove(key(provider));
    }

    /**
     * True when an account like this one is linked: same type and, once the provider knows its
     * account id, the same account. A provider that has not signed in yet (the share providers
     * before onLinkSuccessful) matches any linked account of its type.
     */
    public static synchronized boolean isCloudProviderLinked(CloudProvider provider) {
        for (CloudProvider linked : getMyCloudProviders()) {
            if (linked.getCloudProviderType() == provider.getCloudProviderType()
                    && (TextUtils.isEmpty(provider.getAccountId()) || provider.getAccountId().equals(linked.getAccountId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The two keys LocalStorage matches stored entries on.
     */
    private static JSONObject identity(CloudProvider provider) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", provider.getCloudProviderType().toString());
        json.put("account_id", provider.getAccountId() == null ? "" : provider.getAccountId());
        return json;
    }
}
