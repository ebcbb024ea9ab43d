/*
 * Models one cloud-storage entry, file or folder, that moves between rows of the CloudStorage
 * content table (toContentValues and the Cursor constructor) and Android parcels (writeToParcel
 * and the Parcel constructor), whose write and read orders must stay in step. It also drives the
 * file workflows through the DataDroid RequestManager: upload, download, decryption and fetching a
 * file comment. An upload runs a prepare request, then on a worker thread may enforce a policy on
 * the parent folder, fetch keys, encrypt, check for a revision conflict and upload. The completion
 * and error callbacks of uploads broadcast "file_is_uploaded" and report to a
 * CloudFileRequestListener tagged with uploadIdx. Policy lookups climb the parent chain through
 * the content provider, either by path prefix or by parent id. The public isUploadCanceled flag is
 * shared between the caller and these worker threads and is checked before each stage.
 */
package com.vallavio.cloudprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.cloudprovider.shared.ShareFile;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoFolderOperation;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationPolicy;
import com.vallavio.dao.OrganizationPolicyEngineImpl;
import com.vallavio.dao.OrganizationPolicyManager;
import com.vallavio.dao.OrganizationPolicyManagerImpl;
import com.vallavio.dao.OrganizationPolicyParserImpl;
import com.vallavio.dao.OrganizationRule;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.CloudFolderOperation;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.vallavio.EncryptOperation;
import com.vallavio.operation.vallavio.FolderPolicyOperation;
import com.vallavio.operation.vallavio.GetKeyOperation;
import com.vallavio.operation.vallavio.KeysFromPolicyOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;
import com.vallavio.util.Root;

