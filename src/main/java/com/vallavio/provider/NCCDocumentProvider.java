package com.vallavio.provider;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.shared.ShareFile;
import com.vallavio.cloudprovider.shared.generic.GenericShareCloudProvider;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationPolicyDao;
import com.vallavio.dao.OrganizationPolicyEngine;
import com.vallavio.dao.OrganizationPolicyManagerImpl;
import com.vallavio.dao.OrganizationPolicyParser;
import com.vallavio.dao.OrganizationPolicyParserImpl;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.operation.vallavio.DecryptOperation;
import com.vallavio.provider.UI.SAFNonEncryptedFS;
import com.vallavio.provider.UI.SAFPinActivity;
import com.vallavio.provider.UI.SAFRequestAccessActivity;
import com.vallavio.provider.UI.SAFTopSecretValidActivity;
import com.vallavio.receiver.SAFReceiver;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.MonitorFileService;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The annotation covers API 19, the level where DocumentsProvider exists; code needing API 26 or
 * 28 is guarded by runtime `Build.VERSION.SDK_INT` checks further down.
 */
@TargetApi(19)
public class NCCDocumentProvider extends DocumentsProvider {

    /**
     * File name given to `FileUtil.getFilePath` for the serialized `files` list; onCreate reads it
     * and saveFiles rewrites it.
     */
    private String FileName = "saf_files";
    /**
     * Documents created through createDocument for non-folder MIME types, keyed by a random UUID
     * `docID`. queryDocument and openDocument search this list before the database. Its value is
     * replaced by the list deserialized on onCreate's background thread when the file exists.
     */
    private ArrayList<DocumentObj> files;

    /**
     * Root columns used when the caller passes a null projection; the rows built in queryRoots
     * fill these six.
     */
    private static final String[] DEFAULT_ROOT_PROJECTION = {
            DocumentsContract.Root.COLUMN_ROOT_ID, DocumentsContract.Root.COLUMN_FLAGS,
            DocumentsContract.Root.COLUMN_ICON, DocumentsContract.Root.COLUMN_TITLE,
            DocumentsContract.Root.COLUMN_DOCUMENT_ID, DocumentsContract.Root.COLUMN_SUMMARY};

