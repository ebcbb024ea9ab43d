/*
 * Extends CloudFile with a search result's search path and its parent folder name and ID. It reads
 * these from a search table cursor or a parcel and writes them back out. Two ContentValues
 * builders let the same object be stored either as a search row with the extra columns or as a
 * plain cloud storage row without them.
 */
package com.vallavio.cloudprovider;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallavio.provider.NccContent;

import java.io.File;

public class SearchCloudFile extends CloudFile {
    /**
     * This field is not read from cursors, not parceled and not put into ContentValues, so it is
     * null after any of those round trips.
     */
    public CloudFile parentFolder = null;
    public String searchPath;
    public String parentFolderName;
    public String parentFolderID;

    public SearchCloudFile(File file) {
        super(file);
    }

    public SearchCloudFile(String path) {
        super(path);
    }

    public SearchCloudFile(Cursor cursor) throws IllegalArgumentException {
        super(cursor);
        // The _id read is the search table's own row, not the file's cloudStorage row that save() matches by id.
        setId(0);

        // On a closed cursor the three search fields are left null.
        if (!cursor.isClosed()) {
            int index = cursor.getColumnIndex(NccContent.SearchCloudStorage.Columns.SEARCH_PATH.getName());
            searchPath = cursor.getString(index);

            index = cursor.getColumnIndex(NccContent.SearchCloudStorage.Columns.PARENT_FOLDER_NAME.getName());
            parentFolderName = cursor.getString(index);

            index = cursor.getColumnIndex(NccContent.SearchCloudStorage.Columns.PARENT_FOLDER_ID.getName());
            parentFolderID = cursor.getString(index);
        }
    }

    protected SearchCloudFile(Parcel in) {
        // Superclass fields come first, then the three strings in the same order writeToParcel
        // appends them.
        super(in);
        searchPath = in.readString();
        parentFolderName = in.readString();
        parentFolderID = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(searchPath);
        out.writeString(parentFolderName);
        out.writeString(parentFolderID);
    }

    public static final Parcelable.Creator<SearchCloudFile> CREATOR = new Parcelable.Creator<SearchCloudFile>() {
        public SearchCloudFile createFromParcel(Parcel in) {
            return new SearchCloudFile(in);
        }

        public SearchCloudFile[] newArray(int size) {
            return new SearchCloudFile[size];
        }
    };

    /**
     * Starts from the superclass values and adds the three search columns, for rows in the search
     * table.
     */
    public ContentValues contentValuesForSearchStorage() {
        ContentValues contentValues = super.toContentValues();
        contentValues.put(NccContent.SearchCloudStorage.Columns.SEARCH_PATH.getName(), searchPath);
        contentValues.put(NccContent.SearchCloudStorage.Columns.PARENT_FOLDER_NAME.getName(), parentFolderName);
        contentValues.put(NccContent.SearchCloudStorage.Columns.PARENT_FOLDER_ID.getName(), parentFolderID);

        return contentValues;
    }

    /**
     * Returns only the superclass values, with none of the search columns.
     */
    public ContentValues contentValuesForCloudStorage() {
        ContentValues contentValues = super.toContentValues();
        return contentValues;
    }
}