import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CloudFile implements Parcelable {

    /**
     * One millisecond before the epoch, in UTC. Every constructor starts lastModified at this
     * value, so it marks a time that was never filled in from a cursor or parcel.
     */
    public static final DateTime DATE_TIME_IGNORE = new DateTime(-1, DateTimeZone.UTC);
    private static final String TAG = CloudFile.class.getSimpleName();
    private long mId;
    private long mParentId;
    private boolean mIsDirectory; //stands for directory or file
    private File mFile; // full path in the cloud+file name or just file name depending from context
    private boolean mNCryptedBox; // file in not protected but in the NCrypted box or file itself is NCrypted
    private String mHash;
    /**
     * Stays null unless setChildren is called or the object is rebuilt from a parcel, which always
     * creates a list.
     */
    private List<CloudFile> mChildren;
    private String providerType;
    private String accountId;

    /**
     * Filled from the security columns by extractPropertyInformation and written back by
     * savePropertyInfo. A setProperties(null) call is tolerated because getProperties recreates
     * the object lazily.
     */
    private Properties mProperties = new Properties();
    /**
     * Compared with mHash in isLocalRevisionLatest. uploadFile also uses it as the hash when no
     * hash is set.
     */
    private String localRevision;
    public String offlineRevision;
    private long mSize;
    public boolean shared = false;
    /**
     * The provider-side id. It keys the FolderPolicy lookups in findPolicyOwnerFolder, the parent
     * lookups and the upload target, and toContentValues lowercases it, so it must be non-null
     * before a row is built.
     */
    private String fileId;
    private String name;
    private DateTime lastModified;
    public boolean sharedLocked = false;
    public boolean isFolderOffline = false;
    /**
     * Stored as the int from returnValue() and restored through SyncState.create, both in the
     * database and in parcels.
     */
    public MainActivity.SyncState fileSyncStatus = MainActivity.SyncState.Normal;
    public String providerPath = "";
    public boolean containsOfflineFile = false;
    public String subscribeID = "";
    public String versionID = "";
    public String offlineFolderRevision = "";
    public String mimeType ="";
    /**
     * Passed unchanged as the idx argument of every upload listener callback, so a caller running
     * several uploads can tell which one reported.
     */
    public int uploadIdx;
    /**
     * Reset to false at the start of startUploadingFile and checked before the plain upload,
     * before encrypting and before uploading. Setting it from outside only stops work that has not
     * yet reached one of those checks.
     */
    public boolean isUploadCanceled;
    public String oldName;
    /**
     * Set to the string "empty" by the Cursor constructor when the cursor has no OfflineFilePath
     * column, so null means only that no cursor value was read.
     */
    public String offlineFilePath = null;
    public String isFavouriteFile = null;
    public String originalName;

    /**
     * Makes a partial copy: only path, name, properties, id, size and parent id are carried over,
     * and every other field keeps its constructor default. The Properties object is the same
     * instance as in the source, so changes to one copy's properties show in the other.
     */
    public CloudFile copy() {
        CloudFile res = new CloudFile(mFile);
        res.setName(this.name);
        res.setProperties(this.getProperties());
        res.setId(this.getId());
        res.setSize(this.getSize());
        res.setParentId(this.getParentId());
        return res;
    }

    /**
     * Both path constructors set the same defaults: name "default", empty mime type,
     * DATE_TIME_IGNORE as the time and not share-locked. Ids stay 0 and providerType, accountId
     * and fileId stay null.
     */
    public CloudFile(File file) {
        name = "default";
        mimeType = "";
        lastModified = DATE_TIME_IGNORE;
        mFile = file;
        sharedLocked = false;
    }

    public CloudFile(String path) {
        name = "default";
        mimeType = "";
        lastModified = DATE_TIME_IGNORE;
        mFile = new File(path);
        sharedLocked = false;
    }

    /**
     * Reads every column by its fixed projection index, so the cursor must come from a query that
     * uses NccContent.CloudStorage.PROJECTION and must already be positioned on a row.
     */
    public CloudFile(Cursor cursor) throws IllegalArgumentException {
        name = "default";
        mimeType = "";
        lastModified = DATE_TIME_IGNORE;
        // A closed cursor is not an error: the object keeps only its defaults and has no path, so
        // getPath and equals would fail on it.
        if (!cursor.isClosed()) {
            try{
                mFile = new File(cursor.getString(NccContent.CloudStorage.Columns.PATH.getIndex()));
                mIsDirectory = cursor.getInt(NccContent.CloudStorage.Columns.IS_DIRECTORY.getIndex()) > 0;
                mNCryptedBox = cursor.getInt(NccContent.CloudStorage.Columns.NCRYPTEDBOX.getIndex()) > 0;
                mHash = cursor.getString(NccContent.CloudStorage.Columns.HASH.getIndex());
                mId = cursor.getLong(NccContent.CloudStorage.Columns.ID.getIndex());
                mParentId = cursor.getLong(NccContent.CloudStorage.Columns.PARENT_ID.getIndex());
                mSize = cursor.getLong(NccContent.CloudStorage.Columns.SIZE.getIndex());
                extractPropertyInformation(cursor);
                shared = cursor.getInt(NccContent.CloudStorage.Columns.SHARED.getIndex()) == 1;
                sharedLocked = cursor.getInt(NccContent.CloudStorage.Columns.SHAREDLOCKED.getIndex()) == 1;
                localRevision = cursor.getString(NccContent.CloudStorage.Columns.LOCAL_REV.getIndex());
                offlineRevision = cursor.getString(NccContent.CloudStorage.Columns.OFFLINE_FILE_REVISION.getIndex());
                // These two columns are looked up by name because they are not part of the fixed
                // projection. When absent, the field gets the string "empty" rather than null.
                if(cursor.getColumnIndex("OfflineFilePath")!=-1){
                    offlineFilePath = cursor.getString(cursor.getColumnIndex("OfflineFilePath"));
                }
                else {
                    offlineFilePath ="empty";
                }
                if(cursor.getColumnIndex("IsFavouriteFile")!=-1){
                    isFavouriteFile = cursor.getString(cursor.getColumnIndex("IsFavouriteFile"));
                }
                else {
                    isFavouriteFile ="empty";
                }
                providerType = cursor.getString(NccContent.CloudStorage.Columns.PROVIDER_TYPE.getIndex());
                accountId = cursor.getString(NccContent.CloudStorage.Columns.ACCOUNT_ID.getIndex());
                fileId = cursor.getString(NccContent.CloudStorage.Columns.FILE_ID.getIndex());
                name = cursor.getString(NccContent.CloudStorage.Columns.NAME.getIndex());
                originalName = cursor.getString(NccContent.CloudStorage.Columns.ORIGINAL_NAME.getIndex());
                // The LAST_MODIFIED column holds epoch milliseconds, matching what toContentValues
                // writes through getMillis().
                lastModified = (new DateTime(cursor.getLong(NccContent.CloudStorage.Columns.LAST_MODIFIED.getIndex()), DateTimeZone.UTC));
                isFolderOffline = cursor.getInt(NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getIndex()) == 1;
                fileSyncStatus = MainActivity.SyncState.create(cursor.getInt(NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getIndex()));
                providerPath = cursor.getString(NccContent.CloudStorage.Columns.PROVIDER_PATH.getIndex());
                containsOfflineFile = cursor.getInt(NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getIndex()) == 1;
                subscribeID = cursor.getString(NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getIndex());
                versionID = cursor.getString(NccContent.CloudStorage.Columns.VERSION_ID.getIndex());
                offlineFolderRevision = cursor.getString(NccContent.CloudStorage.Columns.OFFLINE_FOLDER_REVISION.getIndex());
                mimeType = cursor.getString(NccContent.CloudStorage.Columns.MIME_TYPE.getIndex());
            }
            catch(Exception e){
                // Any failure while reading, including a bad enum ordinal from
                // extractPropertyInformation, is logged and rethrown as the declared
                // IllegalArgumentException.
                L.e(TAG, e);
                throw new IllegalArgumentException("Can't build CloudFile from passed cursor.");
            }
        }
    }

    /**
     * The integer columns hold enum ordinals written by savePropertyInfo, so reordering the
     * SecurityLevel or Sensitivity constants would change the meaning of stored rows. A stored
     * value outside the range throws, and the constructor turns that into
     * IllegalArgumentException.
     */
    protected void extractPropertyInformation(Cursor cursor) {
        mProperties.setIsOrganization(cursor.getInt(NccContent.CloudStorage.Columns.IS_ORGANIZATION.getIndex()) > 0);
        int securityLevel = cursor.getInt(NccContent.CloudStorage.Columns.SECURITY_LEVEL.getIndex());
        mProperties.setSecurityLevel(Properties.SecurityLevel.values()[securityLevel]);
        int sensetivity = cursor.getInt(NccContent.CloudStorage.Columns.SENSETIVITY.getIndex());
        mProperties.setSensetivity(Properties.Sensitivity.values()[sensetivity]);
        mProperties.setPolicy(cursor.getString(NccContent.CloudStorage.Columns.POLICY.getIndex()));
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return mFile.getAbsolutePath();
    }

    public void setPath(String value) {
       mFile = new File(value);
    }

    /**
     * Strips the trailing ".zip" only when the name ends in ".zip" and the entry is treated as
     * encrypted: it is in an NCrypted box, its security level is PRIVATE or PRIVATE_SHARED, or the
     * name carries another extension before ".zip".
     */
    public String getFriendlyName() {
        String name = NccClientAndroid.getNameFromTracking(getName());
        boolean iszip = name.endsWith(".zip");
        boolean ncrypted = isNCryptedBox()
            || getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE
            || getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE_SHARED
            || name.matches(".+\\.[a-z_0-9A-Z]+\\.zip");

        // For example, "report.pdf.zip" matches the pattern and becomes "report.pdf", while a
        // public "archive.zip" has no inner extension and keeps its name.
        final String newFileName = iszip && ncrypted ? name.substring(0, name.length() - 4) : name;

        return newFileName;
    }

    /**
     * Returns true when the comment is null or empty. Otherwise it returns true only if one of the
     * target keys named in the comment maps to a local identity that has an account name; keys
     * with no identity, or only account-less identities, give false.
     */
    public static boolean isUserFileOwner(Context ctx, String fileComment) {
        boolean result = true;
        if (!TextUtils.isEmpty(fileComment)){
            IdentityService identityService = IdentityService.from(ctx);
            List<NccKey> keys = new ArrayList<>(3);
            // Collects the target key IDs named in the comment into keys, which the loop below
            // checks one by one.
            FolderPolicy.getTargetKeyID(fileComment, keys);
            for(NccKey key : keys){
                Identity targetIdentity = identityService.getIdentityByRecoveryKey(key.ID);
                if(targetIdentity != null && !CommonUtil.isEmpty(targetIdentity.getAccountName())){
                    return result;
                }
            }
            result = false;
        }
        return result;
    }

    public boolean isDirectory() {
        return mIsDirectory;
    }

    public void setDirectory(boolean directory) {
        mIsDirectory = directory;
    }

    public boolean isNCryptedBox() {
        return mNCryptedBox;
    }

    public void setNCryptedBox(boolean boxIsNCrypted) {
        mNCryptedBox = boxIsNCrypted;
    }

    /**
     * Returns an empty string instead of null, so toContentValues and the revision comparison in
     * uploadFile never see a null hash.
     */
    public String getHash() {
        return mHash == null ? "" : mHash;
    }

    public void setHash(String hash) {
        this.mHash = hash;
    }

    public List<CloudFile> getChildren() {
        return mChildren;
    }

    public void setChildren(List<CloudFile> children) {
        this.mChildren = children;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        this.mParentId = parentId;
    }

    /**
     * Lazily recreates the properties when a setter or a parcel left them null, so callers can
     * chain on the result without a null check.
     */
    public Properties getProperties() {
        if (mProperties == null)
            mProperties = new Properties();
        return mProperties;
    }

    public void setProperties(Properties properties) {
        this.mProperties = properties;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public void setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Builds the row for the CloudStorage table. The offline and sync fields are left out here;
     * allProperties adds them.
     */
    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();
        result.put(NccContent.CloudStorage.Columns.PARENT_ID.getName(), getParentId());
        result.put(NccContent.CloudStorage.Columns.PATH.getName(), getPath());
        // The lowercased copies of path and file id let queries match regardless of case;
        // getPolicyFromParents matches on LOWERPATH. toLowerCase() uses the default locale here.
        result.put(NccContent.CloudStorage.Columns.LOWERPATH.getName(), getPath().toLowerCase());
        result.put(NccContent.CloudStorage.Columns.IS_DIRECTORY.getName(), isDirectory() ? 1 : 0);
        result.put(NccContent.CloudStorage.Columns.NCRYPTEDBOX.getName(), isNCryptedBox() ? 1 : 0);
        result.put(NccContent.CloudStorage.Columns.HASH.getName(), getHash());
        savePropertyInfo(result);
        result.put(NccContent.CloudStorage.Columns.SIZE.getName(), mSize);
        result.put(NccContent.CloudStorage.Columns.SHARED.getName(), shared ? 1 : 0);
        result.put(NccContent.CloudStorage.Columns.SHAREDLOCKED.getName(), sharedLocked ? 1 : 0);
        result.put(NccContent.CloudStorage.Columns.LOCAL_REV.getName(), localRevision);
        result.put(NccContent.CloudStorage.Columns.OFFLINE_FILE_REVISION.getName(), offlineRevision);
        result.put(NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName(), providerType);
        result.put(NccContent.CloudStorage.Columns.ACCOUNT_ID.getName(), accountId);
        result.put(NccContent.CloudStorage.Columns.FILE_ID.getName(), getFileId());
        result.put(NccContent.CloudStorage.Columns.NAME.getName(), getName());
        result.put(NccContent.CloudStorage.Columns.LAST_MODIFIED.getName(), lastModified.getMillis());
        // Throws if fileId is still null, so a row can only be built once the provider id is set.
        result.put(NccContent.CloudStorage.Columns.LOWERFILE_ID.getName(), getFileId().toLowerCase());
        // The stored original name is computed by FileUtil.modifyFileName from this object, not
        // taken from the originalName field.
        result.put(NccContent.CloudStorage.Columns.ORIGINAL_NAME.getName(), FileUtil.modifyFileName(this));
        result.put(NccContent.CloudStorage.Columns.MIME_TYPE.getName(), mimeType);

        return result;
    }

    /**
     * Writes the enums as ordinals, matching the index lookup in extractPropertyInformation.
     */
    protected void savePropertyInfo(ContentValues result) {
        result.put(NccContent.CloudStorage.Columns.IS_ORGANIZATION.getName(), getProperties().isOrganization());
        result.put(NccContent.CloudStorage.Columns.SECURITY_LEVEL.getName(), getProperties().getSecurityLevel().ordinal());
        result.put(NccContent.CloudStorage.Columns.SENSETIVITY.getName(), getProperties().getSensetivity().ordinal());
        result.put(NccContent.CloudStorage.Columns.POLICY.getName(), getProperties().getPolicy());
    }

    /**
     * The full row: toContentValues plus the offline-folder flag, sync status, provider path,
     * offline markers, subscription, version and offline folder revision.
     */
    public ContentValues allProperties() {
        ContentValues result = toContentValues();
        result.put(NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName(), isFolderOffline ? 1 : 0);
        result.put(NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getName(), fileSyncStatus.returnValue());
        result.put(NccContent.CloudStorage.Columns.PROVIDER_PATH.getName(), providerPath);
        result.put(NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getName(), containsOfflineFile ? 1 : 0);
        result.put(NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getName(), subscribeID);
        result.put(NccContent.CloudStorage.Columns.VERSION_ID.getName(), versionID);
        result.put(NccContent.CloudStorage.Columns.OFFLINE_FOLDER_REVISION.getName(), offlineFolderRevision);
        return result;
    }

    /**
     * Every CloudFile reports access as allowed.
     */
    public boolean canAccess() {
        return true;
    }

    @Override
    public String toString() {
        return "CloudFile{" +
                "mId=" + mId +
                ", mParentId=" + mParentId +
                ", mIsDirectory=" + mIsDirectory +
                ", mFile=" + mFile +
                ", mNCryptedBox=" + mNCryptedBox +
                ", mHash='" + mHash + '\'' +
                ", providerType='" + providerType + '\'' +
                ", accountId='" + accountId + '\'' +
                ", localRevision='" + localRevision + '\'' +
                ", mSize=" + mSize +
                ", shared=" + shared +
                ", file_id=" + fileId +
                ", name=" + name +
                ", lastModified=" + lastModified +
                ", sharedLocked=" + sharedLocked +
                ", isFolderOffline=" + isFolderOffline +
                ", isFileSynced=" + fileSyncStatus.returnValue() +
                ", providerPath=" + providerPath +
                ", containsOfflineFile=" + containsOfflineFile +
                ", subscribeID=" + subscribeID +
                ", versionID=" + versionID +
                ", offlineFolderRevision=" + offlineFolderRevision +
                ", mimeType=" + mimeType +
                '}';
    }

    /**
     * Two entries are equal when they have the same directory flag and path and the same provider
     * type and account id, ignoring case. The ids, fileId, name and revisions are not compared, so
     * the same path in two accounts gives unequal objects.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CloudFile)) return false;
        CloudFile cloudFile = (CloudFile) o;
        return mIsDirectory == cloudFile.mIsDirectory &&
                mFile.equals(cloudFile.mFile) &&
                (providerType == null ? cloudFile.getProviderType() == null : providerType.equalsIgnoreCase(cloudFile.getProviderType())) &&
                (accountId == null ? cloudFile.accountId == null : accountId.equalsIgnoreCase(cloudFile.accountId));
    }

    /**
     * Lowercases providerType and accountId with Locale.ROOT so that objects equal under
     * equalsIgnoreCase hash the same. String.valueOf turns a null into "null", so null fields hash
     * consistently.
     */
    @Override
    public int hashCode() {
        int result = 1008;
        result = 12 * result + String.valueOf(providerType).toLowerCase(Locale.ROOT).hashCode();
        result = 12 * result + String.valueOf(accountId).toLowerCase(Locale.ROOT).hashCode();
        result = 12 * result + (mIsDirectory ? 1 : 0);

        return 12 * result + mFile.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor must read back in exactly the
     * same order. A field added here has to be read at the matching position there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(providerType);
        dest.writeString(accountId);
        dest.writeLong(mParentId);
        dest.writeInt(mIsDirectory ? 1 : 0);
        dest.writeString(mFile.getAbsolutePath());
        dest.writeInt(mNCryptedBox ? 1 : 0);
        dest.writeString(mHash);
        // Children are written recursively as CloudFile parcels, so a deep tree makes the parcel
        // grow with every level.
        dest.writeTypedList(mChildren);
        dest.writeParcelable(mProperties, 0);
        dest.writeLong(mSize);
        dest.writeInt(shared ? 1 : 0);
        dest.writeString(localRevision);
        dest.writeString(fileId);
        dest.writeString(name);
        dest.writeLong(lastModified.getMillis());
        dest.writeInt(sharedLocked ? 1 : 0);
        dest.writeInt(isFolderOffline ? 1 : 0);
        dest.writeInt(fileSyncStatus.returnValue());
        dest.writeString(providerPath);
        dest.writeInt(containsOfflineFile ? 1 : 0);
        dest.writeString(subscribeID);
        dest.writeString(versionID);
        dest.writeString(offlineFolderRevision);
        dest.writeString(offlineFilePath);
        dest.writeString(mimeType);
        dest.writeString(isFavouriteFile);
        dest.writeString(offlineRevision);
        dest.writeString(originalName);
    }

    /**
     * Reads in the same order as writeToParcel. Defaults are set first so that fields skipped by
     * the size checks below still have values.
     */
    protected CloudFile(Parcel in) {
        name = "default";
        mimeType = "";
        lastModified = DATE_TIME_IGNORE;
        mId = in.readLong();
        providerType = in.readString();
        accountId = in.readString();
        mParentId = in.readLong();
        mIsDirectory = in.readInt() > 0;
        mFile = new File(in.readString());
        mNCryptedBox = in.readInt() > 0;
        mHash = in.readString();
        // A fresh list is created before readTypedList, so a null child list on the writing side
        // comes back as an empty list.
        mChildren = new ArrayList<>();
        in.readTypedList(mChildren, CloudFile.CREATOR);
        mProperties = in.readParcelable(Properties.class.getClassLoader());
        mSize = in.readLong();
        shared = in.readInt() == 1;
        localRevision = in.readString();
        fileId = in.readString();
        name = in.readString();
        lastModified = new DateTime(in.readLong(), DateTimeZone.UTC);
        sharedLocked = in.readInt() == 1;
        // The optional groups are read only when the parcel's total data size is larger than each
        // threshold. The fields after them, offlineRevision and originalName, are read
        // unconditionally.
        if(in.dataSize() > 17) {
            isFolderOffline = in.readInt() == 1;
            fileSyncStatus = MainActivity.SyncState.create(in.readInt());
            providerPath = in.readString();
            containsOfflineFile = in.readInt() == 1;
            subscribeID = in.readString();
            versionID = in.readString();
            offlineFolderRevision = in.readString();
        }
        if(in.dataSize() > 24) {
            offlineFilePath = in.readString();
        }
        if(in.dataSize() > 25){
            mimeType = in.readString();
        }
        if(in.dataSize() > 26){
            isFavouriteFile = in.readString();
        }
        // These last two are read outside the size checks, so they depend on every earlier field
        // having been consumed.
        offlineRevision = in.readString();
        originalName = in.readString();
    }

    public String getLocalRevision() {
        return localRevision;
    }

    public void setLocalRevision(String localRevision) {
        this.localRevision = localRevision;
    }

    /**
     * Stores the raw policy XML on the properties and then parses it, which also updates the
     * NCrypted-box flag.
     */
    public void parsePolicy(Context context, String policyXml){
        Properties properties = getProperties();
        properties.setPolicy(policyXml);
        parsePolicy(context);
    }

    /**
     * The entry counts as an NCrypted box exactly when parsing yields a policy that is not public.
     * A missing or unparsable policy clears the flag.
     */
    public void parsePolicy(Context context){
        Properties properties = getProperties();
        properties.parseFromPolicy(context);
        setNCryptedBox(properties.getParsedPolicy() != null && !properties.getParsedPolicy().isPublicPolicy());
    }

    /**
     * Looks the parent up by its row ID, not by path. It returns null when mParentId matches no
     * row, such as 0 for a top-level entry.
     */
    public CloudFile getParent(Context context) {
        CloudFile res = null;
        ContentResolver cr = context.getContentResolver();
        StringBuilder where = new StringBuilder();
        where.append(NccContent.CloudStorage.Columns.ID.getName()).append("=").append(getParentId());
        Cursor c = cr.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, where.toString(), null, null);
        if (c != null){
            if (c.moveToFirst()){
                res = new CloudFile(c);
            }
            c.close();
        }
        return res;
    }

    /**
     * Finds ancestor rows by path prefix: the selection matches rows whose lowercased path plus
     * "/%" is a LIKE pattern for this entry's lowercased path, and that carry a policy or are
     * shared. For /a/b/c.txt, the rows /a/b and /a both match.
     */
    public String getPolicyFromParents(Context context) {

        String policy = null;
        ContentResolver cr = context.getContentResolver();
        StringBuilder where = new StringBuilder();
        where.append("? like ").append(NccContent.CloudStorage.Columns.LOWERPATH.getName()).append("||'/%' and ( ")
            .append(NccContent.CloudStorage.Columns.POLICY.getName()).append(" <>'' or  ").append(NccContent.CloudStorage.Columns.SHARED.getName()).append(" =1 )");

        String[] args = {getPath().toLowerCase()};
        // Sorting by path in descending order puts the deepest ancestor first, so the loop sees
        // the nearest policy-bearing or shared folder before the ones above it.
        String orderby = NccContent.CloudStorage.Columns.LOWERPATH +" desc";
        Cursor c = cr.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, where.toString(), args, orderby);
        if (c != null){
            if (c.moveToFirst()){

                // Takes the first non-empty policy. A shared ancestor without a policy stops the
                // search, so policies above a shared folder are never inherited and the result is
                // null.
                do{
                    String cPolicy = c.getString(NccContent.CloudStorage.Columns.POLICY.getIndex());
                    if(!CommonUtil.isEmpty(cPolicy)) {
                        policy = cPolicy;
                        break;
                    }
                    if(c.getInt(NccContent.CloudStorage.Columns.SHARED.getIndex()) == 1) {
                        break;
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return policy;
    }

    /**
     * Walks the chain of parent IDs instead of matching paths. Unlike getPolicyFromParents, a
     * shared parent with an empty policy does not stop the walk; the search moves on to that row's
     * own parent.
     */
    public String getPolicyFromParents2(Context context) {

        ContentResolver cr = context.getContentResolver();
        String[] args = new String[1];

        // Each query returns the parent row only if it has a policy or is shared, so the first
        // ancestor with neither ends the walk with null.
        String where = NccContent.CloudStorage.Columns.ID.getName() + " = ? " +
            " AND ( " + NccContent.CloudStorage.Columns.POLICY.getName() + " <>'' or " + NccContent.CloudStorage.Columns.SHARED.getName() + " = 1 )";

        long parentId = mParentId;
        // Stops when the parent id reaches 0 or below, the value a top-level entry carries.
        while(parentId > 0){

            args[0] = String.valueOf(parentId);

            Cursor c = null;
            try {
                c = cr.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, where, args, null);
                if (c != null && c.moveToFirst()){
                    String policy = c.getString(NccContent.CloudStorage.Columns.POLICY.getIndex());
                    if(!TextUtils.isEmpty(policy)){
                        return policy;
                    }
                    // No policy on this shared row, so the walk moves up one level through the
                    // row's own parent id.
                    parentId = c.getLong(NccContent.CloudStorage.Columns.PARENT_ID.getIndex());
                }
                else {
                    return null;
                }
            }
            finally {

                if (c != null){
                    c.close();
                }
            }
        }
        return null;
    }

    /**
     * True only when both revisions are set and equal. startDownloadingFile sets them to the same
     * value in offline mode.
     */
    public boolean isLocalRevisionLatest() {
        return (localRevision == null) ? false : localRevision.equals(mHash);
    }

    /**
     * Cuts at the last slash: "/a/b.txt" gives "/a", a top-level "/b.txt" gives "/" because the
     * slash is at index 0, and the root "/" gives an empty string.
     */
    public String getParentPath() {
        String parentPath = "";
        String path = getPath();
        if(path != null && !"/".equals(path)) {
            int indSlash = path.lastIndexOf("/");
            if (indSlash > 0) {
                parentPath = path.substring(0, indSlash);
            }
            else {
                parentPath = "/";
            }
        }

        return parentPath;
    }

    /**
     * Formats a byte count with binary units, rounded to three decimals, falling back from
     * megabytes to kilobytes to bytes.
     */
    public static String getFileSizeStr(long size) {
        StringBuilder result = new StringBuilder();
        // Example: 1536 bytes gives 1536000 / 1048576 ≈ 1.46, rounded to 1 and divided by 1000 =
        // 0.001 mb, which is below 1. The kilobyte step then gives 1536000 / 1024 = 1500, so the
        // result is "1.5 kb". 3145728 bytes gives "3.0 mb".
        float mb = Math.round(size * 1000 / (1024.f * 1024))/ 1000.f;
        if (mb >= 1) {
            result.append(mb).append(" mb");
        }
        else {
            float kb = Math.round(size * 1000 / 1024.f)/ 1000.f;
            if (kb >= 1) {
                result.append(kb).append(" kb");
            }
            else {
                // Anything under one kilobyte after rounding is printed as the raw count, for
                // example "500 bytes".
                result.append(size).append(" bytes");
            }
        }
        return result.toString();
    }


    /**
     * Climbs from this entry through its parents, found with CloudFileService by parent id, and
     * returns the first one that has a row in the FolderPolicy table for the same provider type
     * and account. It returns null when the provider root is reached first or a parent cannot be
     * found.
     */
    public CloudFile findPolicyOwnerFolder(Context ctx) {
        CloudFile res = null;
        ContentResolver cr = ctx.getContentResolver();
        CloudFileService cloudFileService = CloudFileService.from(ctx);
        CloudProvider cp = CloudProviderFactory.getCloudProvider(this);
        CloudFile currentParent = this;
        StringBuilder where = new StringBuilder();
        where.append(NccContent.FolderPolicy.Columns.PROVIDER_TYPE.getName()).append(" = ?");
        where.append(" and ").append(NccContent.FolderPolicy.Columns.ACCOUNT_ID.getName()).append(" = ?");
        where.append(" and ").append(NccContent.FolderPolicy.Columns.PATH.getName()).append(" == ?");
        String[] projection = new String[3];
        // The provider root itself is never checked, so calling this on the root returns null at
        // once.
        while(currentParent != null && !cp.getRootFileId().equals(currentParent.getFileId())) {
            projection[0] = cp.getCloudProviderType().name();
            projection[1] = cp.getAccountId();
            // The FolderPolicy PATH column is compared with the folder's provider file id, not
            // with its local path.
            projection[2] = currentParent.getFileId();
            Cursor c = null;
            try{
                c = cr.query(NccContent.FolderPolicy.CONTENT_URI, NccContent.FolderPolicy.PROJECTION, where.toString(),
                    projection, null);
                if (c != null){
                    if(c.moveToFirst()){
                        res = currentParent;
                        break;
                    }
                }
                // Moves up even when the query returned nothing. The finally block closes the
                // cursor on both the break and the step up.
                currentParent = cloudFileService.findFileById(currentParent.getParentId(), cp);
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return res;
    }

    /**
     * Decides whether uploading into targetFolder starts a new encryption. It does when the folder
     * is not the provider root and the folder either had no policy, had a public one, or the
     * target policy's identity differs from the original one. Only then, and only with a target
     * policy, is the policy enforced on a parent.
     */
    private void prepareParentPolicy(Context context, CloudFile targetFolder, FolderPolicy parsedOriginalTargetPolicy, FolderPolicy targetPolicy) throws ConnectionException, DataException, CustomRequestException {
        CloudProvider cp = CloudProviderFactory.getCloudProvider(targetFolder);
        // The identity comparison runs only after the first two checks fail, so
        // parsedOriginalTargetPolicy is non-null there. Its identity, however, must be set.
        boolean isNewEncryption = !cp.getRootFileId().equals(targetFolder.getFileId()) && (
            parsedOriginalTargetPolicy == null
                || parsedOriginalTargetPolicy.isPublicPolicy()
                || (targetPolicy != null && targetPolicy.identity != null && !targetPolicy.identity.getIdentityId().equals(parsedOriginalTargetPolicy.identity.getIdentityId())));

        if(isNewEncryption) {

            if(targetPolicy != null) {

                enforcePolicyOnParent(context, parsedOriginalTargetPolicy, targetPolicy, targetFolder);
            }
        }

    }



    /**
     * Applies newPolicy to the folder that owns the current policy, or to targetFolder when no
     * owner is found, and runs the operation synchronously on the calling thread. Callers must
     * therefore be off the main thread.
     */
    private Bundle enforcePolicyOnParent(Context context, FolderPolicy originalPolicyTo, FolderPolicy newPolicy, CloudFile targetFolder) throws ConnectionException, DataException, CustomRequestException {

        CloudFile enforcedFolder = targetFolder.findPolicyOwnerFolder(context);
        if(enforcedFolder == null) {
            enforcedFolder = targetFolder;
        }


        CloudFolderOperation operation = buildPolicyOverrideOperation(originalPolicyTo, newPolicy, enforcedFolder);
        // A folder whose original policy carries a folder ID is treated as shared and goes through
        // the share-security request. Any other folder gets a forced policy change.
        boolean sharedFolder = originalPolicyTo != null && !TextUtils.isEmpty(originalPolicyTo.folderID);

        // save policy change operation to db
        DaoFolderOperation daoFolderOperation = DaoFolderOperation.getInstance();
        // The operation is saved first because the request refers to it only by this ID. The
        // finally block below removes every saved operation for the folder path, whether execution
        // succeeded or threw.
        String operationID = daoFolderOperation.save(context, operation);

        //build cloudProvider requests to change policy force mode for enforced folder
        Request request = sharedFolder
            ? CloudProviderRequestFactory.shareSecurityFolder(operation.folderPath, operationID, new Handler(Looper.getMainLooper()))
            : CloudProviderRequestFactory.changeFolderPolicy(operation.folderPath, operationID, true, new Handler(Looper.getMainLooper()));

        Bundle result = null;
        FolderPolicyOperation fpo = new FolderPolicyOperation();

        //run operations on cloudProvider
        try {
            result = fpo.execute(context, request);
        } finally {
            // delete policy change operation from db
            daoFolderOperation.deleteOperationsByPath(context, operation.folderPath);
        }
        return result;
    }

    /**
     * Describes the change for the folder operation table. targetPolicy and its identity must be
     * non-null. policyFrom is optional and leaves policyFrom unset when absent.
     */
    private CloudFolderOperation buildPolicyOverrideOperation(FolderPolicy policyFrom, FolderPolicy targetPolicy, CloudFile targetFolder) {
        CloudFolderOperation operation = new CloudFolderOperation();
        operation.folderPath = targetFolder.getFileId();

        CloudProvider cp = CloudProviderFactory.getCloudProvider(targetFolder);

        operation.cloudProviderType = cp.getCloudProviderType().name();
        operation.cloudProviderAccountId = cp.getAccountId();
        operation.content = new ArrayList<>(0);
        operation.identityID = targetPolicy.identity.getIdentityId();
        if(policyFrom != null) {
            operation.policyFrom = policyFrom.toXml();
        }
        operation.policyTo = targetPolicy.toXml();
        return operation;
    }

    /**
     * Share files skip the prepare step, encryption and the conflict check: they are uploaded
     * as-is into targetFile. Otherwise a prepare request decides whether the upload needs
     * encryption.
     */
    public void startUploadingFile(final Context context, final CloudFile targetFile, final File file, final Messenger messenger, final CloudFileRequestListener listener) {

        if (this instanceof ShareFile) {
            uploadFile(context, targetFile, file.getPath(), false, false, messenger, listener);
            return;
        }

        // Clears any cancel left over from an earlier upload on this same object.
        isUploadCanceled = false;

        Request prepareUploadRequest = CloudProviderRequestFactory.prepareUpload(this, targetFile);

        NccApplication.getRequestManager().execute(prepareUploadRequest, new RequestManager.RequestListener() {
            @Override
            public void onRequestFinished(final Request request, final Bundle resultData) {

                // The folder to upload into is read back from the prepare request's own
                // parameters, not from targetFile.
                final CloudFile parentFolder = (CloudFile) request.getParcelable("PrepareUploadOperation/param folder");

                final FolderPolicy targetPolicy = resultData.getParcelable("policy2");
                final FolderPolicy originalTargetPolicy = resultData.getParcelable("original policy");

                // Encryption is needed when the folder has a non-public policy, when this entry is
                // already an NCrypted box, or when its name ends in ".zip". The work moves to a
                // new thread because the operations below run synchronously.
                if((targetPolicy != null && !targetPolicy.isPublicPolicy()) || isNCryptedBox() || getName().endsWith(".zip")) {

                    //file needs encryption
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // a failure here is only logged, the upload still goes on
                            try {
                                prepareParentPolicy(context, parentFolder, originalTargetPolicy, targetPolicy);
                            } catch (ConnectionException e) {
                                e.printStackTrace();
                            } catch (DataException e) {
                                e.printStackTrace();
                            } catch (CustomRequestException e) {
                                e.printStackTrace();
                            }

                            // Reached when the box flag or a ".zip" name alone chose this branch:
                            // the file goes up unencrypted, with the conflict check.
                            if (targetPolicy == null) {

                                //No policy in file - just upload file
                                if(!isUploadCanceled) {
                                    uploadFile(context, parentFolder, file.getPath(), false, true, messenger, listener);
                                }
                                return;
                            }
                            String encryptedPath = null;
                            String comment = null;
                            try {

                                // Fetching the keys and encrypting are skipped if the upload was
                                // cancelled. The later cancel check then also skips the upload, so
                                // a null encryptedPath is never used.
                                if(!isUploadCanceled) {
                                    //start encrypting
                                    Request getKeysRequest = CloudProviderRequestFactory.getKeysFromPolicy(targetPolicy);
                                    KeysFromPolicyOperation keysFromPolicy = new KeysFromPolicyOperation();
                                    Bundle keysResBundle = keysFromPolicy.execute(context, getKeysRequest);
                                    // The keys and the parsed policy come from the result bundle
                                    // of the keys operation and feed directly into the encrypt
                                    // request.
                                    NccKey targetKey = keysResBundle.getParcelable("target key");
                                    ArrayList<NccKey> backupKeys = keysResBundle.getParcelableArrayList("backup keys");
                                    ArrayList<NccKey> activeRecoveryKeys = keysResBundle.getParcelableArrayList("active recovery keys");
                                    FolderPolicy policy = keysResBundle.getParcelable("parsed policy");


                                    //encrypt file
                                    Request encrRequest = CloudProviderRequestFactory.getEncrypt(file.getPath(), policy, targetKey, activeRecoveryKeys);
                                    EncryptOperation encrOperation = new EncryptOperation();
                                    Bundle encrResBundle = encrOperation.execute(context, encrRequest);
                                    // The encrypted copy is uploaded in place of the original
                                    // file, flagged as encrypted so uploadFile names it with
                                    // ".zip".
                                    encryptedPath = encrResBundle.getString("resultPath");
                                    comment = encrResBundle.getString("comment");
                                }
                                //start uploading
                                if(!isUploadCanceled) {
                                    uploadFile(context, parentFolder, encryptedPath, true, true, messenger, listener);
                                }

                            } catch (ConnectionException e) {
                                // Failures in fetching keys, encrypting or starting the upload all
                                // end the same way: the upload-finished broadcast, then one
                                // data-error callback with the same message.
                                sendFileIsUploadedMessage(context);
                                e.printStackTrace();
                                if (listener != null)
                                    listener.onRequestDataError(request, "File is not uploaded - Problem with encryption", uploadIdx);
                                return;
                            } catch (DataException e) {
                                sendFileIsUploadedMessage(context);
                                e.printStackTrace();
                                if (listener != null)
                                    listener.onRequestDataError(request, "File is not uploaded - Problem with encryption", uploadIdx);
                                return;
                            } catch (CustomRequestException e) {
                                sendFileIsUploadedMessage(context);
                                e.printStackTrace();
                                if (listener != null)
                                    listener.onRequestDataError(request, "File is not uploaded - Problem with encryption", uploadIdx);
                                return;
                            }
                        }
                    }).start();


                } else {

                    // No encryption needed: the original file is uploaded with the conflict check.
                    if(!isUploadCanceled){
                        uploadFile(context, parentFolder, file.getPath(), false, true, messenger, listener);
                    }

                }

            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode) {
                // If the prepare request fails, the upload never starts. Each of the three error
                // paths still broadcasts "file_is_uploaded" so receivers learn the attempt ended.
                sendFileIsUploadedMessage(context);
                if (listener != null)
                    listener.onRequestConnectionError(request, statusCode, "We could not save the file", uploadIdx);
            }

            @Override
            public void onRequestDataError(Request request) {
                sendFileIsUploadedMessage(context);
                if (listener != null)
                    listener.onRequestDataError(request, "We could not save the file", uploadIdx);
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData) {
                sendFileIsUploadedMessage(context);
                if (listener != null)
                    listener.onRequestCustomError(request, resultData, "We could not save the file",uploadIdx);
            }
        });
    }

    /**
     * Runs on its own thread because the revision and name checks call the provider synchronously.
     * It picks the target name and overwrite mode, then hands the upload to the RequestManager.
     */
    private void uploadFile(final Context context, final CloudFile targetFile, final String uploadFilePath, final boolean isEncrypted, final boolean checkConflict, final Messenger messenger, final CloudFileRequestListener listener) {
        // Captures this object for the inner classes, whose own this is the Runnable.
        final CloudFile localFile = this;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Defaults to overwriting the existing cloud file under this entry's name. The
                // conflict check below can turn this into a new, renamed copy.
                boolean isOverwrite = true;
                File localFile2Upload = new File(uploadFilePath);
                String targetName = getName();

                // Conflicts are checked only for entries that already exist in the cloud (non-null
                // fileId) and when the caller asked for it. New files always upload with overwrite
                // on.
                if(localFile.getFileId() != null && checkConflict){
                    CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(localFile);
                    try {
                        String cloudRevision = cloudProvider.getFileRevision(localFile);
                        // Without a stored hash, the local revision stands in as the last known
                        // cloud revision for the comparison below.
                        if (localFile.getLocalRevision() != null && TextUtils.isEmpty(localFile.getHash())) {
                            localFile.setHash(localFile.getLocalRevision());
                        }
                        // A cloud revision different from the known one means the cloud copy
                        // changed since it was fetched, so the local version is uploaded as a
                        // conflicted copy instead of overwriting it.
                        if (cloudRevision != null && !cloudRevision.equals(localFile.getHash())) {
                            isOverwrite = false;

                            // The conflicted name is based on the file being uploaded, which for
                            // an encrypted upload is the encrypted temporary file. It is numbered
                            // upward until no file of that name exists in the target folder.
                            String nameBase = FileUtil.generateConflictedCopyFile(localFile2Upload.getName());
                            int i = 1;
                            targetName = nameBase;
                            while(cloudProvider.isFileExists(targetFile.getFileId(), targetName)) {
                                targetName = FileUtil.incrementFileName(targetName, i++);
                            }
                        }

                    } catch (ConnectionException e) {
                        e.printStackTrace();
                        // If the revision check itself fails, the upload falls back to a
                        // conflicted copy without checking whether that name is free. If the
                        // failure came during the name search, the last name tried is kept.
                        if (isOverwrite) {
                            isOverwrite = false;
                            targetName = FileUtil.generateConflictedCopyFile(localFile2Upload.getName());
                        }
                    } catch (CloudStorageException e) {
                        e.printStackTrace();
                        if (isOverwrite) {
                            isOverwrite = false;
                            targetName = FileUtil.generateConflictedCopyFile(localFile2Upload.getName());
                        }
                    }
                }

                // Encrypted uploads always carry ".zip", for example "notes.txt" becomes
                // "notes.txt.zip". The contains test leaves a name with ".zip" anywhere in it
                // unchanged.
                if (isEncrypted && !targetName.contains(".zip")) {
                    targetName += ".zip";
                }

                // Plain uploads lose the ".zip" suffix; replace removes every occurrence of ".zip"
                // in the name.
                if (!isEncrypted && targetName.endsWith(".zip")) {
                    targetName = targetName.replace(".zip", "");
                }

                // A cancel that arrives after this check does not stop the request, which is
                // already with the RequestManager.
                if(!isUploadCanceled) {
                    Request uploadFileRequest = CloudProviderRequestFactory.uploadFile(localFile2Upload.getAbsolutePath(),
                        localFile.getProviderType(),
                        localFile.getAccountId(),
                        targetFile.getFileId(),
                        targetName,
                        messenger);

                    //for non overwriting upload file to cloud and after moving
                    uploadFileRequest.put("origianl_cloud_id", localFile.getFileId());
                    uploadFileRequest.put("param action", "action delete uploaded file");
                    // With overwrite false, the request carries the original cloud id, the parent
                    // folder and the delete-only-in-cloud flags next to the upload itself.
                    uploadFileRequest.put("overwrite", isOverwrite);
                    uploadFileRequest.put("upload_parent_cloud_obj", targetFile);
                    uploadFileRequest.put("DeleteFileOperation.only cloud", true);

                    NccApplication.getRequestManager().execute(uploadFileRequest, new RequestManager.RequestListener() {
                        @Override
                        public void onRequestFinished(Request uploadFileRequest, Bundle resultData) {
                            sendFileIsUploadedMessage(context);
                            if (listener != null)
                                listener.onRequestFinished(uploadFileRequest, resultData, "File is uploaded", uploadIdx);
                        }

                        @Override
                        public void onRequestConnectionError(Request uploadFileRequest, int statusCode) {
                            sendFileIsUploadedMessage(context);
                            if (listener != null)
                                listener.onRequestConnectionError(uploadFileRequest, statusCode, "File is not uploaded", uploadIdx);
                        }

                        @Override
                        public void onRequestDataError(Request uploadFileRequest) {
                            sendFileIsUploadedMessage(context);
                            if (listener != null)
                                listener.onRequestDataError(uploadFileRequest, "File is not uploaded", uploadIdx);
                        }

                        @Override
                        public void onRequestCustomError(Request uploadFileRequest, Bundle resultData) {
                            sendFileIsUploadedMessage(context);
                            if (listener != null) {
                                // Error code 0 is used when the result carries none. Code 1099
                                // gets its own message saying uploads to the folder are
                                // restricted; every other code gets the generic failure message.
                                int ncc_errorcode = 0;
                                if (resultData.containsKey("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE")){
                                    ncc_errorcode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE");
                                }
                                if (ncc_errorcode == 1099) {
                                    listener.onRequestCustomError(uploadFileRequest, resultData, "Upload to this folder is restricted", uploadIdx);
                                } else {
                                    listener.onRequestCustomError(uploadFileRequest, resultData, "File is not uploaded", uploadIdx);
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * A local broadcast with no extras, sent on both success and failure so any receiver in the
     * app can react to an upload attempt ending.
     */
    private void sendFileIsUploadedMessage(Context context){
        Intent mfsListInet = new Intent("file_is_uploaded");
        LocalBroadcastManager.getInstance(context).sendBroadcast(mfsListInet);
    }

    /**
     * Queues the download with the chosen mode. The audit flag is always attached; the local
     * folder only when one is given.
     */
    public void startDownloadingFile(final Context context, final Messenger messenger,  String downloadFolder,
                                    final FileDownloadMode fileDownloadMode, boolean doAudit, final CloudFileRequestListener listener) {
        Request downloadFileOperation = CloudProviderRequestFactory.downloadFile(
            this,
            messenger,
            fileDownloadMode);
        downloadFileOperation.put("DownloadFileOperation.PARAM_AUDIT", doAudit);
        if (downloadFolder != null) {
            downloadFileOperation.put("DownloadFileOperation.PARAM_LOCAL_FOLDER", downloadFolder);

        }

        NccApplication.getRequestManager().execute(downloadFileOperation, new RequestManager.RequestListener() {

            @Override
            public void onRequestFinished(Request request, Bundle resultData) {
                String comment = resultData.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_COMMENT");
                String hash = resultData.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_REVISION");
                // The revision returned by the download becomes the hash, so later uploads compare
                // the cloud revision against what was downloaded.
                setHash(hash);

                // In offline mode the local revision is set to the same value, which makes
                // isLocalRevisionLatest true, and the entry is registered as offline and saved.
                // Other modes only update the in-memory hash.
                if (fileDownloadMode == FileDownloadMode.OFFLINE) {
                    setLocalRevision(hash);
                    CloudFileService.from(context).addToOfflines(CloudFile.this);
                    CloudFileService.from(context).save(CloudFile.this);
                }
                if (listener != null)
                    listener.onRequestFinished(request, resultData, "", 0);
            }

            public void onRequestConnectionError(Request request, int statusCode) {
                if (listener != null)
                    listener.onRequestConnectionError(request, statusCode, "Download failed", 0);
            }

            public void onRequestDataError(Request request) {
                if (listener != null)
                    listener.onRequestDataError(request, "Download failed", 0);
            }

            public void onRequestCustomError(Request request, Bundle resultData) {
                if (listener != null)
                    listener.onRequestCustomError(request, resultData, "Download failed", 0);
            }

        });

    }

    /**
     * Queues decryption of the given temporary file for this entry, with an optional cache folder,
     * and passes results on to the listener with empty messages and index 0.
     */
    public void decryptFile(final String nccTempFile, final boolean isUseFolderTemp, String decryptFolder,
                            final CloudFileRequestListener listener) {
        Request decryptFileOperation = CloudProviderRequestFactory.decrypt(
            nccTempFile,
            this,
            isUseFolderTemp);
        if (decryptFolder != null) {
            decryptFileOperation.put("cache folder", decryptFolder);

        }

        NccApplication.getRequestManager().execute(decryptFileOperation, new RequestManager.RequestListener() {

            @Override
            public void onRequestFinished(Request request, Bundle resultData) {

                if (listener != null)
                    listener.onRequestFinished(request, resultData, "", 0);
            }

            public void onRequestConnectionError(Request request, int statusCode) {
                if (listener != null)
                    listener.onRequestConnectionError(request, statusCode, "", 0);
            }

            public void onRequestDataError(Request request) {
                if (listener != null)
                    listener.onRequestDataError(request, "", 0);
            }

            public void onRequestCustomError(Request request, Bundle resultData) {
                if (listener != null)
                    listener.onRequestCustomError(request, resultData, "", 0);
            }

        });

    }

    /**
     * Queues a request for the file's comment. onGetFileComment then does the heavier policy and
     * permission work.
     */
    public void getFileComment(final Context context, final String action, final OrganizationPolicyManager organizationPolicyManager, final CloudFileInformViewRequestListener listener) {

        Request fileCommentRequest = CloudProviderRequestFactory.getFileComment(this, action);

        NccApplication.getRequestManager().execute(fileCommentRequest, new RequestManager.RequestListener() {

            @Override
            public void onRequestFinished(Request request, Bundle resultData) {
                String fileComment = resultData.getString("IsFileEncryptedOperation/file comment");
                // The action used afterwards is the one stored in the request's "param action"
                // parameter, which shadows the method's own action argument.
                String action = null;
                if (request.contains("param action")) {
                    action = request.getString("param action");
                }
                boolean isFileEncrypted = resultData.getBoolean("IsFileEncryptedOperation/is encrypt");
                onGetFileComment(context, action, fileComment, isFileEncrypted, organizationPolicyManager, request, resultData, listener);
            }

            public void onRequestConnectionError(Request request, int statusCode) {
                if (listener != null)
                    listener.onRequestConnectionError(request, statusCode, "", 0);
            }

            public void onRequestDataError(Request request) {
                if (listener != null)
                    listener.onRequestDataError(request, "", 0);
            }

            public void onRequestCustomError(Request request, Bundle resultData) {
                if (listener != null)
                    listener.onRequestCustomError(request, resultData, "", 0);
            }

        });

    }

    /**
     * Works on a new thread because checkFileSecurityLevel can run synchronous provider and server
     * calls. Every listener callback is posted back to the main looper.
     */
    public void onGetFileComment(final Context context, final String action, final String fileComment,
                                 final boolean isFileEncrypted, final OrganizationPolicyManager organizationPolicyManager,
                                 final Request request, final Bundle resultData, final CloudFileInformViewRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Parsing the comment as the policy also updates the NCrypted-box flag through
                // parsePolicy.
                parsePolicy(context,fileComment);
                FolderPolicy targetPolicy = getProperties().getParsedPolicy();

                if (fileId != null){
                    // The security check and the save run for files with a provider id and only
                    // when the action is not a plain view. A failed check is logged and the entry
                    // is saved with whatever level it reached.
                    if (!Intent.ACTION_VIEW.equals(action)) {
                        try {
                            checkFileSecurityLevel(context, targetPolicy);
                        } catch (ConnectionException e) {
                            e.printStackTrace();
                        } catch (DataException e) {
                            e.printStackTrace();
                        } catch (CustomRequestException e) {
                            e.printStackTrace();
                        } catch (CloudStorageException e) {
                            e.printStackTrace();
                        }

                        CloudFileService.from(context).save(CloudFile.this);
                    }
                } else {
                    // Without a provider id the file is treated as private, and the target id of
                    // the parsed policy is cleared.
                    getProperties().setSecurityLevel(Properties.SecurityLevel.PRIVATE);
                    if (targetPolicy != null) {
                        targetPolicy.targetID = null;
                    }
                }

                // For a view, completion is reported first, and the file is prepared for viewing
                // only if checkFilePermission allows it. That check runs on this worker thread.
                if (Intent.ACTION_VIEW.equals(action)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onRequestFinished(request, resultData, "", 0);
                        }
                    });

                    if (checkFilePermission(context, targetPolicy, fileComment, isFileEncrypted, organizationPolicyManager, resultData, listener)) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                    listener.prepareFileOnView(isFileEncrypted, fileComment, resultData);
                            }
                        });
                    }
                } else {
                    // The "Get file comment" action only reports completion. Any other non-view
                    // action gets no listener callback at all.
                    if ("Get file comment".equals(action)) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                    listener.onRequestFinished(request, resultData, "", 0);
                            }
                        });
                    }
                }
            }



        }).start();
        
    }

    /**
     * Returns false and posts a callback when an organization file may not be opened. It reads the
     * organization's "saving_data_on_non_encrypted_devices" rule, which allows saving by default
     * when no organization policy is found.
     */
    public boolean checkFilePermission(final Context context, FolderPolicy targetPolicy, final String fileComment, final boolean isFileEncrypted,
                                       final OrganizationPolicyManager organizationPolicyManager, final Bundle resultData,
                                       final CloudFileInformViewRequestListener listener) {

        boolean isViewAvailable = true;
        IdentityService identityService = IdentityService.from(context);

        boolean isOrganization = getProperties().isOrganization();
        boolean saveDataOnNonEncrypted = true;
        boolean override = false;

        // The organization is found through the identity that owns the policy's recovery key. A
        // missing identity, id or organization policy leaves the defaults in place.
        if (isOrganization && targetPolicy != null) {
            Identity coorpIdentity = identityService.getIdentityByRecoveryKey(targetPolicy.recoveryKeyID);
            if (coorpIdentity != null) {
                String coorpIdentityID = coorpIdentity.getIdentityId();
                if (coorpIdentityID != null) {
                    OrganizationPolicy organizationPolicy = organizationPolicyManager.getOrganizationPolicy(coorpIdentityID);
                    if (organizationPolicy != null) {
                        // The rule's value is parsed with Boolean.parseBoolean, so anything other
                        // than "true", ignoring case, disallows saving on unencrypted devices.
                        OrganizationRule settings = organizationPolicy.getDefaultShareSettings().getRule("saving_data_on_non_encrypted_devices");
                        saveDataOnNonEncrypted = Boolean.parseBoolean(settings.getValue());
                        override = settings.getCanOverride();
                    }
                }
            }
        }

        // Top or high sensitivity always blocks viewing: a toast names the file and executeOnView
        // gets null bundles. Both run on the main looper because a Toast needs a looper thread.
        if (isOrganization && (getProperties().getSensetivity() == Properties.Sensitivity.TOP
                || getProperties().getSensetivity() == Properties.Sensitivity.HIGH)) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.prohibited_open_file, FileUtil.modifyFileName(CloudFile.this)), Toast.LENGTH_LONG).show();
                    if (listener != null)
                        listener.executeOnView(null, null);
                }
            });
            isViewAvailable = false;
        } else if(isOrganization && !saveDataOnNonEncrypted && !Root.isFilesystemEncrypted(context)) {
            final boolean finalOverride = override;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Bundle params = new Bundle();
                    params.putString("file_comment", fileComment);
                    params.putBoolean("file_override", finalOverride);
                    params.putBoolean("file_isencrypted", isFileEncrypted);
                    if (listener != null)
                        listener.executeOnView(params, resultData);
                }
            });

            isViewAvailable = false;
        }

        return isViewAvailable;
    }

    /**
     * Returns true if the comment names a target key whose identity has no account name and either
     * its parent corporate identity is disabled or the WebKit policy is enabled for it. Once true,
     * it stays true for the remaining keys.
     */
    public boolean openFileInSecureView(String fileComment, Context context) {
        boolean isOpenInSecureView = false;
        List<NccKey> keys = new ArrayList<>(3);
        FolderPolicy.getTargetKeyID(fileComment, keys);
        IdentityService identityService = IdentityService.from(context);
        for(NccKey key : keys){
            Identity targetIdentity = identityService.getIdentityByRecoveryKey(key.ID);
            // Only account-less identities are considered; identities tied to an account never
            // force the secure view.
            if(targetIdentity != null && CommonUtil.isEmpty(targetIdentity.getAccountName())){
                Identity parentIdentity = identityService.getIdentityByCorporateID(targetIdentity.getIdentityId());
                if (parentIdentity != null && !parentIdentity.isEnable()) {
                    isOpenInSecureView = true;
                }

                // A fresh policy manager and engine are built and initialized for each such key,
                // which reads the stored policies each time.
                if (!isOpenInSecureView) {
                    OrganizationPolicyParserImpl oPolicyParser = new OrganizationPolicyParserImpl();
                    DaoPolicyService policyService = DaoPolicyService.getInstance(context);
                    OrganizationPolicyManagerImpl organizationPolicyManager = new OrganizationPolicyManagerImpl(policyService, oPolicyParser);
                    organizationPolicyManager.initialize();
                    OrganizationPolicyEngineImpl mOrganizationPolicyEngine = new OrganizationPolicyEngineImpl(context, organizationPolicyManager);
                    String blockedIdentityName = null;

                    if (mOrganizationPolicyEngine != null && targetIdentity.getIdentityId() != null && mOrganizationPolicyEngine.isWebKitPolicyEnabled(targetIdentity.getIdentityId())) {
                        blockedIdentityName = targetIdentity.getFriendlyName();
                    }

                    if (blockedIdentityName != null) {
                        isOpenInSecureView = true;
                    }
                }
            }
        }
        return isOpenInSecureView;
    }

    /**
     * Acts only when the policy names both a target id and a folder key. It finds the parent
     * folder locally or from the provider, then either inherits that folder's security level or
     * checks access for this file on its own.
     */
    public void checkFileSecurityLevel(Context mContext, FolderPolicy policyFrom) throws DataException, CustomRequestException, ConnectionException, CloudStorageException {
        if (policyFrom != null
            && !TextUtils.isEmpty(policyFrom.targetID)
            && !TextUtils.isEmpty(policyFrom.folderKey)) {
            CloudProvider cp = CloudProviderFactory.getCloudProvider(this);
            CloudFileService cloudFileService = CloudFileService.from(mContext);
            // A parent missing from the local database is fetched from the provider. When neither
            // source finds one, nothing changes.
            CloudFile crrFolder = cloudFileService.findParentByFileId(this.fileId, cp);
            if (crrFolder == null) {
                crrFolder = cp.getParentCloudFile(this.fileId);
            }

            if(crrFolder != null){
                String crrParentFileId = crrFolder.getFileId();

                FolderPolicy parsedFolderPolicy = null;
                CloudFile parentItem = cloudFileService.findFileByFileId(crrParentFileId, cp);
                if (parentItem != null) {
                    parentItem.parsePolicy(mContext);
                    parsedFolderPolicy = parentItem.getProperties().getParsedPolicy();

                }

                // The file inherits from its parent only when the parent is an NCrypted box with a
                // parsed policy whose folder key or target id equals the file's folder key or
                // target id. For example, matching folder keys "K1" and "K1" give inheritance; any
                // other case goes through the access check.
                if (parentItem == null || !parentItem.isNCryptedBox() || parsedFolderPolicy == null
                    || ((TextUtils.isEmpty(parsedFolderPolicy.folderKey) || !(parsedFolderPolicy.folderKey.equals(policyFrom.folderKey) || parsedFolderPolicy.folderKey.equals(policyFrom.targetID)))
                    && (TextUtils.isEmpty(parsedFolderPolicy.targetID) || !(parsedFolderPolicy.targetID.equals(policyFrom.folderKey) || parsedFolderPolicy.targetID.equals(policyFrom.targetID))))) {
                    try {
                        // When the access policy check fails, the key is requested from the
                        // server. When it passes, the file is made private and its target id
                        // cleared. Error code 13 from the server has the same effect as a passed
                        // check, and connection failures change nothing.
                        if (!AccountUtil.checkAccesspolicy(mContext, policyFrom)) {
                            this.getKeyFromServer(mContext, policyFrom.targetID, null);
                        } else {
                            getProperties().setSecurityLevel(Properties.SecurityLevel.PRIVATE);
                            policyFrom.targetID = null;
                        }
                    } catch (NccRequestException e) {
                        if (e.getErrorCode() == 13) {
                            getProperties().setSecurityLevel(Properties.SecurityLevel.PRIVATE);
                            policyFrom.targetID = null;

                        }
                    } catch (ConnectionException e) {

                    }
                } else {
                    // Inherits the parent folder's level. A private parent also clears the file's
                    // target id, as the other private paths do.
                    getProperties().setSecurityLevel(parentItem.getProperties().getSecurityLevel());
                    if (getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE) {
                        policyFrom.targetID = null;
                    }
                }
            }
        }
    }

    /**
     * Runs a GetKeyOperation synchronously on the calling thread with the key id and identity.
     * Only whether a key came back is logged; the key itself is not returned, so the call matters
     * for the exceptions it can throw.
     */
    private void getKeyFromServer(Context context, String targetID, String identity) throws ConnectionException, DataException, CustomRequestException {

        Request getKeyRequest = new Request(8);
        getKeyRequest.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_KEY_ID", targetID);
        getKeyRequest.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_IDENITY", identity);
        GetKeyOperation gkop = new GetKeyOperation();
        Bundle result = gkop.execute(context, getKeyRequest);
        String resultKey = result.getString("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_KEY");
        L.d(TAG, "resultKey received: " + (resultKey != null));
    }

    public File getFile() {
        return mFile;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getProviderType() {
        return providerType;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setName(String fileNameTrack) {
        this.name = fileNameTrack;
    }

    /**
     * Checks the local filesystem at mFile's path, not the cloud.
     */
    public boolean exists() {
        return mFile.exists();
    }



    /**
     * The idx argument carries uploadIdx for uploads and 0 for downloads, decryption and comment
     * requests. The message argument is the text the callers pass for each outcome.
     */
    public interface CloudFileRequestListener extends EventListener{

        void onRequestFinished(Request request, Bundle resultData, String message, int idx);

        void onRequestConnectionError(Request request, int statusCode, String message, int idx);

        void onRequestDataError(Request request, String message, int idx);

        void onRequestCustomError(Request request, Bundle resultData, String message, int idx);
    }

    /**
     * executeOnView is called when checkFilePermission blocks viewing, with null bundles or with
     * the comment, override and encrypted flags. prepareFileOnView is called when viewing may go
     * ahead.
     */
    public interface CloudFileInformViewRequestListener extends CloudFileRequestListener{

        void executeOnView(Bundle params, Bundle resultData);

        void prepareFileOnView(boolean isFileEncrypted, final String fileComment, Bundle resultData);
    }

    /**
     * Also used by readTypedList in the Parcel constructor, so children are rebuilt through the
     * same constructor as the parent.
     */
    public static final Parcelable.Creator<CloudFile> CREATOR = new Parcelable.Creator<CloudFile>() {
        public CloudFile createFromParcel(Parcel in) {
            return new CloudFile(in);
        }

        public CloudFile[] newArray(int size) {
            return new CloudFile[size];
        }
    };
}
