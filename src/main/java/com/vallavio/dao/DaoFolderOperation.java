/*
 * Stores folder operations and their content rows through the app's content provider. An operation
 * row holds the path, the policies, the identity and the provider account, and each content row
 * points to its operation by id. Saving first removes operations at the same path, then inserts
 * the new row, then batch-inserts one content row per file. Each lookup reads the operation row,
 * then fills its content list from a second query. Callers use the shared instance from
 * getInstance.
 */
package com.vallavio.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.vallavio.model.CloudFolderOperation;
import com.vallavio.model.FileModel;
import com.vallavio.provider.NccContent;
import com.vallavio.util.L;

import java.util.ArrayList;

public class DaoFolderOperation {
    private static volatile DaoFolderOperation instance = null;

    /**
     * Double-checked locking: the volatile field makes the built instance visible to other
     * threads, and the local copy means the fast path reads the volatile field only once.
     */
    public static DaoFolderOperation getInstance() {
        DaoFolderOperation localInstance = instance;
        if (localInstance == null) {
            synchronized (DaoFolderOperation.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new DaoFolderOperation();
                    instance = localInstance;
                }
            }
        }

        return localInstance;
    }

    /**
     * Synchronized, so saves through this object run one at a time and each delete-then-insert
     * finishes as a whole. Returns the new row id as text and also stores it in operation.id.
     */
    public synchronized String save(Context context, CloudFolderOperation operation) {
        if (operation == null) {
            throw new NullPointerException("Operation must not be null !");
        }

        // Removes earlier operations at the same folder path, with their content, so after the
        // save the path maps to this one operation.
        deleteOperationsByPath(context, operation.folderPath);

        ContentResolver resolver = context.getContentResolver();

        ContentValues values = getContentValues(operation);

        final Uri newOp = resolver.insert(NccContent.Operation.CONTENT_URI, values);
        // The last path segment of the returned URI is taken as the new row id; Integer.valueOf
        // throws NumberFormatException if that segment is not numeric.
        final String operationId = newOp.getLastPathSegment();

        operation.id = Integer.valueOf(operationId);
        // One ContentValues is reused: it is cleared of the operation columns, given the operation
        // id once, and each pass of the loop overwrites the four file columns before its insert is
        // built.
        values.clear();
        values.put(NccContent.OpContent.Columns.OPERATION_ID.getName(), operation.id);
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation newInsert;
        for (FileModel subFolder : operation.content) {
            values.put(NccContent.OpContent.Columns.PATH.getName(), subFolder.path);
            values.put(NccContent.OpContent.Columns.SIZE.getName(), subFolder.size);
            values.put(NccContent.OpContent.Columns.DIR.getName(), subFolder.type);
            values.put(NccContent.OpContent.Columns.NAME.getName(), subFolder.name);

            newInsert = ContentProviderOperation.newInsert(NccContent.OpContent.CONTENT_URI)
                    .withValues(values).build();
            operationList.add(newInsert);
        }

        // An empty content list skips the batch. Batch failures are logged but not rethrown, so
        // the operation row stays and its id is still returned even if no content rows were
        // written.
        if (operationList.size() > 0) {
            try {
                resolver.applyBatch("com.vallavio.pro.provider.NccProvider", operationList);
            } catch (RemoteException e) {
                L.e("DaoFolderOperation", e);
            } catch (OperationApplicationException e) {
                L.e("DaoFolderOperation", e);
            }
        }

        return operationId;
    }

    public ContentValues getContentValues(CloudFolderOperation operation) {

        ContentValues values = new ContentValues();
        values.put(NccContent.Operation.Columns.PATH.getName(), operation.folderPath);
        values.put(NccContent.Operation.Columns.POLICY_TO.getName(), operation.policyTo);
        values.put(NccContent.Operation.Columns.POLICY_FROM.getName(), operation.policyFrom);
        values.put(NccContent.Operation.Columns.IDENTITY_ID.getName(), operation.identityID);
        values.put(NccContent.Operation.Columns.CP_TYPE.getName(), operation.cloudProviderType);
        values.put(NccContent.Operation.Columns.CP_ACCOUNT_ID.getName(), operation.cloudProviderAccountId);

        return values;
    }

    /**
     * Returns null when no row matches; when several match, only the first is used. The content
     * cursor is closed inside getContentFromCursor, and the operation cursor is closed here.
     */
    public CloudFolderOperation getOperationByPath(Context context, String path) {
        CloudFolderOperation op = null;
        Cursor opCursor = getCursorForPath(context, path);
        if ((opCursor != null) && opCursor.moveToFirst()) {
            op = getOperationFromCursor(opCursor);

            Cursor contentCursor = getContentOperationCursor(context, op.id);
            op.content = getContentFromCursor(contentCursor);
        }
        if (opCursor != null) {
            opCursor.close();
        }

        return op;
    }

    /**
     * The same lookup as getOperationByPath, but the cursor comes from getCursorForFileId.
     */
    public CloudFolderOperation getOperationByFileId(Context context, String fileId) {
        CloudFolderOperation op = null;
        Cursor opCursor = getCursorForFileId(context, fileId);
        if ((opCursor != null) && opCursor.moveToFirst()) {
            op = getOperationFromCursor(opCursor);

            Cursor contentCursor = getContentOperationCursor(context, op.id);
            op.content = getContentFromCursor(contentCursor);
        }
        if (opCursor != null) {
            opCursor.close();
        }

        return op;
    }

    public CloudFolderOperation getOperationById(Context context, String id) {
        CloudFolderOperation op = null;
        Cursor opCursor = getCursorForId(context, id);
        if ((opCursor != null) && opCursor.moveToFirst()) {
            op = getOperationFromCursor(opCursor);

            Cursor contentCursor = getContentOperationCursor(context, op.id);
            op.content = getContentFromCursor(contentCursor);
        }
        if (opCursor != null) {
            opCursor.close();
        }

        return op;
    }

    public Cursor getCursorForPath(Context context, String path) {
        final String where = NccContent.Operation.Columns.PATH.getName() + "=?";
        final String[] args = new String[]{path};

        Cursor cursor = context.getContentResolver().query(NccContent.Operation.CONTENT_URI,
                NccContent.Operation.PROJECTION, where, args, null);

        return cursor;
    }

    /**
     * Matches fileId against the operation path column, the same query that getCursorForPath
     * builds.
     */
    public Cursor getCursorForFileId(Context context, String fileId) {
        final String where = NccContent.Operation.Columns.PATH.getName() + "=?";
        final String[] args = new String[]{fileId};

        Cursor cursor = context.getContentResolver().query(NccContent.Operation.CONTENT_URI,
                NccContent.Operation.PROJECTION, where, args, null);

        return cursor;
    }

    public Cursor getCursorForId(Context context, String id) {
        final String where = NccContent.Operation.Columns.ID.getName() + "=?";
        final String[] args = new String[]{id};

        Cursor cursor = context.getContentResolver().query(NccContent.Operation.CONTENT_URI,
                NccContent.Operation.PROJECTION, where, args, null);

        return cursor;
    }

    /**
     * Reads the current row by fixed column indexes, so the cursor must come from a query using
     * NccContent.Operation.PROJECTION; the content list is left unset.
     */
    public CloudFolderOperation getOperationFromCursor(Cursor cursor) {
        CloudFolderOperation op = new CloudFolderOperation();
        op.id = cursor.getInt(NccContent.Operation.Columns.ID.getIndex());
        op.folderPath = cursor.getString(NccContent.Operation.Columns.PATH.getIndex());
        op.policyFrom = cursor.getString(NccContent.Operation.Columns.POLICY_FROM.getIndex());
        op.policyTo = cursor.getString(NccContent.Operation.Columns.POLICY_TO.getIndex());
        op.identityID = cursor.getString(NccContent.Operation.Columns.IDENTITY_ID.getIndex());
        op.cloudProviderType = cursor.getString(NccContent.Operation.Columns.CP_TYPE.getIndex());
        op.cloudProviderAccountId = cursor.getString(NccContent.Operation.Columns.CP_ACCOUNT_ID.getIndex());

        return op;
    }

    /**
     * Returns an empty list for a null or empty cursor. A non-null cursor is closed after
     * reading.
     */
    public ArrayList<FileModel> getContentFromCursor(Cursor cursor) {
        ArrayList<FileModel> content = new ArrayList<FileModel>();
        if ((cursor != null) && cursor.moveToFirst()) {
            // moveToFirst has already placed the cursor on the first row, so the do-while reads
            // that row before it advances.
            do {
                FileModel file = new FileModel(cursor.getString(NccContent.OpContent.Columns.PATH.getIndex()),
                        cursor.getLong(NccContent.OpContent.Columns.SIZE.getIndex()),
                        cursor.getInt(NccContent.OpContent.Columns.DIR.getIndex()));
                file.name = cursor.getString(NccContent.OpContent.Columns.NAME.getIndex());

                content.add(file);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return content;
    }

    public Cursor getContentOperationCursor(Context context, int opID) {
        final String where = NccContent.OpContent.Columns.OPERATION_ID.getName() + "=?";
        final String[] args = new String[]{String.valueOf(opID)};

        Cursor cursor = context.getContentResolver().query(NccContent.OpContent.CONTENT_URI,
                NccContent.OpContent.PROJECTION, where, args, null);

        return cursor;
    }

    /**
     * Deletes only the content rows that match both the operation id and the path; the operation
     * row itself stays.
     */
    public void deleteContentPath(Context context, int opID, String path) {
        final String where = NccContent.OpContent.Columns.OPERATION_ID.getName() + "=? and "
                + NccContent.OpContent.Columns.PATH.getName() + "=? ";
        final String[] args = new String[]{String.valueOf(opID), path};

        context.getContentResolver().delete(NccContent.OpContent.CONTENT_URI, where, args);
    }

    /**
     * Gathers the ids of all operations at the path into an IN list, then deletes those operation
     * rows and their content rows. For example, ids 4 and 7 build "(4,7," and then "(4,7)".
     */
    public void deleteOperationsByPath(Context context, String path) {

        Cursor cursor = getCursorForPath(context, path);

        StringBuilder builder = new StringBuilder("(");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    builder.append(cursor.getInt(NccContent.Operation.Columns.ID.getIndex())).append(",");
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // A length of 1 means only the opening parenthesis is there, so no operation matched and
        // nothing is deleted.
        if (builder.length() != 1) {

            builder.deleteCharAt(builder.length() - 1);
            builder.append(")");

            String ids = builder.toString();

            // delete from operation
            String where = NccContent.Operation.Columns.ID.getName() + " in " + ids;

            // The ids are integers read from the table and placed directly in the where clause, so
            // no selection arguments are passed.
            context.getContentResolver().delete(NccContent.Operation.CONTENT_URI, where, null);

            // delete content
            where = NccContent.OpContent.Columns.OPERATION_ID.getName() + " in " + ids;

            context.getContentResolver().delete(NccContent.OpContent.CONTENT_URI, where, null);
        }
    }

    /**
     * Changes only the policy-to column of the operation with this id; its other columns and its
     * content rows stay as they are.
     */
    public void updatePolicyTo(Context context, int id, String policyTo) {
        ContentValues values = new ContentValues();
        values.put(NccContent.Operation.Columns.POLICY_TO.getName(), policyTo);

        final String where = NccContent.Operation.Columns.ID.getName() + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};

        context.getContentResolver().update(NccContent.Operation.CONTENT_URI, values, where, selectionArgs);

    }
}
