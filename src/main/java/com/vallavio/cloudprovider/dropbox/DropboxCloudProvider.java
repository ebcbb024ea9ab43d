/*
 * Implements the CloudProvider contract on top of the Dropbox v2 Java SDK. Every file and folder
 * is identified by its display path, and the root is "/". Linking happens in stages: link starts
 * OAuth from an Activity, onResume picks up the token and notifies the listener, and
 * onLinkSuccessful builds the DbxClientV2 and loads account details; restore rebuilds the same
 * session from a saved JSON dump instead. Listing, transfer, relocation and search all go through
 * mApi, and SDK Metadata is turned into CloudFile objects by entryToDropboxCloudFile. Many methods
 * log SDK errors and return null, false, 0 or an empty string rather than throwing, so callers
 * must check results.
 */
package com.vallavio.cloudprovider.dropbox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.ListRevisionsResult;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationErrorException;
import com.dropbox.core.v2.files.SearchBuilder;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchMode;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.AccountType;
import com.dropbox.core.v2.users.FullAccount;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.SearchCloudFile;
import com.vallavio.config.ConfigFile;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FileModel;
import com.vallavio.model.FolderPolicy;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class DropboxCloudProvider extends CloudProvider
{
    private static final String TAG = DropboxCloudProvider.class.getSimpleName();
    /**
     * Static, yet assigned by every constructor, so the key from the most recently built instance
     * is the one link uses for all instances.
     */
    private static String APP_KEY;
    private static String APP_SECRET;
    private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss Z");
    /**
     * Null until buildSession runs. Apart from isLinked and unlink, methods use it directly, so a
     * session must first be built through onLinkSuccessful, restore, isLinked or unlink.
     */
    private DbxClientV2 mApi;
    private String accessToken;
    /**
     * Holds the uploader only while startUpload is running. It is volatile so cancelUpload, called
     * from another thread, sees the uploader that is currently in flight.
     */
    private volatile UploadUploader mUploadUploader = null;

    /**
     * Both keys are required. If either is absent, the JSONException is wrapped in an
     * IllegalStateException and construction fails.
     */
    public DropboxCloudProvider(CloudProviderType cloudProviderType, JSONObject config)
    {
        super(cloudProviderType, config);

        try
        {
            APP_KEY = config.getString("CONFIG_APP_KEY");
            APP_SECRET = config.getString("CONFIG_APP_SECRET");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void link(Activity ctx)
    {
        // Only starts the external authorization flow. The resulting token is collected later in
        // onResume, once the Activity comes back to the foreground.
        Auth.startOAuth2Authentication(ctx, APP_KEY);
    }

    @Override
    public void unlink()
    {
        // The session is built on demand so the revoke call has a client to use, even when the
        // provider was never used after being restored.
        if (mApi == null)
            buildSession();
        if (mApi != null)
        {
            // The revoke is a network call, so it runs on its own thread, keeping it off the
            // Android main thread. A failure there is only printed.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        mApi.auth().tokenRevoke();
                    }
                    catch (DbxException e)
                    {
                        e.printStackTrace();
                    }
                }
            }).start();
            // Cleared right away, without waiting for the revoke to finish, so isLinked reports
            // false from this point on.
            accessToken = null;
        }
    }

    @Override
    public boolean isLinked()
    {
        if (mApi == null)
            buildSession();
        // Linked means a token is present and a client exists. The token alone is not checked
        // against the server.
        return !(accessToken == null || mApi == null || mApi.auth() == null);
    }

    @Override
    public void onResume(Bundle args)
    {
        // Returns the token produced by the flow started in link, or null when the user cancelled
        // or the flow never ran. That null is what selects onLinkFailed below.
        accessToken = Auth.getOAuth2Token();
        Auth.getUid();
        if (accessToken != null)
        {
            if (mOnLinkListener != null)
                mOnLinkListener.onLinkSuccessful();
        }
        else
        {
            if (mOnLinkListener != null)
                mOnLinkListener.onLinkFailed();
        }
    }

    @Override
    public void onLinkSuccessful() throws ConnectionException, CloudStorageException
    {
        // The order matters: prepareCompanyName calls mApi, which must first be rebuilt with the
        // token stored by onResume.
        buildSession();
        prepareCompanyName();
    }

    /**
     * Loads the current account and fills the base-class profile fields. For a team account the
     * team name becomes companyName and is appended to the display name in parentheses unless it
     * already appears there; for example, "X" in team "T" becomes "X (T)". restoreCompanyName
     * later depends on this format. API errors are logged and leave the fields as they were.
     */
    private void prepareCompanyName()
    {
        try
        {
            FullAccount account = mApi.users().getCurrentAccount();
            if (account != null)
            {
                String displayName = account.getName().getDisplayName();
                if (account.getTeam() != null)
                {
                    companyName = account.getTeam().getName();

                    if (!displayName.contains(account.getTeam().getName()))
                        displayName += " (" + account.getTeam().getName() + ")";
                }
                setEmail(account.getEmail());
                setDisplayName(displayName);
                setAccountId(account.getAccountId());
                // isBusinessAccountInternal fetches the account a second time rather than reusing
                // the account object above.
                setBusinessAccount(isBusinessAccountInternal());
            }
        }
        catch (DbxApiException e)
        {
            L.e(TAG, e);
        }
        catch (DbxException e)
        {
            L.e(TAG, e);
        }

    }

    @Override
    public String getUserDisplayName()
    {
        return displayName;
    }

    @Override
    public String getUserEmail()
    {
        return email;
    }

    /**
     * Returns false whenever the account lookup fails, so a network error reads as a non-business
     * account.
     */
    @Override
    protected boolean isBusinessAccountInternal()
    {
        boolean isBusiness = false;
        try
        {
            FullAccount account = mApi.users().getCurrentAccount();
            isBusiness = account.getAccountType().equals(AccountType.BUSINESS);
        }
        catch (DbxApiException e)
        {
            L.e(TAG, e);
        }
        catch (DbxException e)
        {
            L.e(TAG, e);
        }
        return isBusiness;
    }

    /**
     * Lists one folder into parentFolder and returns that same object. It fills children and
     * directory state, the shared flags, the offline marker, the folder id as hash and, when a
     * marker file is present, the policy. Config files are left out of the children and are only
     * used to set flags.
     */
    @Override
    public com.vallavio.cloudprovider.CloudFile getFiles(com.vallavio.cloudprovider.CloudFile parentFolder) throws DropboxCloudException, ConnectionException
    {
        L.d(TAG, "getFiles(): " + parentFolder.getHash());
        long start = System.currentTimeMillis();
        List<com.vallavio.cloudprovider.CloudFile> dropboxCloudFiles = new ArrayList<>();
        try
        {
            FolderMetadata folderMetadata = null;
            // The root gets no metadata lookup, so folderMetadata stays null: the root is marked
            // not shared and its hash is left unchanged.
            if (!parentFolder.getFileId().equals("/"))
                folderMetadata = (FolderMetadata) mApi.files().getMetadata(parentFolder.getPath());

            ListFolderResult result;
            // listFolder addresses the root with the empty string, so "/" is mapped to it here.
            if(parentFolder.getPath().equals("/")){
                result = mApi.files().listFolder("");
            }else{
                result = mApi.files().listFolder(parentFolder.getPath());
            }

            List<Metadata> entryList = result.getEntries();
            if (folderMetadata != null)
                checkSharedStatus(parentFolder, folderMetadata);
            else
                parentFolder.shared = false;

            boolean isNCrypted = false;//flag that shows if we have .nCryptedBox or .vallaVio files inside

            // At the root only .nCryptedBox marks the folder as encrypted. In subfolders
            // .vallaVio counts too. Config files never appear among the children, and
            // .offline only sets containsOfflineFile.
            boolean isRootFolder = parentFolder.getFileId().equals(getRootFileId());//check if this call is for the root folder
            // Reset before the scan so a value left from an earlier listing of the same object
            // does not survive.
            parentFolder.containsOfflineFile = false;//flag that shows if we have an offline file inside
            for (Metadata entry : entryList)
            {
                // Passing parentFolder makes each child inherit the parent's sharedLocked. For
                // folders, the checkSharedStatus call below then replaces it with the folder's own
                // no-access value.
                com.vallavio.cloudprovider.CloudFile dropboxCloudFile = entryToDropboxCloudFile(entry, parentFolder);
                dropboxCloudFile.setParentId(parentFolder.getId());
                createCloudPath(dropboxCloudFile, parentFolder);
                if (dropboxCloudFile.isDirectory())
                    checkSharedStatus(dropboxCloudFile, entry);

                // Only non-config entries become visible children. Config entries are consumed
                // here to set isNCrypted or containsOfflineFile.
                if (!ConfigFile.isConfigFile(dropboxCloudFile.getName()))
                    dropboxCloudFiles.add(dropboxCloudFile);
                else
                {
                    //its a config file in ncc folder or in subfolders
                    if ((isRootFolder && ".nCryptedBox".equalsIgnoreCase(dropboxCloudFile.getName())) || (!isRootFolder && (".nCryptedBox".equalsIgnoreCase(dropboxCloudFile.getName()) || ".vallaVio".equalsIgnoreCase(dropboxCloudFile.getName()))))
                    {
                        isNCrypted = true;
                    }
                    else if (".offline".equalsIgnoreCase(dropboxCloudFile.getName()))
                    {
                        parentFolder.containsOfflineFile = true;
                    }
                }
            }
            // Continues with the cursor from the latest page until the server reports no more
            // entries. Each page is handled exactly like the first one.
            while (result.getHasMore())
            {
                ListFolderResult paginationResult = mApi.files().listFolderContinue(result.getCursor());
                List<Metadata> paginationEntryList = paginationResult.getEntries();
                for (Metadata entry : paginationEntryList)
                {
                    com.vallavio.cloudprovider.CloudFile dropboxCloudFile = entryToDropboxCloudFile(entry, parentFolder);
                    dropboxCloudFile.setParentId(parentFolder.getId());
                    createCloudPath(dropboxCloudFile, parentFolder);
                    if (dropboxCloudFile.isDirectory())
                        checkSharedStatus(dropboxCloudFile, entry);

                    if (!ConfigFile.isConfigFile(dropboxCloudFile.getName()))
                        dropboxCloudFiles.add(dropboxCloudFile);
                    else
                    {
                        //its a config file in ncc folder or in subfolders
                        if ((isRootFolder && ".nCryptedBox".equalsIgnoreCase(dropboxCloudFile.getName())) ||
                                (!isRootFolder && (".nCryptedBox".equalsIgnoreCase(dropboxCloudFile.getName()) || ".vallaVio".equalsIgnoreCase(dropboxCloudFile.getName()))))
                        {
                            isNCrypted = true;
                        }
                        else if (".offline".equalsIgnoreCase(dropboxCloudFile.getName()))
                        {
                            parentFolder.containsOfflineFile = true;
                        }
                    }
                }
                result = paginationResult;
            }
            // For folders other than the root, the hash is the folder's stable id rather than a
            // revision.
            if (folderMetadata != null)
                parentFolder.setHash(folderMetadata.getId());

            parentFolder.setChildren(dropboxCloudFiles);
            parentFolder.setDirectory(true);

            // A failed policy read is logged and stores a null policy. getNCryptedBoxFileContent
            // usually returns an empty string rather than throwing, though.
            if (isNCrypted)
            {
                String policy = null;
                try
                {
                    policy = getNCryptedBoxFileContent(parentFolder.getFileId());
                }
                catch (Exception e)
                {
                    L.e(TAG, e);
                }
                parentFolder.getProperties().setPolicy(policy);
            }
        }
        catch (GetMetadataErrorException e)
        {
            L.e(TAG, e);
            throw new DropboxCloudException(e.getMessage(), e);
        }
        catch (ListFolderErrorException e)
        {
            L.e(TAG, e);
            throw new DropboxCloudException(e.getMessage(), e);
        }
        catch (DbxException e)
        {
            L.e(TAG, e);
            // Of the other API errors, only one whose message mentions "token" reaches the caller,
            // as 1041. Every other failure is logged, and parentFolder comes back with whatever
            // was set before the failure.
            if (e.getMessage().contains("token"))
                throw new DropboxCloudException(1041);
        }
        long finish = System.currentTimeMillis();
        L.d(TAG, "getFiles time: " + (finish - start));
        return parentFolder;
    }

    /**
     * Casts to FolderMetadata, so it must only receive folder entries. A folder counts as shared
     * when it is itself a shared folder or sits inside one, and sharedLocked then mirrors the
     * no-access flag.
     */
    private void checkSharedStatus(com.vallavio.cloudprovider.CloudFile dropboxCloudFile, Metadata entry)
    {
        FolderMetadata meta = (FolderMetadata) entry;

        if (meta.getSharingInfo() != null && (meta.getSharingInfo().getParentSharedFolderId() != null || meta.getSharingInfo().getSharedFolderId() != null))
        {
            dropboxCloudFile.shared = true;
            dropboxCloudFile.sharedLocked = meta.getSharingInfo().getNoAccess();
        }
        else
        {
            dropboxCloudFile.shared = false;
            dropboxCloudFile.sharedLocked = false;
        }
    }

    /**
     * Returns null on any API error, including a path that does not exist. getRecursiveFiles
     * depends on this null for the root.
     */
    @Override
    public com.vallavio.cloudprovider.CloudFile getFile(String fileId) throws DropboxCloudException, ConnectionException
    {
        com.vallavio.cloudprovider.CloudFile dropboxCloudFile = null;
        try
        {
            Metadata meta = mApi.files().getMetadata(fileId);
            dropboxCloudFile = entryToDropboxCloudFile(meta, null);

        }
        catch (DbxException e)
        {
            e.printStackTrace();
        }
        return dropboxCloudFile;
    }

    @Override
    public String getNCryptedBoxFileContent(String folderId) throws CloudStorageException, ConnectionException
    {
        // Returns an empty string when neither location yields content, since getPolicy reports
        // failures that way.
        String policy;
        try
        {
            policy = getPolicy(folderId, ".nCryptedBox");
            // .nCryptedBox is tried first. The .vallaVio/policy.ncc location is used below
            // the root only, or when the first read throws outside the root.
            if ((policy == null || policy.isEmpty()) && !folderId.equals(getRootFileId()))
            {
                policy = getPolicy(folderId, ".vallaVio/policy.ncc");
            }
        }
        catch (com.vallavio.cloudprovider.CloudStorageException e)
        {
            if (folderId.equals("/"))
            {
                throw e;
            }
            //Try read policy from old place, if we dont find it
            policy = getPolicy(folderId, ".vallaVio/policy.ncc");
        }
        return policy;
    }

    /**
     * Downloads a small text file under folderId and returns its content as UTF-8. Because the
     * return sits in finally, any exception is discarded: the result is whatever was read, and ""
     * when the download failed.
     */
    private String getPolicy(String folderId, String policyName) throws CloudStorageException, ConnectionException
    {
        StringWriter w = new StringWriter();
        DbxDownloader<FileMetadata> downloader = null;
        try
        {
            // java.io.File joins the two parts, so "/Docs" plus ".nCryptedBox" gives
            // "/Docs/.nCryptedBox". That path is then lowercased before the request.
            File f = new File(folderId, policyName);
            String dropboxFileName = f.getAbsolutePath().toLowerCase();

            downloader = mApi.files().download(dropboxFileName);

            IOUtils.copy(downloader.getInputStream(), w, "UTF-8");
        }
        catch (IOException e)
        {
            L.e(TAG, e);
        }
        catch (DownloadErrorException e)
        {
            L.e(TAG, e);
        }
        catch (DbxException e)
        {
            L.e(TAG, e);
        }
        finally
        {
            if (downloader != null)
                downloader.close();
            return w.toString();
        }
    }


    /**
     * Reads only the last bytes of a file and looks for an embedded "<zipcipher" block. When
     * found, the block from that point to the end becomes the file's policy, and the file is
     * flagged as an encrypted box. Because the return sits in finally, a failure, including a null
     * from getFile, yields whatever dropboxCloudFile holds at that moment.
     */
    @Override
    public com.vallavio.cloudprovider.CloudFile getFileComment(String id) throws CloudStorageException, ConnectionException
    {

        com.vallavio.cloudprovider.CloudFile dropboxCloudFile = getFile(id);

        StringWriter w = new StringWriter();
        DbxDownloader<FileMetadata> downloader = null;
        try
        {
            // The window is at most 5000 bytes at the end. Size 12000 gives start 7000 and length
            // 5000; size 3000 gives start 0 and length 3000; size exactly 5000 gives start 0 and
            // length 5000.
            long limit = 5000;
            long start = 0;
            if (dropboxCloudFile.getSize() > 5000)
                start = dropboxCloudFile.getSize() - 5000;
            if (dropboxCloudFile.getSize() < 5000)
                limit = dropboxCloudFile.getSize();

            downloader = mApi.files().downloadBuilder(id).range(start, limit).start();
            IOUtils.copy(downloader.getInputStream(), w, "UTF-8");
            // The file object is rebuilt from the download response, replacing the one from
            // getFile, so its metadata is the one returned with the bytes.
            dropboxCloudFile = entryToDropboxCloudFile(downloader.getResult(), null);
            String result = w.toString();
            // The first "<zipcipher" in the window is used. A tag that starts before the window is
            // not seen.
            int zipcipherDetector = result.indexOf("<zipcipher");
            if (zipcipherDetector > -1)
            {
                String policy = result.substring(zipcipherDetector);
                dropboxCloudFile.getProperties().setPolicy(policy);
                dropboxCloudFile.setNCryptedBox(true);
            }
        }
        catch (IOException e)
        {
            L.e(TAG, e);
        }
        catch (DownloadErrorException e)
        {
            L.e(TAG, e);
        }
        catch (DbxException e)
        {
            L.e(TAG, e);
        }
        finally
        {
            if (downloader != null)
                downloader.close();
            return dropboxCloudFile;
        }
    }

    /**
     * Streams the whole file into fos and returns its revision. API errors are logged and yield
     * null; an IOException on either stream is turned into a ConnectionException. The caller owns
     * fos and closes it.
     */
    @Override
    public String downloadFile(String fileId, OutputStream fos, final OnFileProgressListener onProgressListener) throws com.vallavio.cloudprovider.CloudStorageException, ConnectionException
    {
        FileMetadata fileMetadata = null;
        DbxDownloader<FileMetadata> downloader = null;
        try
        {
            downloader = mApi.files().download(fileId);
            fileMetadata = downloader.getResult();
            InputStream in = downloader.getInputStream();

            // Progress is cumulative. After chunks of 8192 and 1000 bytes the listener sees 8192
            // and then 9192, each time together with the size from the metadata.
            byte[] inbuf = new byte[8192];
            int n;
            int progress = 0;
            while ((n = in.read(inbuf, 0, inbuf.length)) != -1)
            {
                if (onProgressListener != null)
                {
                    progress += n;
                    onProgressListener.onProgress(progress, fileMetadata.getSize());
                }
                fos.write(inbuf, 0, n);
            }
        }
        catch (DownloadErrorException e)
        {
            L.e(TAG, e);
        }
        catch (DbxException e)
        {
            L.e(TAG, e);
        }
        catch (IOException e)
        {
            L.e(TAG, e);
            throw new ConnectionException(e);
        }
        finally
        {
            if (downloader != null)
                downloader.close();
        }
        // The revision comes from the response metadata. It is returned once the copy has
        // completed, and is null if the request fails. A failed copy throws.
        return fileMetadata != null ? fileMetadata.getRev() : null;
    }

    /**
     * range has the form "start-length". The second number is passed to range() as a byte count,
     * so "100-50" fetches 50 bytes starting at offset 100. A value without a dash, or with a part
     * that is not a number, throws before any request is made.
     */
    @Override
    public boolean downloadFileInChunks(String fileId, String fileRevision, OutputStream target, String range) throws NccRequestException
    {
        String[] s = range.split("-");
        long start = Long.parseLong(s[0]);
        long limit = Long.parseLong(s[1]);
        DbxDownloader<FileMetadata> downloader = null;
        try
        {
            downloader = mApi.files().downloadBuilder(fileId).range(start, limit).start();
            IOUtils.copy(downloader.getInputStream(), target);
        }
        catch (IOException e)
        {
            L.e(TAG, e);
            throw new NccRequestException(1012);
        }
        catch (DbxException e)
        {
            L.e(TAG, e);
            // A missing path maps to 1012, like I/O and non-download errors do; every other
            // download error maps to 1042.
            if(e instanceof DownloadErrorException) {
                DownloadErrorException downloadError = ((DownloadErrorException) e);
                if(downloadError.errorValue.isPath() && downloadError.errorValue.getPathValue() == LookupError.NOT_FOUND)
                    throw new NccRequestException(1012);
                throw new NccRequestException(1042);
            }
            throw new NccRequestException(1012);
        }
        finally
        {
            if (downloader != null)
                downloader.close();
        }
        return true;
    }

    /**
     * The caller owns the returned stream and must close it. Returns null when the request fails.
     */
    @Override
    public InputStream getFileInputStream(String sourceID) throws com.vallavio.cloudprovider.CloudStorageException, ConnectionException
    {
        InputStream in = null;
        try
        {
            in = mApi.files().download(sourceID).getInputStream();
        }
        catch (DbxException e)
        {
            L.e(TAG, e);
        }
        finally
        {
            return in;
        }
    }


    /**
     * Same request as delete(String).
     */
    @Override
    public void deleteFolder(String fileId) throws com.vallavio.cloudprovider.CloudStorageException, ConnectionException
    {
        try
        {
            mApi.files().delete(fileId);
        }
        catch (DbxException e)
        {
            L.e(TAG, e);
            throw new DropboxCloudException(e.getMessage(), e);
        }

    }

    @Override
    public void delete(String fileId) throws com.vallavio.cloudprovider.CloudStorageException, ConnectionException
    {
        try
        {
            mApi.files().delete(fileId);
        }
        catch (DbxException e)
        {
            L.e(TAG, e);
            throw new DropboxCloudException(e.getMessage(), e);
        }
    }

    /**
     * Joins with exactly one slash: "/a" or "/a/" with "x" both give "/a/x".
     */
    @Override
    public void delete(String parentFolderId, String fileName) throws com.vallavio.cloudprovider.CloudStorageException, ConnectionException
    {
        parentFolderId = addSlashIfNeeded(parentFolderId);
        String fileFullPath = parentFolderId + fileName;
        delete(fileFullPath);
    }

    /**
     * Removes the policy from both locations it may live in. Either file may already be missing,
     * and deletePolicyFile tolerates that.
     */
    @Override
    public void deletePolicy(String folderId) throws com.vallavio.cloudprovider.CloudStorageException, ConnectionException
    {
        folderId = addSlashIfNeeded(folderId);

        String fileFullPath = folderId + ".nCryptedBox";
        deletePolicyFile(fileFullPath);
        fileFullPath = folderId + ".vallaVio/policy.ncc";
        deletePolicyFile(fileFullPath);
    }

    /**
     * A "not found" lookup error is treated as success, so deleting a policy that is already gone
     * is harmless. Any other error is logged and rethrown as DropboxCloudException.
     */
    private void deletePolicyFile(String fileFullPath) throws com.vallavio.cloudprovider.CloudStorageException, ConnectionException
    {
        try
        {
            mApi.files().delete(fileFullPath);
        }
        catch (DbxException e)
        {
            if (e instanceof DeleteErrorException)
            {
                DeleteErrorException error = (DeleteErrorException) e;
                if (!error.errorValue.isPathLookup() || !error.errorValue.getPathLookupValue().isNotFound())
                {
                    L.e(TAG, e);
                    throw new DropboxCloudException(e.getMessage(), e);
                }

            }
            else
            {
                L.e(TAG, e);
                throw new DropboxCloudException(e.getMessage(), e);
            }
        }
    }

    /**
     * Uses the first revision returned and, as a side effect, writes its size and rev into the
     * given file object. Returns null on error or when no revisions are listed, since the return
     * sits in finally.
     */
    @Override
    public String getFileRevision(com.vallavio.cloudprovider.CloudFile dropboxCloudFile) throws ConnectionException, com.vallavio.cloudprovider.CloudStorageException
    {
        String rev = null;
        try
        {
            ListRevisionsResult result = mApi.files().listRevisions(dropboxCloudFile.getFileId());
            List<FileMetadata> revisions = result.getEntries();
            if (revisions.size() > 0)
            {
                FileMetadata version = revisions.get(0);
                dropboxCloudFile.setSize(version.getSize());
                dropboxCloudFile.setHash(version.getRev());
                rev = version.getRev();
            }
        }
        catch (DbxException e)
        {
            L.e(TAG, e);
        }
        finally
        {
            return rev;
        }
    }

    @Override
    public long getFileSize(String fileId) throws ConnectionException, com.vallavio.cloudprovider.CloudStorageException
    {
        long fileSize = 0;
        try
        {

            // A folder path fails this cast. Because the return sits in finally, the exception is
            // dropped, and folders and errors alike yield 0.
            FileMetadata metadata = (FileMetadata) mApi.files().getMetadata(fileId);
            fileSize = metadata.getSize();
        }
        catch (DbxException e)
        {
            e.printStackTrace();
        }
        finally
        {
            return fileSize;
        }
    }

    /**
     * Returns null on any failure, including when the folder already exists, because autorename is
     * off.
     */
    @Override
    public com.vallavio.cloudprovider.CloudFile mkdir(String parentFolderId, String newFolderName) throws com.vallavio.cloudprovider.CloudStorageException, ConnectionException
    {
        String fileFullPath = addSlashIfNeeded(parentFolderId);
        com.vallavio.cloudprovider.CloudFile dropboxCloudFile = null;
        try
        {
            // The second argument turns off autorename, so an existing name is an error rather
            // than a renamed new folder.
            FolderMetadata meta = mApi.files().createFolder(fileFullPath + newFolderName, false);
            dropboxCloudFile = entryToDropboxCloudFile(meta, null);

        }
        catch (DbxException e)
        {
            L.e(TAG, e);
        }
        finally
        {
            return dropboxCloudFile;
        }
    }

    /**
     * Both uploads overwrite existing files. startUpload returns null on failure, and that result
     * is ignored here, so a failed upload does not surface.
     */
    @Override
    public void uploadPolicyFiles(String id, InputStream policyIS, long size, InputStream readmeIS, long readmeSize) throws com.vallavio.cloudprovider.CloudStorageException, ConnectionException
    {
        id = addSlashIfNeeded(id);
        startUpload(id, ".nCryptedBox", policyIS, size, null, null);
        startUpload(id, "- vallaVio Readme -.htm", readmeIS, readmeSize, null, null);
    }

    /**
     * Unlike rename, a failure here is logged and returns null rather than throwing.
     */
    @Override
    public com.vallavio.cloudprovider.CloudFile move(String fromPath, String toPath) throws com.vallavio.cloudprovider.CloudStorageException, ConnectionException
    {
        com.vallavio.cloudprovider.CloudFile dropboxCloudFile = null;
        try
        {
            Metadata metadata = mApi.files().move(fromPath, toPath);
            dropboxCloudFile = entryToDropboxCloudFile(metadata, null);
        }
        catch (DbxException e)
        {
            L.e(TAG, e);
        }
        finally
        {
            return dropboxCloudFile;
        }
    }

    /**
     * Keeps the file in its current folder and changes only its name. "/docs/a.txt" becomes
     * "/docs/new", and "/a.txt" becomes "/new", since File.getParent gives "/" there.
     */
    @Override
    public com.vallavio.cloudprovider.CloudFile rename(com.vallavio.cloudprovider.CloudFile fromCloudFile, String newName) throws com.vallavio.cloudprovider.CloudStorageException, ConnectionException
    {
        com.vallavio.cloudprovider.CloudFile dropboxCloudFile = null;
        try
        {
            String fromPath = fromCloudFile.getPath();
            File from = new File(fromPath);
            String parentPath = from.getParent();
            String toPath;
            if (parentPath.endsWith("/"))
                toPath = parentPath + newName;
            else toPath = parentPath + "/" + newName;
            Metadata metadata = mApi.files().move(fromPath, toPath);
            dropboxCloudFile = entryToDropboxCloudFile(metadata, null);
        }
        catch (DbxException e)
        {
            L.e(TAG, e);
            throw new DropboxCloudException(e.getMessage(), e);
        }
        return dropboxCloudFile;
    }

    /**
     * A server-side copy within this account. Errors are logged and return null.
     */
    @Override
    public com.vallavio.cloudprovider.CloudFile copy(String fromPath, String toFolder, String fileName) throws com.vallavio.cloudprovider.CloudStorageException, ConnectionException
    {
        toFolder = addSlashIfNeeded(toFolder);
        com.vallavio.cloudprovider.CloudFile dropboxCloudFile = null;
        try
        {
            Metadata meta = mApi.files().copy(fromPath, toFolder + fileName);
            dropboxCloudFile = entryToDropboxCloudFile(meta, null);
        }
        catch (RelocationErrorException e)
        {
            L.e(TAG, e);
        }
        catch (DbxException e)
        {
            L.e(TAG, e);
        }
        finally
        {
            return dropboxCloudFile;
        }
    }

    /**
     * Copies across providers. A source from another provider type is streamed through its input
     * stream and uploaded; a source of this type goes through the server-side copy, run with this
     * instance's client.
     */
    @Override
    public com.vallavio.cloudprovider.CloudFile copy(String idFrom, CloudProvider providerFrom, String idToFolder, String fullName) throws com.vallavio.cloudprovider.CloudStorageException, ConnectionException
    {
        com.vallavio.cloudprovider.CloudFile md;
        idToFolder = addSlashIfNeeded(idToFolder);
        // The source stream is closed in finally even when the upload fails, so the stream opened
        // on the other provider is always released.
        if (providerFrom.getCloudProviderType() != CloudProviderType.DROPBOX)
        {
            InputStream is = providerFrom.getFileInputStream(idFrom);
            try
            {
                long size = providerFrom.getFileSize(idFrom);
                md = startUpload(idToFolder, fullName, is, size, null, null);
            }
            finally
            {
                IOUtils.closeQuietly(is);
            }
        }
        else
        {
            md = copy(idFrom, idToFolder, fullName);
        }
        return md;
    }


    /**
     * Uploads to appPath/name in one request. A null parentRev overwrites whatever is there;
     * otherwise the update mode only replaces the file whose current revision equals parentRev.
     * Errors, including an abort from cancelUpload, are logged and return null.
     */
    @Override
    public com.vallavio.cloudprovider.CloudFile startUpload(String appPath, String name, InputStream inputStream, long length, String parentRev, final OnFileProgressListener onFileUploadProgressListener) throws com.vallavio.cloudprovider.CloudStorageException, ConnectionException
    {
        String fullPath = addSlashIfNeeded(appPath) + name;
        L.d(TAG, "startUpload to " + fullPath);

        com.vallavio.cloudprovider.CloudFile newFile = null;
        try
        {
            // Wraps the stream so the listener receives bytes written and the total length as the
            // SDK reads from it.
            ProgressAwareInputStream progressAwareInputStream = new ProgressAwareInputStream(inputStream, length, new ProgressAwareInputStream.InputStreamListener()
            {
                @Override
                public void uploadProgress(long written, long length)
                {
                    if (onFileUploadProgressListener != null)
                        onFileUploadProgressListener.onProgress(written, length);
                }
            });
            // Published before the transfer begins so cancelUpload can abort it while
            // uploadAndFinish is blocking.
            mUploadUploader = mApi.files().uploadBuilder(fullPath).withMode(parentRev != null ? WriteMode.update(parentRev) : WriteMode.OVERWRITE).start();
            FileMetadata metadata = mUploadUploader.uploadAndFinish(progressAwareInputStream);
            newFile = entryToDropboxCloudFile(metadata, null);

        }
        catch (DbxException e)
        {
            L.e(TAG, e);
        }
        catch (IOException e)
        {
            L.e(TAG, e);
        }
        finally
        {
            // Cleared on every path so a later cancelUpload cannot abort an uploader that has
            // already finished.
            mUploadUploader = null;
            return newFile;
        }
    }

    @Override
    public void cancelUpload()
    {
        // The field is read once into a local, so a concurrent reset to null in startUpload cannot
        // cause a null dereference between the check and abort.
        UploadUploader uploader = mUploadUploader;
        if (uploader != null)
            uploader.abort();
    }

    /**
     * Any API error, whether a missing path or a network failure, reads as "does not exist".
     */
    @Override
    public boolean fileIDExists(String id)
    {
        Metadata meta;
        boolean result = false;
        try
        {
            meta = mApi.files().getMetadata(id);
            if (meta != null)
                result = true;
        }
        catch (DbxException e)
        {
            L.e(TAG, e);
        }
        finally
        {
            return result;
        }

    }

    /**
     * Same path joining as delete(String, String): "/a" with "x" gives "/a/x".
     */
    @Override
    public boolean isFileExists(String id, String fileName) throws ConnectionException
    {
        id = addSlashIfNeeded(id);

        String fileFullPath = id + fileName;
        return fileIDExists(fileFullPath);
    }

    /**
     * The metadata lookup resolves files and folders alike, so the file check serves for folders
     * too.
     */
    @Override
    public boolean isFolderExists(String id, String folderName) throws ConnectionException, CloudStorageException
    {
        return isFileExists(id, folderName);
    }

    /**
     * Walks the tree breadth first from folderId and returns one model per subfolder and per
     * non-config file. The starting folder itself is never added. Each folder's policy is looked
     * up and shared with its files. Cancellation is checked only between folders, and progress
     * reports the running byte total and file count after each folder.
     */
    @Override
    public ArrayList<FileModel> getRecursiveFiles(String folderId, AtomicBoolean cancelProcess, OnFileProgressListener onProgressListener, Context context) throws ConnectionException, CloudStorageException
    {
        // Holds folder paths still to visit; children are queued by path, which also serves as
        // their id.
        Queue<String> folders = new LinkedList<>();
        ArrayList<FileModel> files = new ArrayList<>();
        folders.add(folderId);
        long totalSize = 0;
        int totalItems = 0;
        boolean firstLoop = true;
        while (folders.size() > 0 && !cancelProcess.get())
        {
            String currentFolderId = folders.poll();
            com.vallavio.cloudprovider.CloudFile dropboxCloudFile = getFile(currentFolderId);
            // The root has no metadata lookup, so getFile returns null for it; a bare CloudFile is
            // built instead so getFiles can list it.
            if (dropboxCloudFile == null && currentFolderId.equals(getRootFileId()))
            {
                dropboxCloudFile = new com.vallavio.cloudprovider.CloudFile(currentFolderId);
                dropboxCloudFile.setFileId(currentFolderId);
                dropboxCloudFile.setName(getRootFileName());
            }
            dropboxCloudFile = getFiles(dropboxCloudFile);
            // The third argument distinguishes folder models (1) from file models (0), and the
            // type bits set below are added to it.
            FileModel folderModel = new FileModel(currentFolderId, 0, 1);
            FolderPolicy policy = getPolicyForFolder(currentFolderId, context);
            folderModel.policy = policy;
            folderModel.name = dropboxCloudFile.getName();
            // Shared folders get bit 2, except for the starting folder, which is skipped from the
            // output anyway.
            if (!firstLoop && dropboxCloudFile.shared)
            {
                folderModel.type |= 2;
            }
            // The starting folder is only traversed; its model is created for its files but is not
            // returned.
            if (!firstLoop)
                files.add(folderModel);
            for (com.vallavio.cloudprovider.CloudFile file : dropboxCloudFile.getChildren())
            {
                if (file.isDirectory())
                {
                    // .vallaVio folders are not descended into.
                    if (!".vallaVio".equals(file.getName()))
                        folders.offer(file.getPath());
                }
                else
                {
                    if (ConfigFile.isConfigFile(file.getName()))
                    {
                        // The starting folder's own marker file does not set bit 4, because of the
                        // check against folderId.
                        if (ConfigFile.isNCrypedBox(file.getName()) && !folderId.equals(currentFolderId))
                        {
                            //mark subfolders that contain their own .nCryptedBox config file
                            folderModel.type |= 4;
                        }
                        continue;
                    }
                    // Each file carries its folder's policy. It is linked to the folder model only
                    // when that folder is shared.
                    FileModel model = new FileModel(file.getPath(), file.getSize(), 0);
                    model.policy = policy;
                    model.name = file.getName();
                    if (folderModel.isShared())
                        model.parentModel = folderModel;
                    files.add(model);
                    totalItems++;
                    totalSize += file.getSize();
                }
            }
            // Reports totals so far, not per-folder counts. For example, three files of 10, 20 and
            // 30 bytes found so far give (60, 3).
            if (onProgressListener != null)
                onProgressListener.onProgress(totalSize, totalItems);
            firstLoop = false;
        }
        return files;
    }

    @Override
    public String getUserID() throws ConnectionException
    {
        return accountId;
    }

    /**
     * Reuses and updates the existing dump object in place. It includes the access token, so
     * restore can rebuild a working session without linking again.
     */
    @Override
    public JSONObject dump()
    {
        if (dump == null)
            dump = new JSONObject();

        try
        {
            dump.put("type", getCloudProviderType().toString());
            dump.put("account_id", getAccountId());
            dumpDisplayName();
            dump.put("email", getEmail());
            dump.put("business_account", isBusinessAccount());
            dump.put("company_name", getCompanyName());
            // A null token is accepted by put as removing the key, so a dump taken after unlink
            // has no token.
            dump.put("access_token_key", accessToken);
        }
        catch (JSONException e)
        {
            e.printStackTrace();

        }

        return dump;
    }


    /**
     * Fields are read in order. A missing key stops the rest of the try block, leaving later
     * fields unset. buildSession runs in every case, with whatever token was restored.
     */
    @Override
    public CloudProvider restore(JSONObject dump)
    {
        this.dump = dump;
        try
        {
            setAccountId(dump.getString("account_id"));
            // Must come before restoreCompanyName, which may derive the company from the display
            // name.
            restoreDisplayName(dump);
            setEmail(dump.getString("email"));
            setBusinessAccount(dump.getBoolean("business_account"));
            restoreCompanyName(dump);
            accessToken = dump.getString("access_token_key");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Rebuilt every time, so a restored provider is immediately usable with the saved token.
        buildSession();
        return this;
    }

    /**
     * Without a stored company_name, the company is taken as the text between the first '(' and
     * the last ')' of the display name, so "X (T)" gives "T". A name without '(' leaves
     * companyName unchanged.
     */
    private void restoreCompanyName(JSONObject dump) throws JSONException
    {
        if (!dump.has("company_name"))
        {
            int l = displayName.indexOf('(');
            if (l != -1)
            {
                int r = displayName.lastIndexOf(')');
                companyName = displayName.substring(l + 1, r);
            }
        }
        else
        {
            companyName = dump.getString("company_name");
        }
    }

    /**
     * Dropbox paths double as ids here, and "/" is the id for the root.
     */
    @Override
    public String getRootFileId()
    {
        return "/";
    }

    @Override
    public String getRootFileName()
    {
        return "";
    }

    /**
     * Derives the parent purely from the path, with no API call. "/docs/a.txt" gives id "/docs"
     * named "docs"; "/a.txt" gives "/" with an empty name; "/" gives null.
     */
    @Override
    public com.vallavio.cloudprovider.CloudFile getParentCloudFile(String fileId)
    {
        File f = new File(fileId);
        String parentPath = f.getParent();
        com.vallavio.cloudprovider.CloudFile dropboxCloudFile;
        if (parentPath == null)
        {
            dropboxCloudFile = null;
        }
        else
        {
            dropboxCloudFile = new com.vallavio.cloudprovider.CloudFile(parentPath);
            dropboxCloudFile.setName(new File(parentPath).getName());
            dropboxCloudFile.setFileId(parentPath);
        }
        return dropboxCloudFile;
    }

    /**
     * Converts SDK metadata to a CloudFile whose file id is the display path. Folders take their
     * id as hash and get their shared flags; files take rev, size and client-modified time, and
     * are never shared. A null entry returns null.
     */
    private com.vallavio.cloudprovider.CloudFile entryToDropboxCloudFile(Metadata entry, com.vallavio.cloudprovider.CloudFile cloudFile)
    {
        if(entry == null) {
            return null;
        }
        File f = new File(entry.getPathDisplay());
        com.vallavio.cloudprovider.CloudFile dropboxCloudFile = new com.vallavio.cloudprovider.CloudFile(f);

        // Any metadata that is not a file is treated as a folder and cast to FolderMetadata below.
        if (entry instanceof FileMetadata)
            dropboxCloudFile.setDirectory(false);
        else
            dropboxCloudFile.setDirectory(true);
        if (dropboxCloudFile.isDirectory())
        {
            FolderMetadata meta = (FolderMetadata) entry;
            dropboxCloudFile.setHash(meta.getId());
            checkSharedStatus(dropboxCloudFile, entry);
        }
        else
        {
            FileMetadata meta = (FileMetadata) entry;
            dropboxCloudFile.shared = false;
            dropboxCloudFile.setHash(meta.getRev());
            dropboxCloudFile.setSize(meta.getSize());
            dropboxCloudFile.setLastModified(new DateTime(meta.getClientModified()));
        }

        // The parent's sharedLocked overwrites the value checkSharedStatus just set for folders;
        // getFiles calls checkSharedStatus again afterward for folders.
        if (cloudFile != null)
        {
            dropboxCloudFile.sharedLocked = cloudFile.sharedLocked;
        }

        dropboxCloudFile.setProviderType(getCloudProviderType().name());
        dropboxCloudFile.setAccountId(getAccountId());
        dropboxCloudFile.setFileId(entry.getPathDisplay());
        dropboxCloudFile.setName(f.getName());

        return dropboxCloudFile;
    }


    /**
     * Same mapping as entryToDropboxCloudFile, but it produces a SearchCloudFile so the search
     * fields can be filled in later.
     */
    private SearchCloudFile entryToSearchCloudFile(Metadata entry, com.vallavio.cloudprovider.CloudFile cloudFile)
    {
        if(entry == null) {
            return null;
        }
        File f = new File(entry.getPathDisplay());
        SearchCloudFile dropboxCloudFile = new SearchCloudFile(f);

        if (entry instanceof FileMetadata)
            dropboxCloudFile.setDirectory(false);
        else
            dropboxCloudFile.setDirectory(true);
        if (dropboxCloudFile.isDirectory())
        {
            FolderMetadata meta = (FolderMetadata) entry;
            dropboxCloudFile.setHash(meta.getId());
            checkSharedStatus(dropboxCloudFile, entry);
        }
        else
        {
            FileMetadata meta = (FileMetadata) entry;
            dropboxCloudFile.shared = false;
            dropboxCloudFile.setHash(meta.getRev());
            dropboxCloudFile.setSize(meta.getSize());
            dropboxCloudFile.setLastModified(new DateTime(meta.getClientModified()));
        }

        if (cloudFile != null)
        {
            dropboxCloudFile.sharedLocked = cloudFile.sharedLocked;
        }

        dropboxCloudFile.setProviderType(getCloudProviderType().name());
        dropboxCloudFile.setAccountId(getAccountId());
        dropboxCloudFile.setFileId(entry.getPathDisplay());
        dropboxCloudFile.setName(f.getName());

        return dropboxCloudFile;
    }

    /**
     * Searches file names across the whole account, from the root and limited to the first 1000
     * matches, then keeps only hits under folderId. The kept hits are entries whose name contains
     * the query, case-insensitively, and that are not marker files. rootFolderId is not used. API
     * errors are printed and return what was collected so far.
     */
    @Override
    public ArrayList<SearchCloudFile> search(String folderId, String rootFolderId, String queryString)
    {
        ArrayList<SearchCloudFile> result = new ArrayList<>();
        try
        {
            // The empty path searches from the account root; folderId is applied afterward as a
            // prefix filter on display paths, which is case-sensitive.
            SearchBuilder builder = mApi.files().searchBuilder("", queryString);
            builder.withMaxResults(Long.valueOf(1000));
            builder.withStart(Long.valueOf(0));
            builder.withMode(SearchMode.FILENAME);
            SearchResult searchResult = builder.start();
            if(searchResult != null) {
                List<SearchMatch> matches = searchResult.getMatches();

                for (SearchMatch match : matches) {
                    // Checked once per match, so a cancelled search returns the hits gathered up
                    // to that point.
                    if(cancelSearchProcess) {
                        return result;
                    }
                    SearchCloudFile searchFile = entryToSearchCloudFile(match.getMetadata(), null);
                    if (!".nCryptedBox".equalsIgnoreCase(searchFile.getName()) && !".vallaVio".equalsIgnoreCase(searchFile.getName()) && searchFile.getName().toLowerCase().contains(queryString.toLowerCase()) && searchFile.getFileId().startsWith(folderId)) {
                        //the search runs over the whole account, so keep only files under the requested folder
                        int idx = searchFile.getFileId().indexOf(folderId);
                        // Since startsWith passed, idx is 0 here.
                        if (idx != -1) {
                            // Keeps the path below folderId and then drops the file name. For
                            // folderId "/docs" and "/docs/sub/a.zip", this gives "/sub/a.zip" and
                            // then "/sub/".
                            searchFile.searchPath = searchFile.getFileId().substring(idx + folderId.length());
                            if (searchFile.searchPath.endsWith(searchFile.getName()))
                                searchFile.searchPath = searchFile.searchPath.substring(0, searchFile.searchPath.length() - searchFile.getName().length());
                            // Runs after the name is stripped, so it only affects ".zip" inside
                            // folder segments, for example "/x.zip/" becomes "/x/".
                            searchFile.searchPath = searchFile.searchPath.replace(".zip", ""); //remove file name and zip extension
                            // Built from the path alone; only its id, name, provider, account and
                            // directory flag are set.
                            com.vallavio.cloudprovider.CloudFile cloudFile = getParentCloudFile(searchFile.getFileId());
                            cloudFile.setProviderType(getCloudProviderType().name());
                            cloudFile.setAccountId(getAccountId());
                            cloudFile.setDirectory(true);
                            searchFile.parentFolderID = cloudFile.getFileId();
                            searchFile.parentFolderName = cloudFile.getName();
                            searchFile.parentFolder = cloudFile; //this folder has no children or size filled in


                            result.add(searchFile);
                        }
                    }
                }
                return result;
            }
        }
        catch (DbxException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Must run after accessToken is set, since the client captures the token at construction.
     * Calling it again replaces mApi with a fresh client using the current token.
     */
    private void buildSession()
    {
        L.d(TAG, "buildSession");
        // Create Dropbox client
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("vallavio").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
        // A null token still yields a client object; the failure only appears on the first API
        // call.
        mApi = new DbxClientV2(requestConfig, accessToken);
    }

    /**
     * "/" stays "/" and "/docs" becomes "/docs/", so appending a name always gives one separator.
     */
    private String addSlashIfNeeded(String folderId)
    {
        if (!folderId.endsWith("/"))
            folderId += "/";
        return folderId;
    }

}
