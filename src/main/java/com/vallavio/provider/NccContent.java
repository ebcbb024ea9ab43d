/*
 * Defines the SQLite schema behind the app's content provider. Each nested class stands for one
 * table and holds its content URI, a Columns enum that pairs each column name with its SQL type, a
 * PROJECTION array, a CREATE routine and an upgrade routine keyed on the stored and target schema
 * versions. The DDL and INSERT strings are built by concatenating each column's getName and
 * getType, so the enums are the one place where names and types are set. Several tables also
 * supply a parameterised INSERT string and a binder that fills its placeholders from ContentValues
 * in the same order, and the two must be kept in step. Upgrades either drop and recreate a table,
 * losing its rows, or add columns with ALTER TABLE and backfill existing rows; cloudStorage's
 * steps run cumulatively in ascending version order.
 */
package com.vallavio.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;

/**
 * Abstract holder for the provider's base URI and the per-table nested classes. None of these
 * classes is instantiated in this code, so their static members act as the schema definition.
 */
public abstract class NccContent {

    /**
     * Root content URI of the provider. Every table's CONTENT_URI is this URI with a path segment
     * appended; for example, the opContent table's URI is this one followed by /opContent.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.vallavio.pro.provider.NccProvider");

    /**
     * The constructor is private, but the nested table classes can still extend NccContent,
     * because Java lets nested classes reach private members of their enclosing class. Classes
     * outside this file cannot subclass it.
     */
    private NccContent() {

    }

    /**
     * Schema for the opContent table. Each row carries an operation id, a path, a size, a dir flag
     * and a name column that upgradeTable can add later. The class also supplies a prepared INSERT
     * for bulk loading.
     */
    public static final class OpContent extends NccContent {
        private static final String LOG_TAG = OpContent.class.getSimpleName();

        public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/opContent");

        private OpContent() {
        }

        /**
         * Builds CREATE TABLE from the Columns enum. The DDL lists name second, so the physical
         * column order (_id, name, operationId, ...) differs from the enum order, and a SELECT *
         * cursor does not line up with getIndex. Because _id is declared integer and named in a
         * PRIMARY KEY clause, it is SQLite's rowid alias, and an insert that leaves it out gets a
         * fresh id.
         */
        public static void createTable(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE opContent (" +
                    NccContent.OpContent.Columns.ID.getName() + " " + NccContent.OpContent.Columns.ID.getType() + ", " +
                    NccContent.OpContent.Columns.NAME.getName() + " " + NccContent.OpContent.Columns.NAME.getType() + ", " +
                    NccContent.OpContent.Columns.OPERATION_ID.getName() + " " + NccContent.OpContent.Columns.OPERATION_ID.getType() + ", " +
                    NccContent.OpContent.Columns.PATH.getName() + " " + NccContent.OpContent.Columns.PATH.getType() + ", " +
                    NccContent.OpContent.Columns.SIZE.getName() + " " + NccContent.OpContent.Columns.SIZE.getType() + ", " +
                    NccContent.OpContent.Columns.DIR.getName() + " " + NccContent.OpContent.Columns.DIR.getType() + ", " +
                    "PRIMARY KEY (" + NccContent.OpContent.Columns.ID.getName() + "));");
        }

        /**
         * Brings opContent to newVersion. Below version 10 the table is dropped and recreated,
         * losing every row, and createTable supplies the name column. From version 10 on, rows are
         * kept and only the name column may be added. Worked cases: 20 to 27 sets fromVersion to
         * 20, raises oldVersion to 27, finds them equal and runs the ALTER because 20 <= 25. 26 to
         * 27 changes nothing. 28 to 27 leaves oldVersion at 28, which differs from 27, so it
         * throws.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (oldVersion < 10) {
                Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS opContent;");
                createTable(db);

            } else {
                // The starting version is saved here because oldVersion is overwritten below, and
                // the ALTER decision needs the real starting version.
                int fromVersion = oldVersion;
                // Raising oldVersion to the target turns the next check into a test that the
                // database was not newer than the target. Only an oldVersion greater than
                // newVersion stays unequal.
                if (oldVersion < newVersion) {
                    oldVersion = newVersion;
                }

                if (oldVersion == newVersion) {
                    // Only starting versions from 10 to 25 reach this ALTER. Starting versions of
                    // 26 or later are expected to have the name column already, and SQLite rejects
                    // ADD COLUMN for a name that already exists.
                    if (fromVersion <= 25) {
                        db.execSQL("ALTER TABLE opContent ADD COLUMN " +
                                NccContent.OpContent.Columns.NAME.getName() + " " + NccContent.OpContent.Columns.NAME.getType() + " ;");
                    }
                } else {
                    // Reached only when the stored version is higher than newVersion, which this
                    // routine does not migrate.
                    throw new IllegalStateException("Error upgrading the database to version " + newVersion);
                }

            }
        }

        /**
         * Parameterised INSERT paired with bindValuesInBulkInsert. Its five placeholders take _id,
         * operationId, path, size and dir in that order. The name column is not listed, so rows
         * inserted this way have a NULL name.
         */
        static String getBulkInsertString() {
            return "INSERT INTO opContent ( " +
                    NccContent.OpContent.Columns.ID.getName() + ", " +
                    NccContent.OpContent.Columns.OPERATION_ID.getName() + ", " +
                    NccContent.OpContent.Columns.PATH.getName() + ", " +
                    NccContent.OpContent.Columns.SIZE.getName() + ", " +
                    NccContent.OpContent.Columns.DIR.getName() + " ) VALUES " +
                    "(?, ?, ?, ?, ?)";
        }

        /**
         * Fills a statement compiled from getBulkInsertString. The index starts at 1 because
         * SQLiteStatement parameters are 1-based, and the bind order must match that column list.
         * The long columns are read as Long and unboxed, so values must contain _id, operationId,
         * size and dir; a missing one throws NullPointerException.
         */
        static void bindValuesInBulkInsert(SQLiteStatement stmt, ContentValues values) {
            int index = 1;

            stmt.bindLong(index++, values.getAsLong(NccContent.OpContent.Columns.ID.getName()));
            stmt.bindLong(index++, values.getAsLong(NccContent.OpContent.Columns.OPERATION_ID.getName()));
            String str = values.getAsString(NccContent.OpContent.Columns.PATH.getName());
            // A missing or null path is bound as the empty string, not NULL, so bulk-inserted rows
            // always have a non-NULL path.
            stmt.bindString(index++, str != null ? str : "");
            stmt.bindLong(index++, values.getAsLong(NccContent.OpContent.Columns.SIZE.getName()));
            stmt.bindLong(index++, values.getAsLong(NccContent.OpContent.Columns.DIR.getName()));
        }

        /**
         * Query columns in the same order as the Columns enum. For a cursor built with this
         * projection, a column's getIndex equals its position; for example, PATH is at position 2.
         */
        public static final String[] PROJECTION = new String[]{
                NccContent.OpContent.Columns.ID.getName(),
                NccContent.OpContent.Columns.OPERATION_ID.getName(),
                NccContent.OpContent.Columns.PATH.getName(),
                NccContent.OpContent.Columns.SIZE.getName(),
                NccContent.OpContent.Columns.DIR.getName(),
                NccContent.OpContent.Columns.NAME.getName()
        };

        /**
         * Each constant pairs a SQL column name with its declared type. createTable, upgradeTable,
         * the INSERT string and PROJECTION all read names from here. Changing a name therefore
         * changes every statement at once, while an existing database keeps the old column.
         */
        public enum Columns {

            ID("_id", "integer"),
            OPERATION_ID("operationId", "integer"),
            PATH("path", "text"),
            SIZE("size", "integer"),
            DIR("dir", "integer"),
            NAME("name", "text");

            private final String mName;
            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            /**
             * Returns the enum ordinal. This matches the PROJECTION position, not the table's
             * physical column order.
             */
            public int getIndex() {
                return ordinal();
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }
        }
    }

    /**
     * Schema for cloudStorage, which holds one row per remote file or folder with its path,
     * sharing, offline and sync state. The class owns the chain of column-adding migrations for
     * this table; addOriginalName identifies each row by file id, provider type and account id.
     */
    public static final class CloudStorage extends NccContent {
        private static final String LOG_TAG = CloudStorage.class.getSimpleName();

        public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/cloudStorage");

        private CloudStorage() {
        }

