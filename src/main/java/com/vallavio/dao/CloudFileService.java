/*
 * Reads and writes cloud file rows through the app's content provider, along with the offline,
 * recent, favourite and search tables that refer to them. A single instance, created by from()
 * with the application context, holds the ContentResolver used for all reads and for most writes;
 * the two methods that take an SQLiteDatabase do their inserts and updates straight on that
 * database. Most lookups build a WHERE clause that ties a row to one provider type name and
 * account id, then map the first matching cursor row back through the provider's
 * getCloudFileFromCursor. The save methods first resolve a parent id of 0 from the stored row,
 * then update a matching row and insert only when that update changed nothing. The list methods
 * return CursorLoaders whose sort order is chosen from MainActivity.SortingType.
 */
package com.vallavio.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.SearchCloudFile;
import com.vallavio.provider.NccContent;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * save and saveAllProperties lock on this instance, so their read-parent, update and insert steps
 * do not interleave with each other; the other methods take no lock.
 */
public class CloudFileService {

    /**
     * Resolver of the application context, obtained once in the constructor and shared by every
     * query, update, insert and delete below except the two deletes that fetch it again from
     * mContext.
     */
    ContentResolver mResolver;
    Context mContext;
    /**
     * Stays null until from() is first called; after that the same object is handed out for the
     * life of the process.
     */
    private static CloudFileService instance;

    /**
     * Keeps only the application context, so the singleton never holds on to an Activity that
     * passed itself in.
     */
    private CloudFileService(Context context) {
        mContext = context.getApplicationContext();
        mResolver = mContext.getContentResolver();
    }

