package com.vallavio.cloudprovider;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.R;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FileModel;
import com.vallavio.model.FolderPolicy;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One linked cloud storage account. Subclasses talk to their service; this base keeps the account
 * identity (id, e-mail, display name, company, business flag) that dump() and restore() persist,
 * and the behaviour shared by every provider unless one overrides it.
 */
public abstract class CloudProvider {

    private static final String TAG = CloudProvider.class.getSimpleName();

    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_DISPLAY_NAME_BASE64 = "display_name_base64";

    /**
     * Progress of a transfer: bytes done so far and the expected total. Recursive listings use the
     * pair as (total bytes, file count) instead.
     */
    public interface OnFileProgressListener {
        void onProgress(long bytes, long total);
    }

    /**
     * Outcome of the sign-in that link() starts.
     */
    public interface OnLinkListener {
        void onLinkSuccessful();

        void onLinkFailed();
    }

    private final CloudProviderType cloudProviderType;

    /**
     * The provider's part of CloudProviderFactory.getConfig(), or null for providers that need
     * none.
     */
    protected final JSONObject config;

    /**
     * The last dump written or restored. Subclasses reuse it, so keys they do not write again keep
     * their earlier values.
     */
    protected JSONObject dump;

    protected OnLinkListener mOnLinkListener;

    protected String accountId;
    protected String email;
    protected String displayName;
    protected String companyName;
    private boolean businessAccount;

    /**
     * Set by the search screen to stop a running search; the providers' search loops check it.
     */
    public boolean cancelSearchProcess = false;

    /**
     * Folder that getFileIDByName searches instead of the given parent when it is passed in.
     */
    public CloudFile uploadParentFolder;

    protected CloudProvider(CloudProviderType cloudProviderType, JSONObject config) {
        this.cloudProviderType = cloudProviderType;
        this.config = config;
    }

    // ---- sign-in ----

    public abstract void link(Activity ctx);

    public abstract void unlink();

    public abstract boolean isLinked();

    public abstract void onLinkSuccessful() throws ConnectionException, CloudStorageException;

    public abstract void onResume(Bundle extras);

    public void setOnLinkListener(OnLinkListener onLinkListener) {
        mOnLinkListener = onLinkListener;
    }

    // ---- files ----

    public abstract CloudFile getFiles(CloudFile cloudFile) throws CloudStorageException, ConnectionException;

    public abstract CloudFile getFile(String fileId) throws CloudStorageException, ConnectionException;

    public abstract CloudFile getFileComment(String fileId) throws CloudStorageException, ConnectionException;

    public abstract String getNCryptedBoxFileContent(String fileId) throws CloudStorageException, ConnectionException;

    public abstract String downloadFile(String fileId, OutputStream outputStream, OnFileProgressListener onFileDownloadProgressListener) throws CloudStorageException, ConnectionException;

    public abstract InputStream getFileInputStream(String fileId) throws CloudStorageException, ConnectionException;

    public abstract CloudFile getParentCloudFile(String fileId) throws CloudStorageException, ConnectionException;

    public abstract void delete(String fileId) throws CloudStorageException, ConnectionException;

    public abstract void delete(String parentFileId, String fileName) throws CloudStorageException, ConnectionException;

    public abstract void deleteFolder(String fileId) throws CloudStorageException, ConnectionException;

    public abstract void deletePolicy(String fileId) throws CloudStorageException, ConnectionException;

    public abstract String getFileRevision(CloudFile cloudFile) throws ConnectionException, CloudStorageException;

    public abstract long getFileSize(String fileId) throws ConnectionException, CloudStorageException;

    public abstract CloudFile mkdir(String parentFileId, String folderName) throws CloudStorageException, ConnectionException;

    public abstract void uploadPolicyFiles(String cloudParentFileId, InputStream policyInputStream, long policyLength, InputStream readMeInputStream, long readMeLength) throws CloudStorageException, ConnectionException;

    public abstract CloudFile move(String fileIdFrom, String fileIdTo) throws CloudStorageException, ConnectionException;

    public abstract CloudFile rename(CloudFile cloudFile, String newName) throws CloudStorageException, ConnectionException;

    public abstract CloudFile copy(String fileIdFrom, String fileIdToParent, String name) throws CloudStorageException, ConnectionException;

    public abstract CloudFile copy(String fileIdFrom, CloudProvider providerFrom, String fileIdToParent, String name) throws CloudStorageException, ConnectionException;

    public abstract CloudFile startUpload(String cloudParentFileId, String name, InputStream inputStream, long length, String parentRev, OnFileProgressListener onFileUploadProgressListener) throws CloudStorageException, ConnectionException;

    public abstract void cancelUpload();