        /**
         * Creates the table in its full 32-column shape, so a fresh install never runs the ALTER
         * steps in upgradeTable. A new column must be added both here and in a new upgrade step,
         * or fresh and upgraded databases will differ.
         */
        public static void createTable(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE cloudStorage (" +
                    NccContent.CloudStorage.Columns.ID.getName() + " " + NccContent.CloudStorage.Columns.ID.getType() + ", " +
                    NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getType() + ", " +
                    NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getType() + ", " +
                    NccContent.CloudStorage.Columns.PARENT_ID.getName() + " " + NccContent.CloudStorage.Columns.PARENT_ID.getType() + ", " +
                    NccContent.CloudStorage.Columns.PATH.getName() + " " + NccContent.CloudStorage.Columns.PATH.getType() + ", " +
                    NccContent.CloudStorage.Columns.LOWERPATH.getName() + " " + NccContent.CloudStorage.Columns.LOWERPATH.getType() + ", " +
                    NccContent.CloudStorage.Columns.IS_DIRECTORY.getName() + " " + NccContent.CloudStorage.Columns.IS_DIRECTORY.getType() + ", " +
                    NccContent.CloudStorage.Columns.NCRYPTEDBOX.getName() + " " + NccContent.CloudStorage.Columns.NCRYPTEDBOX.getType() + ", " +
                    NccContent.CloudStorage.Columns.HASH.getName() + " " + NccContent.CloudStorage.Columns.HASH.getType() + ", " +
                    NccContent.CloudStorage.Columns.IS_ORGANIZATION.getName() + " " + NccContent.CloudStorage.Columns.IS_ORGANIZATION.getType() + ", " +
                    NccContent.CloudStorage.Columns.SECURITY_LEVEL.getName() + " " + NccContent.CloudStorage.Columns.SECURITY_LEVEL.getType() + ", " +
                    NccContent.CloudStorage.Columns.SENSETIVITY.getName() + " " + NccContent.CloudStorage.Columns.SENSETIVITY.getType() + ", " +
                    NccContent.CloudStorage.Columns.POLICY.getName() + " " + NccContent.CloudStorage.Columns.POLICY.getType() + ", " +
                    NccContent.CloudStorage.Columns.SIZE.getName() + " " + NccContent.CloudStorage.Columns.SIZE.getType() + ", " +
                    NccContent.CloudStorage.Columns.SHARED.getName() + " " + NccContent.CloudStorage.Columns.SHARED.getType() + ", " +
                    NccContent.CloudStorage.Columns.SHAREDLOCKED.getName() + " " + NccContent.CloudStorage.Columns.SHAREDLOCKED.getType() + ", " +
                    NccContent.CloudStorage.Columns.LOCAL_REV.getName() + " " + NccContent.CloudStorage.Columns.LOCAL_REV.getType() + ", " +
                    NccContent.CloudStorage.Columns.OFFLINE_FILE_REVISION.getName() + " " + NccContent.CloudStorage.Columns.OFFLINE_FILE_REVISION.getType() + ", " +
                    NccContent.CloudStorage.Columns.FILE_ID.getName() + " " + NccContent.CloudStorage.Columns.FILE_ID.getType() + ", " +
                    NccContent.CloudStorage.Columns.NAME.getName() + " " + NccContent.CloudStorage.Columns.NAME.getType() + ", " +
                    NccContent.CloudStorage.Columns.ORIGINAL_NAME.getName() + " " + NccContent.CloudStorage.Columns.ORIGINAL_NAME.getType() + ", " +
                    NccContent.CloudStorage.Columns.LAST_MODIFIED.getName() + " " + NccContent.CloudStorage.Columns.LAST_MODIFIED.getType() + ", " +
                    NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName() + " " + NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getType() + ", " +
                    NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getName() + " " + NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getType() + ", " +
                    NccContent.CloudStorage.Columns.PROVIDER_PATH.getName() + " " + NccContent.CloudStorage.Columns.PROVIDER_PATH.getType() + ", " +
                    NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getName() + " " + NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getType() + ", " +
                    NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getName() + " " + NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getType() + ", " +
                    NccContent.CloudStorage.Columns.VERSION_ID.getName() + " " + NccContent.CloudStorage.Columns.VERSION_ID.getType() + ", " +
                    NccContent.CloudStorage.Columns.OFFLINE_FOLDER_REVISION.getName() + " " + NccContent.CloudStorage.Columns.OFFLINE_FOLDER_REVISION.getType() + ", " +
                    NccContent.CloudStorage.Columns.LOWERFILE_ID.getName() + " " + NccContent.CloudStorage.Columns.LOWERFILE_ID.getType() + ", " +
                    NccContent.CloudStorage.Columns.MIME_TYPE.getName() + " " + NccContent.CloudStorage.Columns.MIME_TYPE.getType() + ", " +
                    NccContent.CloudStorage.Columns.IS_SHARE_OFFLINE.getName() + " " + NccContent.CloudStorage.Columns.IS_SHARE_OFFLINE.getType() + ", " +
                    "PRIMARY KEY (" + NccContent.CloudStorage.Columns.ID.getName() + "));");
            // Indexes on parent_id, path and lowerpath serve lookups on those columns. They are
            // created only here; none of the upgrade steps adds or changes an index.
            db.execSQL("CREATE INDEX cloudStorage_parent_id on cloudStorage(" + NccContent.CloudStorage.Columns.PARENT_ID.getName() + ");");
            db.execSQL("CREATE INDEX cloudStorage_path on cloudStorage(" + NccContent.CloudStorage.Columns.PATH.getName() + ");");
            db.execSQL("CREATE INDEX cloudStorage_lowerpath on cloudStorage(" + NccContent.CloudStorage.Columns.LOWERPATH.getName() + ");");
        }

        /**
         * Migration for databases at version 14 or lower. It adds file_id and name, then backfills
         * both from path for every existing row. file_id gets the full path and name gets its last
         * segment; for example, path /Docs/report.pdf gives file_id /Docs/report.pdf and name
         * report.pdf.
         */
        private static void addFileIdAndNameColumns(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE cloudStorage ADD COLUMN " +
                    NccContent.CloudStorage.Columns.FILE_ID.getName() + " " + NccContent.CloudStorage.Columns.FILE_ID.getType() + ";");
            db.execSQL("ALTER TABLE cloudStorage ADD COLUMN " +
                    NccContent.CloudStorage.Columns.NAME.getName() + " " + NccContent.CloudStorage.Columns.NAME.getType() + ";");

            String[] projection = new String[]{
                    NccContent.CloudStorage.Columns.ID.getName(),
                    NccContent.CloudStorage.Columns.PATH.getName()
            };

            // Reads only _id and path, scanning all rows with no selection.
            Cursor c = db.query("cloudStorage", projection, null, null, null, null, null);

            if (c != null) {
                // The backfill runs in its own transaction. If any update throws,
                // setTransactionSuccessful is skipped and endTransaction rolls the updates back;
                // the finally block closes the cursor either way.
                db.beginTransaction();
                try {
                    while (c.moveToNext()) {
                        String id = c.getString(c.getColumnIndex(NccContent.CloudStorage.Columns.ID.getName()));
                        String path = c.getString(c.getColumnIndex(NccContent.CloudStorage.Columns.PATH.getName()));

                        String name = "";
                        // File.getName returns the text after the last separator, so a path with
                        // no separator becomes the whole name. The path must not be null, because
                        // the File constructor throws NullPointerException on null.
                        File file = new File(path);
                        if (file != null) {
                            name = file.getName();
                        }

                        ContentValues values = new ContentValues();
                        values.put(NccContent.CloudStorage.Columns.FILE_ID.getName(), path);
                        values.put(NccContent.CloudStorage.Columns.NAME.getName(), name);

                        // Each row is matched by its own _id, which is read as a string and passed
                        // as the bound argument.
                        String whereClause = NccContent.CloudStorage.Columns.ID.getName() + "=?";
                        String[] selectionArgs = {id};

                        db.update("cloudStorage", values, whereClause, selectionArgs);

                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    c.close();
                }
            }
        }

        /**
         * Runs the cloudStorage migrations as a chain of independent if blocks, not else-ifs, so
         * an old database passes through every later step in ascending order. Worked case:
         * oldVersion 17 skips the steps for 14 and 16, then runs the share-locked, offline-folder,
         * share-offline, original-name and mime-type steps. Order matters: the offline-folder step
         * copies from file_id, which the step for 14 adds, and the original-name step reads whole
         * rows containing every earlier column.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            L.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion);

            // Thresholds are inclusive, so a database at exactly version 14 still receives file_id
            // and name.
            if (oldVersion <= 14) {
                L.i(LOG_TAG, "Migrating to file id, no data will be lost!");
                addFileIdAndNameColumns(db);
            }

            if (oldVersion <= 16) {
                L.i(LOG_TAG, "Including last modified timestamp, no data will be lost!");
                addLastModified(db);
            }

            if (oldVersion <= 17) {
                L.i(LOG_TAG, "Including share closed property, no data will be lost!");
                addShareLockedProperty(db);
            }

            // This step adds the offline and sync columns and fills lowerfile_id from file_id, so
            // it must follow the file_id step above.
            if (oldVersion <= 18) {
                L.i(LOG_TAG, "Including share closed property, no data will be lost!");
                addOffileFolderProperties(db);
            }
            if (oldVersion <= 19) {
                L.i(LOG_TAG, "Including share offline property, no data will be lost!");
                addShareOfflineProperty(db);
            }
            // Runs after the steps above, so the rows it reads already contain every column they
            // added.
            if (oldVersion <= 21) {
                L.i(LOG_TAG, "Add the Original Name column");
                addOriginalName(db);
            }

            if (oldVersion <= 22) {
                L.i(LOG_TAG, "Add the Mimetype column");
                addMimeType(db);
            }

            // As in the other tables, the version is raised to the target so that only a stored
            // version above newVersion reaches the exception. A database already at newVersion
            // passes unchanged.
            if (oldVersion < newVersion) {
                oldVersion = newVersion;
            }
            if (oldVersion != newVersion) {
                throw new IllegalStateException("Error upgrading the database to version " + newVersion);
            }

        }


        /**
         * The -1 default fills lastModified for every existing row, so rows created before this
         * column existed read -1 rather than NULL.
         */
        private static void addLastModified(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE cloudStorage ADD COLUMN " +
                    NccContent.CloudStorage.Columns.LAST_MODIFIED.getName() + " " + NccContent.CloudStorage.Columns.LAST_MODIFIED.getType() + " default -1;");
        }

