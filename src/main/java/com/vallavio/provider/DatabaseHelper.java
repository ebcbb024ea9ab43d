/*
 * Opens the app's SQLite database at schema version 27 and delegates table creation and migrations
 * to the NccContent table classes.
 */
package com.vallavio.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vallavio.provider.NccContent.CloudStorage;
import com.vallavio.provider.NccContent.Contacts;
import com.vallavio.provider.NccContent.FavouriteItemsStorage;
import com.vallavio.provider.NccContent.FolderPolicy;
import com.vallavio.provider.NccContent.Identity;
import com.vallavio.provider.NccContent.OfflineStorage;
import com.vallavio.provider.NccContent.OpContent;
import com.vallavio.provider.NccContent.Operation;
import com.vallavio.provider.NccContent.Policy;
import com.vallavio.provider.NccContent.RecentFilesStorage;
import com.vallavio.provider.NccContent.SearchCloudStorage;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(final Context context, final String databaseName) {
        // Raising this number makes SQLiteOpenHelper call onUpgrade for existing databases; the
        // null means the default cursor factory is used.
        super(context, databaseName, null, 27);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // On a fresh database, ten tables are built directly at the current schema, and onUpgrade
        // does not run.
        CloudStorage.createTable(db);
        Identity.createTable(db);
        Contacts.createTable(db);
        FolderPolicy.createTable(db);
        Operation.createTable(db);
        OpContent.createTable(db);
        OfflineStorage.createTable(db);
        RecentFilesStorage.createTable(db);
        FavouriteItemsStorage.createTable(db);
        SearchCloudStorage.createTable(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Each table class receives the old and new versions and decides for itself which steps
        // apply; Policy is given only the old version.
        OfflineStorage.upgradeTable(db, oldVersion, newVersion);
        CloudStorage.upgradeTable(db, oldVersion, newVersion);
        Identity.upgradeTable(db, oldVersion, newVersion);
        Contacts.upgradeTable(db, oldVersion, newVersion);
        FolderPolicy.upgradeTable(db, oldVersion, newVersion);
        Policy.upgradeTable(db, oldVersion);
        Operation.upgradeTable(db, oldVersion, newVersion);
        OpContent.upgradeTable(db, oldVersion, newVersion);
        RecentFilesStorage.upgradeTable(db,oldVersion,newVersion);
        FavouriteItemsStorage.upgradeTable(db,oldVersion,newVersion);
        SearchCloudStorage.upgradeTable(db,oldVersion,newVersion);
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
        // This runs on every open, so VACUUM rebuilds the whole database file each time the helper
        // opens it.
        db.execSQL("VACUUM");
        final Cursor cursor = db.rawQuery("PRAGMA journal_mode = MEMORY", null);
        try {
            cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