    public abstract boolean fileIDExists(String fileId);

    public abstract boolean isFileExists(String parentFileId, String fileName) throws CloudStorageException, ConnectionException;

    public abstract boolean isFolderExists(String parentFileId, String folderName) throws CloudStorageException, ConnectionException;

    public abstract ArrayList<FileModel> getRecursiveFiles(String rootCloudFileId, AtomicBoolean userCanceledFlag, OnFileProgressListener onFileProgressListener, Context ctx) throws CloudStorageException, ConnectionException;

    public abstract ArrayList<SearchCloudFile> search(String fileId, String rootFolderId, String filter);

    public abstract String getRootFileId();

    public abstract String getRootFileName();

    // ---- account ----

    public abstract String getUserID() throws ConnectionException;

    protected abstract String getUserDisplayName();

    protected abstract String getUserEmail();

    protected abstract boolean isBusinessAccountInternal();

    public abstract JSONObject dump();

    public abstract CloudProvider restore(JSONObject dump);

    public CloudProviderType getCloudProviderType() {
        return cloudProviderType;
    }

    /**
     * The provider's name as the company server spells it in its URLs and slugs, e.g.
     * "google_drive".
     */
    public String getCloudProviderTypeForTS() {
        return getCloudProviderType().name().toLowerCase(Locale.US);
    }

