package com.vallavio.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.provider.NccContent;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

/**
 * Cache of folder policies ("nCryptedBox" files) in the FolderPolicy table. A row is keyed by
 * provider type, account id and the folder's file id, which is stored in the path column (this is
 * how CloudFile.findPolicyOwnerFolder looks rows up).
 */
public class DaoNCryptedBox {

    private static final String TAG = "DaoNCryptedBox";

    private static DaoNCryptedBox instance;

    private final ContentResolver mResolver;

    private DaoNCryptedBox(Context context) {
        mResolver = context.getApplicationContext().getContentResolver();
    }

    synchronized public static DaoNCryptedBox getInstance(Context context) {
        if (instance == null) {
            instance = new DaoNCryptedBox(context);
        }
        return instance;
    }

    /**
     * Stores the folder's current policy, replacing the row kept for the same folder. A folder
     * without policy text has nothing to store and is left as it is.
     */
    public synchronized void savePolicy(CloudFile folder) {
        CloudProvider provider = CloudProviderFactory.getCloudProvider(folder);
        if (provider == null || provider.getCloudProviderType() == null) {
            return;
        }
        Properties properties = folder.getProperties();
        String policy = properties.getPolicy();
        if (CommonUtil.isEmpty(policy)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(NccContent.FolderPolicy.Columns.PROVIDER_TYPE.getName(), provider.getCloudProviderType().name());
        values.put(NccContent.FolderPolicy.Columns.ACCOUNT_ID.getName(), provider.getAccountId());
        values.put(NccContent.FolderPolicy.Columns.PATH.getName(), folder.getFileId());
        values.put(NccContent.FolderPolicy.Columns.REVISION.getName(), folder.getHash());
        values.put(NccContent.FolderPolicy.Columns.CONTENT.getName(), policy);
        values.put(NccContent.FolderPolicy.Columns.IS_ORGANIZATION.getName(), properties.isOrganization() ? 1 : 0);
        values.put(NccContent.FolderPolicy.Columns.SECURITY_LEVEL.getName(), properties.getSecurityLevel().ordinal());
        values.put(NccContent.FolderPolicy.Columns.SENSITIVITY.getName(), properties.getSensetivity().ordinal());

        String where = NccContent.FolderPolicy.Columns.PROVIDER_TYPE.getName() + " = ?";
        where += " and " + NccContent.FolderPolicy.Columns.ACCOUNT_ID.getName() + " = ?";
        where += " and " + NccContent.FolderPolicy.Columns.PATH.getName() + " == ?";
        String[] args = new String[]{provider.getCloudProviderType().name(), provider.getAccountId(), folder.getFileId()};

        int count = mResolver.update(NccContent.FolderPolicy.CONTENT_URI, values, where, args);
        if (count <= 0) {
            mResolver.insert(NccContent.FolderPolicy.CONTENT_URI, values);
            L.d(TAG, "policy stored for " + folder.getFileId());
        }
    }

    /**
     * Removes the rows of the folder at this path and of every folder below it, the way
     * BaseOperation clears the privacy of the same folder tree. Paths are compared ignoring case.
     */
    public synchronized void remove(String path, CloudProvider provider) {
        if (path == null || provider == null || provider.getCloudProviderType() == null) {
            return;
        }
        String column = "lower(" + NccContent.FolderPolicy.Columns.PATH.getName() + ")";
        String where = "( " + column + " = ? or " + column + "||'/' like ?||'/%' escape '\\' )";
        where += " and " + NccContent.FolderPolicy.Columns.PROVIDER_TYPE.getName() + " = ?";
        where += " and " + NccContent.FolderPolicy.Columns.ACCOUNT_ID.getName() + " = ?";
        String lowerPath = path.toLowerCase();
        String likePath = lowerPath.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        String[] args = new String[]{lowerPath, likePath, provider.getCloudProviderType().name(), provider.getAccountId()};
        mResolver.delete(NccContent.FolderPolicy.CONTENT_URI, where, args);
    }

    /**
     * Removes only the row of the folder with exactly this file id.
     */
    public synchronized void removeByFileId(String fileId, CloudProvider provider) {
        if (fileId == null || provider == null || provider.getCloudProviderType() == null) {
            return;
        }
        String where = NccContent.FolderPolicy.Columns.PROVIDER_TYPE.getName() + " = ?";
        where += " and " + NccContent.FolderPolicy.Columns.ACCOUNT_ID.getName() + " = ?";
        where += " and " + NccContent.FolderPolicy.Columns.PATH.getName() + " == ?";
        String[] args = new String[]{provider.getCloudProviderType().name(), provider.getAccountId(), fileId};
        mResolver.delete(NccContent.FolderPolicy.CONTENT_URI, where, args);
    }
}