    /**
     * Document columns used when the caller passes a null projection; rows may leave some of them
     * empty, for instance size for folders.
     */
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_ICON};

    /**
     * Snapshot of the connected accounts, rebuilt on each queryRoots call and created on demand by
     * getWorkingProvider if queryRoots has not run yet in this process.
     */
    private ArrayList<CloudProvider> cloudProviders;
    /**
     * Writable handle opened in onCreate; every query in this class reads the "cloudStorage" table
     * through it.
     */
    private SQLiteDatabase db;
    /**
     * Provider of the account being browsed. When set, it turns database rows and local files into
     * provider-specific CloudFile objects; when null, the plain CloudFile constructors are used.
     * getWorkingProvider sets it, and it keeps its value until another match replaces it.
     */
    private CloudProvider activeProvider;
    /**
     * Per parent document ID, a counter that queryChildDocuments cycles through 1, 2, 1, 2 to
     * decide whether a listing also starts a network refresh; cleared when an account root is
     * listed.
     */
    private HashMap<String, Integer> countChild;

    /**
     * Returns the caller's projection unchanged, or the default root columns when it is null.
     */
    private static String[] resolveRootProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
    }

    /**
     * Same rule as resolveRootProjection, for document cursors.
     */
    private static String[] resolveDocumentProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION;
    }

    /**
     * Created lazily by checkNotificationManager; read only after that call.
     */
    private NotificationManager mNotificationManager;

    /**
     * Looks the system service up once and caches it; each notification path calls this before
     * touching `mNotificationManager`.
     */
    private void checkNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Clearing `whichDocumentIDIsUploaded` here lets the same document be opened for writing
     * again. The IDs used in this class are 91 for the upload notification with its cancel action
     * and 101 for the full-screen prompt posted by backgroundActivity.
     */
    private void cancelNotification(int notID) {
        whichDocumentIDIsUploaded = null;
        checkNotificationManager();
        mNotificationManager.cancel(notID);
    }

    /**
     * With no connected account a single placeholder root is returned whose document ID is "none";
     * queryDocument answers that ID by opening MainActivity. Otherwise each account becomes one
     * root whose root ID and document ID are both the account ID.
     */
    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {

        final MatrixCursor result = new MatrixCursor(resolveRootProjection(projection));
        // Refreshing the list here keeps getWorkingProvider and queryDocument in step with
        // accounts added or removed since the last query.
        cloudProviders = new ArrayList<>(CloudProviderFactory.getMyCloudProviders());
        if (cloudProviders.isEmpty()) {
            MatrixCursor.RowBuilder row = result.newRow();
            row.add(DocumentsContract.Root.COLUMN_ROOT_ID, "ncc");
            row.add(DocumentsContract.Root.COLUMN_FLAGS,
                    DocumentsContract.Root.FLAG_SUPPORTS_CREATE | DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD);
            row.add(DocumentsContract.Root.COLUMN_TITLE, getContext().getString(R.string.app_name));
            row.add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, "none");
            row.add(DocumentsContract.Root.COLUMN_ICON, R.drawable.ic_shared_small);
            row.add(DocumentsContract.Root.COLUMN_SUMMARY, "Not connected");
        } else {
            for (CloudProvider cp : cloudProviders) {
                MatrixCursor.RowBuilder row = result.newRow();
                row.add(DocumentsContract.Root.COLUMN_ROOT_ID, cp.getAccountId());
                row.add(DocumentsContract.Root.COLUMN_FLAGS,
                        DocumentsContract.Root.FLAG_SUPPORTS_CREATE | DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD);
                row.add(DocumentsContract.Root.COLUMN_TITLE, cp.getCloudProviderType().getTitle());
                row.add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, cp.getAccountId());
                row.add(DocumentsContract.Root.COLUMN_ICON, R.drawable.ic_shared_small);
                // While a PIN is required but has not been validated in this session the summary
                // asks for it instead of showing the account name.
                if (isPinActivated && !isPinEnabled) {
                    row.add(DocumentsContract.Root.COLUMN_SUMMARY, "Enter your pin");
                } else {
                    row.add(DocumentsContract.Root.COLUMN_SUMMARY, cp.getDisplayName());
                }
            }
        }
        // mPinReceiver calls notifyChange on this same roots URI after a valid PIN, which makes
        // the picker query the roots again and replace the prompt with account names.
        result.setNotificationUri(getContext().getContentResolver(),
                DocumentsContract.buildRootsUri("com.vallavio.provider.NCCDocumentProvider"));
        return result;
    }

    /**
     * True when a PIN is required, either by the user's own setting or, as checkPinStatus finds,
     * by an organization policy stored in the database.
     */
    private boolean isPinActivated;
    /**
     * True after "provider_valid_pin" arrives; checkPinRunnable resets it once `pinTimeout` passes
     * without a successful checkPinStatus call.
     */
    private boolean isPinEnabled;
    /**
     * `new Handler()` binds to the looper of the thread that constructs the provider, so the
     * timeout runnable runs on that thread.
     */
    private Handler checkPinHandler = new Handler();
    /**
     * Ends the PIN session; posted with a delay and pushed back by checkPinStatus on each access.
     */
    private Runnable checkPinRunnable = new Runnable() {
        @Override
        public void run() {
            isPinEnabled = false;
        }
    };

    /**
     * Gate for queryDocument and queryChildDocuments: returns true when access may proceed. While
     * validated, each call moves the timeout to 30000 ms after this call, so the session ends 30 s
     * after the last access. When a PIN is required but not validated it shows SAFPinActivity,
     * directly or through a notification on API 28 and above, and returns false.
     */
    private boolean checkPinStatus() {
        isPinActivated = LocalStorage.getInstance().isPinEnabled();
        // -1 means no mode extra is sent. The policy branch sets 1 when a PIN is already stored
        // and 2 when the stored PIN is empty; the branch runs only while the user's own PIN
        // setting is off.
        int mMODE = -1;
        if (!isPinActivated) {
            OrganizationPolicyEngine organizationPolicyEngine = ApplicationGraphHolder.getInstance(getContext()).getApplicationGraph().organizationPolicyEngine();
            // A non-null company name means some organization policy in the database forces a PIN.
            String companyName = organizationPolicyEngine.getForcePINEnabledCompanyFromDB(db);
            if (companyName != null) {
                isPinActivated = true;
                String pin = LocalStorage.getInstance().getPin();
                if (pin.length() > 0) {
                    mMODE = 1;
                } else {
                    mMODE = 2;
                }
            }
        }
        if (isPinActivated && isPinEnabled) {
            // Removing before reposting keeps a single pending timeout, so the 30 s window slides
            // rather than several runnables ending the session at different times.
            checkPinHandler.removeCallbacks(checkPinRunnable);
            checkPinHandler.postDelayed(checkPinRunnable, pinTimeout);
        }
        if (isPinActivated && !isPinEnabled) {
            Intent intent = new Intent(getContext(), SAFPinActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            if (mMODE != -1) {
                intent.putExtra("EXTRA_MODE", mMODE);
            }
            // The message becomes the notification text and channel description on API 28 and
            // above; below that the activity is started directly.
            backgroundActivity(intent, "Enter PIN");
            return false;
        }
        return true;
    }

    /**
     * Placeholder cursor returned while a PIN is pending: one row with the requested ID and a
     * prompt as display name. Storing `qDocID` lets mPinReceiver notify this document's children
     * URI once the PIN is valid, so the picker loads the real listing.
     */
    private ExtrasMatrixCursor emptyCursor(String[] projection, String documentId) {
        final ExtrasMatrixCursor result = new ExtrasMatrixCursor(resolveDocumentProjection(projection));
        MatrixCursor.RowBuilder row = result.newRow();
        row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, "Enter your pin");
        result.setNotificationUri(getContext().getContentResolver(),
                DocumentsContract.buildChildDocumentsUri("com.vallavio.provider.NCCDocumentProvider", documentId));
        qDocID = documentId;
        return result;
    }

    /**
     * Converts "cloudStorage" rows into SAF document rows and closes `c` before returning, so
     * callers must not use `c` afterwards. A null `c` yields an empty cursor. Each row gets the ID
     * "rowId___fileId"; for example row 42 with file ID "abc" becomes "42___abc", which
     * queryDocument and openDocument later split on "___".
     */
    private ExtrasMatrixCursor includeFile(Cursor c, String[] projection, boolean getProvider) {
        final ExtrasMatrixCursor result = new ExtrasMatrixCursor(resolveDocumentProjection(projection));
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    CloudFile cloudFile = new CloudFile(c);
                    // With `getProvider` true and no active provider, the account of the first row
                    // picks `activeProvider`; later rows in the same call are then parsed by that
                    // provider.
                    if (getProvider && activeProvider == null) {
                        getWorkingProvider(cloudFile.getAccountId());
                    }
                    if (activeProvider != null) {
                        cloudFile = activeProvider.getCloudFileFromCursor(c);
                    }
                    // Folders may receive new children, files may be written; both may be deleted.
                    int flags = 0;
                    if (cloudFile.isDirectory()) {
                        flags |= DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE;
                    } else {
                        flags |= DocumentsContract.Document.FLAG_SUPPORTS_WRITE;
                    }
                    flags |= DocumentsContract.Document.FLAG_SUPPORTS_DELETE;
                    // The adjusted name from FileUtil.modifyFileName is used for display and also
                    // decides the MIME type and icon below.
                    String fileName = FileUtil.modifyFileName(cloudFile);
                    MatrixCursor.RowBuilder row = result.newRow();
                    row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, cloudFile.getId() + "___" + cloudFile.getFileId());
                    row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, fileName);
                    // Size is added only for files; folders leave that column empty.
                    if (!cloudFile.isDirectory()) {
                        row.add(DocumentsContract.Document.COLUMN_SIZE, cloudFile.getSize());
                    }
                    if (cloudFile.isDirectory()) {
                        row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR);
                    } else {
                        row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, getMimetype(fileName));
                    }
                    row.add(DocumentsContract.Document.COLUMN_FLAGS, flags);
                    // The column receives the relative text built by prepareModifiedText, such as
                    // a count of days, rather than a timestamp.
                    row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, prepareModifiedText(cloudFile.getLastModified()));
                    if (!cloudFile.isDirectory()) {
                        row.add(DocumentsContract.Document.COLUMN_ICON, FileUtil.getDrawableResourceIcon(fileName, cloudFile.mimeType));
                    } else {
                        // Shared folders get their own folder icon; files get an icon chosen from
                        // name and stored MIME type.
                        row.add(DocumentsContract.Document.COLUMN_ICON, cloudFile.shared ? R.drawable.ic_folder_shared : R.drawable.ic_folder);
                    }
                } while (c.moveToNext());
            }
            // Closing here is the reason the method takes ownership of `c`.
            c.close();
        }
        return result;
    }

    /**
     * Resolves one document in this order: the "none" placeholder root, the PIN gate, a pending
     * DocumentObj, rows of an account, a row by `_id`, and finally a "fetching list" placeholder
     * while the account's root listing is requested.
     */
    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        if (documentId.equals("none")) {
            // The placeholder root opens the main app so the user can connect an account; the
            // picker receives an empty cursor.
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return new ExtrasMatrixCursor(resolveDocumentProjection(projection));
        }
        if (checkPinStatus()) {
            String docID = documentId;
            String fileID = "";
            // Composite IDs are looked up by their row part only; for example "42___abc" is
            // searched as "42" in both `files` and the database.
            if (documentId.contains("___")) {
                String[] split = documentId.split("___");
                docID = split[0];
                fileID = split[1];
            }
            DocumentObj docObj = null;
            // Pending documents from createDocument take precedence over database rows with the
            // same ID text.
            for (DocumentObj dj : files) {
                if (dj.docID.equals(docID)) {
                    docObj = dj;
                    break;
                }
            }
            if (docObj == null) {
                // An account ID matches rows by `account_id`; a non-empty result marks docID as an
                // account root, and the else branch resets the listing counter and selects that
                // account's provider.
                Cursor c = db.query("cloudStorage", NccContent.CloudStorage.PROJECTION,
                        "account_id=?", new String[]{docID}, null, null, null);
                ExtrasMatrixCursor cursor = includeFile(c, projection, false);
                if (cursor.getCount() == 0) {
                    // Nothing matched as an account, so the ID is tried as a row `_id`.
                    c = db.query("cloudStorage", NccContent.CloudStorage.PROJECTION,
                            "_id=?", new String[]{docID}, null, null, null);
                    cursor = includeFile(c, projection, false);
                } else {
                    // Clearing every counter means the next listing of any folder starts again at
                    // 1 and triggers a fresh network refresh.
                    countChild.clear();
                    getWorkingProvider(docID);
                }
                // Still no rows: if docID names a connected account, a placeholder folder row is
                // returned and the account's root listing is requested.
                if (cursor.getCount() == 0) {
                    CloudProvider workingProvider = null;
                    for (CloudProvider cp : cloudProviders) {
                        if (cp.getAccountId().equals(docID)) {
                            workingProvider = cp;
                            break;
                        }
                    }
                    if (workingProvider != null) {
                        // A synthetic folder for the account root, carrying the provider's root
                        // file ID and the hash "dummy"; it exists only as input for the file-list
                        // request.
                        CloudFile cloudFile = workingProvider.getInstanceCloudFile("");
                        cloudFile.setFileId(workingProvider.getRootFileId());
                        cloudFile.setDirectory(true);
                        cloudFile.setHash("dummy");
                        MatrixCursor.RowBuilder row = cursor.newRow();
                        row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId);
                        row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, "fetching list");
                        row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR);
                        row.add(DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE);
                        row.add(DocumentsContract.Document.COLUMN_ICON, R.drawable.ic_folder);
                        // The callbacks below notify this document URI, so the picker queries it
                        // again once the listing request ends.
                        cursor.setNotificationUri(getContext().getContentResolver(),
                                DocumentsContract.buildDocumentUri("com.vallavio.provider.NCCDocumentProvider", documentId));
                        Request request = CloudProviderRequestFactory.getFileListRequest(cloudFile);
                        final ExtrasMatrixCursor fResult = cursor;
                        RequestManager.RequestListener listener = new RequestManager.RequestListener() {
                            @Override
                            public void onRequestFinished(Request request, Bundle resultData) {
                                getContext().getContentResolver().notifyChange(
                                        DocumentsContract.buildDocumentUri("com.vallavio.provider.NCCDocumentProvider", documentId), null, false);
                                // Only the last message assigned before postResults runs is shown,
                                // since `toastMessage` is one shared field.
                                toastMessage = "Scroll down your finger to refresh the list";
                                postHandler.post(postResults);
                            }

                            @Override
                            public void onRequestConnectionError(Request request, int statusCode) {
                                // The error text goes into the extras of the cursor already handed
                                // out; putString creates the bundle on first use, and the
                                // notification prompts the client to query again.
                                fResult.putString(DocumentsContract.EXTRA_INFO, "Error fetchng data");
                                getContext().getContentResolver().notifyChange(
                                        DocumentsContract.buildDocumentUri("com.vallavio.provider.NCCDocumentProvider", documentId), null, false);
                            }

                            @Override
                            public void onRequestDataError(Request request) {
                                fResult.putString(DocumentsContract.EXTRA_INFO, "Error fetchng data");
                                getContext().getContentResolver().notifyChange(
                                        DocumentsContract.buildDocumentUri("com.vallavio.provider.NCCDocumentProvider", documentId), null, false);
                            }

                            @Override
                            public void onRequestCustomError(Request request, Bundle resultData) {
                                fResult.putString(DocumentsContract.EXTRA_INFO, "Error fetchng data");
                                getContext().getContentResolver().notifyChange(
                                        DocumentsContract.buildDocumentUri("com.vallavio.provider.NCCDocumentProvider", documentId), null, false);
                            }
                        };
                        NccApplication.getRequestManager().execute(request, listener);
                    }
                }
                return cursor;
            } else {
                // A pending DocumentObj gets write and delete flags and an icon chosen from its
                // name; it has no size or modification time yet.
                ExtrasMatrixCursor cursor = new ExtrasMatrixCursor(resolveDocumentProjection(projection));
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, docObj.docID);
                row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, docObj.displayName);
                row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, docObj.mimeType);
                int flags = 0;
                flags |= DocumentsContract.Document.FLAG_SUPPORTS_WRITE;
                flags |= DocumentsContract.Document.FLAG_SUPPORTS_DELETE;
                row.add(DocumentsContract.Document.COLUMN_FLAGS, flags);
                row.add(DocumentsContract.Document.COLUMN_ICON, FileUtil.getDrawableResourceIcon(docObj.displayName, ""));
                return cursor;
            }
        } else {
            return emptyCursor(projection, documentId);
        }
    }

    /**
     * Sets `activeProvider` to the connected provider whose account ID equals `accountID`; with no
     * match the previous value stays in place.
     */
    private void getWorkingProvider(String accountID) {
        if (cloudProviders == null) {
            cloudProviders = new ArrayList<>(CloudProviderFactory.getMyCloudProviders());
        }
        for (CloudProvider cp : cloudProviders) {
            if (cp.getAccountId().equals(accountID)) {
                activeProvider = cp;
                break;
            }
        }
    }

    /**
     * Loads one row by `_id` through the query text built by NccProvider.queryForCloudStorage;
     * returns null when no row matches.
     */
    private CloudFile getCloudFileForID(String itemID) {
        CloudFile cloudFile = null;
        String query = NccProvider.queryForCloudStorage(NccContent.CloudStorage.PROJECTION, "_id=?");
        Cursor c = db.rawQuery(query, new String[]{itemID});
        // On an empty result moveToFirst just returns false, and the count check that follows
        // keeps the row from being read.
        c.moveToFirst();
        if (c.getCount() > 0) {
            if (activeProvider == null) {
                cloudFile = new CloudFile(c);
            } else {
                cloudFile = activeProvider.getCloudFileFromCursor(c);
            }
        }
        c.close();
        return cloudFile;
    }

    /**
     * Lists a folder's children from the database and may start a network refresh. The counter for
     * the parent cycles per call: first call 1 (shows loading and fetches), second 2 (returns rows
     * only), third wraps back to 1. The refresh's notifyChange causes the second call, so a
     * completed fetch does not start another one.
     */
    @Override
    public Cursor queryChildDocuments(final String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {

        boolean pinIsChecked = checkPinStatus();
        if (pinIsChecked) {
            String docID = parentDocumentId;
            String fileID = "";
            if (parentDocumentId.contains("___")) {
                String[] split = parentDocumentId.split("___");
                docID = split[0];
                fileID = split[1];
            }
            // Trace: missing key stores 1; stored 1 becomes 2; stored 2 becomes 3, which is over 2
            // and resets to 1.
            if (countChild.containsKey(parentDocumentId)) {
                int count = countChild.get(parentDocumentId);
                count++;
                if (count > 2) {
                    count = 1;
                }
                countChild.put(parentDocumentId, new Integer(count));
            } else {
                countChild.put(parentDocumentId, new Integer(1));
            }
            boolean showLoading;
            // A counter of 1 is the call that should refresh from the network; 2 is the re-query
            // that follows that refresh.
            if (countChild.get(parentDocumentId) < 2) {
                showLoading = true;
            } else {
                showLoading = false;
            }
            Cursor c;
            CloudFile cloudFile = null;
            // The parent's own row is loaded here because the file-list request needs it as a
            // CloudFile; an account root has no such row and leaves `cloudFile` null.
            c = db.query("cloudStorage", NccContent.CloudStorage.PROJECTION,
                    "_id=?", new String[]{docID}, null, null, null);
            c.moveToFirst();
            if (c.getCount() > 0) {
                if (activeProvider == null) {
                    cloudFile = new CloudFile(c);
                } else {
                    cloudFile = activeProvider.getCloudFileFromCursor(c);
                }
            }
            c.close();
            // Account roots are recognised the same way as in queryDocument, by rows whose
            // `account_id` equals the ID.
            c = db.query("cloudStorage", NccContent.CloudStorage.PROJECTION,
                    "account_id=?", new String[]{docID}, null, null, null);
            ExtrasMatrixCursor cursor = includeFile(c, projection, false);
            if (cursor.getCount() == 0) {
                if (activeProvider == null) {
                    // Ordinary folders list rows whose `parent_id` equals the row part of the ID;
                    // with an active provider its `sortItemsFromDB(false)` supplies the ORDER BY
                    // clause.
                    c = db.query("cloudStorage", NccContent.CloudStorage.PROJECTION,
                            "parent_id=?", new String[]{docID}, null, null, null);
                } else {
                    c = db.query("cloudStorage", NccContent.CloudStorage.PROJECTION,
                            "parent_id=?", new String[]{docID}, null, null, activeProvider.sortItemsFromDB(false));
                }
                // Passing true lets the first child pick `activeProvider` when none is set yet,
                // for example after the process restarted inside a folder.
                cursor = includeFile(c, projection, true);
            } else {
                countChild.clear();
                getWorkingProvider(docID);
            }
            final ExtrasMatrixCursor fResult = cursor;
            // Folders kept offline, and parents without a row of their own, are answered from
            // local rows alone with no fetch.
            if (cloudFile == null || cloudFile.isFolderOffline) {
                return cursor;
            } else if (showLoading || (isPinActivated && !isPinEnabled)) {
                // Setting the children URI as notification target lets the callbacks' notifyChange
                // trigger the picker's next query, which moves the counter to 2.
                cursor.setNotificationUri(getContext().getContentResolver(),
                        DocumentsContract.buildChildDocumentsUri("com.vallavio.provider.NCCDocumentProvider", parentDocumentId));
                cursor.putString(DocumentsContract.EXTRA_INFO, "Loading data");
                // putString on the line above has already created the extras bundle, so getExtras
                // is non-null here; EXTRA_LOADING makes the picker show progress.
                cursor.getExtras().putBoolean(DocumentsContract.EXTRA_LOADING, true);
                Request request = CloudProviderRequestFactory.getFileListRequest(cloudFile);
                RequestManager.RequestListener listener = new RequestManager.RequestListener() {
                    @Override
                    public void onRequestFinished(Request request, Bundle resultData) {
                        // The re-query that this notification triggers finds the counter at 2 and
                        // returns the stored rows without another request.
                        getContext().getContentResolver().notifyChange(
                                DocumentsContract.buildChildDocumentsUri("com.vallavio.provider.NCCDocumentProvider", parentDocumentId), null, false);
                    }

                    @Override
                    public void onRequestConnectionError(Request request, int statusCode) {
                        fResult.putString(DocumentsContract.EXTRA_INFO, "Error fetchng data");
                        getContext().getContentResolver().notifyChange(
                                DocumentsContract.buildChildDocumentsUri("com.vallavio.provider.NCCDocumentProvider", parentDocumentId), null, false);
                    }

                    @Override
                    public void onRequestDataError(Request request) {
                        fResult.putString(DocumentsContract.EXTRA_INFO, "Error fetchng data");
                        getContext().getContentResolver().notifyChange(
                                DocumentsContract.buildChildDocumentsUri("com.vallavio.provider.NCCDocumentProvider", parentDocumentId), null, false);
                    }

                    @Override
                    public void onRequestCustomError(Request request, Bundle resultData) {
                        fResult.putString(DocumentsContract.EXTRA_INFO, "Error fetchng data");
                        getContext().getContentResolver().notifyChange(
                                DocumentsContract.buildChildDocumentsUri("com.vallavio.provider.NCCDocumentProvider", parentDocumentId), null, false);
                    }
                };
                NccApplication.getRequestManager().execute(request, listener);
            }
            return cursor;
        } else {
            return emptyCursor(projection, parentDocumentId);
        }
    }

    /**
     * True while a download to a pipe or an upload is in progress; openDocument refuses new opens
     * while it is set. closePFD, readFile's finally block and the upload callbacks reset it.
     */
    private boolean handlingFile = false;
    /**
     * Document ID of the upload in progress; a second write open of the same ID is refused until
     * cancelNotification or a cancel broadcast clears it.
     */
    private String whichDocumentIDIsUploaded = null;

    /**
     * Three paths: a pending DocumentObj is served from a local temporary file or written into one
     * and then uploaded; a cloud file opened for writing is copied through a pipe into a temporary
     * file and uploaded; a cloud file opened for reading returns a pipe's read end that the
     * download chain fills. Failures before the descriptor is returned surface as
     * FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openDocument(final String documentId, String mode, CancellationSignal cancellationSignal) throws FileNotFoundException {

        // While a transfer runs the open is refused, and the flag is cleared one second later on
        // the main looper, so an open attempted after that delay passes this check.
        if (handlingFile) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    handlingFile = false;
                }
            }, 1000);
            throw new FileNotFoundException("Another file is currently being downloaded ");
        }

        // The row part before "___" is used for lookups, and the file part is kept in `fileID`.
        String docID = documentId;
        String fileID = "";
        if (documentId.contains("___")) {
            String[] split = documentId.split("___");
            docID = split[0];
            fileID = split[1];
        }

        DocumentObj docObj = null;
        for (DocumentObj d : files) {
            if (String.valueOf(d.docID).equals(docID)) {
                docObj = d;
                break;
            }
        }
        if (docObj != null) {
            // An empty `fileID` means the pending document has not been uploaded yet and is served
            // from its local temporary file. Once uploaded, startUploadingFile stored
            // "rowId___fileId" in it, so the open is redirected to that cloud row and `docObj` is
            // dropped.
            if (docObj.fileID.length() == 0) {
                // this is the local file
            } else {
                docID = docObj.fileID;
                docObj = null;
                if (docID.contains("___")) {
                    String[] split = docID.split("___");
                    docID = split[0];
                    fileID = split[1];
                }
            }
        }

        // Any mode containing 'w', such as "w", "rw" or "wt", is treated as a write and leads to
        // an upload.
        final boolean isWrite = (mode.indexOf('w') != -1);
        ParcelFileDescriptor writeEnd;

        if (docObj != null) {
            if (isWrite) {
                try {
                    // Writes are refused while another transfer runs or while this same document
                    // is still uploading.
                    if (handlingFile || (whichDocumentIDIsUploaded != null && whichDocumentIDIsUploaded.equals(documentId))) {
                        if (handlingFile) {
                            Toast.makeText(getContext(), "You can not modify this file", Toast.LENGTH_LONG).show();
                        } else if (whichDocumentIDIsUploaded.equals(documentId)) {
                            Toast.makeText(getContext(), "Please wait for the upload to finish before you save it again", Toast.LENGTH_LONG).show();
                        }
                        throw new FileNotFoundException("Failed to open document with id " + docID);
                    }
                    whichDocumentIDIsUploaded = documentId;
                    // The caller receives `writeEnd`; a reliable pipe lets a writer that closes
                    // with an error surface as an IOException on the reading thread instead of a
                    // normal end of stream.
                    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
                    final ParcelFileDescriptor readEnd = pipe[0];
                    writeEnd = pipe[1];
                    final DocumentObj finalDocObj = docObj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                handlingFile = true;
                                // The temporary file is named after the display name; deleting it
                                // first keeps bytes from an earlier save out of this one.
                                File file = FileUtil.getSafOpenFilePath(finalDocObj.displayName);
                                if (file.exists()) {
                                    file.delete();
                                }
                                FileInputStream is = new ParcelFileDescriptor.AutoCloseInputStream(readEnd);
                                FileOutputStream os = new FileOutputStream(file);
                                byte[] inbuf = new byte[8192];
                                int n;
                                // Copies in 8 KB chunks until read returns -1, which happens when
                                // the caller closes its end.
                                while ((n = is.read(inbuf, 0, inbuf.length)) != -1) {
                                    os.write(inbuf, 0, n);
                                }
                                is.close();
                                os.close();
                                // After the copy, notification 91 with a cancel action appears,
                                // the one-tap cancel guard is reset for this upload, and the
                                // upload starts.
                                createLocalNotification(finalDocObj.displayName, "Start uploading file", null);
                                tapOnlyOnceOnCancelButton = false;
                                prepareNewFileForUpload(finalDocObj);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                toastMessage = "File is not uploaded";
                                postHandler.post(postResults);
                                // On failure the user is told, the upload notification is removed,
                                // the flag is released and the read end is closed.
                                cancelNotification(91);
                                handlingFile = false;
                                try {
                                    readEnd.close();
                                } catch (IOException e2) {
                                    e2.printStackTrace();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                toastMessage = "File is not uploaded";
                                postHandler.post(postResults);
                                handlingFile = false;
                                cancelNotification(91);
                                try {
                                    readEnd.close();
                                } catch (IOException e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }
                    }).start();
                } catch (IOException e) {
                    // Pipe creation failed, so the flag is released and the open fails.
                    e.printStackTrace();
                    handlingFile = false;
                    throw new FileNotFoundException("Failed to open document with id " + docID);
                }
            } else {
                // Reading a pending document serves its local temporary file, creating an empty
                // one first when it does not exist yet.
                File file = FileUtil.getSafOpenFilePath(docObj.displayName);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                writeEnd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            }
        } else {
            final CloudFile finalCloudFile;
            // Cloud files are resolved by row `_id`; no row means the open fails before any state
            // is changed except the busy flag.
            CloudFile cloudFile = getCloudFileForID(docID);
            if (cloudFile == null) {
                handlingFile = false;
                throw new FileNotFoundException("Failed to open document with id " + docID);
            } else {
                try {
                    if (isWrite) {
                        if (cloudFile == null || (whichDocumentIDIsUploaded != null && whichDocumentIDIsUploaded.equals(documentId))) {
                            if (!handlingFile) {
                                toastMessage = "You can not modify this file";
                            } else if (whichDocumentIDIsUploaded.equals(documentId)) {
                                toastMessage = "Please wait for the upload to finish before you save it again";
                            }
                            postHandler.post(postResults);
                            throw new FileNotFoundException("Failed to open document with id " + docID);
                        }
                        // The busy flag and upload marker are set before the checks and thread
                        // below, so a concurrent open is refused while they run.
                        handlingFile = true;
                        whichDocumentIDIsUploaded = documentId;
                        finalCloudFile = cloudFile;
                        // The parent folder is needed both to refuse writes into offline folders
                        // and, later, to give the file the folder's policy properties.
                        final CloudFile finalParentFolder = getCloudFileForID(String.valueOf(finalCloudFile.getParentId()));
                        if (finalParentFolder.isFolderOffline) {
                            toastMessage = "You can not modify a file in this folder!";
                            postHandler.post(postResults);
                            // The marker and flag set just above are undone before failing, so the
                            // document can be opened again.
                            whichDocumentIDIsUploaded = null;
                            handlingFile = false;
                            throw new FileNotFoundException("Failed to open document with id " + docID);
                        }
                        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
                        final ParcelFileDescriptor readEnd = pipe[0];
                        writeEnd = pipe[1];
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the upload temporary path derived from the adjusted name,
                                // separate from the path used for reading files.
                                String fileName = FileUtil.modifyFileName(finalCloudFile);
                                createLocalNotification(fileName, "Start uploading file", null);
                                try {
                                    File file = FileUtil.getSafUploadFilePath(fileName);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    FileInputStream is = new ParcelFileDescriptor.AutoCloseInputStream(readEnd);
                                    FileOutputStream os = new FileOutputStream(file);
                                    byte[] inbuf = new byte[8192];
                                    int n;
                                    while ((n = is.read(inbuf, 0, inbuf.length)) != -1) {
                                        os.write(inbuf, 0, n);
                                    }
                                    is.close();
                                    os.close();
                                    tapOnlyOnceOnCancelButton = false;
                                    // The parent's policy is parsed and its properties copied to
                                    // the file before uploading, so the upload follows the
                                    // folder's policy.
                                    finalParentFolder.parsePolicy(getContext());
                                    finalCloudFile.setProperties(finalParentFolder.getProperties());
                                    // `newFile` false tells startUploadingFile to keep the
                                    // existing row ID for the uploaded file.
                                    startUploadingFile(finalCloudFile, finalParentFolder, file, false, null);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    handlingFile = false;
                                    toastMessage = "File is not uploaded";
                                    postHandler.post(postResults);
                                    cancelNotification(91);
                                    try {
                                        readEnd.close();
                                    } catch (IOException e2) {
                                        e2.printStackTrace();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    handlingFile = false;
                                    toastMessage = "File is not uploaded";
                                    postHandler.post(postResults);
                                    cancelNotification(91);
                                    try {
                                        readEnd.close();
                                    } catch (IOException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                    } else {
                        // For reading, the download chain writes into `writeEnd`, and the caller
                        // receives `readEnd` through the swap at the end of this branch.
                        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
                        final ParcelFileDescriptor readEnd = pipe[0];
                        writeEnd = pipe[1];
                        handlingFile = true;
                        // Cleared so later asynchronous steps only see a descriptor stored during
                        // this open.
                        globalWriteEnd = null;
                        if (cloudFile != null) {
                            // The download chain runs asynchronously; its failure callbacks close
                            // `writeEnd` through closePFD, which the caller reads as end of
                            // stream.
                            startDownloadingFile(cloudFile, writeEnd);
                        } else {
                            if (activeProvider == null) {
                                handlingFile = false;
                                throw new FileNotFoundException("Failed to open document with id " + docID);
                            }
                            final String finalFileID = fileID;
                            final ParcelFileDescriptor descriptor = writeEnd;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        CloudFile cloudFile = activeProvider.getFile(finalFileID);
                                        if (cloudFile != null) {
                                            startDownloadingFile(cloudFile, descriptor);
                                        } else {
                                            closePFD(descriptor);
                                        }
                                    } catch (CloudStorageException e) {
                                        e.printStackTrace();
                                        closePFD(descriptor);
                                    } catch (ConnectionException e) {
                                        e.printStackTrace();
                                        closePFD(descriptor);
                                    }
                                }
                            }).start();
                        }
                        // The returned descriptor becomes the read end; the write end stays with
                        // the download chain.
                        writeEnd = readEnd;
                    }
                } catch (IOException e) {
                    handlingFile = false;
                    throw new FileNotFoundException("Failed to open document with id " + docID);
                }
            }
        }
        return writeEnd;
    }

    /**
     * Write end of the current read open, stored while the chain waits on an activity (top-secret
     * credentials, secure view) or a key request, so checkKeys and mPinReceiver can complete or
     * close it. There is one slot, shared by all opens.
     */
    private ParcelFileDescriptor globalWriteEnd;

    /*
    files in an offline folder are read from local storage, other files are fetched through their cloud provider
     */
    private void startDownloadingFile(final CloudFile cloudFile, final ParcelFileDescriptor writeEnd) {
        // A fresh policy manager is built and initialized on each call and passed to the comment
        // checks below.
        OrganizationPolicyDao dao = DaoPolicyService.getInstance(getContext());
        OrganizationPolicyParser parser = new OrganizationPolicyParserImpl();
        final OrganizationPolicyManagerImpl organizationPolicyManager = new OrganizationPolicyManagerImpl(dao, parser);
        organizationPolicyManager.initialize();
        if (cloudFile.isFolderOffline) {
            try {
                final CloudFile finalCloudFile = cloudFile;
                final Request getCommentReq = CloudProviderRequestFactory.getCommentFromLocalFile(FileUtil.getOfflineFolderFile(finalCloudFile).getPath());
                // The action and file ride along in the request so the listener receives them back
                // through `request`.
                getCommentReq.put("param action", Intent.ACTION_VIEW);
                getCommentReq.put("param file", finalCloudFile);

                RequestManager.RequestListener getCommentReqListener = new RequestManager.RequestListener() {
                    @Override
                    public void onRequestFinished(Request request, Bundle resultData) {
                        String comment = resultData.getString("comment");
                        final CloudFile file = (CloudFile) request.getParcelable("param file");
                        request.getString("local path");
                        // An offline file without a comment is treated as plain:
                        // prepareFileOpening with `isOnline` false leads to downloadLoad, which
                        // copies the local file without decrypting.
                        if (CommonUtil.isEmpty(comment)) {
                            prepareFileOpening(file, false, comment, resultData, writeEnd);
                        } else {
                            // With a comment, the bundle carries the comment and revision under
                            // the keys that checkForSecureView and prepareFileOpening read from
                            // their result bundles.
                            Bundle bundle = new Bundle();
                            bundle.putString("IsFileEncryptedOperation/file comment", comment);
                            bundle.putString("IsFileEncryptedOperation/file revision", file.getHash());
                            file.onGetFileComment(getContext(), Intent.ACTION_VIEW, comment,
                                    true, organizationPolicyManager, null, bundle, new CloudFile.CloudFileInformViewRequestListener() {
                                        @Override
                                        public void onRequestFinished(Request request, Bundle resultData, String errorMessage, int upIdx) {

                                        }

                                        @Override
                                        public void onRequestConnectionError(Request request, int statusCode, String errorMessage, int upIdx) {
                                            closePFD(writeEnd);
                                        }

                                        @Override
                                        public void onRequestDataError(Request request, String errorMessage, int upIdx) {
                                            closePFD(writeEnd);
                                        }

                                        @Override
                                        public void onRequestCustomError(Request request, Bundle resultData, String errorMessage, int upIdx) {
                                            closePFD(writeEnd);
                                        }

                                        @Override
                                        public void executeOnView(Bundle bundle, Bundle resultData) {
                                            // A view-time check was requested; checkForSecureView
                                            // decides between refusing and showing
                                            // SAFNonEncryptedFS.
                                            checkForSecureView(file, bundle, resultData, writeEnd);
                                        }

                                        @Override
                                        public void prepareFileOnView(boolean isOnline, String comment, Bundle result) {
                                            // The comment checks passed; prepareFileOpening
                                            // continues toward credentials, keys and the download.
                                            prepareFileOpening(file, isOnline, comment, result, writeEnd);
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onRequestConnectionError(Request request, int statusCode) {
                        closePFD(writeEnd);
                    }

                    @Override
                    public void onRequestDataError(Request request) {
                        closePFD(writeEnd);
                    }

                    @Override
                    public void onRequestCustomError(Request request, Bundle resultData) {
                        closePFD(writeEnd);
                    }
                };
                NccApplication.getRequestManager().execute(getCommentReq, getCommentReqListener);
            } catch (IOException e) {
                e.printStackTrace();
                closePFD(writeEnd);
            }
        } else {
            CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(cloudFile);
            // Files of a generic share provider are rebuilt as ShareFile with the same IDs, name,
            // size and properties, then downloaded in DECRYPT mode without the comment checks used
            // for other providers.
            if (cloudProvider instanceof GenericShareCloudProvider) {
                ShareFile shareFile = (ShareFile) cloudProvider.getCloudFileFromFile(cloudFile.getFile());
                shareFile.setFileId(cloudFile.getFileId());
                shareFile.setName(cloudFile.getName());
                shareFile.setProperties(cloudFile.getProperties());
                shareFile.setId(cloudFile.getId());
                shareFile.setSize(cloudFile.getSize());
                shareFile.setParentId(cloudFile.getParentId());
                shareFile.setAccountId(cloudFile.getAccountId());
                shareFile.setProviderType(cloudProvider.getCloudProviderType().name());
                Request downRequest = CloudProviderRequestFactory.downloadFile(shareFile, null, FileDownloadMode.DECRYPT);
                // Auditing is off for this download, and the file lands in the parent folder of
                // the SAF open path for its name.
                downRequest.put("DownloadFileOperation.PARAM_AUDIT", false);
                downRequest.put("DownloadFileOperation.PARAM_LOCAL_FOLDER", FileUtil.getSafOpenFilePath(shareFile.getName()).getParent());
                RequestManager.RequestListener decListener = new RequestManager.RequestListener() {
                    @Override
                    public void onRequestFinished(Request request, Bundle resultData) {
                        // The downloaded file's path comes back under this key; readFile streams
                        // it and deletes it afterwards.
                        String path = resultData.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.PARAM_MESSENGER");
                        readFile(path, writeEnd, true);
                    }

                    @Override
                    public void onRequestConnectionError(Request request, int statusCode) {
                        closePFD(writeEnd);
                    }

                    @Override
                    public void onRequestDataError(Request request) {
                        closePFD(writeEnd);
                    }

                    @Override
                    public void onRequestCustomError(Request request, Bundle resultData) {
                        closePFD(writeEnd);
                    }
                };
                NccApplication.getRequestManager().execute(downRequest, decListener);
            } else {
                // Other online files first have their policy comment fetched, and its callbacks
                // route to the same secure-view and opening steps as offline files with comments.
                cloudFile.getFileComment(getContext(), Intent.ACTION_VIEW, organizationPolicyManager, new CloudFile.CloudFileInformViewRequestListener() {
                    @Override
                    public void onRequestFinished(Request request, Bundle resultData, String errorMessage, int upIdx) {

                    }

                    @Override
                    public void onRequestConnectionError(Request request, int statusCode, String errorMessage, int upIdx) {
                        closePFD(writeEnd);
                    }

                    @Override
                    public void onRequestDataError(Request request, String errorMessage, int upIdx) {
                        closePFD(writeEnd);
                    }

                    @Override
                    public void onRequestCustomError(Request request, Bundle resultData, String errorMessage, int upIdx) {
                        closePFD(writeEnd);
                    }

                    @Override
                    public void executeOnView(Bundle bundle, Bundle resultData) {
                        checkForSecureView(cloudFile, bundle, resultData, writeEnd);
                    }

                    @Override
                    public void prepareFileOnView(boolean isOnline, String comment, Bundle result) {
                        prepareFileOpening(cloudFile, isOnline, comment, result, writeEnd);
                    }
                });
            }
        }
    }

    /**
     * A null bundle closes the pipe. Otherwise a file that must open in secure view is refused; if
     * not, `file_override` decides: false blocks the download, true stores the write end and opens
     * SAFNonEncryptedFS with the file and comment.
     */
    private void checkForSecureView(CloudFile cloudFile, Bundle bundle, Bundle resultData, ParcelFileDescriptor writeEnd) {
        if (bundle == null) {
            closePFD(writeEnd);
        } else {
            String comment = resultData.getString("IsFileEncryptedOperation/file comment");
            boolean isSecureView = cloudFile.openFileInSecureView(comment, getContext());
            if (isSecureView) {
                Toast.makeText(getContext(), "You can not view this file", Toast.LENGTH_LONG).show();
                closePFD(writeEnd);
            } else {
                boolean override = bundle.getBoolean("file_override");
                if (!override) {
                    Toast.makeText(getContext(), getContext().getString(R.string.download_blocked), Toast.LENGTH_LONG).show();
                    closePFD(writeEnd);
                } else {
                    // The write end is kept in `globalWriteEnd` while the activity is shown, since
                    // this method returns before the user answers.
                    globalWriteEnd = writeEnd;
                    Intent intent = new Intent(getContext(), SAFNonEncryptedFS.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.putExtra("provider_file", cloudFile);
                    intent.putExtra("provider_comment", comment);
                    backgroundActivity(intent, "Security");
                }
            }
        }
    }

    /**
     * `isOnline` false goes straight to downloadLoad. Online files are refused if they require
     * secure view; otherwise the revision becomes the file's hash and sensitivity decides the next
     * step: corporate files rated TOP or HIGH are refused, personal ones need credentials unless
     * already given, and the rest continue to checkKeys.
     */
    private void prepareFileOpening(CloudFile cloudFile, boolean isOnline, String comment, Bundle resultData, ParcelFileDescriptor writeEnd) {
        if (!isOnline) {
            globalWriteEnd = writeEnd;
            downloadLoad(cloudFile, comment, writeEnd);
        } else {
            boolean isSecureView = cloudFile.openFileInSecureView(comment, getContext());
            if (isSecureView) {
                Toast.makeText(getContext(), getContext().getString(R.string.secure_view_only_provider), Toast.LENGTH_LONG).show();
                closePFD(writeEnd);
            } else {
                String rev = resultData.getString("IsFileEncryptedOperation/file revision");
                cloudFile.setHash(rev);
                // check if corporate and top sensitive
                boolean isCorporate = cloudFile.getProperties().isOrganization();
                boolean isTopSensitive;
                // Only TOP and HIGH count as top sensitive; for example a HIGH comment sets the
                // flag to true and any other sensitivity leaves it false.
                if (Properties.getSensitivityFromComment(comment) != Properties.Sensitivity.TOP && Properties.getSensitivityFromComment(comment) != Properties.Sensitivity.HIGH) {
                    isTopSensitive = false;
                } else {
                    isTopSensitive = true;
                }
                // Corporate files at TOP or HIGH are refused here and the reader gets end of
                // stream.
                if (isCorporate && isTopSensitive) {
                    Toast.makeText(getContext(), getContext().getString(R.string.secure_view_only_provider), Toast.LENGTH_LONG).show();
                    closePFD(writeEnd);
                } else {
                    if (isTopSensitive) {
                        // Stored before the credential activity, because mPinReceiver's
                        // "auth_success" branch continues with checkKeys and its "auth_fail"
                        // branch closes `globalWriteEnd`.
                        globalWriteEnd = writeEnd;
                        // credentials already given for this file are reused
                        boolean credentialsAreProvided = false;
                        for (int i = 0; i < credentialsTopSensitiveFiles.length(); i++) {
                            String fileID = credentialsTopSensitiveFiles.optString(i);
                            if (fileID.equals(cloudFile.getFileId())) {
                                credentialsAreProvided = true;
                                break;
                            }
                        }
                        if (credentialsAreProvided) {
                            checkKeys(cloudFile, comment);
                        } else {
                            // The file and comment are passed under the same extra names that
                            // mPinReceiver's "auth_success" branch reads.
                            Intent intent = new Intent(getContext(), SAFTopSecretValidActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            intent.putExtra("provider_file", cloudFile);
                            intent.putExtra("provider_comment", comment);
                            backgroundActivity(intent, "File: " + FileUtil.modifyFileName(cloudFile));
                        }
                    } else {
                        globalWriteEnd = writeEnd;
                        checkKeys(cloudFile, comment);
                    }
                }
            }
        }
    }

    /**
     * On API 28 and above the activity is shown through a high-priority notification with a
     * full-screen intent plus a toast asking the user to look at notifications; below 28 the
     * activity is started directly. The prompt uses notification ID 101, which mPinReceiver
     * cancels after a valid PIN or successful authentication.
     */
    private void backgroundActivity(Intent intent, String message) {
        if (Build.VERSION.SDK_INT >= 28) {
            // Request code 0 with FLAG_UPDATE_CURRENT means intents that compare equal share one
            // PendingIntent whose extras are replaced by the latest call.
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            checkNotificationManager();
            // Notification channels exist from API 26: the channel is created when missing,
            // otherwise re-registered so its description becomes the current message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(channelID);
                if (notificationChannel == null) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT; //Set the importance level
                    NotificationChannel mChannel = mNotificationManager.getNotificationChannel(channelID);
                    if (mChannel == null) {
                        mChannel = new NotificationChannel(channelID, "Version View", importance);
                        mChannel.setDescription(message);
                        mNotificationManager.createNotificationChannel(mChannel);
                    }
                } else {
                    notificationChannel.setDescription(message);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
            }
            // Call category and high priority together with the full-screen intent let the prompt
            // appear over other content instead of only in the shade.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext(), channelID)
                    .setSmallIcon(R.drawable.ic_notif_small)
                    .setContentTitle("e-Share")
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setFullScreenIntent(fullScreenPendingIntent, true);
            // A fixed ID means each new prompt replaces the previous one.
            mNotificationManager.notify(101, notificationBuilder.build());
            toastMessage = "Please check your notifications, action is required";
            postHandler.post(postResults);
        } else {
            getContext().startActivity(intent);
        }
    }

    /**
     * File IDs whose top-sensitivity credentials succeeded, mirrored as a JSON string in
     * LocalStorage; emptied 40000 ms after each successful authentication and 40000 ms after
     * onCreate when it was restored non-empty.
     */
    private JSONArray credentialsTopSensitiveFiles;

    /**
     * Resolves the key for an encrypted file. A user who is not the owner of a PRIVATE_SHARED file
     * asks the server for the key; otherwise the local key store is searched. Success continues
     * with downloadLoad into `globalWriteEnd`; failure explains why and closes it.
     */
    private void checkKeys(final CloudFile cloudFile, final String comment) {
        // Filled by getTargetKeyID and then searched by findValidKeys.
        List<NccKey> recoveryKeys = new ArrayList<>(3);
        final String targetID = FolderPolicy.getTargetKeyID(comment, recoveryKeys);
        if (!CloudFile.isUserFileOwner(getContext(), comment) && cloudFile.getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE_SHARED) {
            Request getKeyRequest = CloudProviderRequestFactory.getKey(targetID, cloudFile.getFileId(), false);
            getKeyRequest.put("param policy", comment);
            getKeyRequest.put("param file", cloudFile);
            RequestManager.RequestListener listener = new RequestManager.RequestListener() {
                @Override
                public void onRequestFinished(Request request, Bundle resultData) {
                    // With error code 13 a private file is refused, while a shared one may offer
                    // an access request through SAFRequestAccessActivity; any other result
                    // continues to the download.
                    if (resultData.getInt("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_ERRORCODE", 0) == 13) {
                        boolean isPrivate = resultData.getBoolean("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_PRIVATEFILE", false);
                        if (isPrivate) {
                            toastMessage = getContext().getString(R.string.key_not_available);
                            postHandler.post(postResults);
                            closePFD(globalWriteEnd);
                        } else {
                            String comment = request.getString("param policy");
                            Bundle requestKeyBundle = DecryptOperation.onForbiddenKey(getContext(), comment);
                            if (requestKeyBundle != null) {
                                String message = getContext().getString(R.string.request_key_file_fmt, requestKeyBundle.getString("request friendly name"));
                                Intent intent = new Intent(getContext(), SAFRequestAccessActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                intent.putExtra(SAFRequestAccessActivity.SAFREQUESTMESSAGE, message);
                                // The key string ends with a space and matches the literal
                                // decryptFile checks in its results.
                                intent.putExtra(SAFRequestAccessActivity.SAFREQUESTKEY, requestKeyBundle.getString("request key id "));
                                backgroundActivity(intent, "Secured file");
                            } else {
                                toastMessage = getContext().getString(R.string.key_not_available);
                                postHandler.post(postResults);
                                closePFD(globalWriteEnd);
                            }
                        }
                    } else {
                        // The file is read back from the request parameters rather than the
                        // captured argument.
                        CloudFile cloudFile = (CloudFile) request.getParcelable("param file");
                        downloadLoad(cloudFile, comment, globalWriteEnd);
                    }
                }

                @Override
                public void onRequestConnectionError(Request request, int statusCode) {
                    closePFD(globalWriteEnd);
                }

                @Override
                public void onRequestDataError(Request request) {
                    try {
                        // The data-error path tries to name the file's owner in the toast; any
                        // exception there is caught so the pipe is still closed below.
                        String name = AccountUtil.getFilesOwnerFriendlyName(request.getString("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_FILE"));
                        toastMessage = getContext().getString(R.string.key_owner_fmt, name);
                        postHandler.post(postResults);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    closePFD(globalWriteEnd);
                }

                @Override
                public void onRequestCustomError(Request request, Bundle resultData) {
                    closePFD(globalWriteEnd);
                }
            };
            NccApplication.getRequestManager().execute(getKeyRequest, listener);
        } else {
            // Owners, and files that are not PRIVATE_SHARED, rely on keys already held in local
            // key storage.
            boolean keyFound = KeyStorage.getInstance().findValidKeys(recoveryKeys, targetID);
            if (keyFound) {
                downloadLoad(cloudFile, comment, globalWriteEnd);
            } else {
                IdentityService identityService = IdentityService.from(getContext());
                String identityID = FolderPolicy.ownerIdentityIdFromComment(comment);
                Identity ownerIdentity = identityService.getIdentityByID(identityID);
                // A disabled owner identity gets a message naming its recovery key label; other
                // cases get the generic no-key message.
                if (ownerIdentity != null && !ownerIdentity.isEnable()) {
                    Toast.makeText(getContext(),
                            getContext().getString(R.string.no_key_access_fmt, ownerIdentity.getRecoveryKeyLabel()),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.key_not_available),
                            Toast.LENGTH_LONG).show();
                }
                closePFD(globalWriteEnd);
            }
        }
    }

    /**
     * Offline files are read from their local copy, copied as is when there is no comment or
     * decrypted otherwise, and that copy is kept (`deleteFile` false). Online files are downloaded
     * in DECRYPT mode into the SAF open folder, then streamed or decrypted based on the comment
     * returned, and the temporary file is deleted after streaming.
     */
    private void downloadLoad(final CloudFile cloudFile, String comment, final ParcelFileDescriptor writeEnd) {
        if (cloudFile.isFolderOffline) {
            try {
                final File file = FileUtil.getOfflineFolderFile(cloudFile);
                String path = file.getAbsolutePath();
                if (TextUtils.isEmpty(comment)) {
                    readFile(path, writeEnd, false);
                } else {
                    decryptFile(cloudFile, path, writeEnd, null, false);
                }
            } catch (IOException e) {
                e.printStackTrace();
                closePFD(writeEnd);
            }
        } else {
            Request downRequest = CloudProviderRequestFactory.downloadFile(cloudFile, null, FileDownloadMode.DECRYPT);
            downRequest.put("DownloadFileOperation.PARAM_AUDIT", false);
            // `uploadFile` holds the expected download path so decryptFile can delete the
            // downloaded copy once decryption succeeds or fails.
            File file = FileUtil.getSafOpenFilePath(cloudFile.getName());
            final File uploadFile = file;
            downRequest.put("DownloadFileOperation.PARAM_LOCAL_FOLDER", file.getParent());
            RequestManager.RequestListener decListener = new RequestManager.RequestListener() {
                @Override
                public void onRequestFinished(Request request, Bundle resultData) {
                    // The comment returned by the download, not the one passed in, decides whether
                    // decryption is still needed.
                    String comment = resultData.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_COMMENT");
                    String path = resultData.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.PARAM_MESSENGER");
                    if (TextUtils.isEmpty(comment)) {
                        readFile(path, writeEnd, true);
                    } else {
                        decryptFile(cloudFile, path, writeEnd, uploadFile, true);
                    }
                }

                @Override
                public void onRequestConnectionError(Request request, int statusCode) {
                    closePFD(writeEnd);
                }

                @Override
                public void onRequestDataError(Request request) {
                    closePFD(writeEnd);
                }

                @Override
                public void onRequestCustomError(Request request, Bundle resultData) {
                    closePFD(writeEnd);
                }
            };
            NccApplication.getRequestManager().execute(downRequest, decListener);
        }
    }

    /**
     * A result with the key-request entry means no key is available: the user is told, the
     * downloaded copy is removed and the pipe is closed. Otherwise the decrypted file is streamed.
     * `uploadFile`, when non-null, is deleted on every outcome of this request.
     */
    private void decryptFile(CloudFile cloudFile, final String path, final ParcelFileDescriptor writeEnd, final File uploadFile, final boolean deleteFile) {
        Request decryptRequest = CloudProviderRequestFactory.decrypt(path, cloudFile, false);
        RequestManager.RequestListener decListener = new RequestManager.RequestListener() {
            @Override
            public void onRequestFinished(Request request, Bundle resultData) {
                if (resultData.containsKey("request key id ")) {
                    toastMessage = getContext().getString(R.string.request_key_file_fmt, resultData.getString("request friendly name"));
                    postHandler.post(postResults);
                    if (uploadFile != null) {
                        FileUtil.delete(uploadFile);
                    }
                    closePFD(writeEnd);
                } else {
                    // `deleteFile` decides whether the decrypted file is removed after streaming.
                    String decryptedPath = resultData.getString("local path to decrypt file");
                    if (uploadFile != null) {
                        FileUtil.delete(uploadFile);
                    }
                    readFile(decryptedPath, writeEnd, deleteFile);
                }
            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode) {
                if (uploadFile != null) {
                    FileUtil.delete(uploadFile);
                }
                closePFD(writeEnd);
            }

            @Override
            public void onRequestDataError(Request request) {
                if (uploadFile != null) {
                    FileUtil.delete(uploadFile);
                }
                closePFD(writeEnd);
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData) {
                if (uploadFile != null) {
                    FileUtil.delete(uploadFile);
                }
                closePFD(writeEnd);
            }
        };
        NccApplication.getRequestManager().execute(decryptRequest, decListener);
    }

    /**
     * Closes the descriptor at once when it is null, has no file descriptor, or the file is
     * missing. Otherwise a thread copies the file in 8 KB chunks into an AutoCloseOutputStream;
     * closing that stream gives the caller end of stream.
     */
    private void readFile(String path, final ParcelFileDescriptor writeEnd, final boolean deleteFile) {
        final File file = new File(path);
        if (writeEnd == null || writeEnd.getFileDescriptor() == null || !file.exists()) {
            closePFD(writeEnd);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileOutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(writeEnd);
                        FileInputStream is = new FileInputStream(file);
                        byte[] inbuf = new byte[8192];
                        int n;
                        while ((n = is.read(inbuf, 0, inbuf.length)) != -1) {
                            os.write(inbuf, 0, n);
                        }
                        is.close();
                        os.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block runs after success or failure, so the temporary file
                        // is removed and the busy flag released either way.
                        if (deleteFile) {
                            FileUtil.delete(file);
                        }
                        handlingFile = false;
                    }
                }
            }).start();
        }
    }

    /**
     * Uploads a pending document whose bytes were written to its temporary file. The parent ID may
     * be composite; its row part selects the parent in the database. An offline parent is refused;
     * otherwise a background thread asks the provider whether the name already exists and the
     * upload starts on the main looper when it does not. Without a database row, the parent is
     * fetched from the provider by file ID.
     */
    public void prepareNewFileForUpload(final DocumentObj docObj) {
        String fileID = null;
        if (docObj.parentID.contains("___")) {
            String[] split = docObj.parentID.split("___");
            // The split overwrites `docObj.parentID` with the row part, and that value is saved
            // with the list the next time saveFiles runs.
            docObj.parentID = split[0];
            fileID = split[1];
        }
        final File file = FileUtil.getSafOpenFilePath(docObj.displayName);
        CloudFile cloudFile;
        if (activeProvider == null) {
            cloudFile = new CloudFile(file);
        } else {
            // The active provider builds the provider-specific CloudFile from the temporary file;
            // without one a plain CloudFile is created.
            cloudFile = activeProvider.getCloudFileFromFile(file);
        }
        cloudFile.setName(docObj.displayName);
        cloudFile.setProviderType(docObj.providerType);
        cloudFile.setAccountId(docObj.providerID);
        cloudFile.setNCryptedBox(false);
        Cursor c;
        CloudFile parentFolder = null;
        c = db.query("cloudStorage", NccContent.CloudStorage.PROJECTION,
                NccContent.CloudStorage.Columns.ID.getName() + "=?", new String[]{docObj.parentID}, null, null, null);
        c.moveToFirst();
        if (c.getCount() > 0) {
            if (activeProvider == null) {
                parentFolder = new CloudFile(c);
            } else {
                parentFolder = activeProvider.getCloudFileFromCursor(c);
            }
        }
        c.close();
        final CloudFile finalCloudFile = cloudFile;
        // A parent found locally is handled here; otherwise the provider is asked below.
        if (parentFolder != null) {
            if (parentFolder.isFolderOffline) {
                FileUtil.delete(file);
                handlingFile = false;
                cancelNotification(91);
                toastMessage = "You can not save a file in this folder!";
                postHandler.post(postResults);
            } else {
                // check on the server that no file with this name exists yet
                final CloudFile finalParentFolder = parentFolder;
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(finalParentFolder);
                        // The name lookup is a provider call, so it runs off the main thread; a
                        // null result means no file with this name exists yet.
                        String correctFileID = cloudProvider.getFileIDByName(finalParentFolder, docObj.displayName, null);
                        if (correctFileID == null) {
                            Handler uiHandler = new Handler(Looper.getMainLooper());
                            // The upload is started back on the main looper once the check passes.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finalCloudFile.setParentId(finalParentFolder.getId());
                                    finalParentFolder.parsePolicy(getContext());
                                    finalCloudFile.setProperties(finalParentFolder.getProperties());
                                    startUploadingFile(finalCloudFile, finalParentFolder, file, true, docObj);
                                }
                            });
                        } else {
                            handlingFile = false;
                            cancelNotification(91);
                            toastMessage = "A file with that name already exists";
                            postHandler.post(postResults);
                        }
                    }
                }).start();
            }
        } else {
            // `fileID` is the file part of the composite parent ID; it stays null when the parent
            // ID had no "___".
            final String finalFileID = fileID;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CloudProvider cp = CloudProviderFactory.getCloudProvider(docObj.providerType, docObj.providerID);
                        if (cp != null) {
                            CloudFile cloudFile = cp.getFile(finalFileID);
                            if (cloudFile != null) {
                                if (cloudFile.isFolderOffline) {
                                    handlingFile = false;
                                    FileUtil.delete(file);
                                    cancelNotification(91);
                                    toastMessage = "You can not save a file in this folder!";
                                    postHandler.post(postResults);
                                } else {
                                    finalCloudFile.setParentId(cloudFile.getId());
                                    cloudFile.parsePolicy(getContext());
                                    finalCloudFile.setProperties(cloudFile.getProperties());
                                    startUploadingFile(finalCloudFile, cloudFile, file, true, docObj);
                                }
                            } else {
                                handlingFile = false;
                                toastMessage = "We could not save the file";
                                postHandler.post(postResults);
                            }
                        } else {
                            handlingFile = false;
                            toastMessage = "We could not save the file";
                            postHandler.post(postResults);
                        }
                    } catch (CloudStorageException e) {
                        // Provider errors release the busy flag without a toast.
                        handlingFile = false;
                        e.printStackTrace();
                    } catch (ConnectionException e) {
                        handlingFile = false;
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Uploads `filePath` into `parentFolder`. The parent's cached children are cleared first, and
     * `workingFile` tracks the upload so the cancel broadcast can mark it. On success the database
     * row, offline or favourite copies and the recent list are updated, then the new revision is
     * fetched and the temporary files are deleted. `newFile` decides whether the row ID is kept
     * and whether `docObj` gets the new composite ID.
     */
    private void startUploadingFile(final CloudFile cloudFile, final CloudFile parentFolder, final File filePath, final boolean newFile, final DocumentObj docObj) {
        if (parentFolder != null && parentFolder.getChildren() != null && parentFolder.getChildren().size() > 0) {
            parentFolder.getChildren().clear();
        }
        workingFile = cloudFile;
        CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(cloudFile);
        // Generic share providers need a ShareFile copy with the same IDs and properties, which
        // then becomes `workingFile`.
        if (cloudProvider instanceof GenericShareCloudProvider) {
            ShareFile shareFile = (ShareFile) cloudProvider.getCloudFileFromFile(cloudFile.getFile());
            shareFile.setFileId(cloudFile.getFileId());
            shareFile.setName(cloudFile.getName());
            shareFile.setProperties(cloudFile.getProperties());
            shareFile.setId(cloudFile.getId());
            shareFile.setSize(cloudFile.getSize());
            shareFile.setParentId(cloudFile.getParentId());
            shareFile.setAccountId(cloudFile.getAccountId());
            shareFile.setProviderType(cloudProvider.getCloudProviderType().name());
            workingFile = shareFile;
        }
        workingFile.startUploadingFile(getContext(), parentFolder, filePath, null, new CloudFile.CloudFileRequestListener() {
            @Override
            public void onRequestFinished(Request request, Bundle resultData, String errorMessage, int upIdx) {
                // The busy flag is released as soon as the upload answers, before the database
                // work that follows.
                CloudFile uploadFile = resultData.getParcelable("uploaded file");
                handlingFile = false;
                if (uploadFile != null) {
                    toastMessage = "File is uploaded";
                    postHandler.post(postResults);
                }
                cancelNotification(91);
                final String localFilePath = resultData.getString("local path");
                if (uploadFile != null && workingFile != null) {
                    // An existing file keeps its local row ID; a new file keeps the one the upload
                    // result carries.
                    if (!newFile) {
                        uploadFile.setId(workingFile.getId());
                    }
                    uploadFile.setLocalRevision(workingFile.getLocalRevision());
                    uploadFile.offlineFilePath = workingFile.offlineFilePath;
                    uploadFile.setParentId(workingFile.getParentId());
                    uploadFile.setProviderType(workingFile.getProviderType());
                    // delete first the old file
                    CloudFileService.from(getContext()).deleteByID(cloudFile);
                    // The parent is set again from the original file after the copies from
                    // `workingFile` above.
                    uploadFile.setParentId(cloudFile.getParentId());
                    // replace saved files with uploaded files
                    CloudFileService.from(getContext()).save(uploadFile);
                    // A file kept offline as a favourite gets its stored copy replaced with the
                    // uploaded bytes, and its favourite entry follows the new file ID when the
                    // upload changed it.
                    if (CommonUtil.isOffline(cloudFile.offlineFilePath)) {
                        // the uploaded file got a new file id
                        if (!cloudFile.getFileId().equals(uploadFile.getFileId())) {
                            CloudFileService.from(getContext()).updateFavoriteByFileID(uploadFile.getFileId(), cloudFile.getFileId());
                        }
                        File favFilePath = new File(cloudFile.offlineFilePath);
                        favFilePath.delete();
                        FileUtil.copyFile(new File(localFilePath), favFilePath);
                    } else if (cloudFile.isFolderOffline) {
                        // save in the offline folder
                        try {
                            File favFilePath = FileUtil.getOfflineFolderFile(cloudFile);
                            favFilePath.delete();
                            FileUtil.copyFile(new File(localFilePath), favFilePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The recent list drops the old entry and adds the uploaded file.
                    if (cloudFile != null && cloudFile.getFileId() != null) {
                        CloudFileService.from(getContext()).deleteFromRecent(workingFile);
                    }
                    if (uploadFile != null) {
                        CloudFileService.from(getContext()).addToRecent(uploadFile);
                    }
                    // When the file ID changed and the old file was a favourite, the mark moves to
                    // the new ID and the row is saved again with it.
                    if (cloudFile.getFileId() != null && !cloudFile.getFileId().equals(uploadFile.getFileId())) {
                        if (CommonUtil.isFavourite(workingFile.isFavouriteFile)) {
                            CloudFileService.from(getContext()).deleteFromFavourite(workingFile);
                            uploadFile.isFavouriteFile = uploadFile.getFileId();
                            CloudFileService.from(getContext()).save(uploadFile);
                            CloudFileService.from(getContext()).addToFavourite(uploadFile);
                        }
                    }
                    // required to update the file hash
                    Request refUpload = CloudProviderRequestFactory.refreshFileRevision(uploadFile);
                    RequestManager.RequestListener messageRequest = new RequestManager.RequestListener() {
                        @Override
                        public void onRequestFinished(Request request, Bundle resultData) {
                            // The revision returned becomes the stored hash, and the properties
                            // come from `workingFile`, which is still set while this callback
                            // runs.
                            String revInCloud = resultData.getString("GetRevisionOperation/result revision");
                            CloudFile revFile = resultData.getParcelable("GetRevisionOperation/result file");
                            revFile.setHash(revInCloud);
                            revFile.setProperties(workingFile.getProperties());
                            // Existing files update their row. New files insert a row, and the
                            // pending document records "rowId___fileId" so openDocument redirects
                            // later opens of it to the cloud row; saveFiles persists that change.
                            if (!newFile) {
                                CloudFileService.from(getContext()).updateByID(revFile);
                            } else {
                                CloudFileService.from(getContext()).save(revFile);
                                if (docObj != null) {
                                    docObj.fileID = revFile.getId() + "___" + revFile.getFileId();
                                    saveFiles();
                                }
                            }
                            // The upload's local path and the temporary source are removed once
                            // the revision is stored.
                            if (localFilePath != null) {
                                new File(localFilePath).delete();
                            }
                            FileUtil.delete(filePath);
                            workingFile = null;
                        }

                        @Override
                        public void onRequestConnectionError(Request request, int statusCode) {
                            workingFile = null;
                            FileUtil.delete(filePath);
                        }

                        @Override
                        public void onRequestDataError(Request request) {
                            workingFile = null;
                            FileUtil.delete(filePath);
                        }

                        @Override
                        public void onRequestCustomError(Request request, Bundle resultData) {
                            workingFile = null;
                            FileUtil.delete(filePath);
                        }
                    };
                    NccApplication.getRequestManager().execute(refUpload, messageRequest);
                } else {
                    workingFile = null;
                    FileUtil.delete(filePath);
                }
            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode, String errorMessage, int upIdx) {
                handlingFile = false;
                toastMessage = errorMessage;
                postHandler.post(postResults);
                cancelNotification(91);
                workingFile = null;
                FileUtil.delete(filePath);
                String mLocalPath = request.getString("local path");
                if (mLocalPath != null) {
                    FileUtil.delete(new File(mLocalPath));
                }
            }

            @Override
            public void onRequestDataError(Request request, String errorMessage, int upIdx) {
                handlingFile = false;
                toastMessage = errorMessage;
                postHandler.post(postResults);
                cancelNotification(91);
                workingFile = null;
                FileUtil.delete(filePath);
                String mLocalPath = request.getString("local path");
                if (mLocalPath != null) {
                    FileUtil.delete(new File(mLocalPath));
                }
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData, String errorMessage, int upIdx) {
                handlingFile = false;
                toastMessage = errorMessage;
                postHandler.post(postResults);
                cancelNotification(91);
                workingFile = null;
                FileUtil.delete(filePath);
                String mLocalPath = request.getString("local path");
                if (mLocalPath != null) {
                    FileUtil.delete(new File(mLocalPath));
                }
            }
        });
    }

    /**
     * Releases the busy flag and closes the descriptor, which a reader on the other end of a pipe
     * sees as end of stream; null is accepted so callers may pass `globalWriteEnd` without
     * checking it.
     */
    private void closePFD(ParcelFileDescriptor pfd) {
        handlingFile = false;
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Last document answered with the PIN placeholder; mPinReceiver notifies its children URI
     * after a valid PIN.
     */
    private String qDocID = null;
    /**
     * Shared by the full-screen prompts and the upload notification.
     */
    private String channelID = "e-share.document.channel";
    /**
     * One slot filled by worker threads and callbacks and shown by postResults; a second message
     * written before the post runs replaces the first.
     */
    private String toastMessage = null;

    /**
     * Bound to the looper of the thread that constructs the provider, so toasts from postResults
     * run there instead of on worker threads.
     */
    Handler postHandler = new Handler();
    Runnable postResults = new Runnable() {
        @Override
        public void run() {
            // A null message shows nothing.
            if (toastMessage != null) {
                Toast.makeText(getContext(), toastMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Initializes storage, loads keys when the secure map is empty, configures providers and opens
     * the database. PIN state starts unvalidated, the pending-document list is loaded in the
     * background, mPinReceiver is registered and saved top-sensitivity credentials are restored
     * for 40 s.
     */
    @Override
    public boolean onCreate() {
        FileUtil.initialize(getContext());
        LocalStorage.init(getContext());
        // Key storage and the secure map are loaded only when the secure map has no entries yet.
        if (LocalStorage.getInstance() != null && LocalStorage.getInstance().getSecureMapLength() == 0) {
            KeyStorage.init(getContext());
            KeyStorage.getInstance().load(getContext());
            LocalStorage.getInstance().loadSecure();
        }
        CloudProviderFactory.setConfig(getContext());
        if (db == null || !db.isOpen()) {
            // DatabaseHelper opens "NccProvider.db", the database that holds the "cloudStorage"
            // table read throughout this class.
            DatabaseHelper helper = new DatabaseHelper(getContext(), "NccProvider.db");
            db = helper.getWritableDatabase();
        }
        // A new process starts with no validated PIN, whatever happened before.
        isPinActivated = false;
        isPinEnabled = false;
        if (LocalStorage.getInstance() != null) {
            isPinActivated = LocalStorage.getInstance().isPinEnabled();
        }
        activeProvider = null;
        countChild = new HashMap<>();
        files = new ArrayList<>();
        // The list is read on a background thread; until it finishes, or if reading fails, `files`
        // stays the empty list created above.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File f = FileUtil.getFilePath(FileName, null, false);
                if (f.exists()) {
                    try {
                        FileInputStream fin = new FileInputStream(f);
                        ObjectInputStream os = new ObjectInputStream(fin);
                        files = (ArrayList<DocumentObj>) os.readObject();
                        os.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        // Local broadcasts: PIN validation, upload cancel and the outcome of top-sensitivity
        // authentication.
        IntentFilter filter = new IntentFilter();
        filter.addAction("provider_valid_pin");
        filter.addAction("provider_cancel_upload");
        filter.addAction("auth_fail");
        filter.addAction("auth_success");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mPinReceiver, filter);
        try {
            // Credentials given before a restart are restored from the JSON string and kept for 40
            // s.
            String oldFiles = LocalStorage.getInstance().getTopSensitiveFileIDs();
            if (oldFiles.length() > 0) {
                credentialsTopSensitiveFiles = new JSONArray(oldFiles);
            } else {
                credentialsTopSensitiveFiles = new JSONArray();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (credentialsTopSensitiveFiles.length() > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    credentialsTopSensitiveFiles = new JSONArray();
                    LocalStorage.getInstance().setTopSensitiveFileIDs("");
                }
            }, 40000);
        }
        return true;
    }

    /**
     * Milliseconds a validated PIN stays valid after the last successful checkPinStatus.
     */
    private int pinTimeout = 30000;
    /**
     * Receives the results of the activities this provider opens and continues or ends the waiting
     * flows.
     */
    public BroadcastReceiver mPinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("provider_valid_pin")) {
                // A valid PIN unlocks access, removes the prompt on API 28 and above, and notifies
                // the roots URI and the last placeholder document's children so the picker shows
                // real content.
                isPinEnabled = true;
                if (Build.VERSION.SDK_INT >= 28) {
                    cancelNotification(101);
                }
                getContext().getContentResolver().notifyChange(
                        DocumentsContract.buildRootsUri("com.vallavio.provider.NCCDocumentProvider"), null);
                if (qDocID != null) {
                    getContext().getContentResolver().notifyChange(
                            DocumentsContract.buildChildDocumentsUri("com.vallavio.provider.NCCDocumentProvider", qDocID), null, false);
                }
            } else if (intent.getAction().equals("provider_not_valid_pin")) {
                isPinEnabled = false;
            } else if (intent.getAction().equals("provider_cancel_upload")) {
                // A cancel clears the upload marker and flags the running upload as canceled; the
                // notification is removed when the intent carries an ID.
                whichDocumentIDIsUploaded = null;
                if (workingFile != null) {
                    workingFile.isUploadCanceled = true;
                }
                int notifyID = intent.getIntExtra(MonitorFileService.MFS_NOTIFY_ID, -1);
                if (notifyID != -1) {
                    cancelNotification(91);
                }
                // The cancel broadcast goes out once per upload, since the guard is reset just
                // before each upload starts.
                if (!tapOnlyOnceOnCancelButton) {
                    tapOnlyOnceOnCancelButton = true;
                    Intent cancelIntent = new Intent("COM.VALLAVIO.OPERATION.FILEPROCESS.CANCEL");
                    getContext().sendBroadcast(cancelIntent);
                }
            } else if (intent.getAction().equals("auth_success")) {
                if (Build.VERSION.SDK_INT >= 28) {
                    cancelNotification(101);
                }
                // Successful authentication records the file ID for 40 s, removes the prompt on
                // API 28 and above, and continues with checkKeys using the file and comment from
                // the intent.
                final CloudFile cloudFile = intent.getParcelableExtra("provider_file");
                final String comment = intent.getStringExtra("provider_comment");
                credentialsTopSensitiveFiles.put(cloudFile.getFileId());
                LocalStorage.getInstance().setTopSensitiveFileIDs(credentialsTopSensitiveFiles.toString());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        credentialsTopSensitiveFiles = new JSONArray();
                        LocalStorage.getInstance().setTopSensitiveFileIDs("");
                    }
                }, 40000);
                checkKeys(cloudFile, comment);
            } else if (intent.getAction().equals("auth_fail")) {
                if (Build.VERSION.SDK_INT >= 28) {
                    cancelNotification(91);
                }
                // Failed authentication releases the busy flag and closes the stored write end, so
                // the reader gets end of stream.
                handlingFile = false;
                if (globalWriteEnd != null) {
                    closePFD(globalWriteEnd);
                }
            }
        }
    };

    /**
     * Keeps the cancel broadcast to one per upload; reset to false before each upload starts.
     */
    private boolean tapOnlyOnceOnCancelButton = false;

    /**
     * Folders are created on the server while this call waits, checking once per second until the
     * request answers; the result is "rowId___fileId" or null. Other MIME types only register a
     * pending DocumentObj whose UUID is returned; its bytes arrive later through openDocument in
     * write mode.
     */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, final String displayName) throws FileNotFoundException {

        // a root's document id is its account id (queryRoots): it stands for the account's root folder row
        getWorkingProvider(parentDocumentId);
        // Example: a parent "acc1" equal to the active account, whose root folder row is 7 with
        // file ID "r", is rewritten to "7___r".
        CloudFile root = activeProvider == null || !activeProvider.getAccountId().equals(parentDocumentId) ? null
                : CloudFileService.from(getContext()).findFileByFileId(activeProvider.getRootFileId(), activeProvider);
        parentDocumentId = root == null ? parentDocumentId : root.getId() + "___" + root.getFileId();
        String guid;
        if (mimeType.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
            String docID = parentDocumentId;
            final String[] fileID = {""};
            if (parentDocumentId.contains("___")) {
                String[] split = parentDocumentId.split("___");
                docID = split[0];
                fileID[0] = split[1];
            }
            Cursor c;
            CloudFile currentFolder = null;
            c = db.query("cloudStorage", NccContent.CloudStorage.PROJECTION,
                    "_id=?", new String[]{docID}, null, null, null);
            c.moveToFirst();
            if (c.getCount() > 0) {
                if (activeProvider == null) {
                    currentFolder = new CloudFile(c);
                } else {
                    currentFolder = activeProvider.getCloudFileFromCursor(c);
                }
            }
            c.close();
            // An empty value is the "no answer yet" marker the wait loop checks; the listener
            // writes either the new composite ID or "NO".
            fileID[0] = "";
            if (currentFolder != null) {
                // The new folder is created under the current folder's file ID with the display
                // name as its name.
                Request request = CloudProviderRequestFactory.newFolder(currentFolder.getFileId(), displayName, currentFolder, false);
                RequestManager.RequestListener listener = new RequestManager.RequestListener() {

                    @Override
                    public void onRequestFinished(Request request, Bundle resultData) {
                        CloudFile folder = resultData.getParcelable("result folder");
                        fileID[0] = folder.getId() + "___" + folder.getFileId();
                    }

                    @Override
                    public void onRequestConnectionError(Request request, int statusCode) {
                        fileID[0] = "NO";
                    }

                    @Override
                    public void onRequestDataError(Request request) {
                        fileID[0] = "NO";
                    }

                    @Override
                    public void onRequestCustomError(Request request, Bundle resultData) {
                        fileID[0] = "NO";
                    }
                };
                NccApplication.getRequestManager().execute(request, listener);
                // wait until the folder request has answered
                while (fileID[0].length() == 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                if (fileID[0].equals("NO")) {
                    guid = null;
                } else {
                    guid = fileID[0];
                }
            } else {
                guid = null;
            }
        } else {
            // A random UUID becomes the pending document's ID; the parent ID is stored as
            // received, possibly composite, and prepareNewFileForUpload splits it later.
            guid = UUID.randomUUID().toString();
            DocumentObj docObj = new DocumentObj(getContext());
            docObj.docID = guid;
            docObj.displayName = displayName;
            docObj.parentID = parentDocumentId;
            docObj.mimeType = mimeType;
            if (activeProvider != null) {
                docObj.providerType = activeProvider.getCloudProviderType().name();
                docObj.providerID = activeProvider.getAccountId();
            } else {
                // Without an active provider the method returns null.
                guid = null;
            }
            files.add(docObj);
            // The list is written to disk on a background thread.
            saveFiles();
        }
        return guid;
    }

    /**
     * Posts or replaces notification 91 with a cancel action that broadcasts
     * "provider_cancel_upload" to SAFReceiver, carrying 91 as the notify ID. Channels are used
     * from API 26; older versions build without one.
     */
    private void createLocalNotification(String title, String message, CloudFile parentFolder) {
        Notification notification;
        checkNotificationManager();
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(channelID);
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT; //Set the importance level
                NotificationChannel mChannel = mNotificationManager.getNotificationChannel(channelID);
                if (mChannel == null) {
                    mChannel = new NotificationChannel(channelID, "Version View", importance);
                    mChannel.setDescription(message);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            } else {
                notificationChannel.setDescription(message);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(getContext(), channelID);
        } else {
            builder = new NotificationCompat.Builder(getContext());
        }
        builder.setSmallIcon(R.drawable.ic_notif_small)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(Notification.PRIORITY_DEFAULT);
        Intent validPinIntent = new Intent(getContext(), SAFReceiver.class);
        validPinIntent.setAction("provider_cancel_upload");
        validPinIntent.putExtra(MonitorFileService.MFS_NOTIFY_ID, 91);
        // Request code 579 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the cancel
        // action.
        PendingIntent i = PendingIntent.getBroadcast(getContext(), 579, validPinIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setAutoCancel(true).addAction(R.drawable.ic_notif_cancel, getContext().getString(R.string.cancel), i);
        notification = builder.build();
        mNotificationManager.notify(91, notification);
    }

    /**
     * Serializes the whole list on a new thread, deleting the old file first; failures are only
     * logged.
     */
    private void saveFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File f = FileUtil.getFilePath(FileName, null, false);
                if (f.exists()) {
                    f.delete();
                }
                try {
                    FileOutputStream fos = new FileOutputStream(f);
                    ObjectOutputStream os = new ObjectOutputStream(fos);
                    os.writeObject(files);
                    os.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * MatrixCursor whose extras can be filled after creation; SAF clients read EXTRA_INFO and
     * EXTRA_LOADING from getExtras, which returns null until putString has run once.
     */
    private static class ExtrasMatrixCursor extends MatrixCursor {
        private Bundle mExtras;

        public ExtrasMatrixCursor(String[] columnNames) {
            super(columnNames);
        }

        /**
         * Creates the bundle on first use, so later getExtras calls return the same bundle.
         */
        public void putString(String key, String value) {
            if (mExtras == null) {
                mExtras = new Bundle();
            }
            mExtras.putString(key, value);
        }

        @Override
        public Bundle getExtras() {
            return mExtras;
        }
    }

    private CloudFile workingFile = null;

    /**
     * Builds a year-month-day-time period from the last change to now in UTC and reports its
     * largest non-zero unit. Example: 1 month and 3 days gives the months string with 1. Less than
     * a minute, or a time in the future with negative fields, gives the just-now string.
     */
    private String prepareModifiedText(DateTime mLastModified) {
        String mLastModifiedText = "";
        Period period = new Period(mLastModified, DateTime.now(DateTimeZone.UTC), PeriodType.yearMonthDayTime());
        int years = period.getYears();
        int months = period.getMonths();
        int days = period.getDays();
        int hours = period.getHours();
        int minutes = period.getMinutes();
        Context ctx = getContext();
        if (years > 0) {
            mLastModifiedText = ctx.getResources().getQuantityString(R.plurals.years_ago, years, years);
        } else if (months > 0) {
            mLastModifiedText = ctx.getResources().getQuantityString(R.plurals.months_ago, months, months);
        } else if (days > 0) {
            mLastModifiedText = ctx.getResources().getQuantityString(R.plurals.days_ago, days, days);
        } else if (hours > 0) {
            mLastModifiedText = ctx.getResources().getQuantityString(R.plurals.hours_ago, hours, hours);
        } else if (minutes > 0) {
            mLastModifiedText = ctx.getResources().getQuantityString(R.plurals.minutes_ago, minutes, minutes);
        } else {
            mLastModifiedText = ctx.getString(R.string.just_now);
        }
        return mLastModifiedText;
    }

    /**
     * Each check runs in order and a later match overwrites an earlier one, because they test
     * substrings: "a.docx" matches ".doc" and then ".docx", ending as the docx type, and "b.xlsx"
     * ends as xlsx. A name matching none returns an empty string.
     */
    private String getMimetype(String fileName) {
        String mimeType = "";
        if (fileName.contains(".doc")) {
            mimeType = "application/msword";
        }
        if (fileName.contains(".dot")) {
            mimeType = "application/msword";
        }
        if (fileName.contains(".docx")) {
            mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        if (fileName.contains(".dotx")) {
            mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
        }
        if (fileName.contains(".docm")) {
            mimeType = "application/vnd.ms-word.document.macroEnabled.12";
        }
        if (fileName.contains(".dotm")) {
            mimeType = "application/vnd.ms-word.template.macroEnabled.12";
        }
        if (fileName.contains(".xls")) {
            mimeType = "application/vnd.ms-excel";
        }
        if (fileName.contains(".xlt")) {
            mimeType = "application/vnd.ms-excel";
        }
        if (fileName.contains(".xla")) {
            mimeType = "application/vnd.ms-excel";
        }
        if (fileName.contains(".xlsx")) {
            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        if (fileName.contains(".xltx")) {
            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
        }
        if (fileName.contains(".xlsm")) {
            mimeType = "application/vnd.ms-excel.sheet.macroEnabled.12";
        }
        if (fileName.contains(".xltm")) {
            mimeType = "application/vnd.ms-excel.template.macroEnabled.12";
        }
        if (fileName.contains(".xlam")) {
            mimeType = "application/vnd.ms-excel.addin.macroEnabled.12";
        }
        if (fileName.contains(".xlsb")) {
            mimeType = "application/vnd.ms-excel.sheet.binary.macroEnabled.12";
        }
        if (fileName.contains(".ppt")) {
            mimeType = "application/vnd.ms-powerpoint";
        }
        if (fileName.contains(".pot")) {
            mimeType = "application/vnd.ms-powerpoint";
        }
        if (fileName.contains(".pps")) {
            mimeType = "application/vnd.ms-powerpoint";
        }
        if (fileName.contains(".ppa")) {
            mimeType = "application/vnd.ms-powerpoint";
        }
        if (fileName.contains(".pptx")) {
            mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }
        if (fileName.contains(".potx")) {
            mimeType = "application/vnd.openxmlformats-officedocument.presentationml.template";
        }
        if (fileName.contains(".ppsx")) {
            mimeType = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
        }
        if (fileName.contains(".ppam")) {
            mimeType = "application/vnd.ms-powerpoint.addin.macroEnabled.12";
        }
        if (fileName.contains(".pptm")) {
            mimeType = "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
        }
        if (fileName.contains(".potm")) {
            mimeType = "application/vnd.ms-powerpoint.template.macroEnabled.12";
        }
        if (fileName.contains(".ppsm")) {
            mimeType = "application/vnd.ms-powerpoint.slideshow.macroEnabled.12";
        }
        if (fileName.contains(".pdf")) {
            mimeType = "application/pdf";
        }
        return mimeType;
    }
}