    /**
     * The account id the company server knows this account by. For cloud accounts it is the
     * provider's own account id.
     */
    public String getAccountIdForTS() {
        return getAccountId();
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompanyName() {
        return companyName;
    }

    public boolean isBusinessAccount() {
        return businessAccount;
    }

    public void setBusinessAccount(boolean businessAccount) {
        this.businessAccount = businessAccount;
    }

    /**
     * True when this provider is of the given type (its enum name) and holds the given account.
     */
    public boolean isItSameProvider(String providerType, String accountId) {
        return getCloudProviderType().name().equals(providerType)
                && getAccountId() != null && getAccountId().equals(accountId);
    }

    /**
     * Writes the display name twice: plain under "display_name" and Base64-encoded under
     * "display_name_base64", which LocalStorage.parseDisplayName prefers.
     */
    protected void dumpDisplayName() throws JSONException {
        if (dump == null) {
            dump = new JSONObject();
        }
        dump.put(KEY_DISPLAY_NAME, displayName);
        if (displayName != null) {
            dump.put(KEY_DISPLAY_NAME_BASE64, Base64.encodeToString(displayName.getBytes(), Base64.NO_WRAP));
        } else {
            dump.remove(KEY_DISPLAY_NAME_BASE64);
        }
    }

    /**
     * Reads the name written by dumpDisplayName. Throws when neither key is present.
     */
    protected void restoreDisplayName(JSONObject dump) throws JSONException {
        setDisplayName(LocalStorage.parseDisplayName(dump));
    }

    // ---- helpers shared by the providers ----

    /**
     * Sets the child's provider path below its parent's, e.g. "/Docs" and "a.txt" give
     * "/Docs/a.txt".
     */
    public void createCloudPath(CloudFile child, CloudFile parent) {
        String parentPath = parent.providerPath == null ? "" : parent.providerPath;
        if (parentPath.endsWith("/")) {
            parentPath = parentPath.substring(0, parentPath.length() - 1);
        }
        child.providerPath = parentPath + "/" + child.getName();
    }

    /**
     * The folder's own policy file read from the cloud: a folder policy ("<ncryptedbox") or a file
     * comment ("<zipcipher"). Null when the folder has none.
     */
    public FolderPolicy getPolicyForFolder(String folderId, Context ctx) throws CloudStorageException, ConnectionException {
        String content = getNCryptedBoxFileContent(folderId);
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        if (content.startsWith("<zipcipher")) {
            return FolderPolicy.fromComment(content, ctx);
        }
        return FolderPolicy.fromXML(content);
    }

    /**
     * A file of this account at the given path, not yet known to the cloud or the database. Its
     * file id is the path; callers set the real id when they have one.
     */
    public CloudFile getInstanceCloudFile(String path) {
        return getInstanceCloudFile(new File(path));
    }

    public CloudFile getInstanceCloudFile(File file) {
        CloudFile cloudFile = getCloudFileFromFile(file);
        cloudFile.setName(file.getName());
        cloudFile.setFileId(file.getPath());
        cloudFile.setProviderType(getCloudProviderType().name());
        cloudFile.setAccountId(getAccountId());
        return cloudFile;
    }

    public CloudFile getCloudFileFromCursor(Cursor cursor) {
        return new CloudFile(cursor);
    }

    public CloudFile getCloudFileFromFile(File file) {
        return new CloudFile(file);
    }

    /**
     * Looks the name up among the children of folder, or of parentFolder when folder is null, and
     * returns the child's file id. Returns null when there is no such child or the listing fails.
     * The listed folder keeps its hash and children as they were.
     */
    public String getFileIDByName(CloudFile parentFolder, String fileName, CloudFile folder) {
        CloudFile searchFolder = folder != null ? folder : parentFolder;
        if (searchFolder == null || fileName == null) {
            return null;
        }
        String oldHash = searchFolder.getHash();
        List<CloudFile> oldChildren = searchFolder.getChildren();
        boolean oldDirectory = searchFolder.isDirectory();
        try {
            CloudFile listed = getFiles(searchFolder);
            if (listed != null && listed.getChildren() != null) {
                for (CloudFile child : listed.getChildren()) {
                    if (fileName.equals(child.getName())) {
                        return child.getFileId();
                    }
                }
            }
        } catch (CloudStorageException | ConnectionException e) {
            L.e(TAG, e);
        } finally {
            searchFolder.setHash(oldHash);
            searchFolder.setChildren(oldChildren);
            searchFolder.setDirectory(oldDirectory);
        }
        return null;
    }

    /**
     * Writes the file in the given format. Only Google-native documents need converting; every
     * other provider writes the content as stored.
     */
    public void exportFile(String fileId, String mimeType, OutputStream outputStream, OnFileProgressListener onFileProgressListener) throws CloudStorageException, ConnectionException {
        downloadFile(fileId, outputStream, onFileProgressListener);
    }

    /**
     * Content to show for the file. For cloud accounts that is the file itself, written to the
     * stream; the revision is returned as for downloadFile.
     */
    public String viewFile(String fileId, OutputStream outputStream, OnFileProgressListener onFileProgressListener) throws CloudStorageException, ConnectionException {
        return downloadFile(fileId, outputStream, onFileProgressListener);
    }

    /**
     * Copies one inclusive byte range "start-end" of the file to the stream, which stays open. An
     * empty end reads to the end of the file. Read failures give NccRequestException(1012).
     */
    public boolean downloadFileInChunks(String fileId, String revision, OutputStream stream, String range) throws NccRequestException {
        String[] bounds = range.split("-", -1);
        long start = Long.parseLong(bounds[0].trim());
        long remaining = bounds.length > 1 && bounds[1].trim().length() > 0 ? Long.parseLong(bounds[1].trim()) - start + 1 : Long.MAX_VALUE;
        InputStream in = null;
        try {
            in = getFileInputStream(fileId);
            if (in == null) {
                throw new NccRequestException(1012);
            }
            long skipped = 0;
            while (skipped < start) {
                long n = in.skip(start - skipped);
                if (n <= 0) {
                    if (in.read() == -1) {
                        return true;
                    }
                    n = 1;
                }
                skipped += n;
            }
            byte[] buffer = new byte[8192];
            int n;
            while (remaining > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
                stream.write(buffer, 0, n);
                remaining -= n;
            }
            return true;
        } catch (CloudStorageException | ConnectionException | IOException e) {
            L.e(TAG, e);
            throw new NccRequestException(1012);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    // ---- how the file list shows this provider ----

    /**
     * The toolbar menu for the folder shown; cloud accounts use the full menu everywhere.
     */
    public int returnMenuItems(String parentPath) {
        return R.menu.menu_main_noti_login;
    }

    /**
     * True when the menu from returnMenuItems gets the full entry preparation rather than only
     * the sorting items.
     */
    public boolean customizeMenuEntries() {
        return true;
    }

    /**
     * True when folders are reloaded from the cloud when shown; cloud accounts always are.
     */
    public boolean shouldAutoRefresh() {
        return true;
    }

    /**
     * ORDER BY for the "by provider" sorting: case-insensitive by name.
     */
    public String sortItemsFromDB(boolean isRoot) {
        return "SortName COLLATE NOCASE";
    }

    /**
     * An extra WHERE clause and its one argument for the folder listing, or an empty array for
     * none.
     */
    public String[] extraSQLArgs(boolean isRoot) {
        return new String[]{};
    }

    /**
     * Providers are the same when they are of the same type and hold the same account. Providers
     * without an account id yet are only equal to themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CloudProvider)) {
            return false;
        }
        CloudProvider other = (CloudProvider) o;
        return getCloudProviderType() == other.getCloudProviderType()
                && getAccountId() != null && getAccountId().equals(other.getAccountId());
    }

    /**
     * Based on the type only, which never changes, so a provider keeps its hash when its account
     * id is set after linking.
     */
    @Override
    public int hashCode() {
        return getCloudProviderType() == null ? 0 : getCloudProviderType().hashCode();
    }
}
