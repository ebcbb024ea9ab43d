/*
 * Loads the identity rows from the content provider on a background thread and pairs the cursor
 * with the stored current identity id. It follows the support AsyncTaskLoader lifecycle.
 * loadInBackground builds an Identities result, and deliverResult keeps it in the identities field
 * and closes the cursor it replaces, so the loader owns each cursor until that cursor is swapped,
 * cancelled or reset. The shared ForceLoadContentObserver is registered on every loaded cursor, so
 * a data change triggers a fresh load. onStartLoading first redelivers a cached result and then
 * reloads when nothing is cached or a change was flagged.
 */
package com.vallavio.ui.sidenavigation.identityswitcher;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.content.AsyncTaskLoader;

import com.vallavio.provider.NccContent;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;

public class IdentityLoader extends AsyncTaskLoader<IdentityLoader.Identities> {

    /**
     * The cursor is closed by this loader when a newer result replaces it, when its load is
     * cancelled, or on reset.
     */
    public static class Identities {
        public final Cursor cursor;
        public final String currentIdentityId;
        public Identities(Cursor cursor, String currentIdentityId) {
            this.cursor = cursor;
            this.currentIdentityId = currentIdentityId;
        }
    }
    private final LocalStorage localStorage;
    Identities identities;
    /**
     * One observer serves every load; each new cursor registers it, so a change behind any loaded
     * cursor marks the content changed and forces a reload.
     */
    final ForceLoadContentObserver mObserver;

    public IdentityLoader(Context context, LocalStorage localStorage) {
        super(context);
        this.localStorage = localStorage;
        mObserver = new ForceLoadContentObserver();
    }

    @Override
    public Identities loadInBackground() {
        Cursor cursor;
        NccContent.Identity.Columns.FRIENDLY_NAME.getName();

        cursor = getContext().getContentResolver().query(NccContent.Identity.CONTENT_URI, NccContent.Identity.PROJECTION, null, null, null);

        if (cursor != null) {
            String currentIdentityId = localStorage.getCurrentIdentityID();

            // Forces the query to run before the cursor is handed over
            cursor.getCount();
            cursor.registerContentObserver(mObserver);
            // On KitKat and later, it also notifies observers of the roots URI of the app's
            // document provider, with no observer excluded and no sync requested.
            if(CommonUtil.getOSVersion() >= Build.VERSION_CODES.KITKAT)
                getContext().getContentResolver().notifyChange(DocumentsContract.buildRootsUri("com.vallavio.provider.NCCDocumentProvider"), null, false);
            return new Identities(cursor, currentIdentityId);
        }
        // A null cursor gives a null result, which onLoadFinished in the controller ignores.
        return null;
    }

    @Override
    public void deliverResult(Identities identities) {
        // After a reset nothing may receive data, so a result that arrives late has its cursor
        // closed at once.
        if (isReset()) {
            if (identities != null) {
                identities.cursor.close();
            }
            return;
        }
        Cursor oldCursor = null;
        if (this.identities != null) {
            oldCursor = this.identities.cursor;
        }
        this.identities = identities;

        if (isStarted()) {
            super.deliverResult(identities);
        }

        // The old cursor is closed only after the new result has gone out. It stays open when the
        // same cursor is delivered again, as happens when onStartLoading redelivers the cached
        // result.
        if (oldCursor != null && (identities == null || oldCursor != identities.cursor) && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (identities != null) {
            deliverResult(identities);
        }
        // takeContentChanged reports and clears a change that the observer flagged while the
        // loader was stopped.
        if (takeContentChanged() || identities == null) {
                forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(Identities identities) {
        // The result of a cancelled load is never delivered, so its cursor is closed here.
        if (identities != null && !identities.cursor.isClosed()) {
            identities.cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();

        if (identities != null && identities.cursor != null && !identities.cursor.isClosed()) {
            identities.cursor.close();
        }
        identities = null;
    }

}