    /**
     * Synchronized so that two threads calling it for the first time build one instance; on later
     * calls the context argument is ignored.
     */
    synchronized public static CloudFileService from(Context context) {
        if (instance == null) {
            instance = new CloudFileService(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null if from() has not run yet, so callers must have called from() earlier in the
     * app's start-up.
     */
    public static CloudFileService getInstance() {
        return instance;
    }

    /**
     * Looks up the row under whichever provider CloudProviderFactory reports as active; with no
     * active provider the overload below returns null.
     */
    public CloudFile findFileByFileId(String fileId) {
        CloudProvider provider = CloudProviderFactory.getActiveCloudProvider();
        return findFileByFileId(fileId, provider);
    }

    /**
     * Matches a cloud-side file id within one provider type and account, since the same file id
     * may exist under several accounts.
     */
    public CloudFile findFileByFileId(String fileId, CloudProvider provider) {

        String where = NccContent.CloudStorage.Columns.FILE_ID.getName() + " = ?";
        where += " and " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
        where += " and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?";

        // A missing provider or provider type gives null before any query runs, because the type
        // name is one of the bound arguments.
        if (provider == null || provider.getCloudProviderType() == null)
            return null;

        String[] args = new String[]{fileId, provider.getCloudProviderType().name(), provider.getAccountId()};
        Cursor cursor = null;
        try {
            cursor = mResolver.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, where, args, null);
            // If several rows match, only the first is mapped; no sort order is given, so which
            // row that is depends on the provider.
            if (cursor != null && cursor.moveToFirst()) {
                return provider.getCloudFileFromCursor(cursor);
            }
        } finally {
            // Closing in finally releases the cursor on every exit, including the early return
            // inside the try and any exception thrown while mapping.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Works in two steps: it resolves the parent's local row by its cloud file id, then looks for
     * a child of that row with the given name. A parent with no stored row gives null without a
     * second query.
     */
    public CloudFile findFileByParentFileId(String parentFileId, String fileName, CloudProvider provider) {
        CloudFile file;
        CloudFile  parentFile = findFileByFileId(parentFileId, provider);
        if (parentFile == null) {
            return null;
        }

        // The parent's local row id is a long, so it is appended to the SQL text as a number; the
        // name, type and account are bound as arguments.
        String where = NccContent.CloudStorage.Columns.PARENT_ID.getName() + " = " + parentFile.getId();
        where += " and " + NccContent.CloudStorage.Columns.NAME.getName() + " = ?";
        where += " and " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
        where += " and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?";
        String[] args = new String[]{fileName, provider.getCloudProviderType().name(), provider.getAccountId()};
        Cursor cursor = null;
        try {
            cursor = mResolver.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, where, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                file = provider.getCloudFileFromCursor(cursor);
                return file;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Same match as findFileByParentFileId, but the caller already has the parent's local row id,
     * so one query is enough; the id is bound as a string.
     */
    public CloudFile findFileByParentIdAndName(long parentID, String fileName, CloudProvider provider) {

        String where = NccContent.CloudStorage.Columns.PARENT_ID.getName() + " = ?";
        where += " and " + NccContent.CloudStorage.Columns.NAME.getName() + " = ?";
        where += " and " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
        where += " and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?";
        String[] args = new String[]{String.valueOf(parentID), fileName, provider.getCloudProviderType().name(), provider.getAccountId()};
        Cursor cursor = null;
        CloudFile file;
        try {
            cursor = mResolver.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, where, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                file = provider.getCloudFileFromCursor(cursor);
                return file;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Looks up by local row id, still limited to the provider's type and account, so a row id that
     * belongs to another account gives null.
     */
    public CloudFile findFileById(long id, CloudProvider provider) {
        String where = NccContent.CloudStorage.Columns.ID.getName() + " = ?";
        where += " and " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
        where += " and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?";
        String[] args = new String[]{String.valueOf(id), provider.getCloudProviderType().name(), provider.getAccountId()};
        Cursor cursor = null;
        CloudFile file;
        try {
            cursor = mResolver.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, where, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                file = provider.getCloudFileFromCursor(cursor);
                return file;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Reads the stored row for fileId, takes its parent id and loads that row by local id. For
     * example, a stored row with parent id 12 makes this return the row whose id is 12 under the
     * same provider and account, or null if either row is missing.
     */
    public CloudFile findParentByFileId(String fileId, CloudProvider provider) {
        String where = NccContent.CloudStorage.Columns.FILE_ID.getName() + " = ?";
        where += " and " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
        where += " and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?";
        String[] args = new String[]{fileId, provider.getCloudProviderType().name(), provider.getAccountId()};
        Cursor cursor = null;
        CloudFile childFolder = null;
        CloudFile parentFolder = null;
        try {
            cursor = mResolver.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, where, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                childFolder = provider.getCloudFileFromCursor(cursor);
            }
            // The second lookup runs while the first cursor is still open; the finally block
            // closes it after both.
            if (childFolder != null)
                parentFolder = findFileById(childFolder.getParentId(), provider);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return parentFolder;
    }

    /**
     * Writes the file's toContentValues() by update-then-insert, and on insert stores the new
     * local row id back into cloudFile. Nothing is written when no provider is found for the file.
     */
    public void save(CloudFile cloudFile) {
        synchronized (CloudFileService.this) {
            CloudProvider provider = CloudProviderFactory.getCloudProvider(cloudFile);
            if (provider != null) {
                String fileId = cloudFile.getFileId();
                long mID = cloudFile.getId();

                // Only the provider's root may be stored with parent id 0; any other file with
                // parent 0 takes its parent from the row already stored for the same file id, and
                // is skipped with a log line when no such row or parent exists.
                if (!provider.getRootFileId().equals(fileId) && cloudFile.getParentId() == 0) {
                    CloudFile parent = findParentByFileId(fileId, provider);
                    if (parent == null) {
                        L.d("CloudFileService", "cant save '" + cloudFile.getName() + "'  - parentID can't be 0 ");
                        return;
                    }
                    cloudFile.setParentId(parent.getId());
                }

                // A row matches by local id or by cloud file id, so an object with id 0 can still
                // update the row stored earlier for its file id, and an object whose file id
                // changed can still update by its row id.
                String where = "(" + NccContent.CloudStorage.Columns.ID.getName() + " = ? or " + NccContent.CloudStorage.Columns.FILE_ID.getName() + " = ? ) ";
                where += " and " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
                where += " and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?";
                String[] args = new String[]{String.valueOf(mID), fileId, provider.getCloudProviderType().name(), provider.getAccountId()};
                int count;
                // This inner lock is on the same monitor already held, so it adds no extra
                // waiting; Java monitors are re-entrant.
                synchronized (CloudFileService.this) {
                    count = mResolver.update(NccContent.CloudStorage.CONTENT_URI, cloudFile.toContentValues(), where, args);
                    // update returns the number of rows changed; 0 means no matching row exists
                    // yet, so a new row is inserted.
                    if (count == 0) {
                        Uri insertedUri = mResolver.insert(NccContent.CloudStorage.CONTENT_URI, cloudFile.toContentValues());
                        L.d("CloudFileService", "insert file in service save " + fileId);
                        // The provider returns the new row's Uri; its last path segment is parsed
                        // as the row id, e.g. a Uri ending in "/57" sets id 57.
                        cloudFile.setId(Long.valueOf(insertedUri.getLastPathSegment()));
                    }
                }

            }
        }
    }

    /**
     * Gives the search result's parent folder a local row id: an existing row's id is copied over,
     * otherwise a new row is inserted straight into the "cloudStorage" table of the given
     * database.
     */
    public void saveParentFolderOfSearchCloudFile(SQLiteDatabase db, CloudFile parentCloudFile) {
        CloudProvider provider = CloudProviderFactory.getCloudProvider(parentCloudFile);
        if (provider != null) {
            String fileId = parentCloudFile.getFileId();

            // The lookup goes through the resolver and the active provider, not the provider found
            // for parentCloudFile above, which here is used only as a null check.
            CloudFile cloudFile = findFileByFileId(parentCloudFile.getFileId());
            if (cloudFile != null) {
                parentCloudFile.setId(cloudFile.getId());
            } else {
                long rowID = db.insert("cloudStorage", null, parentCloudFile.toContentValues());
                // SQLiteDatabase.insert returns -1 on failure; in that case the object's id is
                // left as it was.
                if (rowID != -1) {
                    L.d("CloudFileService", "insert parent folder in service save " + fileId);
                    parentCloudFile.setId(rowID);
                }
            }
        }
    }

    /**
     * Upserts a search result into "cloudStorage" on the given database, keyed by cloud file id,
     * provider type and account, using contentValuesForCloudStorage() for both the update and the
     * insert.
     */
    public void saveSearchCloudFileInCloudStorage(SQLiteDatabase db, SearchCloudFile cloudSearchFile) {
        CloudProvider provider = CloudProviderFactory.getCloudProvider(cloudSearchFile);
        if (provider != null) {
            String fileId = cloudSearchFile.getFileId();
            String where = NccContent.CloudStorage.Columns.FILE_ID.getName() + " = ?";
            where += " and " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
            where += " and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?";
            String[] args = new String[]{fileId, provider.getCloudProviderType().name(), provider.getAccountId()};
            int count;

            // Update first so a file already known locally keeps its row and row id; only when no
            // row changed is a new one inserted and its row id copied into the search file.
            count = db.update("cloudStorage", cloudSearchFile.contentValuesForCloudStorage(), where, args);
            if (count == 0) {
                 long rowID = db.insert("cloudStorage", null, cloudSearchFile.contentValuesForCloudStorage());
                if (rowID != -1) {
                    L.d("CloudFileService", "insert file in service save " + fileId);
                    cloudSearchFile.setId(rowID);
                }

            }
        }
    }

    /**
     * Same flow as save, but writes cloudFile.allProperties() instead of toContentValues(), so
     * which columns change depends on what that method puts in its ContentValues.
     */
    public void saveAllProperties(CloudFile cloudFile) {
        synchronized (CloudFileService.this) {
            CloudProvider provider = CloudProviderFactory.getCloudProvider(cloudFile);
            if (provider != null) {
                String fileId = cloudFile.getFileId();
                long mID = cloudFile.getId();

                if (!provider.getRootFileId().equals(fileId) && cloudFile.getParentId() == 0) {
                    CloudFile parent = findParentByFileId(fileId, provider);
                    if (parent == null) {
                        L.d("CloudFileService", "cant save '" + cloudFile.getName() + "'  - parentID can't be 0 ");
                        return;
                    }
                    cloudFile.setParentId(parent.getId());
                }

                String where = "(" + NccContent.CloudStorage.Columns.ID.getName() + " = ? or " + NccContent.CloudStorage.Columns.FILE_ID.getName() + " = ? ) ";
                where += " and " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
                where += " and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?";
                String[] args = new String[]{String.valueOf(mID), fileId, provider.getCloudProviderType().name(), provider.getAccountId()};
                int count;
                synchronized (CloudFileService.this) {
                    count = mResolver.update(NccContent.CloudStorage.CONTENT_URI, cloudFile.allProperties(), where, args);
                    if (count == 0) {
                        Uri insertedUri = mResolver.insert(NccContent.CloudStorage.CONTENT_URI, cloudFile.allProperties());
                        L.d("CloudFileService", "insert file in service save " + fileId);
                        cloudFile.setId(Long.valueOf(insertedUri.getLastPathSegment()));
                    }
                }

            }
        }
    }

    /**
     * Rewrites FILE_ID from the old to the new value in the offline storage table; rows in the
     * cloud storage table are not touched.
     */
    public void updateFavoriteByFileID(String newFileID, String oldFileID) {
        String where = NccContent.OfflineStorage.Columns.FILE_ID.getName() + "= ?";
        String[] args = new String[]{String.valueOf(oldFileID)};
        ContentValues cv = new ContentValues();
        cv.put(NccContent.OfflineStorage.Columns.FILE_ID.getName(), newFileID);
        mResolver.update(NccContent.OfflineStorage.CONTENT_URI, cv, where, args);
    }

    /**
     * Matches by local row id only, with no provider or account filter; an id of 0 or one with no
     * row changes nothing and inserts nothing.
     */
    public void updateByID(CloudFile cloudFile) {
        String where = NccContent.CloudStorage.Columns.ID.getName() + "= ?";
        String[] args = new String[]{String.valueOf(cloudFile.getId())};
        ContentValues cv = cloudFile.toContentValues();
        mResolver.update(NccContent.CloudStorage.CONTENT_URI, cv, where, args);
    }

    /**
     * Inserts without first checking for an existing row. A parent id of 0 is resolved from the
     * row already stored for the same file id; if there is no provider or no parent, nothing is
     * inserted and null is returned.
     */
    public Uri insertNew(CloudFile cloudFile) {
        Uri insertedUri;
        if (cloudFile.getParentId() == 0) {
            CloudProvider provider = CloudProviderFactory.getCloudProvider(cloudFile.getProviderType(), cloudFile.getAccountId());
            if (provider == null) {
                return null;
            }
            String fileId = cloudFile.getFileId();
            CloudFile parent = findParentByFileId(fileId, provider);
            if (parent == null) {
                L.e("CloudFileService", "parent path " + parent + " not found");
                return null;
            }
            cloudFile.setParentId(parent.getId());
        }
        L.d("CloudFileService", "insert file in service insertNew " + cloudFile.getFileId());
        // The returned Uri identifies the new row; unlike save, the id is not copied back into
        // cloudFile.
        insertedUri = mResolver.insert(NccContent.CloudStorage.CONTENT_URI, cloudFile.toContentValues());
        return insertedUri;
    }

    /**
     * Non-recursive form: only the row whose lower-cased path equals path exactly is changed.
     */
    public void removePrivacyByPath(String path, CloudProvider provider) {
        removePrivacyByPath(path, false, provider);
    }

    /**
     * Resets the NCRYPTEDBOX, POLICY, SECURITY_LEVEL and SENSETIVITY columns to 0 or empty on the
     * matching rows of one provider type and account. Path matching is case-insensitive because
     * both sides are lower-cased.
     */
    public void removePrivacyByPath(String path, boolean recursive, CloudProvider provider) {
        String name = NccContent.CloudStorage.Columns.LOWERPATH.getName();
        String isDir = NccContent.CloudStorage.Columns.IS_DIRECTORY.getName();
        String where;
        String[] args;
        // Recursive mode matches the folder itself and every directory below it, and only rows
        // whose IS_DIRECTORY is 1.
        if (recursive) {
            where = "( " + name + "||'/' like  ?||'/%' escape '\\' or " + name + "=? ) and " + isDir + " =1 ";
            where += " and " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
            where += " and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?";
            // Backslash, percent and underscore are escaped so they match literally under escape
            // '\'. For example, "/Docs_1" becomes "/docs\_1"; "/docs_1/a/" is like "/docs\_1/%"
            // and matches, while "/docs_10/" does not. Appending '/' to the column also lets the
            // folder itself match.
            args = new String[]{path.toLowerCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"), path.toLowerCase(), provider.getCloudProviderType().name(), provider.getAccountId()};
        } else {
            where = NccContent.CloudStorage.Columns.LOWERPATH.getName() + "= ?";
            where += " and " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
            where += " and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?";
            args = new String[]{path.toLowerCase(), provider.getCloudProviderType().name(), provider.getAccountId()};
        }

        // These values make the update clear four columns at once, leaving the other columns of
        // the row as they were.
        ContentValues cv = new ContentValues();
        cv.put(NccContent.CloudStorage.Columns.NCRYPTEDBOX.getName(), 0);
        cv.put(NccContent.CloudStorage.Columns.POLICY.getName(), "");
        cv.put(NccContent.CloudStorage.Columns.SECURITY_LEVEL.getName(), 0);
        cv.put(NccContent.CloudStorage.Columns.SENSETIVITY.getName(), 0);
        mResolver.update(NccContent.CloudStorage.CONTENT_URI, cv, where, args);
    }

    /**
     * Builds a loader over the offline URI that also returns cloud storage columns, optionally
     * filtered by a name substring and sorted by the chosen SortingType.
     */
    public CursorLoader getOfflineFiles(String filter, MainActivity.SortingType sortingType) {
        // " 1 = 1 " is always true, so the optional filter can be appended with " and " whether or
        // not a filter is given.
        String where = " 1 = 1 ";
        String[] argArray = null;
        if (!TextUtils.isEmpty(filter)) {
            where += " and " + NccContent.CloudStorage.Columns.NAME.getName() + " like '%'||?||'%'";
            argArray = new String[]{filter};
        }
        // Default order is by NAME ignoring case; it is kept when sortingType is null or none of
        // the four values tested below.
        String sortBy = NccContent.CloudStorage.Columns.NAME.getName() + " COLLATE NOCASE";
        if (sortingType == MainActivity.SortingType.byName) {
            sortBy = "SortName COLLATE NOCASE";
        } else if (sortingType == MainActivity.SortingType.byNameDesc) {
            sortBy = "SortName COLLATE NOCASE desc";
        } else if (sortingType == MainActivity.SortingType.byDateDesc) {
            sortBy = NccContent.CloudStorage.Columns.LAST_MODIFIED.getName() + " desc";
        } else if (sortingType == MainActivity.SortingType.byDate) {
            sortBy = NccContent.CloudStorage.Columns.LAST_MODIFIED.getName();
        }
        // The loader runs the query later, on its own background thread, and returns its rows to
        // the caller's LoaderManager callbacks.
        CursorLoader cl = new CursorLoader(mContext, NccContent.OfflineStorage.CONTENT_URI_ALL, NccContent.CloudStorage.PROJECTION, where, argArray, sortBy);
        return cl;
    }

    /**
     * Returns an open cursor ordered by lower-cased path; the caller must close it. The resolver
     * may return null.
     */
    public Cursor getOfflines() {
        String orderBy = NccContent.CloudStorage.Columns.LOWERPATH.getName();
        Cursor cr = mResolver.query(NccContent.OfflineStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, null, null, orderBy);
        return cr;
    }

    /**
     * A positive local id selects deletion by row id; otherwise the row is found by cloud file id
     * within the given provider.
     */
    public void delete(CloudFile cloudFile, CloudProvider provider) {
        if (cloudFile.getId() > 0) {
            deleteByID(cloudFile);
        } else {
            deleteByFileId(cloudFile.getFileId(), provider);
        }
    }

    /**
     * Deletes by local row id only, with no provider or account filter.
     */
    public void deleteByID(CloudFile cloudFile) {
        String where = NccContent.CloudStorage.Columns.ID.getName() + " =?";
        String[] args = new String[]{String.valueOf(cloudFile.getId())};
        mResolver.delete(NccContent.CloudStorage.CONTENT_URI, where, args);
    }

    /**
     * Offline entries are keyed by the absolute local file path, so this only removes the entry
     * when offlineFilePath matches the path stored by addToOfflines.
     */
    public void removeFromOfflines(CloudFile cloudFile) {
        String where = NccContent.OfflineStorage.Columns.LOCAL_NAME.getName() + " =?";
        String[] args = new String[]{String.valueOf(cloudFile.offlineFilePath)};
        mResolver.delete(NccContent.OfflineStorage.CONTENT_URI, where, args);
    }

    /**
     * Records the file as available offline under its account, file id, provider type and local
     * path. If FileUtil.getOfflineFile throws IOException, the trace is printed and no row is
     * inserted.
     */
    public void addToOfflines(CloudFile cloudFile) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(NccContent.OfflineStorage.Columns.ACCOUNT_ID.getName(), cloudFile.getAccountId());
            cv.put(NccContent.OfflineStorage.Columns.FILE_ID.getName(), cloudFile.getFileId());
            cv.put(NccContent.OfflineStorage.Columns.PROVIDER_TYPE.getName(), cloudFile.getProviderType());
            cv.put(NccContent.OfflineStorage.Columns.LOCAL_NAME.getName(), FileUtil.getOfflineFile(mContext, cloudFile).getAbsolutePath());
            mResolver.insert(NccContent.OfflineStorage.CONTENT_URI, cv);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the file as opened now: a new recent entry is inserted, or the timestamp of the
     * existing one is refreshed.
     */
    public void addToRecent(CloudFile cloudFile) {
        // Nothing is recorded when any key field is missing or recent items are turned off in
        // LocalStorage.
        if (cloudFile == null || cloudFile.getFileId() == null || cloudFile.getAccountId() == null || cloudFile.getProviderType() == null || !LocalStorage.getInstance().isRecentItemsEnabled()) {
            return;
        }
        String where = " 1 = 1 ";
        where += " and " + NccContent.RecentFilesStorage.Columns.ACCOUNT_ID.getName() + "=? ";
        where += " and " + NccContent.RecentFilesStorage.Columns.FILE_ID.getName() + "=? ";
        where += " and " + NccContent.RecentFilesStorage.Columns.PROVIDER_TYPE.getName() + "=? ";

        // The existence check and the later insert or update use the same WHERE and arguments, so
        // at most one of them runs for each call.
        Cursor cr = mResolver.query(NccContent.RecentFilesStorage.CONTENT_URI, NccContent.RecentFilesStorage.PROJECTION, where, new String[]{cloudFile.getAccountId(), cloudFile.getFileId(), cloudFile.getProviderType()}, null);
        boolean isExist = false;
        if (cr != null) {
            if (cr.moveToFirst()) {
                isExist = true;
            }
            cr.close();
        }
        Date today = new Date();
        if (!isExist) {
            ContentValues cv = new ContentValues();
            cv.put(NccContent.RecentFilesStorage.Columns.ACCOUNT_ID.getName(), cloudFile.getAccountId());
            cv.put(NccContent.RecentFilesStorage.Columns.FILE_ID.getName(), cloudFile.getFileId());
            cv.put(NccContent.RecentFilesStorage.Columns.PROVIDER_TYPE.getName(), cloudFile.getProviderType());
            // The COUNT column receives the current time in milliseconds rather than a counter, so
            // a larger value means a more recent use.
            cv.put(NccContent.RecentFilesStorage.Columns.COUNT.getName(), today.getTime());
            mResolver.insert(NccContent.RecentFilesStorage.CONTENT_URI, cv);
        } else {
            ContentValues cv = new ContentValues();
            cv.put(NccContent.RecentFilesStorage.Columns.COUNT.getName(), today.getTime());
            mResolver.update(NccContent.RecentFilesStorage.CONTENT_URI, cv, where, new String[]{cloudFile.getAccountId(), cloudFile.getFileId(), cloudFile.getProviderType()});
        }
    }

    /**
     * Builds a loader over the recent files URI with the same name filter as getOfflineFiles.
     */
    public CursorLoader getRecentFiles(String filter, MainActivity.SortingType sortingType) {
        String where = " 1 = 1 ";
        String[] argArray = null;
        if (!TextUtils.isEmpty(filter)) {
            where += " and " + NccContent.CloudStorage.Columns.NAME.getName() + " like '%'||?||'%'";
            argArray = new String[]{filter};
        }
        // Rows are always ordered newest-use first by the COUNT timestamp; the chosen SortingType
        // only orders rows with equal timestamps.
        String orderBy = NccContent.RecentFilesStorage.Columns.COUNT.getName() + " DESC ";

        if (sortingType == MainActivity.SortingType.byName) {
            orderBy += ", SortName COLLATE NOCASE ";
        } else if (sortingType == MainActivity.SortingType.byNameDesc) {
            orderBy += ", SortName COLLATE NOCASE desc ";
        } else if (sortingType == MainActivity.SortingType.byDateDesc) {
            orderBy += ", " + NccContent.CloudStorage.Columns.LAST_MODIFIED.getName() + " desc ";
        } else if (sortingType == MainActivity.SortingType.byDate) {
            orderBy += ", " + NccContent.CloudStorage.Columns.LAST_MODIFIED.getName();
        }

        CursorLoader cl = new CursorLoader(mContext, NccContent.RecentFilesStorage.CONTENT_URI_ALL, NccContent.CloudStorage.PROJECTION, where, argArray, orderBy);
        return cl;
    }

    /**
     * Removes the file's recent entry using the same account, file id and provider type key that
     * addToRecent writes.
     */
    public void deleteFromRecent(CloudFile cloudFile) {
        String where = " 1 = 1 ";
        where += " and " + NccContent.RecentFilesStorage.Columns.ACCOUNT_ID.getName() + "=? ";
        where += " and " + NccContent.RecentFilesStorage.Columns.FILE_ID.getName() + "=? ";
        where += " and " + NccContent.RecentFilesStorage.Columns.PROVIDER_TYPE.getName() + "=? ";
        String[] args = {cloudFile.getAccountId(), cloudFile.getFileId(), cloudFile.getProviderType()};
        mContext.getContentResolver().delete(NccContent.RecentFilesStorage.CONTENT_URI, where, args);
    }

    /**
     * Inserts a favourite entry with no check for an existing one, so how a repeated call behaves
     * depends on the table's constraints.
     */
    public void addToFavourite(CloudFile cloudFile) {
        ContentValues cv = new ContentValues();
        cv.put(NccContent.FavouriteItemsStorage.Columns.ACCOUNT_ID.getName(), cloudFile.getAccountId());
        cv.put(NccContent.FavouriteItemsStorage.Columns.FILE_ID.getName(), cloudFile.getFileId());
        cv.put(NccContent.FavouriteItemsStorage.Columns.PROVIDER_TYPE.getName(), cloudFile.getProviderType());
        mResolver.insert(NccContent.FavouriteItemsStorage.CONTENT_URI, cv);
    }

    /**
     * Same filter and sort choice as getOfflineFiles, but over the favourite items URI.
     */
    public CursorLoader getFavouriteFiles(String filter, MainActivity.SortingType sortingType) {
        String where = " 1 = 1 ";
        String[] argArray = null;
        if (!TextUtils.isEmpty(filter)) {
            where += " and " + NccContent.CloudStorage.Columns.NAME.getName() + " like '%'||?||'%'";
            argArray = new String[]{filter};
        }
        String sortBy = NccContent.CloudStorage.Columns.NAME.getName() + " COLLATE NOCASE";
        if (sortingType == MainActivity.SortingType.byName) {
            sortBy = "SortName COLLATE NOCASE";
        } else if (sortingType == MainActivity.SortingType.byNameDesc) {
            sortBy = "SortName COLLATE NOCASE desc";
        } else if (sortingType == MainActivity.SortingType.byDateDesc) {
            sortBy = NccContent.CloudStorage.Columns.LAST_MODIFIED.getName() + " desc";
        } else if (sortingType == MainActivity.SortingType.byDate) {
            sortBy = NccContent.CloudStorage.Columns.LAST_MODIFIED.getName();
        }
        CursorLoader cl = new CursorLoader(mContext, NccContent.FavouriteItemsStorage.CONTENT_URI_ALL, NccContent.CloudStorage.PROJECTION, where, argArray, sortBy);
        return cl;
    }

    /**
     * Removes the favourite entry for the same three-part key that addToFavourite inserts.
     */
    public void deleteFromFavourite(CloudFile cloudFile) {
        String where = " 1 = 1 ";
        where += " and " + NccContent.FavouriteItemsStorage.Columns.ACCOUNT_ID.getName() + "=? ";
        where += " and " + NccContent.FavouriteItemsStorage.Columns.FILE_ID.getName() + "=? ";
        where += " and " + NccContent.FavouriteItemsStorage.Columns.PROVIDER_TYPE.getName() + "=? ";
        String[] args = {cloudFile.getAccountId(), cloudFile.getFileId(), cloudFile.getProviderType()};
        mContext.getContentResolver().delete(NccContent.FavouriteItemsStorage.CONTENT_URI, where, args);
    }

    /**
     * Deletes the row for a cloud file id within one provider type and account; provider must not
     * be null, since its type and account are read for the arguments.
     */
    public void deleteByFileId(String fileId, CloudProvider provider) {
        String where = NccContent.CloudStorage.Columns.FILE_ID.getName() + " = ?";
        where += " and " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
        where += " and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?";
        String[] args = new String[]{fileId, provider.getCloudProviderType().name(), provider.getAccountId()};
        mResolver.delete(NccContent.CloudStorage.CONTENT_URI, where, args);
    }

    /**
     * Matches only by parent row id and name, with no provider or account filter, so rows with
     * that parent and name are deleted whatever their provider.
     */
    public void deleteByParentIdAndFileName(CloudFile cloudFile) {
        String where = NccContent.CloudStorage.Columns.PARENT_ID.getName() + " = ?";
        where += " and " + NccContent.CloudStorage.Columns.NAME.getName() + " = ?";
        String[] args = new String[]{String.valueOf(cloudFile.getParentId()), cloudFile.getName()};
        mResolver.delete(NccContent.CloudStorage.CONTENT_URI, where, args);

    }

    /**
     * Finds rows whose POLICY text contains the recovery key id between rk tags and that have a
     * non-empty LOCAL_REV, then deletes their local offline copies and offline entries.
     */
    public void deleteOfflineByRecoveryID(String recoveryKeyId) {
        // For example, a recoveryKeyId of "k1" makes the pattern '%<rk>k1</rk>%', so it matches
        // any policy holding that exact tagged value.
        String where = NccContent.CloudStorage.Columns.POLICY.getName() + " like '%<rk>'||?||'</rk>%' and (" +
                NccContent.CloudStorage.Columns.LOCAL_REV.getName() + "<>'' and " + NccContent.CloudStorage.Columns.LOCAL_REV.getName() + " is not null )";

        String[] args = new String[]{recoveryKeyId};

        Cursor cursor = mResolver.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, where, args, null);
        boolean isCorrupted = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                isCorrupted = true;
                // Each row is handled on its own: an IOException from getOfflineFile is printed
                // and the loop carries on with the next row.
                do {
                    try {
                        CloudFile cloudFile = new CloudFile(cursor);
                        File file = FileUtil.getOfflineFile(mContext, cloudFile);
                        if (file.exists()) {
                            file.delete();
                        }
                        removeFromOfflines(cloudFile);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // LOCAL_REV is cleared only after the loop, because the same WHERE requires a non-empty
        // LOCAL_REV; clearing it first would leave no rows for the loop to find.
        if (isCorrupted) {
            ContentValues cv = new ContentValues();
            cv.put(NccContent.CloudStorage.Columns.LOCAL_REV.getName(), "");
            mResolver.update(NccContent.CloudStorage.CONTENT_URI, cv, where, args);
        }
    }

    /**
     * Deletes every row with parent id 0 except the root at path "/", for all providers and
     * accounts.
     */
    public void clearHomeless() {
        String where = NccContent.CloudStorage.Columns.LOWERPATH.getName() + "<>'/' and " + NccContent.CloudStorage.Columns.PARENT_ID.getName() + "=0";
        mResolver.delete(NccContent.CloudStorage.CONTENT_URI, where, null);
    }

    /**
     * Inserts one search result row with contentValuesForSearchStorage(); no check is made for an
     * existing row.
     */
    public void addSearchCloudStorage(SearchCloudFile searchCloudFile) {
        mResolver.insert(NccContent.SearchCloudStorage.CONTENT_URI, searchCloudFile.contentValuesForSearchStorage());
    }

    /**
     * Builds a loader over the search storage table with no filter; the " 1 = 1 " WHERE and null
     * arguments select every row.
     */
    public CursorLoader getSearchFiles(MainActivity.SortingType sortingType) {
        String where = " 1 = 1 ";
        String[] argArray = null;

        String sortBy = NccContent.CloudStorage.Columns.NAME.getName() + " COLLATE NOCASE";
        if (sortingType == MainActivity.SortingType.byName) {
            sortBy = "SortName COLLATE NOCASE";
        } else if (sortingType == MainActivity.SortingType.byNameDesc) {
            sortBy = "SortName COLLATE NOCASE desc";
        } else if (sortingType == MainActivity.SortingType.byDateDesc) {
            sortBy = NccContent.CloudStorage.Columns.LAST_MODIFIED.getName() + " desc";
        } else if (sortingType == MainActivity.SortingType.byDate) {
            sortBy = NccContent.CloudStorage.Columns.LAST_MODIFIED.getName();
        }
        // Sort strings reuse cloud storage column names and "SortName", so the search storage
        // query must expose columns with those names.
        CursorLoader cl = new CursorLoader(mContext, NccContent.SearchCloudStorage.CONTENT_URI, NccContent.SearchCloudStorage.PROJECTION, where, argArray, sortBy);
        return cl;
    }
}
