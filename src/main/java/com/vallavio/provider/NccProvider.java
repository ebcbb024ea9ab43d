/*
 * Serves a set of SQLite tables through a ContentProvider. Each content URI goes through a
 * UriMatcher whose codes are the ordinals of a nested enum, and that enum also carries the table
 * name and MIME type. Every entry point resolves the URI first, then gets the single shared
 * connection from getDatabase, which opens it lazily through DatabaseHelper. For paths ending in a
 * number, the id comes from the second path segment: whereWithId prepends "_id = ?" to the
 * caller's selection and addIdToSelectionArgs puts the id first so the placeholders line up.
 * Queries on the file tables are hand-built SQL joining the cloud listing with the offline,
 * favourite and recent tables, adding OfflineFilePath and IsFavouriteFile columns that read
 * 'empty' when no matching row exists.
 */
package com.vallavio.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.vallavio.storage.LocalStorage;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class NccProvider extends ContentProvider {

	public static final String TAG = NccProvider.class.getSimpleName();

	/**
	 * Shared connection, created or reopened only by the synchronized getDatabase; delete also
	 * reads this field directly after calling it.
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * Several constants share one table and differ only in whether the path carries a numeric id
	 * or the literal ALL segment. The switches in query, insert, update and delete decide what
	 * each constant may do.
	 */
	private enum UriType {

		/**
		 * With UriMatcher, '#' matches only a run of digits, so 'offlineStorage/ALL' and
		 * 'offlineStorage/7' reach different constants even though both use the offlineStorage
		 * table.
		 */
		CLOUD_STORAGE("cloudStorage", "cloudStorage",
				"vnd.android.cursor.item/ncc-cloudstorage"), CLOUD_STORAGE_ID(
				"cloudStorage/#", "cloudStorage",
				"vnd.android.cursor.dir/ncc-cloudstorage"), IDENTITY(
				"identity", "identity", "vnd.android.cursor.item/ncc-identity"), IDENTITY_ID(
				"identity/#", "identity",
				"vnd.android.cursor.dir/ncc-identity"), CONTACTS("contacts",
				"contacts", "vnd.android.cursor.item/ncc-contacts"), CONTACTS_ID(
				"contacts/#", "contacts",
				"vnd.android.cursor.dir/ncc-contacts"), N_CYPTEDBOX(
				"FolderPolicy",
				"FolderPolicy",
				"vnd.android.cursor.item/ncc-folder-policy"), N_CYPTEDBOX_ID(
				"FolderPolicy/#",
				"FolderPolicy",
				"vnd.android.cursor.dir/ncc-folder-policy"), OPERATION(
				"operation", "operation",
				"vnd.android.cursor.item/ncc-operation"), OPERATION_ID(
				"operation/#", "operation",
				"vnd.android.cursor.dir/ncc-operation"), OP_CONTENT(
				"opContent", "opContent",
				"vnd.android.cursor.item/ncc-opcontent"), OP_CONTENT_ID(
				"opContent/#", "opContent",
				"vnd.android.cursor.dir/ncc-opcontent"), OFFLINE_STORAGE(
				"offlineStorage", "offlineStorage",
				"vnd.android.cursor.item/ncc-offlinestorage"), OFFLINE_STORAGE_ID(
				"offlineStorage/#", "offlineStorage",
				"vnd.android.cursor.dir/ncc-offlinestorage"), OFFLINE_STORAGE_ALL(
				"offlineStorage/ALL", "offlineStorage",
				"vnd.android.cursor.dir/ncc-offlinestorage"), RECENT_FILE_STORAGE(
				"RecentFilesStorage", "RecentFilesStorage",
				"vnd.android.cursor.item/ncc-offlinestorage"), RECENT_FILE_STORAGE_ID(
				"RecentFilesStorage/#", "RecentFilesStorage",
				"vnd.android.cursor.dir/ncc-offlinestorage"), RECENT_FILE_STORAGE_ALL(
				"RecentFilesStorage/ALL", "RecentFilesStorage",
				"vnd.android.cursor.dir/ncc-offlinestorage"), FAVOURITE_FILE_STORAGE(
				"FavouriteItemsStorage", "FavouriteItemsStorage",
				"vnd.android.cursor.item/ncc-favouritestorage"), FAVOURITE_FILE_STORAGE_ID(
				"FavouriteItemsStorage/#", "FavouriteItemsStorage",
				"vnd.android.cursor.dir/ncc-favouritestorage"), FAVOURITE_FILE_STORAGE_ALL(
				"FavouriteItemsStorage/ALL", "FavouriteItemsStorage",
				"vnd.android.cursor.dir/ncc-favouritestorage"), SEARCH_CLOUD_STORAGE(
				"SearchCloudStorage", "SearchCloudStorage",
				"vnd.android.cursor.item/ncc-searchcloudtorage"), SEARCH_CLOUD_STORAGE_ID(
				"SearchCloudStorage/#", "SearchCloudStorage",
				"vnd.android.cursor.dir/ncc-searchcloudstorage");

		/**
		 * Registers the path under the constant's ordinal, so a matcher code doubles as an index
		 * into values(). This relies on sUriMatcher being assigned before the enum is first used,
		 * which is the order kept by the static block below.
		 */
		private UriType(String matchPath, String tableName, String type) {
			mTableName = tableName;
			mType = type;
			sUriMatcher.addURI("com.vallavio.pro.provider.NccProvider", matchPath, ordinal());
		}

		/**
		 * Maps a URI to its constant. An unregistered path, or a different authority, yields the
		 * matcher's default code of -1 and throws IllegalArgumentException rather than returning
		 * null.
		 */
		private static UriType fromUri(Uri uri) {
			UriType[] values = values();
			int code = sUriMatcher.match(uri);
			if (code < 0) {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			// Valid because codes are ordinals: code 2 was registered by IDENTITY, the third
			// constant.
			return values[code];
		}

		String getTableName() {
			return mTableName;
		}

		String getType() {
			return mType;
		}

		private String mTableName;
		private String mType;
	}

	/**
	 * Filled by the UriType constructors, one path per constant, 23 in all.
	 */
	private static final UriMatcher sUriMatcher;

	static {
		Uri.parse("content://com.vallavio.pro.provider.NccProvider/integrityCheck");
		// -1 is the code returned for unmatched URIs, which fromUri tests for.
		sUriMatcher = new UriMatcher(-1);
		// Touching the enum registers every path with the matcher.
		UriType.values();
	}

	public NccProvider() {
		L.d(TAG, "NccProvider constructor");
	}

	/**
	 * Only peeks at the stored schema version instead of opening the full database. A file older
	 * than version 11 is deleted, including a freshly created one whose version is 0, so the next
	 * getDatabase call starts from an empty file.
	 */
	public boolean onCreate() {
		L.d(TAG, "NccProvider onCreate() thead :"
				+ Thread.currentThread().toString());
		// Mode 0 is Context.MODE_PRIVATE.
		SQLiteDatabase db =
				getContext().openOrCreateDatabase("NccProvider.db",
						0, null);
		// Reads SQLite's user_version; the temporary handle is closed before the file can be
		// deleted.
		int version = db.getVersion();
		db.close();
		if (version < 11) {
			getContext().deleteDatabase("NccProvider.db");
		}
		return true;
	}

	/**
	 * Synchronized so concurrent callers do not each build a helper. A closed or never-opened
	 * connection is replaced; otherwise the cached one is returned unchanged, and the context
	 * argument is used only when a new connection is needed.
	 */
	public synchronized SQLiteDatabase getDatabase(Context context) {
		if (mDatabase == null || !mDatabase.isOpen()) {
			DatabaseHelper dbHelper =
					new DatabaseHelper(context, "NccProvider.db");
			mDatabase = dbHelper.getWritableDatabase();
			if (mDatabase != null) {
				mDatabase.setLockingEnabled(true);
				// VACUUM runs on every open or reopen, rebuilding the file to reclaim free pages,
				// so opening cost grows with database size.
				mDatabase
						.execSQL("VACUUM");
				Cursor journal = mDatabase.rawQuery("PRAGMA journal_mode = MEMORY", null);
				journal.moveToFirst();
				journal.close();
			}
		}
		return mDatabase;
	}

	/**
	 * Returns the number of deleted rows, or 0 when no open connection could be obtained. It
	 * returns -1 for the ALL constants, which neither branch handles. Observers are notified
	 * whenever the connection was open, even if nothing was deleted.
	 */
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		L.d("___OFFLINE_FILES___", "delete: " + uri + " : " + selection + " : " + Arrays.toString(selectionArgs));
		try {
			throw new IllegalStateException("");
		} catch (IllegalStateException e) {
			L.d("___OFFLINE_FILES___", "StackTrace: " + e);
		}
		UriType uriType = UriType.fromUri(uri);
		int count = 0;
		// Called for its side effect of opening mDatabase; the outcome is re-checked below through
		// the field.
		getDatabase(getContext());
		if (mDatabase == null || !mDatabase.isOpen()) {
			count = 0;
		} else {
			SQLiteDatabase db = mDatabase;
			count = -1;

			switch (uriType) {

				case CLOUD_STORAGE_ID:
				case IDENTITY_ID:
				case CONTACTS_ID:
				case N_CYPTEDBOX_ID:
				case OPERATION_ID:
				case OP_CONTENT_ID:
				case OFFLINE_STORAGE_ID:
				case RECENT_FILE_STORAGE_ID:
				case FAVOURITE_FILE_STORAGE_ID:
				case SEARCH_CLOUD_STORAGE_ID: {
					// For 'cloudStorage/42' the segments are ['cloudStorage', '42'], so the id is
					// '42'. The where clause becomes '_id = ? AND (selection)' with '42' bound
					// first.
					String id = uri.getPathSegments().get(1);
					count = db.delete(uriType.getTableName(),
							whereWithId(selection),
							addIdToSelectionArgs(id, selectionArgs));
					break;
				}

				case CLOUD_STORAGE:
				case IDENTITY:
				case CONTACTS:
				case N_CYPTEDBOX:
				case OPERATION:
				case OP_CONTENT:
				case OFFLINE_STORAGE:
				case RECENT_FILE_STORAGE:
				case FAVOURITE_FILE_STORAGE:
				case SEARCH_CLOUD_STORAGE:
					// Without an id the caller's selection is passed straight through, so a null
					// selection deletes every row of the table.
					count =
							db.delete(uriType.getTableName(), selection, selectionArgs);
					break;
			}
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/**
	 * Returns the MIME string held by the matched constant; unknown URIs throw.
	 */
	public String getType(Uri uri) {
		UriType uriType = UriType.fromUri(uri);
		return uriType.getType();
	}

	/**
	 * Only the plain table paths insert; id, ALL and search-id paths fall out of the switch and
	 * throw. The 'foo' argument is used by SQLiteDatabase only when values is empty, and then the
	 * insert fails and returns -1 unless the table has such a column.
	 */
	public Uri insert(Uri uri, ContentValues values) {
		UriType uriType = UriType.fromUri(uri);
		Context context = getContext();
		SQLiteDatabase db = getDatabase(context);
		switch (uriType) {
			case CLOUD_STORAGE:
			case IDENTITY:
			case CONTACTS:
			case N_CYPTEDBOX:
			case OPERATION:
			case OP_CONTENT:
			case OFFLINE_STORAGE:
			case RECENT_FILE_STORAGE:
			case FAVOURITE_FILE_STORAGE:
			case SEARCH_CLOUD_STORAGE:
				long rowId =
						db.insert(uriType.getTableName(), "foo", values);

				// insert reports failure as -1, which maps to a null URI. On success the row id is
				// appended: 'contacts' row 5 gives 'contacts/5', which matches CONTACTS_ID.
				Uri returnedUri =
						rowId == -1L ? null : ContentUris.withAppendedId(uri,
								rowId);

				// Observers are notified even when the insert failed.
				getContext().getContentResolver().notifyChange(uri, null);
				return returnedUri;

		}

		// Reached for every id, ALL and search-id path, none of which insert.
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/**
	 * Runs all operations in one transaction, so a throwing operation rolls back whatever is still
	 * uncommitted. Each operation receives the results array so far, letting it back-reference
	 * rows created by earlier operations.
	 */
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops) throws OperationApplicationException {
		Context context = getContext();
		SQLiteDatabase db = getDatabase(context);
		db.beginTransaction();
		int numOperations = ops.size();
		ContentProviderResult[] applied;
		int i;
		try {
			applied = new ContentProviderResult[numOperations];
			for (i = 0; i < numOperations; i++) {
				applied[i] = ops.get(i).apply(this, applied, i);
				// If another thread is waiting, this commits the work done so far and begins a new
				// transaction. A later failure then does not undo operations applied before the
				// yield.
				db.yieldIfContendedSafely();
			}
			// Skipped when an operation throws, so endTransaction then rolls back.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return applied;
	}

	/**
	 * Inserts every ContentValues through one compiled statement inside one transaction, for six
	 * table types only. Any other URI throws after the transaction is opened, and the finally
	 * block rolls it back. Statement text and binding come from the matching NccContent class.
	 */
	public int bulkInsert(Uri uri, ContentValues[] values) {
		UriType uriType = UriType.fromUri(uri);
		Context context = getContext();
		SQLiteDatabase db = getDatabase(context);
		db.beginTransaction();

		int numberInserted;
		SQLiteStatement insertStmt = null;
		try {
			switch (uriType) {
				case CLOUD_STORAGE: {
					insertStmt =
							db.compileStatement(NccContent.CloudStorage
									.getBulkInsertString());
					ContentValues contentvalues;
					// The loop's update clause clears bindings after each execute, so a column not
					// bound for the next row holds null rather than the previous row's value.
					for (Iterator<ContentValues> iterator =
								 Arrays.asList(values).iterator(); iterator.hasNext(); insertStmt.clearBindings()) {
						contentvalues = iterator.next();
						NccContent.CloudStorage.bindValuesInBulkInsert(insertStmt,
								contentvalues);
						insertStmt.execute();
					}

					insertStmt.close();
					db.setTransactionSuccessful();
					// Reports the array length rather than counting statements. A failing execute
					// throws before this point, so a returned count means every row was written in
					// the committed transaction; an empty array returns 0.
					numberInserted = values.length;
					break;
				}

				case IDENTITY: {
					insertStmt =
							db.compileStatement(NccContent.Identity
									.getBulkInsertString());
					ContentValues contentvalues;
					for (Iterator<ContentValues> iterator =
								 Arrays.asList(values).iterator(); iterator.hasNext(); insertStmt.clearBindings()) {
						contentvalues = iterator.next();
						NccContent.Identity.bindValuesInBulkInsert(insertStmt,
								contentvalues);
						insertStmt.execute();
					}

					insertStmt.close();
					db.setTransactionSuccessful();
					numberInserted = values.length;
					break;
				}

				case CONTACTS: {
					insertStmt =
							db.compileStatement(NccContent.Contacts
									.getBulkInsertString());
					ContentValues contentvalues;
					for (Iterator<ContentValues> iterator =
								 Arrays.asList(values).iterator(); iterator.hasNext(); insertStmt.clearBindings()) {
						contentvalues = iterator.next();
						NccContent.Contacts.bindValuesInBulkInsert(insertStmt,
								contentvalues);
						insertStmt.execute();
					}

					insertStmt.close();
					db.setTransactionSuccessful();
					numberInserted = values.length;
					break;
				}

				case N_CYPTEDBOX: {
					insertStmt =
							db.compileStatement(NccContent.FolderPolicy
									.getBulkInsertString());
					ContentValues contentvalues;
					for (Iterator<ContentValues> iterator =
								 Arrays.asList(values).iterator(); iterator.hasNext(); insertStmt.clearBindings()) {
						contentvalues = iterator.next();
						NccContent.FolderPolicy.bindValuesInBulkInsert(insertStmt,
								contentvalues);
						insertStmt.execute();
					}

					insertStmt.close();
					db.setTransactionSuccessful();
					numberInserted = values.length;
					break;
				}

				case OPERATION: {
					insertStmt =
							db.compileStatement(NccContent.Operation
									.getBulkInsertString());
					ContentValues contentvalues;
					for (Iterator<ContentValues> iterator =
								 Arrays.asList(values).iterator(); iterator.hasNext(); insertStmt.clearBindings()) {
						contentvalues = iterator.next();
						NccContent.Operation.bindValuesInBulkInsert(insertStmt,
								contentvalues);
						insertStmt.execute();
					}

					insertStmt.close();
					db.setTransactionSuccessful();
					numberInserted = values.length;
					break;
				}

				case OP_CONTENT: {
					insertStmt =
							db.compileStatement(NccContent.OpContent
									.getBulkInsertString());
					ContentValues contentvalues;
					for (Iterator<ContentValues> iterator =
								 Arrays.asList(values).iterator(); iterator.hasNext(); insertStmt.clearBindings()) {
						contentvalues = iterator.next();
						NccContent.OpContent.bindValuesInBulkInsert(insertStmt,
								contentvalues);
						insertStmt.execute();
					}

					insertStmt.close();
					db.setTransactionSuccessful();
					numberInserted = values.length;
					break;
				}

				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} finally {
			// Closes the statement when an exception left the switch early; on the normal path it
			// was already closed above.
			if (insertStmt != null) {
				insertStmt.close();
			}
			db.endTransaction();
		}
		// Reached only on success, so observers are not notified after a rollback.
		context.getContentResolver().notifyChange(uri, null);
		return numberInserted;
	}

	/**
	 * Dispatches on the matched constant and appends sortOrder to the SQL as given. Constants
	 * without a case, such as SEARCH_CLOUD_STORAGE_ID, RECENT_FILE_STORAGE_ID and
	 * FAVOURITE_FILE_STORAGE_ID, leave c null, and null is returned.
	 */
	public Cursor query(Uri uri, String projection[], String selection, String selectionArgs[], String sortOrder) {
		Cursor c = null;
		UriType uriType = UriType.fromUri(uri);
		Context context = getContext();
		SQLiteDatabase db = getDatabase(context);
		// A null selection becomes an always-true condition, so the hand-built queries can splice
		// it after WHERE or AND without a separate branch.
		if (selection == null) {
			selection = " 1 = 1 ";
		}
		switch (uriType) {
			case CLOUD_STORAGE_ID: {
				String id = uri.getPathSegments().get(1);

				StringBuilder sql = new StringBuilder();
				// Left joins on file id and account id keep the cloud row even with no offline or
				// favourite entry; COALESCE then gives 'empty'. The id placeholder precedes the
				// selection, matching the argument order from addIdToSelectionArgs.
				String QueryString =
						"SELECT " + extractColumns(projection, "cs")
								+ ", COALESCE ("
								+ NccContent.OfflineStorage.Columns.LOCAL_NAME
								.getName() + ",'empty') as OfflineFilePath , "
								+ "COALESCE ("
								+ NccContent.FavouriteItemsStorage.Columns.FILE_ID
								.getName() + ",'empty') as IsFavouriteFile , "
								+ "os._id as offline_id "
								+ " FROM cloudStorage as cs  "
								+ "LEFT JOIN offlineStorage as os  ON  os."
								+ NccContent.OfflineStorage.Columns.FILE_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.FILE_ID.getName()
								+ " and " + "os."
								+ NccContent.OfflineStorage.Columns.ACCOUNT_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.ACCOUNT_ID
								.getName() + " "
								+ "LEFT JOIN FavouriteItemsStorage as fs  ON  fs."
								+ NccContent.FavouriteItemsStorage.Columns.FILE_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.FILE_ID.getName()
								+ " and " + "fs."
								+ NccContent.FavouriteItemsStorage.Columns.ACCOUNT_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.ACCOUNT_ID
								.getName() + " " + "where "
								+ "cs._id = ? AND (" + addTableNameToSelection(selection, "cs") + ")";
				sql.append(QueryString);

				if (sortOrder != null)
					sql.append(" ORDER BY " + sortOrder);
				c =
						db.rawQuery(sql.toString(),
								addIdToSelectionArgs(id, selectionArgs));
				break;
			}

			case IDENTITY_ID:
			case CONTACTS_ID:
			case N_CYPTEDBOX_ID:
			case OPERATION_ID:
			case OP_CONTENT_ID: {
				// Single-table id lookups use the same '_id = ?' prefix as update and delete.
				String id = uri.getPathSegments().get(1);
				c =
						db.query(uriType.getTableName(), projection,
								whereWithId(selection),
								addIdToSelectionArgs(id, selectionArgs), null,
								null, sortOrder);
				break;
			}

			case OFFLINE_STORAGE_ID: {
				String id = uri.getPathSegments().get(1);

				StringBuilder sql = new StringBuilder();
				// An inner join, so a row comes back only when the offline entry with this _id has
				// a cloudStorage row for the same file and account. The caller's selection is
				// spliced in without table qualification.
				String QueryString =
						"SELECT " + extractColumns(projection, "cs")
								+ ", COALESCE ("
								+ NccContent.OfflineStorage.Columns.LOCAL_NAME
								.getName() + ",'empty') as OfflineFilePath " + " "
								+ "FROM offlineStorage as os "
								+ " INNER JOIN cloudStorage as cs on  os."
								+ NccContent.OfflineStorage.Columns.FILE_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.FILE_ID.getName()
								+ " and " + "os."
								+ NccContent.OfflineStorage.Columns.ACCOUNT_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.ACCOUNT_ID
								.getName() + " where os._id = ? AND (" + selection + ")";
				sql.append(QueryString);

				if (sortOrder != null)
					sql.append(" ORDER BY " + sortOrder);
				c =
						db.rawQuery(sql.toString(),
								addIdToSelectionArgs(id, selectionArgs));
				break;
			}

			// Same joined SELECT as the id case but without the id condition; see
			// queryForCloudStorage.
			case CLOUD_STORAGE: {
				StringBuilder cloudStorageQuery = new StringBuilder();
				String QueryString =
						queryForCloudStorage(projection, selection);

				cloudStorageQuery.append(QueryString);
				if (sortOrder != null)
					cloudStorageQuery.append(" ORDER BY " + sortOrder);
				c = db.rawQuery(cloudStorageQuery.toString(), selectionArgs);
				break;
			}

			case IDENTITY:
			case CONTACTS:
			case N_CYPTEDBOX:
			case OPERATION:
			case OP_CONTENT:
			case RECENT_FILE_STORAGE:
			case FAVOURITE_FILE_STORAGE:

				// Plain table reads with no joins. RECENT_FILE_STORAGE and FAVOURITE_FILE_STORAGE
				// return their own rows here, while their ALL paths return joined cloud rows.
				c =
						db.query(uriType.getTableName(), projection, selection,
								selectionArgs, null, null, sortOrder);
				break;

			case OFFLINE_STORAGE: {

				StringBuilder sql = new StringBuilder();
				// Offline rows drive an inner join to cloudStorage, and a left join marks
				// favourites, leaving IsFavouriteFile 'empty' for the rest.
				String QueryString =
						"SELECT " + extractColumns(projection, "cs")
								+ ", COALESCE ( os."
								+ NccContent.OfflineStorage.Columns.LOCAL_NAME
								.getName() + ",'empty') as OfflineFilePath , "
								+ "COALESCE ( fs."
								+ NccContent.FavouriteItemsStorage.Columns.FILE_ID
								.getName() + ",'empty') as IsFavouriteFile  "
								+ "FROM offlineStorage as os  "
								+ "INNER JOIN cloudStorage as cs on  os."
								+ NccContent.OfflineStorage.Columns.FILE_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.FILE_ID.getName()
								+ " and " + "os."
								+ NccContent.OfflineStorage.Columns.ACCOUNT_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.ACCOUNT_ID
								.getName() + " "
								+ "LEFT JOIN FavouriteItemsStorage as fs  ON  fs."
								+ NccContent.FavouriteItemsStorage.Columns.FILE_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.FILE_ID.getName()
								+ " and " + "fs."
								+ NccContent.FavouriteItemsStorage.Columns.ACCOUNT_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.ACCOUNT_ID
								.getName() + " " + "where " + selection;
				sql.append(QueryString);

				if (sortOrder != null)
					sql.append(" ORDER BY " + sortOrder);
				c = db.rawQuery(sql.toString(), selectionArgs);
				break;
			}

			case SEARCH_CLOUD_STORAGE: {
				StringBuilder searchCloudStorageQuery = new StringBuilder();
				String QueryString =
						queryForSearchCloudStorage(projection, selection);

				searchCloudStorageQuery.append(QueryString);
				if (sortOrder != null)
					searchCloudStorageQuery.append(" ORDER BY " + sortOrder);
				c = db.rawQuery(searchCloudStorageQuery.toString(), selectionArgs);
				break;
			}

			case OFFLINE_STORAGE_ALL: {

				StringBuilder sql = new StringBuilder();
				// Unions offline files with cloud rows where IS_FOLDER_OFFLINE is 1 and
				// IS_DIRECTORY is 0; the latter get 'empty' for both extra columns. Both halves
				// yield the projection plus two columns, as UNION requires. The caller's selection
				// filters the combined result from the outer SELECT, and UNION drops rows
				// identical in both halves.
				String QueryString =
						"SELECT * FROM ( "
								+ "SELECT "
								+ extractColumns(projection, "cs")
								+ ", COALESCE ( os."
								+ NccContent.OfflineStorage.Columns.LOCAL_NAME
								.getName() + ",'empty') as OfflineFilePath , "
								+ "COALESCE ( fs."
								+ NccContent.FavouriteItemsStorage.Columns.FILE_ID
								.getName() + ",'empty') as IsFavouriteFile  "
								+ "FROM cloudStorage as cs  "
								+ "INNER JOIN offlineStorage as os on  os."
								+ NccContent.OfflineStorage.Columns.FILE_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.FILE_ID.getName()
								+ " and " + "os."
								+ NccContent.OfflineStorage.Columns.ACCOUNT_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.ACCOUNT_ID
								.getName() + " "
								+ "LEFT JOIN FavouriteItemsStorage as fs  ON  fs."
								+ NccContent.FavouriteItemsStorage.Columns.FILE_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.FILE_ID.getName()
								+ " and " + "fs."
								+ NccContent.FavouriteItemsStorage.Columns.ACCOUNT_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.ACCOUNT_ID
								.getName() + " "
								+ "UNION "
								+ " SELECT "
								+ extractColumns(projection, null)
								+ ", 'empty' as OfflineFilePath , 'empty' as IsFavouriteFile  "
								+ "FROM cloudStorage " + "WHERE "
								+ NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE
								.getName() + " =1 " + " AND "
								+ NccContent.CloudStorage.Columns.IS_DIRECTORY
								.getName() + " =0 " + " ) " +

								"where " + selection;
				sql.append(QueryString);

				if (sortOrder != null)
					sql.append(" ORDER BY " + sortOrder);
				c = db.rawQuery(sql.toString(), selectionArgs);
				break;
			}

			case RECENT_FILE_STORAGE_ALL: {

				StringBuilder sql = new StringBuilder();
				// Recent entries drive an inner join to cloudStorage; offline and favourite status
				// are attached through left joins.
				String QueryString =
						"SELECT " + extractColumns(projection, "cs")
								+ ", COALESCE ( os."
								+ NccContent.OfflineStorage.Columns.LOCAL_NAME
								.getName() + ",'empty') as OfflineFilePath , "
								+ "COALESCE ( fs."
								+ NccContent.FavouriteItemsStorage.Columns.FILE_ID
								.getName() + ",'empty') as IsFavouriteFile  "
								+ "FROM cloudStorage as cs "
								+ " INNER JOIN RecentFilesStorage as rs on  rs."
								+ NccContent.RecentFilesStorage.Columns.FILE_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.FILE_ID.getName()
								+ " and " + "rs."
								+ NccContent.RecentFilesStorage.Columns.ACCOUNT_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.ACCOUNT_ID
								.getName() + " "
								+ "LEFT JOIN offlineStorage as os  ON  os."
								+ NccContent.OfflineStorage.Columns.FILE_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.FILE_ID.getName()
								+ " and " + "os."
								+ NccContent.OfflineStorage.Columns.ACCOUNT_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.ACCOUNT_ID
								.getName() + " "
								+ "LEFT JOIN FavouriteItemsStorage as fs  ON  fs."
								+ NccContent.FavouriteItemsStorage.Columns.FILE_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.FILE_ID.getName()
								+ " and " + "fs."
								+ NccContent.FavouriteItemsStorage.Columns.ACCOUNT_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.ACCOUNT_ID
								.getName() + " " + "where " + selection;
				sql.append(QueryString);

				if (sortOrder != null)
					sql.append(" ORDER BY " + sortOrder);

				// The cap comes from the stored setting and follows ORDER BY, as SQL requires, so
				// it applies to the sorted rows.
				int nLimit = LocalStorage.getInstance().getRecentItemsLimit();
				sql.append(" limit " + nLimit);
				c = db.rawQuery(sql.toString(), selectionArgs);
				break;
			}

			case FAVOURITE_FILE_STORAGE_ALL: {

				StringBuilder sql = new StringBuilder();
				// Favourite entries drive the inner join, so IsFavouriteFile always holds the file
				// id for these rows, never 'empty'.
				String QueryString =
						"SELECT " + extractColumns(projection, "cs")
								+ ", COALESCE ( os."
								+ NccContent.OfflineStorage.Columns.LOCAL_NAME
								.getName() + ",'empty') as OfflineFilePath , "
								+ "COALESCE ( fs."
								+ NccContent.FavouriteItemsStorage.Columns.FILE_ID
								.getName() + ",'empty') as IsFavouriteFile  "
								+ "FROM cloudStorage as cs  "
								+ "INNER JOIN FavouriteItemsStorage as fs on  fs."
								+ NccContent.FavouriteItemsStorage.Columns.FILE_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.FILE_ID.getName()
								+ " and " + "fs."
								+ NccContent.FavouriteItemsStorage.Columns.ACCOUNT_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.ACCOUNT_ID
								.getName() + " "
								+ "LEFT JOIN offlineStorage as os  ON  os."
								+ NccContent.OfflineStorage.Columns.FILE_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.FILE_ID.getName()
								+ " and " + "os."
								+ NccContent.OfflineStorage.Columns.ACCOUNT_ID
								.getName() + " =  cs."
								+ NccContent.CloudStorage.Columns.ACCOUNT_ID
								.getName() + " " + "where " + selection;
				sql.append(QueryString);

				if (sortOrder != null)
					sql.append(" ORDER BY " + sortOrder);
				c = db.rawQuery(sql.toString(), selectionArgs);
				break;
			}
		}
		// Watches the request URI, so the notifyChange calls in insert, update, delete and
		// bulkInsert reach this cursor; skipped for temporary providers.
		if (c != null && !isTemporary()) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	/**
	 * Example: 'name = ?' gives '_id = ? AND (name = ?)', and null gives just '_id = ?'. The
	 * parentheses keep an OR in the caller's selection from escaping the id condition.
	 */
	private String whereWithId(String selection) {
		StringBuilder sb = new StringBuilder(256);
		sb.append("_id");
		sb.append(" = ?");
		if (selection != null) {
			sb.append(" AND (");
			sb.append(selection);
			sb.append(')');
		}
		return sb.toString();
	}

	/**
	 * Static, so the joined cloudStorage SQL can be built without a provider instance. The _id
	 * inside the selection is qualified with 'cs' so it does not clash with offlineStorage's _id.
	 * No ORDER BY is added here; callers append it.
	 */
	public static String queryForCloudStorage(String projection[], String selection) {
		String QueryString = "SELECT "
				+ extractColumns(projection, "cs")
				+ ", COALESCE ( os."
				+ NccContent.OfflineStorage.Columns.LOCAL_NAME.getName()
				+ ",'empty') as OfflineFilePath , "
				+ "COALESCE ( fs."
				+ NccContent.FavouriteItemsStorage.Columns.FILE_ID.getName()
				+ ",'empty') as IsFavouriteFile , "
				+ "os._id as offline_id "
				+ " FROM cloudStorage as cs  "
				+ "LEFT JOIN offlineStorage as os  ON  os."
				+ NccContent.OfflineStorage.Columns.FILE_ID.getName()
				+ " =  cs." + NccContent.CloudStorage.Columns.FILE_ID.getName()
				+ " and " + "os."
				+ NccContent.OfflineStorage.Columns.ACCOUNT_ID.getName()
				+ " =  cs." + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName()
				+ " " + "LEFT JOIN FavouriteItemsStorage as fs  ON  fs."
				+ NccContent.FavouriteItemsStorage.Columns.FILE_ID.getName()
				+ " =  cs." + NccContent.CloudStorage.Columns.FILE_ID.getName()
				+ " and " + "fs."
				+ NccContent.FavouriteItemsStorage.Columns.ACCOUNT_ID.getName()
				+ " =  cs." + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName()
				+ " " + "where " +
				addTableNameToSelection(selection, "cs");

		return QueryString;
	}

	/**
	 * Differs from queryForCloudStorage only in aliasing SearchCloudStorage as cs. The join
	 * conditions therefore assume that table uses the CloudStorage names for the file id and
	 * account id columns.
	 */
	public static String queryForSearchCloudStorage(String projection[], String selection) {
		String QueryString = "SELECT "
				+ extractColumns(projection, "cs")
				+ ", COALESCE ( os."
				+ NccContent.OfflineStorage.Columns.LOCAL_NAME.getName()
				+ ",'empty') as OfflineFilePath , "
				+ "COALESCE ( fs."
				+ NccContent.FavouriteItemsStorage.Columns.FILE_ID.getName()
				+ ",'empty') as IsFavouriteFile , "
				+ "os._id as offline_id "
				+ " FROM SearchCloudStorage as cs  "
				+ "LEFT JOIN offlineStorage as os  ON  os."
				+ NccContent.OfflineStorage.Columns.FILE_ID.getName()
				+ " =  cs." + NccContent.CloudStorage.Columns.FILE_ID.getName()
				+ " and " + "os."
				+ NccContent.OfflineStorage.Columns.ACCOUNT_ID.getName()
				+ " =  cs." + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName()
				+ " " + "LEFT JOIN FavouriteItemsStorage as fs  ON  fs."
				+ NccContent.FavouriteItemsStorage.Columns.FILE_ID.getName()
				+ " =  cs." + NccContent.CloudStorage.Columns.FILE_ID.getName()
				+ " and " + "fs."
				+ NccContent.FavouriteItemsStorage.Columns.ACCOUNT_ID.getName()
				+ " =  cs." + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName()
				+ " " + "where " +
				addTableNameToSelection(selection, "cs");

		return QueryString;
	}

	/**
	 * Turns a projection into a SELECT list. Only '_id' is qualified and aliased back to '_id',
	 * because offlineStorage also has an _id column; other names are copied as given and must be
	 * unambiguous across the joined tables. Example: ['_id', 'name'] with 'cs' gives 'cs._id as
	 * _id, name', and null gives 'cs.*'.
	 */
	private static String extractColumns(String entries[], String tableName) {
		if (entries == null) {
			// With no table name, as in the second UNION half, the list is left unqualified.
			return tableName != null ? tableName + ".*" : "*";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < entries.length; i++) {
			if (tableName != null) {
				if (entries[i].equals("_id")) {
					sb.append(tableName + "." + entries[i] + " as "
							+ entries[i]);
				} else {
					sb.append(entries[i]);
				}
			} else {
				sb.append(entries[i]);
			}
			if (i < entries.length - 1)
				sb.append(", ");
		}

		return sb.toString();
	}

	/**
	 * Qualifies the id column in a selection with the table alias. If ' _id' with a leading space
	 * occurs, every such occurrence is rewritten. Otherwise only the first occurrence of the ID
	 * column name that does not sit inside one of six longer column names is replaced.
	 */
	private static String addTableNameToSelection(String selection, String tableName) {
		if (tableName != null && selection != null) {
			// Example: 'a = ? AND _id = ?' with 'cs' becomes 'a = ? AND cs._id = ?'. A selection
			// starting with '_id' has no leading space and takes the other branch.
			if (selection.indexOf(" _id") != -1) {
				selection =
						selection.replace(" _id", " " + tableName + "._id");
			} else {
				// Each of these records only the first occurrence of its longer name, so a second
				// occurrence of that name does not shield an ID match inside it.
				int iIndexAccountId =
						selection
								.indexOf(NccContent.CloudStorage.Columns.ACCOUNT_ID.getName());
				int iIndexParentId =
						selection
								.indexOf(NccContent.CloudStorage.Columns.PARENT_ID.getName());
				int iIndexFileId =
						selection
								.indexOf(NccContent.CloudStorage.Columns.FILE_ID.getName());
				int iIndexSubscribeId =
						selection
								.indexOf(NccContent.CloudStorage.Columns.SUBSCRIBE_ID
										.getName());
				int iIndexVersionId =
						selection
								.indexOf(NccContent.CloudStorage.Columns.VERSION_ID
										.getName());
				int iIndexLowerFileId =
						selection
								.indexOf(NccContent.CloudStorage.Columns.LOWERFILE_ID
										.getName());
				int iIndexID =
						selection
								.indexOf(NccContent.CloudStorage.Columns.ID
										.getName());

				if (iIndexID == -1)
					return selection;
				// Skip matches of the id column that sit inside a longer column name.
				do {
					// A match strictly inside a longer name moves the search on by one character.
					// A match starting at the same index as the longer name is not skipped,
					// because the comparison is strict.
					if (iIndexAccountId != -1
							&& iIndexID > iIndexAccountId
							&& iIndexID < iIndexAccountId
							+ NccContent.CloudStorage.Columns.ACCOUNT_ID
							.getName().length())
						iIndexID =
								selection
										.indexOf(
												NccContent.CloudStorage.Columns.ID
														.getName(),
												iIndexID + 1);
					else if (iIndexParentId != -1
							&& iIndexID > iIndexParentId
							&& iIndexID < iIndexParentId
							+ NccContent.CloudStorage.Columns.PARENT_ID
							.getName().length())
						iIndexID =
								selection
										.indexOf(
												NccContent.CloudStorage.Columns.ID
														.getName(),
												iIndexID + 1);
					else if (iIndexFileId != -1
							&& iIndexID > iIndexFileId
							&& iIndexID < iIndexFileId
							+ NccContent.CloudStorage.Columns.FILE_ID
							.getName().length())
						iIndexID =
								selection
										.indexOf(
												NccContent.CloudStorage.Columns.ID
														.getName(),
												iIndexID + 1);
					else if (iIndexSubscribeId != -1
							&& iIndexID > iIndexSubscribeId
							&& iIndexID < iIndexSubscribeId
							+ NccContent.CloudStorage.Columns.SUBSCRIBE_ID
							.getName().length())
						iIndexID =
								selection
										.indexOf(
												NccContent.CloudStorage.Columns.ID
														.getName(),
												iIndexID + 1);
					else if (iIndexVersionId != -1
							&& iIndexID > iIndexVersionId
							&& iIndexID < iIndexVersionId
							+ NccContent.CloudStorage.Columns.VERSION_ID
							.getName().length())
						iIndexID =
								selection
										.indexOf(
												NccContent.CloudStorage.Columns.ID
														.getName(),
												iIndexID + 1);
					else if (iIndexLowerFileId != -1
							&& iIndexID > iIndexLowerFileId
							&& iIndexID < iIndexLowerFileId
							+ NccContent.CloudStorage.Columns.LOWERFILE_ID
							.getName().length()) {
						iIndexID =
								selection
										.indexOf(
												NccContent.CloudStorage.Columns.ID
														.getName(),
												iIndexID + 1);
					} else {
						// Reached either with a match not inside any longer name or with -1 once
						// no match is left; with -1 the selection is returned unchanged.
						int iInserIndex = iIndexID;
						if (iIndexID != -1) {
							// Replaces the three characters at the match with the alias followed
							// by '._id'.
							selection =
									new StringBuilder()
											.append(selection.substring(0,
													iInserIndex))
											.append(tableName)
											.append("._id")
											.append(selection
													.substring(iIndexID + 3,
															selection
																	.length()))
											.toString();
						}
						return selection;
					}
				} while (true);
			}
		}
		return selection;
	}

	/**
	 * The id goes first because every id-based clause built here places its '_id = ?' placeholder
	 * before the caller's selection. For example, id '7' with ['x'] gives ['7', 'x']. A new array
	 * is built, so the caller's array is left as it was.
	 */
	private String[] addIdToSelectionArgs(String id,
										  String selectionArgs[]) {
		String newSelectionArgs[];
		if (selectionArgs == null) {
			newSelectionArgs = (new String[] {id});
		} else {
			int originalSize = selectionArgs.length;
			newSelectionArgs = new String[originalSize + 1];
			newSelectionArgs[0] = id;
			System.arraycopy(selectionArgs, 0, newSelectionArgs, 1,
					originalSize);
		}
		return newSelectionArgs;
	}

	/**
	 * Null values skip the database entirely, notify observers and report 1. Otherwise the result
	 * is the number of rows changed, or -1 for paths with no update case (the ALL and search
	 * paths), and observers are notified either way. A null selection on a plain path updates
	 * every row.
	 */
	public int update(Uri uri, ContentValues values, String selection, String selectionArgs[]) {
		int count;
		if (values != null) {
			UriType uriType = UriType.fromUri(uri);
			Context context = getContext();
			SQLiteDatabase db = getDatabase(context);
			count = -1;
			switch (uriType) {
				case CLOUD_STORAGE_ID:
				case IDENTITY_ID:
				case CONTACTS_ID:
				case N_CYPTEDBOX_ID:
				case OPERATION_ID:
				case OP_CONTENT_ID:
				case OFFLINE_STORAGE_ID:
				case RECENT_FILE_STORAGE_ID:
				case FAVOURITE_FILE_STORAGE_ID: {
					// Same id extraction as delete: 'operation/3' updates the row with _id 3 that
					// also satisfies the selection.
					String id = uri.getPathSegments().get(1);
					count =
							db.update(uriType.getTableName(), values,
									whereWithId(selection),
									addIdToSelectionArgs(id, selectionArgs));
					break;
				}

				case CLOUD_STORAGE:
				case IDENTITY:
				case CONTACTS:
				case N_CYPTEDBOX:
				case OPERATION:
				case OP_CONTENT:
				case OFFLINE_STORAGE:
				case RECENT_FILE_STORAGE:
				case FAVOURITE_FILE_STORAGE:
					count =
							db.update(uriType.getTableName(), values, selection,
									selectionArgs);
					break;
			}
			getContext().getContentResolver().notifyChange(uri, null);
		} else {
			getContext().getContentResolver().notifyChange(uri, null);
			count = 1;

		}
		return count;
	}

}