        /**
         * sharedLocked defaults to 0 for rows that existed before the column was added.
         */
        private static void addShareLockedProperty(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE cloudStorage ADD COLUMN " +
                    NccContent.CloudStorage.Columns.SHAREDLOCKED.getName() + " " + NccContent.CloudStorage.Columns.SHAREDLOCKED.getType() + " default 0;");
        }

        /**
         * isShareOffline is added with default 0, so existing rows read 0.
         */
        private static void addShareOfflineProperty(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE cloudStorage ADD COLUMN " +
                    NccContent.CloudStorage.Columns.IS_SHARE_OFFLINE.getName() + " " + NccContent.CloudStorage.Columns.IS_SHARE_OFFLINE.getType() + " default 0;");
        }

        /**
         * Adds eight columns for offline folders and sync state. The three flags get default 0.
         * providerPath, subscribe_id, version_id, offline_folder_revision and lowerfile_id have no
         * default and start as NULL, and PROJECTION wraps the first four of these in COALESCE.
         */
        private static void addOffileFolderProperties(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE cloudStorage ADD COLUMN " +
                    NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName() + " " + NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getType() + " default 0;");
            db.execSQL("ALTER TABLE cloudStorage ADD COLUMN " +
                    NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getName() + " " + NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getType() + " default 0;");
            db.execSQL("ALTER TABLE cloudStorage ADD COLUMN " +
                    NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getName() + " " + NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getType() + " default 0;");
            db.execSQL("ALTER TABLE cloudStorage ADD COLUMN " +
                    NccContent.CloudStorage.Columns.PROVIDER_PATH.getName() + " " + NccContent.CloudStorage.Columns.PROVIDER_PATH.getType() + " ;");
            db.execSQL("ALTER TABLE cloudStorage ADD COLUMN " +
                    NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getName() + " " + NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getType() + " ;");
            db.execSQL("ALTER TABLE cloudStorage ADD COLUMN " +
                    NccContent.CloudStorage.Columns.VERSION_ID.getName() + " " + NccContent.CloudStorage.Columns.VERSION_ID.getType() + " ;");
            db.execSQL("ALTER TABLE cloudStorage ADD COLUMN " +
                    NccContent.CloudStorage.Columns.OFFLINE_FOLDER_REVISION.getName() + " " + NccContent.CloudStorage.Columns.OFFLINE_FOLDER_REVISION.getType() + " ;");
            db.execSQL("ALTER TABLE cloudStorage ADD COLUMN " +
                    NccContent.CloudStorage.Columns.LOWERFILE_ID.getName() + " " + NccContent.CloudStorage.Columns.LOWERFILE_ID.getType() + " ;");
            // Backfills lowerfile_id as lower(file_id) for all rows; for example, Docs/Report.PDF
            // becomes docs/report.pdf. Rows whose file_id is NULL get NULL here.
            db.execSQL("update cloudStorage set " +
                    NccContent.CloudStorage.Columns.LOWERFILE_ID.getName() + " = " + "lower(" + NccContent.CloudStorage.Columns.FILE_ID.getName() + ");");
        }

        /**
         * Adds originalName and fills it for every existing row. Each value comes from
         * FileUtil.modifyFileName, applied to a CloudFile built from the full row. All updates
         * share one transaction, which is committed only if the loop finishes.
         */
        private static void addOriginalName(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE cloudStorage ADD COLUMN " +
                    NccContent.CloudStorage.Columns.ORIGINAL_NAME.getName() + " " + NccContent.CloudStorage.Columns.ORIGINAL_NAME.getType() + " ;");

            // Uses SELECT * because CloudFile is built from the cursor row. By this point the
            // table has every column added by the earlier steps in upgradeTable.
            Cursor c = db.rawQuery("select * from cloudStorage", null);
            if (c != null) {
                db.beginTransaction();
                try {

                // Rows are matched by file_id, provider_type and account_id rather than _id. If
                // several rows share all three values, each pass updates every one of them, and
                // they all end with the value computed for the last of them in cursor order.
                String whereClause = NccContent.CloudStorage.Columns.FILE_ID.getName() + " = ?";
                whereClause += " and " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " = ?";
                whereClause += " and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " = ?";
                String originalName = null;

                // moveToFirst returns false on an empty table, so the loop is skipped and the
                // empty transaction is still committed.
                if (c.moveToFirst()) {
                    do {
                        CloudFile cloudFile = new CloudFile(c);

                        // The computed name is held in a variable declared outside the loop, but
                        // each iteration overwrites it before use, so no value carries over
                        // between rows.
                        originalName = FileUtil.modifyFileName(cloudFile);

                        String[] selectionArgs = {cloudFile.getFileId(), cloudFile.getProviderType(), cloudFile.getAccountId()};

                        ContentValues values = new ContentValues();
                        values.put(NccContent.CloudStorage.Columns.ORIGINAL_NAME.getName(), originalName);

                        db.update("cloudStorage", values, whereClause, selectionArgs);

                    } while (c.moveToNext());
                }

                db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    c.close();
                }

            }
        }

        /**
         * The default '' fills mime_type for existing rows, so they read the empty string instead
         * of NULL.
         */
        private static void addMimeType(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE cloudStorage ADD COLUMN " +
                    NccContent.CloudStorage.Columns.MIME_TYPE.getName() + " " + NccContent.CloudStorage.Columns.MIME_TYPE.getType() + " default '';");
        }

        static String getBulkInsertString() {
            throw new UnsupportedOperationException("Not Implemented");
        }

        static void bindValuesInBulkInsert(SQLiteStatement stmt, ContentValues values) {
            throw new UnsupportedOperationException("Not Implemented");
        }

        /**
         * Query columns in Columns enum order, so getIndex gives each column's position in a
         * cursor built with this projection. One computed column, SortName, follows at position
         * 32. The COALESCE wrappers return '' for the four columns added without a default and
         * keep their names through AS. SortName is originalName with leading and trailing spaces
         * removed; for example, ' Report.pdf ' becomes 'Report.pdf'.
         */
        public static final String[] PROJECTION = new String[]{
                NccContent.CloudStorage.Columns.ID.getName(),
                NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName(),
                NccContent.CloudStorage.Columns.ACCOUNT_ID.getName(),
                NccContent.CloudStorage.Columns.PARENT_ID.getName(),
                NccContent.CloudStorage.Columns.PATH.getName(),
                NccContent.CloudStorage.Columns.LOWERPATH.getName(),
                NccContent.CloudStorage.Columns.IS_DIRECTORY.getName(),
                NccContent.CloudStorage.Columns.NCRYPTEDBOX.getName(),
                NccContent.CloudStorage.Columns.HASH.getName(),
                NccContent.CloudStorage.Columns.IS_ORGANIZATION.getName(),
                NccContent.CloudStorage.Columns.SECURITY_LEVEL.getName(),
                NccContent.CloudStorage.Columns.SENSETIVITY.getName(),
                NccContent.CloudStorage.Columns.POLICY.getName(),
                NccContent.CloudStorage.Columns.SIZE.getName(),
                NccContent.CloudStorage.Columns.SHARED.getName(),
                NccContent.CloudStorage.Columns.SHAREDLOCKED.getName(),
                NccContent.CloudStorage.Columns.LOCAL_REV.getName(),
                NccContent.CloudStorage.Columns.OFFLINE_FILE_REVISION.getName(),
                NccContent.CloudStorage.Columns.FILE_ID.getName(),
                NccContent.CloudStorage.Columns.NAME.getName(),
                NccContent.CloudStorage.Columns.ORIGINAL_NAME.getName(),
                NccContent.CloudStorage.Columns.LAST_MODIFIED.getName(),
                NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName(),
                NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getName(),
                "COALESCE (" + NccContent.CloudStorage.Columns.PROVIDER_PATH.getName() + ",''" + ") as " + NccContent.CloudStorage.Columns.PROVIDER_PATH.getName(),
                NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getName(),
                "COALESCE " + "(" + NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getName() + ",''" + ") as " + NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getName(),
                "COALESCE " + "(" + NccContent.CloudStorage.Columns.VERSION_ID.getName() + ",''" + ") as " + NccContent.CloudStorage.Columns.VERSION_ID.getName(),
                "COALESCE " + "(" + NccContent.CloudStorage.Columns.OFFLINE_FOLDER_REVISION.getName() + ",''" + ") as " + NccContent.CloudStorage.Columns.OFFLINE_FOLDER_REVISION.getName(),
                NccContent.CloudStorage.Columns.LOWERFILE_ID.getName(),
                NccContent.CloudStorage.Columns.MIME_TYPE.getName(),
                NccContent.CloudStorage.Columns.IS_SHARE_OFFLINE.getName(),
                "trim(" + NccContent.CloudStorage.Columns.ORIGINAL_NAME.getName() + ") as SortName"
        };

        /**
         * Name and declared type of each cloudStorage column; the ordinal order matches
         * PROJECTION. SearchCloudStorage builds its table from these same definitions, so a change
         * here changes the DDL of both tables.
         */
        public enum Columns {

            ID("_id", "integer"),
            PROVIDER_TYPE("provider_type", "text"),
            ACCOUNT_ID("account_id", "text"),
            PARENT_ID("parent_id", "integer"),
            PATH("path", "text"),
            LOWERPATH("lowerpath", "text"),
            IS_DIRECTORY("isDirectory", "integer"),
            NCRYPTEDBOX("ncryptedbox", "integer"),
            HASH("hash", "text"),
            IS_ORGANIZATION("isOrganization", "integer"),
            SECURITY_LEVEL("securityLevel", "integer"),
            SENSETIVITY("sensetivity", "integer"),
            POLICY("policy", "text"),
            SIZE("size", "integer"),
            SHARED("shared", "integer"),
            SHAREDLOCKED("sharedLocked", "integer"),
            LOCAL_REV("local_rev", "text"),
            OFFLINE_FILE_REVISION("offline_file_revision", "text"),
            FILE_ID("file_id", "text"),
            NAME("name", "text"),
            ORIGINAL_NAME("originalName", "text"),
            LAST_MODIFIED("lastModified", "integer"),
            IS_FOLDER_OFFLINE("isFolderOffline", "integer"),
            FILE_SYNC_STATUS("isFileSynced", "integer"),
            PROVIDER_PATH("providerPath", "text"),
            CONTAINS_OFFLINEFILE("contains_offlineFile", "integer"),
            SUBSCRIBE_ID("subscribe_id", "text"),
            VERSION_ID("version_id", "text"),
            OFFLINE_FOLDER_REVISION("offline_folder_revision", "text"),
            LOWERFILE_ID("lowerfile_id", "text"),
            MIME_TYPE("mime_type", "text"),
            IS_SHARE_OFFLINE("isShareOffline", "integer");

            private final String mName;
            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            /**
             * Ordinal position, equal to the column's index in a cursor built with
             * CloudStorage.PROJECTION and, for these 32 columns, also in
             * SearchCloudStorage.PROJECTION.
             */
            public int getIndex() {
                return ordinal();
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }
        }
    }

    /**
     * Schema for SearchCloudStorage, a table with every cloudStorage column plus searchPath,
     * parentFolderName and parentFolderID. It borrows cloudStorage's Columns definitions for the
     * shared columns and declares only the three extra ones itself.
     */
    public static final class SearchCloudStorage extends NccContent {
        private static final String LOG_TAG = SearchCloudStorage.class.getSimpleName();

        public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/SearchCloudStorage");

        private SearchCloudStorage() {
        }

        /**
         * Builds the shared part of the DDL from CloudStorage.Columns, so this table follows any
         * name or type change made there, then appends the three search columns before the primary
         * key. There is no IF NOT EXISTS, so calling it when the table already exists makes SQLite
         * throw.
         */
        public static void createTable(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE SearchCloudStorage (" +
                    NccContent.CloudStorage.Columns.ID.getName() + " " + NccContent.CloudStorage.Columns.ID.getType() + ", " +
                    NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + " " + NccContent.CloudStorage.Columns.PROVIDER_TYPE.getType() + ", " +
                    NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + " " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getType() + ", " +
                    NccContent.CloudStorage.Columns.PARENT_ID.getName() + " " + NccContent.CloudStorage.Columns.PARENT_ID.getType() + ", " +
                    NccContent.CloudStorage.Columns.PATH.getName() + " " + NccContent.CloudStorage.Columns.PATH.getType() + ", " +
                    NccContent.CloudStorage.Columns.LOWERPATH.getName() + " " + NccContent.CloudStorage.Columns.LOWERPATH.getType() + ", " +
                    NccContent.CloudStorage.Columns.IS_DIRECTORY.getName() + " " + NccContent.CloudStorage.Columns.IS_DIRECTORY.getType() + ", " +
                    NccContent.CloudStorage.Columns.NCRYPTEDBOX.getName() + " " + NccContent.CloudStorage.Columns.NCRYPTEDBOX.getType() + ", " +
                    NccContent.CloudStorage.Columns.HASH.getName() + " " + NccContent.CloudStorage.Columns.HASH.getType() + ", " +
                    NccContent.CloudStorage.Columns.IS_ORGANIZATION.getName() + " " + NccContent.CloudStorage.Columns.IS_ORGANIZATION.getType() + ", " +
                    NccContent.CloudStorage.Columns.SECURITY_LEVEL.getName() + " " + NccContent.CloudStorage.Columns.SECURITY_LEVEL.getType() + ", " +
                    NccContent.CloudStorage.Columns.SENSETIVITY.getName() + " " + NccContent.CloudStorage.Columns.SENSETIVITY.getType() + ", " +
                    NccContent.CloudStorage.Columns.POLICY.getName() + " " + NccContent.CloudStorage.Columns.POLICY.getType() + ", " +
                    NccContent.CloudStorage.Columns.SIZE.getName() + " " + NccContent.CloudStorage.Columns.SIZE.getType() + ", " +
                    NccContent.CloudStorage.Columns.SHARED.getName() + " " + NccContent.CloudStorage.Columns.SHARED.getType() + ", " +
                    NccContent.CloudStorage.Columns.SHAREDLOCKED.getName() + " " + NccContent.CloudStorage.Columns.SHAREDLOCKED.getType() + ", " +
                    NccContent.CloudStorage.Columns.LOCAL_REV.getName() + " " + NccContent.CloudStorage.Columns.LOCAL_REV.getType() + ", " +
                    NccContent.CloudStorage.Columns.OFFLINE_FILE_REVISION.getName() + " " + NccContent.CloudStorage.Columns.OFFLINE_FILE_REVISION.getType() + ", " +
                    NccContent.CloudStorage.Columns.FILE_ID.getName() + " " + NccContent.CloudStorage.Columns.FILE_ID.getType() + ", " +
                    NccContent.CloudStorage.Columns.NAME.getName() + " " + NccContent.CloudStorage.Columns.NAME.getType() + ", " +
                    NccContent.CloudStorage.Columns.ORIGINAL_NAME.getName() + " " + NccContent.CloudStorage.Columns.ORIGINAL_NAME.getType() + ", " +
                    NccContent.CloudStorage.Columns.LAST_MODIFIED.getName() + " " + NccContent.CloudStorage.Columns.LAST_MODIFIED.getType() + ", " +
                    NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName() + " " + NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getType() + ", " +
                    NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getName() + " " + NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getType() + ", " +
                    NccContent.CloudStorage.Columns.PROVIDER_PATH.getName() + " " + NccContent.CloudStorage.Columns.PROVIDER_PATH.getType() + ", " +
                    NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getName() + " " + NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getType() + ", " +
                    NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getName() + " " + NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getType() + ", " +
                    NccContent.CloudStorage.Columns.VERSION_ID.getName() + " " + NccContent.CloudStorage.Columns.VERSION_ID.getType() + ", " +
                    NccContent.CloudStorage.Columns.OFFLINE_FOLDER_REVISION.getName() + " " + NccContent.CloudStorage.Columns.OFFLINE_FOLDER_REVISION.getType() + ", " +
                    NccContent.CloudStorage.Columns.LOWERFILE_ID.getName() + " " + NccContent.CloudStorage.Columns.LOWERFILE_ID.getType() + ", " +
                    NccContent.CloudStorage.Columns.MIME_TYPE.getName() + " " + NccContent.CloudStorage.Columns.MIME_TYPE.getType() + ", " +
                    NccContent.CloudStorage.Columns.IS_SHARE_OFFLINE.getName() + " " + NccContent.CloudStorage.Columns.IS_SHARE_OFFLINE.getType() + ", " +
                    Columns.SEARCH_PATH.getName() + " " + Columns.SEARCH_PATH.getType() + ", " +
                    Columns.PARENT_FOLDER_NAME.getName() + " " + Columns.PARENT_FOLDER_NAME.getType() + ", " +
                    Columns.PARENT_FOLDER_ID.getName() + " " + Columns.PARENT_FOLDER_ID.getType() + ", " +
                    "PRIMARY KEY (" + NccContent.CloudStorage.Columns.ID.getName() + "));");
        }

        /**
         * Creates the table for databases at version 26 or lower. Later versions are left
         * untouched, and no downgrade check is made.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion <= 26) {
                createTable(db);
            }
        }

        /**
         * Entries 0 to 31 are the same as CloudStorage.PROJECTION, including its COALESCE
         * wrappers. The three search columns take positions 32 to 34, and SortName moves to
         * position 35.
         */
        public static final String[] PROJECTION = new String[]{
                NccContent.CloudStorage.Columns.ID.getName(),
                NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName(),
                NccContent.CloudStorage.Columns.ACCOUNT_ID.getName(),
                NccContent.CloudStorage.Columns.PARENT_ID.getName(),
                NccContent.CloudStorage.Columns.PATH.getName(),
                NccContent.CloudStorage.Columns.LOWERPATH.getName(),
                NccContent.CloudStorage.Columns.IS_DIRECTORY.getName(),
                NccContent.CloudStorage.Columns.NCRYPTEDBOX.getName(),
                NccContent.CloudStorage.Columns.HASH.getName(),
                NccContent.CloudStorage.Columns.IS_ORGANIZATION.getName(),
                NccContent.CloudStorage.Columns.SECURITY_LEVEL.getName(),
                NccContent.CloudStorage.Columns.SENSETIVITY.getName(),
                NccContent.CloudStorage.Columns.POLICY.getName(),
                NccContent.CloudStorage.Columns.SIZE.getName(),
                NccContent.CloudStorage.Columns.SHARED.getName(),
                NccContent.CloudStorage.Columns.SHAREDLOCKED.getName(),
                NccContent.CloudStorage.Columns.LOCAL_REV.getName(),
                NccContent.CloudStorage.Columns.OFFLINE_FILE_REVISION.getName(),
                NccContent.CloudStorage.Columns.FILE_ID.getName(),
                NccContent.CloudStorage.Columns.NAME.getName(),
                NccContent.CloudStorage.Columns.ORIGINAL_NAME.getName(),
                NccContent.CloudStorage.Columns.LAST_MODIFIED.getName(),
                NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName(),
                NccContent.CloudStorage.Columns.FILE_SYNC_STATUS.getName(),
                "COALESCE (" + NccContent.CloudStorage.Columns.PROVIDER_PATH.getName() + ",''" + ") as " + NccContent.CloudStorage.Columns.PROVIDER_PATH.getName(),
                NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getName(),
                "COALESCE " + "(" + NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getName() + ",''" + ") as " + NccContent.CloudStorage.Columns.SUBSCRIBE_ID.getName(),
                "COALESCE " + "(" + NccContent.CloudStorage.Columns.VERSION_ID.getName() + ",''" + ") as " + NccContent.CloudStorage.Columns.VERSION_ID.getName(),
                "COALESCE " + "(" + NccContent.CloudStorage.Columns.OFFLINE_FOLDER_REVISION.getName() + ",''" + ") as " + NccContent.CloudStorage.Columns.OFFLINE_FOLDER_REVISION.getName(),
                NccContent.CloudStorage.Columns.LOWERFILE_ID.getName(),
                NccContent.CloudStorage.Columns.MIME_TYPE.getName(),
                NccContent.CloudStorage.Columns.IS_SHARE_OFFLINE.getName(),
                Columns.SEARCH_PATH.getName(),
                Columns.PARENT_FOLDER_NAME.getName(),
                Columns.PARENT_FOLDER_ID.getName(),
                "trim(" + NccContent.CloudStorage.Columns.ORIGINAL_NAME.getName() + ") as SortName"
        };

        /**
         * The three columns only this table has. There is no getIndex here; their positions under
         * PROJECTION are 32, 33 and 34.
         */
        public enum Columns {

            SEARCH_PATH("searchPath", "text"),
            PARENT_FOLDER_NAME("parentFolderName", "text"),
            PARENT_FOLDER_ID("parentFolderID", "text");

            private final String mName;
            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }


            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }
        }
    }

    /**
     * Schema for offlineStorage, which maps a cloud file, identified by provider type, account id
     * and file id, to a local file path stored in offline_localName.
     */
    public static final class OfflineStorage extends NccContent {
        private static final String LOG_TAG = OfflineStorage.class.getSimpleName();

        public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/offlineStorage");

        public static final Uri CONTENT_URI_ALL = Uri.parse(NccContent.CONTENT_URI + "/offlineStorage/ALL");

        private OfflineStorage() {
        }

        /**
         * IF NOT EXISTS lets upgradeTable call this on every upgrade without checking first; an
         * existing table keeps its rows.
         */
        public static void createTable(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE IF NOT EXISTS offlineStorage (" +
                    NccContent.OfflineStorage.Columns.ID.getName() + " " + NccContent.OfflineStorage.Columns.ID.getType() + ", " +
                    NccContent.OfflineStorage.Columns.PROVIDER_TYPE.getName() + " " + NccContent.OfflineStorage.Columns.PROVIDER_TYPE.getType() + ", " +
                    NccContent.OfflineStorage.Columns.ACCOUNT_ID.getName() + " " + NccContent.OfflineStorage.Columns.ACCOUNT_ID.getType() + ", " +
                    NccContent.OfflineStorage.Columns.FILE_ID.getName() + " " + NccContent.OfflineStorage.Columns.FILE_ID.getType() + ", " +
                    NccContent.OfflineStorage.Columns.LOCAL_NAME.getName() + " " + NccContent.OfflineStorage.Columns.LOCAL_NAME.getType() + ", " +
                    "PRIMARY KEY (" + NccContent.OfflineStorage.Columns.ID.getName() + "));");
        }

        /**
         * Makes sure the table exists. Then, for databases at version 20 or lower, it seeds the
         * table from cloudStorage rows with a non-empty local_rev. Each non-directory row gets one
         * offlineStorage row holding its provider type, account id, file id and the absolute path
         * of the File returned by FileUtil.getOfflineFile. Databases above version 20 only get the
         * table created if it is missing.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            createTable(db);
            L.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion);


            if (oldVersion <= 20) {

                String offlineColumn = NccContent.CloudStorage.Columns.LOCAL_REV.getName();
                // Selects rows whose local_rev is neither NULL nor the empty string. The query
                // also adds a constant text column named OfflineFile to each returned row.
                String selectQuery = "Select *, 'demo' as OfflineFile from cloudStorage" +
                        " where (" + offlineColumn + " is not null and " + offlineColumn + " " + "<>" + "''" + ")";

                Cursor c = db.rawQuery(selectQuery, null);

                if (c != null) {

                    // An empty result makes moveToFirst return false, so the loop is skipped and
                    // the cursor is closed below.
                    if (c.moveToFirst()) {
                        do {
                            CloudFile cloudFile = new CloudFile(c);

                            // Directories are skipped, so only files get an offlineStorage entry.
                            if (cloudFile != null && !cloudFile.isDirectory()) {
                                // The try sits inside the loop, so an IOException from
                                // getOfflineFile skips only that row, prints its stack trace, and
                                // the migration continues with the next row.
                                try {
                                    File file = FileUtil.getOfflineFile(NccApplication.getAppContext(), cloudFile, true);
                                    ContentValues values = new ContentValues();
                                    values.put(NccContent.OfflineStorage.Columns.PROVIDER_TYPE.getName(), cloudFile.getProviderType());
                                    values.put(NccContent.OfflineStorage.Columns.ACCOUNT_ID.getName(), cloudFile.getAccountId());
                                    values.put(NccContent.OfflineStorage.Columns.FILE_ID.getName(), cloudFile.getFileId());
                                    values.put(NccContent.OfflineStorage.Columns.LOCAL_NAME.getName(), file.getAbsolutePath());

                                    // _id is not supplied, so SQLite assigns the next rowid for
                                    // each inserted row.
                                    db.insert("offlineStorage", null, values);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                        } while (c.moveToNext());

                    }

                    c.close();

                }
            }


        }

        /**
         * Column order matches both the Columns enum and the table definition.
         */
        public static final String[] PROJECTION = new String[]{
                NccContent.OfflineStorage.Columns.ID.getName(),
                NccContent.OfflineStorage.Columns.PROVIDER_TYPE.getName(),
                NccContent.OfflineStorage.Columns.ACCOUNT_ID.getName(),
                NccContent.OfflineStorage.Columns.FILE_ID.getName(),
                NccContent.OfflineStorage.Columns.LOCAL_NAME.getName()
        };

        /**
         * Column names carry an offline_ prefix, so they differ from cloudStorage's provider_type,
         * account_id and file_id, and a query that combines both tables can name them without
         * table qualifiers.
         */
        public enum Columns {

            ID("_id", "integer"),
            PROVIDER_TYPE("offline_provider_type", "text"),
            ACCOUNT_ID("offline_account_id", "text"),
            FILE_ID("offline_file_id", "text"),
            LOCAL_NAME("offline_localName", "text");

            private final String mName;
            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }
        }
    }

    /**
     * Schema for RecentFilesStorage. Each row is a cloud file identified by provider type, account
     * id and file id, with an integer count in recent_count.
     */
    public static final class RecentFilesStorage extends NccContent {
        private static final String LOG_TAG = RecentFilesStorage.class.getSimpleName();

        public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/RecentFilesStorage");

        public static final Uri CONTENT_URI_ALL = Uri.parse(NccContent.CONTENT_URI + "/RecentFilesStorage/ALL");

        private RecentFilesStorage() {
        }

        /**
         * IF NOT EXISTS lets upgradeTable call this without checking for the table first; an
         * existing table keeps its rows.
         */
        public static void createTable(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE IF NOT EXISTS RecentFilesStorage (" +
                    RecentFilesStorage.Columns.ID.getName() + " " + RecentFilesStorage.Columns.ID.getType() + ", " +
                    RecentFilesStorage.Columns.PROVIDER_TYPE.getName() + " " + RecentFilesStorage.Columns.PROVIDER_TYPE.getType() + ", " +
                    RecentFilesStorage.Columns.ACCOUNT_ID.getName() + " " + RecentFilesStorage.Columns.ACCOUNT_ID.getType() + ", " +
                    RecentFilesStorage.Columns.FILE_ID.getName() + " " + RecentFilesStorage.Columns.FILE_ID.getType() + ", " +
                    RecentFilesStorage.Columns.COUNT.getName() + " " + RecentFilesStorage.Columns.COUNT.getType() + ", " +
                    "PRIMARY KEY (" + RecentFilesStorage.Columns.ID.getName() + "));");
        }

        /**
         * Creates the table for databases at version 23 or lower and returns. Any other version
         * changes nothing, and no downgrade check is made.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion <= 23) {
                createTable(db);
                return;
            }


        }

        public static final String[] PROJECTION = new String[]{
                RecentFilesStorage.Columns.ID.getName(),
                RecentFilesStorage.Columns.PROVIDER_TYPE.getName(),
                RecentFilesStorage.Columns.ACCOUNT_ID.getName(),
                RecentFilesStorage.Columns.FILE_ID.getName(),
                RecentFilesStorage.Columns.COUNT.getName()
        };

        /**
         * Names carry a recent_ prefix, so they stay distinct from the provider_type, account_id
         * and file_id columns of cloudStorage and the offline_ columns. COUNT is the only integer
         * column besides _id.
         */
        public enum Columns {

            ID("_id", "integer"),
            PROVIDER_TYPE("recent_provider_type", "text"),
            ACCOUNT_ID("recent_account_id", "text"),
            FILE_ID("recent_file_id", "text"),
            COUNT("recent_count", "integer");

            private final String mName;
            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }
        }
    }

    /**
     * Schema for FavouriteItemsStorage. Each row is a cloud file identified by provider type,
     * account id and file id, with no other data.
     */
    public static final class FavouriteItemsStorage extends NccContent {
        private static final String LOG_TAG = FavouriteItemsStorage.class.getSimpleName();

        public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/FavouriteItemsStorage");

        public static final Uri CONTENT_URI_ALL = Uri.parse(NccContent.CONTENT_URI + "/FavouriteItemsStorage/ALL");

        private FavouriteItemsStorage() {
        }

        /**
         * IF NOT EXISTS means a repeated call leaves an existing table and its rows as they are.
         */
        public static void createTable(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE IF NOT EXISTS FavouriteItemsStorage (" +
                    FavouriteItemsStorage.Columns.ID.getName() + " " + FavouriteItemsStorage.Columns.ID.getType() + ", " +
                    FavouriteItemsStorage.Columns.PROVIDER_TYPE.getName() + " " + FavouriteItemsStorage.Columns.PROVIDER_TYPE.getType() + ", " +
                    FavouriteItemsStorage.Columns.ACCOUNT_ID.getName() + " " + FavouriteItemsStorage.Columns.ACCOUNT_ID.getType() + ", " +
                    FavouriteItemsStorage.Columns.FILE_ID.getName() + " " + FavouriteItemsStorage.Columns.FILE_ID.getType() + ", " +
                    "PRIMARY KEY (" + FavouriteItemsStorage.Columns.ID.getName() + "));");
        }

        /**
         * Creates the table for databases at version 24 or lower; higher versions are left as they
         * are.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion <= 24) {
                createTable(db);
                return;
            }


        }

        public static final String[] PROJECTION = new String[]{
                FavouriteItemsStorage.Columns.ID.getName(),
                FavouriteItemsStorage.Columns.PROVIDER_TYPE.getName(),
                FavouriteItemsStorage.Columns.ACCOUNT_ID.getName(),
                FavouriteItemsStorage.Columns.FILE_ID.getName()
        };

        public enum Columns {

            ID("_id", "integer"),
            PROVIDER_TYPE("favourite_provider_type", "text"),
            ACCOUNT_ID("favourite_account_id", "text"),
            /**
             * Names carry a favourite_ prefix, keeping them distinct from the same fields in the
             * cloud, offline and recent tables.
             */
            FILE_ID("favourite_file_id", "text");

            private final String mName;
            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }
        }
    }

    /**
     * Schema for the operation table. Each row has a path, policyFrom and policyTo, an identity
     * id, and a cloud provider type and account id, all stored as text apart from _id. The class
     * supplies a prepared INSERT for bulk loading.
     */
    public static final class Operation extends NccContent {
        private static final String LOG_TAG = Operation.class.getSimpleName();

        public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/operation");

        private Operation() {
        }

        public static void createTable(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE operation (" +
                    NccContent.Operation.Columns.ID.getName() + " " + NccContent.Operation.Columns.ID.getType() + ", " +
                    NccContent.Operation.Columns.PATH.getName() + " " + NccContent.Operation.Columns.PATH.getType() + ", " +
                    NccContent.Operation.Columns.POLICY_FROM.getName() + " " + NccContent.Operation.Columns.POLICY_FROM.getType() + ", " +
                    NccContent.Operation.Columns.POLICY_TO.getName() + " " + NccContent.Operation.Columns.POLICY_TO.getType() + ", " +
                    NccContent.Operation.Columns.IDENTITY_ID.getName() + " " + NccContent.Operation.Columns.IDENTITY_ID.getType() + ", " +
                    NccContent.Operation.Columns.CP_TYPE.getName() + " " + NccContent.Operation.Columns.CP_TYPE.getType() + ", " +
                    NccContent.Operation.Columns.CP_ACCOUNT_ID.getName() + " " + NccContent.Operation.Columns.CP_ACCOUNT_ID.getType() + ", " +
                    "PRIMARY KEY (" + NccContent.Operation.Columns.ID.getName() + "));");
        }

        /**
         * Below version 16 the table is dropped and recreated, discarding every row. From 16 on
         * nothing changes, and only a stored version above newVersion throws. For example, 15 to
         * 27 recreates the table, 27 to 27 passes, and 28 to 27 throws.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 16) {
                Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS operation;");
                createTable(db);

            } else {
                if (oldVersion < newVersion) {
                    oldVersion = newVersion;
                }

                if (oldVersion != newVersion) {
                    throw new IllegalStateException("Error upgrading the database to version " + newVersion);
                }
            }
        }

        /**
         * Seven placeholders, one per column, in the order bindValuesInBulkInsert binds them.
         */
        static String getBulkInsertString() {
            return "INSERT INTO operation ( " +
                    NccContent.Operation.Columns.ID.getName() + ", " +
                    NccContent.Operation.Columns.PATH.getName() + ", " +
                    NccContent.Operation.Columns.POLICY_FROM.getName() + ", " +
                    NccContent.Operation.Columns.POLICY_TO.getName() + ", " +
                    NccContent.Operation.Columns.IDENTITY_ID.getName() + ", " +
                    NccContent.Operation.Columns.CP_TYPE.getName() + ", " +
                    NccContent.Operation.Columns.CP_ACCOUNT_ID.getName() + " ) VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?)";
        }

        /**
         * Only _id is bound as a long; it is unboxed from Long, so it must be present in values.
         * The six text fields are bound as the empty string when missing or null, so bulk-inserted
         * operations never hold NULL text.
         */
        static void bindValuesInBulkInsert(SQLiteStatement stmt, ContentValues values) {
            int index = 1;
            stmt.bindLong(index++, values.getAsLong(NccContent.Operation.Columns.ID.getName()));
            String str = values.getAsString(NccContent.Operation.Columns.PATH.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(NccContent.Operation.Columns.POLICY_FROM.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(NccContent.Operation.Columns.POLICY_TO.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(NccContent.Operation.Columns.IDENTITY_ID.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(NccContent.Operation.Columns.CP_TYPE.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(NccContent.Operation.Columns.CP_ACCOUNT_ID.getName());
            stmt.bindString(index++, str != null ? str : "");

        }

        /**
         * Same order as the enum and the table, so getIndex equals the cursor position under this
         * projection.
         */
        public static final String[] PROJECTION = new String[]{
                NccContent.Operation.Columns.ID.getName(),
                NccContent.Operation.Columns.PATH.getName(),
                NccContent.Operation.Columns.POLICY_FROM.getName(),
                NccContent.Operation.Columns.POLICY_TO.getName(),
                NccContent.Operation.Columns.IDENTITY_ID.getName(),
                NccContent.Operation.Columns.CP_TYPE.getName(),
                NccContent.Operation.Columns.CP_ACCOUNT_ID.getName()
        };

        public enum Columns {

            ID("_id", "integer"),
            PATH("path", "text"),
            POLICY_FROM("policyFrom", "text"),
            POLICY_TO("policyTo", "text"),
            IDENTITY_ID("identityId", "text"),
            CP_TYPE("cp_type", "text"),
            CP_ACCOUNT_ID("cp_account_id", "text");

            private final String mName;
            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            public int getIndex() {
                return ordinal();
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }
        }
    }

    /**
     * Schema for contacts. Each row has a name and value as text, and a type, last_use and used
     * count as integers, with indexes on name, value and type.
     */
    public static final class Contacts extends NccContent {
        private static final String LOG_TAG = Contacts.class.getSimpleName();

        public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/contacts");

        private Contacts() {
        }

        public static void createTable(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE contacts (" +
                    NccContent.Contacts.Columns.ID.getName() + " " + NccContent.Contacts.Columns.ID.getType() + ", " +
                    NccContent.Contacts.Columns.NAME.getName() + " " + NccContent.Contacts.Columns.NAME.getType() + ", " +
                    NccContent.Contacts.Columns.VALUE.getName() + " " + NccContent.Contacts.Columns.VALUE.getType() + ", " +
                    NccContent.Contacts.Columns.TYPE.getName() + " " + NccContent.Contacts.Columns.TYPE.getType() + ", " +
                    NccContent.Contacts.Columns.LAST_USE.getName() + " " + NccContent.Contacts.Columns.LAST_USE.getType() + ", " +
                    NccContent.Contacts.Columns.USED.getName() + " " + NccContent.Contacts.Columns.USED.getType() + ", " +
                    "PRIMARY KEY (" + NccContent.Contacts.Columns.ID.getName() + "));");
            // These indexes belong to the table, so dropping it in upgradeTable removes them too,
            // and createTable can recreate them without a name clash.
            db.execSQL("CREATE INDEX contacts_name on contacts(" + NccContent.Contacts.Columns.NAME.getName() + ");");
            db.execSQL("CREATE INDEX contacts_value on contacts(" + NccContent.Contacts.Columns.VALUE.getName() + ");");
            db.execSQL("CREATE INDEX contacts_type on contacts(" + NccContent.Contacts.Columns.TYPE.getName() + ");");
        }

        /**
         * Below version 10 the table and its rows are dropped and rebuilt. Otherwise it is kept,
         * and only a stored version greater than newVersion throws.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 10) {
                Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS contacts;");
                createTable(db);

            } else {
                if (oldVersion < newVersion) {
                    oldVersion = newVersion;
                }

                if (oldVersion != newVersion) {
                    throw new IllegalStateException("Error upgrading the database to version " + newVersion);
                }
            }
        }

        /**
         * Six placeholders cover every column, in enum order.
         */
        static String getBulkInsertString() {
            return "INSERT INTO contacts ( " +
                    NccContent.Contacts.Columns.ID.getName() + ", " +
                    NccContent.Contacts.Columns.NAME.getName() + ", " +
                    NccContent.Contacts.Columns.VALUE.getName() + ", " +
                    NccContent.Contacts.Columns.TYPE.getName() + ", " +
                    NccContent.Contacts.Columns.LAST_USE.getName() + ", " +
                    NccContent.Contacts.Columns.USED.getName() + " ) VALUES " +
                    "(?, ?, ?, ?, ?, ?)";
        }

        /**
         * Binds in the order of getBulkInsertString, starting at 1. _id, type, last_use and used
         * are unboxed from Long, so they must be present or a NullPointerException is thrown. name
         * and value fall back to the empty string.
         */
        static void bindValuesInBulkInsert(SQLiteStatement stmt, ContentValues values) {
            int index = 1;

            stmt.bindLong(index++, values.getAsLong(NccContent.Contacts.Columns.ID.getName()));
            String str = values.getAsString(NccContent.Contacts.Columns.NAME.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(NccContent.Contacts.Columns.VALUE.getName());
            stmt.bindString(index++, str != null ? str : "");
            stmt.bindLong(index++, values.getAsLong(NccContent.Contacts.Columns.TYPE.getName()));
            stmt.bindLong(index++, values.getAsLong(NccContent.Contacts.Columns.LAST_USE.getName()));
            stmt.bindLong(index++, values.getAsLong(NccContent.Contacts.Columns.USED.getName()));
        }

        /**
         * Same order as the Columns enum and the table, so getIndex is the cursor position both
         * for this projection and for SELECT *.
         */
        public static final String[] PROJECTION = new String[]{
                NccContent.Contacts.Columns.ID.getName(),
                NccContent.Contacts.Columns.NAME.getName(),
                NccContent.Contacts.Columns.VALUE.getName(),
                NccContent.Contacts.Columns.TYPE.getName(),
                NccContent.Contacts.Columns.LAST_USE.getName(),
                NccContent.Contacts.Columns.USED.getName()
        };

        public enum Columns {

            ID("_id", "integer"),
            NAME("name", "text"),
            VALUE("value", "text"),
            TYPE("type", "integer"),
            LAST_USE("last_use", "integer"),
            USED("used", "integer");

            private final String mName;

            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            public int getIndex() {
                return ordinal();
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }
        }
    }

    /**
     * Schema for the identity table. It holds text fields for the identity id, friendly and
     * account names, organization identity id, recovery key label and id, and name, plus an
     * integer enable flag.
     */
    public static final class Identity extends NccContent {
        private static final String LOG_TAG = Identity.class.getSimpleName();

        public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/identity");

        private Identity() {
        }

        /**
         * enable is declared with DEFAULT 1, so any insert that omits it, including the bulk
         * INSERT below, stores 1. An index on identityId is created with the table.
         */
        public static void createTable(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE identity (" +
                    NccContent.Identity.Columns.ID.getName() + " " + NccContent.Identity.Columns.ID.getType() + ", " +
                    NccContent.Identity.Columns.IDENTITY_ID.getName() + " " + NccContent.Identity.Columns.IDENTITY_ID.getType() + ", " +
                    NccContent.Identity.Columns.FRIENDLY_NAME.getName() + " " + NccContent.Identity.Columns.FRIENDLY_NAME.getType() + ", " +
                    NccContent.Identity.Columns.ACCOUNT_NAME.getName() + " " + NccContent.Identity.Columns.ACCOUNT_NAME.getType() + ", " +
                    NccContent.Identity.Columns.ORGANIZATION_IDENTITY_ID.getName() + " " + NccContent.Identity.Columns.ORGANIZATION_IDENTITY_ID.getType() + ", " +
                    NccContent.Identity.Columns.RECOVERY_KEY_LABEL.getName() + " " + NccContent.Identity.Columns.RECOVERY_KEY_LABEL.getType() + ", " +
                    NccContent.Identity.Columns.NAME.getName() + " " + NccContent.Identity.Columns.NAME.getType() + ", " +
                    NccContent.Identity.Columns.RECOVERY_KEY_ID.getName() + " " + NccContent.Identity.Columns.RECOVERY_KEY_ID.getType() + ", " +
                    NccContent.Identity.Columns.ENABLE.getName() + " " + NccContent.Identity.Columns.ENABLE.getType() + " DEFAULT 1, " +
                    "PRIMARY KEY (" + NccContent.Identity.Columns.ID.getName() + "));");
            db.execSQL("CREATE INDEX identity_identityId on identity(" + NccContent.Identity.Columns.IDENTITY_ID.getName() + ");");
        }

        /**
         * Below version 27 the table is dropped and recreated, discarding all rows. At 27 or
         * above, any version other than newVersion throws, which here covers older versions as
         * well as newer ones. For example, 26 to 28 recreates the table, 28 to 28 passes, and 27
         * to 28 throws.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 27) {
                Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS identity;");
                createTable(db);
            } else if (oldVersion != newVersion) {
                throw new IllegalStateException("Error upgrading the database to version " + newVersion);
            }
        }

        /**
         * Eight placeholders cover every column except enable, which therefore takes its DEFAULT 1
         * on bulk insert.
         */
        static String getBulkInsertString() {
            return "INSERT INTO identity ( " +
                    NccContent.Identity.Columns.ID.getName() + ", " +
                    NccContent.Identity.Columns.IDENTITY_ID.getName() + ", " +
                    NccContent.Identity.Columns.FRIENDLY_NAME.getName() + ", " +
                    NccContent.Identity.Columns.ACCOUNT_NAME.getName() + ", " +
                    NccContent.Identity.Columns.ORGANIZATION_IDENTITY_ID.getName() + ", " +
                    NccContent.Identity.Columns.RECOVERY_KEY_LABEL.getName() + ", " +
                    NccContent.Identity.Columns.NAME.getName() + ", " +
                    NccContent.Identity.Columns.RECOVERY_KEY_ID.getName() + " ) VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?, ?)";
        }

        /**
         * Binds _id as a long, which must be present because it is unboxed. The seven text fields
         * follow in INSERT order, with null mapped to the empty string.
         */
        static void bindValuesInBulkInsert(SQLiteStatement stmt, ContentValues values) {
            int index = 1;

            stmt.bindLong(index++, values.getAsLong(NccContent.Identity.Columns.ID.getName()));
            String str = values.getAsString(NccContent.Identity.Columns.IDENTITY_ID.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(NccContent.Identity.Columns.FRIENDLY_NAME.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(NccContent.Identity.Columns.ACCOUNT_NAME.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(NccContent.Identity.Columns.ORGANIZATION_IDENTITY_ID.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(NccContent.Identity.Columns.RECOVERY_KEY_LABEL.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(NccContent.Identity.Columns.NAME.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(NccContent.Identity.Columns.RECOVERY_KEY_ID.getName());
            stmt.bindString(index++, str != null ? str : "");
        }

        /**
         * enable is the last entry, matching the enum, so ENABLE.getIndex() is 8.
         */
        public static final String[] PROJECTION = new String[]{
                NccContent.Identity.Columns.ID.getName(),
                NccContent.Identity.Columns.IDENTITY_ID.getName(),
                NccContent.Identity.Columns.FRIENDLY_NAME.getName(),
                NccContent.Identity.Columns.ACCOUNT_NAME.getName(),
                NccContent.Identity.Columns.ORGANIZATION_IDENTITY_ID.getName(),
                NccContent.Identity.Columns.RECOVERY_KEY_LABEL.getName(),
                NccContent.Identity.Columns.NAME.getName(),
                NccContent.Identity.Columns.RECOVERY_KEY_ID.getName(),
                NccContent.Identity.Columns.ENABLE.getName()
        };

        public enum Columns {

            ID("_id", "integer"),
            IDENTITY_ID("identityId", "text"),
            FRIENDLY_NAME("friendlyName", "text"),
            ACCOUNT_NAME("accountName", "text"),
            ORGANIZATION_IDENTITY_ID("organizationIdentityId", "text"),
            RECOVERY_KEY_LABEL("recoveryKeyLabel", "text"),
            NAME("name", "text"),
            RECOVERY_KEY_ID("recoveryKeyId", "text"),
            ENABLE("enable", "integer");

            private final String mName;
            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            public int getIndex() {
                return ordinal();
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }

        }
    }

    /**
     * Has no table or URI of its own. It only removes the legacy policy table from databases below
     * version 16.
     */
    public static final class Policy extends NccContent {
        private static final String LOG_TAG = Policy.class.getSimpleName();

        private Policy() {
        }

        /**
         * Takes no target version. It does nothing for stored versions of 16 or later, and IF
         * EXISTS lets the drop run even when the table is absent.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion) {
            if (oldVersion < 16) {
                Log.i(LOG_TAG, "DROP legacy 'policy' table!");
                db.execSQL("DROP TABLE IF EXISTS policy;");
            }
        }
    }

    /**
     * Schema for FolderPolicy. Each row is one folder path with its provider type, account id,
     * revision and content as text, plus integer organization, security level and sensitivity
     * values.
     */
    public static final class FolderPolicy extends NccContent {

        private static final String LOG_TAG = FolderPolicy.class.getSimpleName();

        public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/FolderPolicy");

        private FolderPolicy() {
        }

        public static void createTable(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE FolderPolicy (" +
                    FolderPolicy.Columns.ID.getName() + " " + FolderPolicy.Columns.ID.getType() + ", " +
                    FolderPolicy.Columns.PROVIDER_TYPE.getName() + " " + FolderPolicy.Columns.PROVIDER_TYPE.getType() + ", " +
                    FolderPolicy.Columns.ACCOUNT_ID.getName() + " " + FolderPolicy.Columns.ACCOUNT_ID.getType() + ", " +
                    FolderPolicy.Columns.PATH.getName() + " " + FolderPolicy.Columns.PATH.getType() + ", " +
                    FolderPolicy.Columns.REVISION.getName() + " " + FolderPolicy.Columns.REVISION.getType() + ", " +
                    FolderPolicy.Columns.CONTENT.getName() + " " + FolderPolicy.Columns.CONTENT.getType() + ", " +
                    FolderPolicy.Columns.IS_ORGANIZATION.getName() + " " + FolderPolicy.Columns.IS_ORGANIZATION.getType() + ", " +
                    FolderPolicy.Columns.SECURITY_LEVEL.getName() + " " + FolderPolicy.Columns.SECURITY_LEVEL.getType() + ", " +
                    FolderPolicy.Columns.SENSITIVITY.getName() + " " + FolderPolicy.Columns.SENSITIVITY.getType() + ", " +
                    "PRIMARY KEY (" + FolderPolicy.Columns.ID.getName() + "));");
            // The path index is named nCyptedbox_path. Dropping the nCyptedbox table in
            // upgradeTable also drops any index attached to it, so the name is free when
            // createTable runs there.
            db.execSQL("CREATE INDEX nCyptedbox_path on FolderPolicy(" + FolderPolicy.Columns.PATH.getName() + ");");
        }

        /**
         * Below version 12, both the nCyptedbox table and FolderPolicy are dropped, then
         * FolderPolicy is recreated empty. From 12 on the table is kept, and only a stored version
         * greater than newVersion throws.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 12) {
                Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS nCyptedbox;");
                db.execSQL("DROP TABLE IF EXISTS FolderPolicy;");
                createTable(db);

            } else {
                if (oldVersion < newVersion) {
                    oldVersion = newVersion;
                }

                if (oldVersion != newVersion) {
                    throw new IllegalStateException("Error upgrading the database to version " + newVersion);
                }
            }
        }

        /**
         * Nine placeholders for all nine columns, in enum order.
         */
        static String getBulkInsertString() {
            return "INSERT INTO FolderPolicy ( " +
                    FolderPolicy.Columns.ID.getName() + ", " +
                    FolderPolicy.Columns.PROVIDER_TYPE.getName() + ", " +
                    FolderPolicy.Columns.ACCOUNT_ID.getName() + ", " +
                    FolderPolicy.Columns.PATH.getName() + ", " +
                    FolderPolicy.Columns.REVISION.getName() + ", " +
                    FolderPolicy.Columns.CONTENT.getName() + ", " +
                    FolderPolicy.Columns.IS_ORGANIZATION.getName() + ", " +
                    FolderPolicy.Columns.SECURITY_LEVEL.getName() + ", " +
                    FolderPolicy.Columns.SENSITIVITY.getName() + " ) VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }

        /**
         * Binds in INSERT order from 1. _id, isOrganization, securityLevel and sensitivity are
         * unboxed, so they must be present. The five text fields become the empty string when
         * null.
         */
        static void bindValuesInBulkInsert(SQLiteStatement stmt, ContentValues values) {
            int index = 1;

            stmt.bindLong(index++, values.getAsLong(FolderPolicy.Columns.ID.getName()));
            String str = values.getAsString(FolderPolicy.Columns.PROVIDER_TYPE.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(FolderPolicy.Columns.ACCOUNT_ID.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(FolderPolicy.Columns.PATH.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(FolderPolicy.Columns.REVISION.getName());
            stmt.bindString(index++, str != null ? str : "");
            str = values.getAsString(FolderPolicy.Columns.CONTENT.getName());
            stmt.bindString(index++, str != null ? str : "");
            stmt.bindLong(index++, values.getAsLong(FolderPolicy.Columns.IS_ORGANIZATION.getName()));
            stmt.bindLong(index++, values.getAsLong(FolderPolicy.Columns.SECURITY_LEVEL.getName()));
            stmt.bindLong(index++, values.getAsLong(FolderPolicy.Columns.SENSITIVITY.getName()));
        }

        /**
         * Same order as the enum and the table. This enum has no getIndex, so cursor positions
         * under this projection follow this order.
         */
        public static final String[] PROJECTION = new String[]{
                FolderPolicy.Columns.ID.getName(),
                FolderPolicy.Columns.PROVIDER_TYPE.getName(),
                FolderPolicy.Columns.ACCOUNT_ID.getName(),
                FolderPolicy.Columns.PATH.getName(),
                FolderPolicy.Columns.REVISION.getName(),
                FolderPolicy.Columns.CONTENT.getName(),
                FolderPolicy.Columns.IS_ORGANIZATION.getName(),
                FolderPolicy.Columns.SECURITY_LEVEL.getName(),
                FolderPolicy.Columns.SENSITIVITY.getName()
        };

        /**
         * Names and types for FolderPolicy columns. The path, provider_type and account_id names
         * are the same strings cloudStorage uses.
         */
        public enum Columns {

            ID("_id", "integer"),
            PROVIDER_TYPE("provider_type", "text"),
            ACCOUNT_ID("account_id", "text"),
            PATH("path", "text"),
            REVISION("revision", "text"),
            CONTENT("content", "text"),
            IS_ORGANIZATION("isOrganization", "integer"),
            SECURITY_LEVEL("securityLevel", "integer"),
            SENSITIVITY("sensitivity", "integer");

            private final String mName;
            private final String mType;

            Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }
        }
    }
}
