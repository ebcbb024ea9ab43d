package com.vallavio.ui.activity;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.PublicDrawerArrowDrawable;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.vallavio.HandleOpenFile;
import com.vallavio.NccApplication;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.SearchCloudFile;
import com.vallavio.cloudprovider.googledrive.GoogleDriveCloudProvider;
import com.vallavio.cloudprovider.shared.ShareFile;
import com.vallavio.cloudprovider.shared.generic.GenericShareCloudProvider;
import com.vallavio.cloudprovider.shared.myshares.MySharesCloudProvider;
import com.vallavio.cloudprovider.shared.myshares.RecipientsCallback;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.CorporateCloudProviderRule;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationPolicy;
import com.vallavio.dao.OrganizationRule;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FileModel;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.cloudprovider.DownloadFileOperation;
import com.vallavio.operation.vallavio.DecryptOperation;
import com.vallavio.privacypolicy.OwnershipEngine;
import com.vallavio.privacypolicy.UserConfirmationManager;
import com.vallavio.privacypolicy.UserConfirmationPresenterDialogImpl;
import com.vallavio.provider.DatabaseHelper;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.CopyMultiItems.ConflictController;
import com.vallavio.service.CopyMultiItems.CopyController;
import com.vallavio.service.FileMonitorObj;
import com.vallavio.service.FolderPolicyService;
import com.vallavio.service.MonitorFileService;
import com.vallavio.service.MoveMultiItems.MoveController;
import com.vallavio.service.OfflineFolders.OFAvailabilityIntentService;
import com.vallavio.service.OfflineFolders.OFSetIntentService;
import com.vallavio.service.OfflineFolders.OFSyncIntentService;
import com.vallavio.service.OfflineFolders.OFUnSetIntentService;
import com.vallavio.service.ValidateService;
import com.vallavio.service.gcm.RegistrationIntentService;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.settings.SecureViewStatus;
import com.vallavio.ui.adapter.FavouriteFileListAdapter;
import com.vallavio.ui.adapter.FileListAdapter;
import com.vallavio.ui.adapter.LongPressFileListAdapter;
import com.vallavio.ui.adapter.NormalFileListAdapter;
import com.vallavio.ui.adapter.OfflineFileListAdapter;
import com.vallavio.ui.adapter.RecentFileListAdapter;
import com.vallavio.ui.adapter.SearchFileListAdapter;
import com.vallavio.ui.dialog.CheckBoxDialog;
import com.vallavio.ui.dialog.ContextMenuDialog;
import com.vallavio.ui.dialog.EditBoxDialog;
import com.vallavio.ui.dialog.EnterFolderNameDialog;
import com.vallavio.ui.dialog.FileCountProgressDialog;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.FolderOperationProgressDialog;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.MonitoredFilesDialog;
import com.vallavio.ui.dialog.NccAlertBuilder;
import com.vallavio.ui.dialog.PromptDialogFragment;
import com.vallavio.ui.dialog.ResolveConflictDialog;
import com.vallavio.ui.dialog.SearchProgressDialog;
import com.vallavio.ui.dialog.SelectIdentityDialog;
import com.vallavio.ui.dialog.SharedSubFoldersDialog;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.ui.export.PDFViewActivity;
import com.vallavio.ui.externalfiles.DecryptFileActivity;
import com.vallavio.ui.policysync.PolicySync;
import com.vallavio.ui.scanner.ScannerActivity;
import com.vallavio.ui.sidenavigation.NavigationDrawerFragment;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitchController;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListController;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListPresenter;
import com.vallavio.ui.targetselector.ChooseCopyDestinationActivity;
import com.vallavio.ui.targetselector.ChooseMoveDestinationActivity;
import com.vallavio.ui.targetselector.ChooseMultiItemsCopyDestinationActivity;
import com.vallavio.ui.targetselector.ChooseMultiItemsMoveDestinationActivity;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.Contacts;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;
import com.vallavio.R;

import de.greenrobot.event.EventBus;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Main file browser screen. It shows the active cloud provider's files, switches between online,
 * offline and favorite views, handles long-press selection, and reacts to local broadcasts from
 * background services.
 *
 * Main file browser screen. It builds the toolbar menu from the UI state, the working screen state
 * and connectivity, and routes menu actions to sorting, folder creation, uploads, scanning and
 * text creation.
 *
 * Lists the current screen's cloud files from a single cursor loader (id 1), picks the list
 * adapter that matches the screen state, and turns request errors into messages, dialogs or state
 * resets.
 *
 * Browses cloud folders online and offline, opens files according to share options and policies,
 * and handles back navigation.
 *
 * Main file browser screen. It handles the per-item actions (copy, rename, favourites, offline)
 * and builds the privacy-policy menus for folders and files.
 */
public class MainActivity extends HandleTrustedSharingActivity
        implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
        MainActivityComponent.MainActivityComponentProvider,FileProgressDialog.OnStopProcessListener{

    /**
     * UI states of the main screen. LOADING_FILES blocks switching to Favourites.
     * Which content the screen shows. NO_INTERNET_CONNECTION is left on back by returning to
     * VIEW_FILES.
     * These are the states passed to switchUIState. Unlinking always moves to NOT_LINK.
     */
    public enum UIState {
        NOT_LINK,
        LOADING_FILES,
        VIEW_FILES,
        VIEW_FILES_EMPTY_DIR,
        NO_INTERNET_CONNECTION,
        VIEW_FILES_OFFLINE
    }

    /**
     * The Desc variants reverse the direction of byName and byDate.
     */
    public enum SortingType{
        byCloudProvider, byName, byNameDesc, byDate, byDateDesc
    }

    public enum SyncState{
        Normal(0),
        Synced(1),
        Syncing(2),
        OutOfDate(3);
        private int value;
        SyncState(int value) {
            this.value = value;
        }

        /**
         * Values 3, 2 and 1 map to their states, and every other int (0, negative or above 3)
         * falls back to Normal. This keeps create(returnValue()) a round trip for all four states.
         */
        public static SyncState create(int value) {
            return (value == 3) ? OutOfDate : ((value == 2) ? Syncing : ((value == 1) ? Synced : Normal));
        }

        public int returnValue() {
            return value;
        }
    }

    /**
     * Receives a resolved local path on the main thread.
     */
    public interface ConvertUrlToPathListener {
        public void onFinish(String path);
    }

    public static class ProgressHandle extends Handler {
        SoftReference<HandleFileActivity> mainActivityRef;
        private HandleFileActivity handleFileActivity;

        public ProgressHandle(HandleFileActivity activity) {
            mainActivityRef = new SoftReference<>(activity);
            handleFileActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the soft reference has been cleared, every message is ignored.
            HandleFileActivity activity = mainActivityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 3: // download progress, shown as 2..42 %
                        // arg1 is a 0..100 percentage of the download step; for example, arg1 = 50
                        // gives 2 + 40 * 0.5 = 22.
                        float downloadProgressInPerc = (float) msg.arg1 / 100;
                        int overalProgress = (int) (2 + 40 * downloadProgressInPerc);
                        activity.setFileProgress(overalProgress);
                        break;
                    case 10: // upload progress, shown as 60..100 %
                        // Same scaling for the upload step: arg1 = 50 gives 60 + 40 * 0.5 = 80.
                        float uploadProgressInPerc = (float) msg.arg1 / 100;
                        overalProgress = (int) (60 + 40 * uploadProgressInPerc);
                        activity.setFileProgress(overalProgress);
                        break;
                    case 5:
                        activity.setFileProgress(msg.arg1);
                        break;
                    case 15:
                        // arg1 carries kilobytes. It is cast to long before multiplying so large
                        // totals don't overflow int: 3,000,000 KiB gives 3,072,000,000 bytes.
                        long bytes = (long) msg.arg1 * 1024;
                        int files = msg.arg2;
                        activity.setCountFilesProgress(bytes, files);
                        break;
                    case 19:
                        FolderOperationProgressDialog dlg;

                        // The replyTo messenger is kept so the activity can send messages back to
                        // the sender of this operation.
                        activity.folderServiceMessenger = msg.replyTo;
                        dlg = (FolderOperationProgressDialog) activity.getSupportFragmentManager().findFragmentByTag("FolderOperationProgressDialog");
                        // A dialog is created only when none with this tag is showing, so repeated
                        // start messages don't stack dialogs. No dialog appears if the path
                        // matches no stored file.
                        if (dlg == null) {
                            Bundle opBundle = msg.getData();
                            String path = opBundle.getString("param path");
                            CloudFile file = CloudFileService.from(activity).findFileByFileId(path);
                            if (file != null) {
                                // msg.arg1 is used here as a string resource id for the dialog
                                // title.
                                dlg = FolderOperationProgressDialog.newInstance(2, activity.getString(msg.arg1), file.getFriendlyName(), opBundle);
                                dlg.show(handleFileActivity);
                            }
                        }
                        break;
                    case 20:
                        dlg = (FolderOperationProgressDialog) activity.getSupportFragmentManager().findFragmentByTag("FolderOperationProgressDialog");
                        L.d("FolderPolicyService", "progress " + (msg.arg1) + " dlg " + dlg);
                        // Progress that arrives while no dialog is showing is dropped.
                        if (dlg != null) {
                            dlg.setProgress(msg.arg1);
                        }
                        break;
                    case 21:
                        Bundle bundle = msg.getData();
                        // Note the argument order: arg2 is passed first, then arg1.
                        activity.onFolderOperationFinished(msg.arg2, msg.arg1, bundle);
                        break;
                }
            }
        }
    }

    private static final String TAG = MainActivity.class.getSimpleName();
    @InjectView(android.R.id.list)
    StickyListHeadersListView mListView;
    @InjectView(R.id.search_layout)
    LinearLayout mSearchLayout;
    @InjectView(R.id.message_box)
    TextView mMessageTextView;

    @InjectView(R.id.offline_file_swipe_refresh_layout)
    SwipeRefreshLayout swipeRefresh;

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.cloud_btn)
    Button mCloudBtn;

    @InjectView(R.id.local_btn)
    Button mLocalBtn;


    @InjectView(R.id.no_storage_access)
    View mNoStorageAccess;
    @InjectView(R.id.empty_favorite_view)
    View mEmptyFavoriteFilesView;
    @InjectView(R.id.empty_offline_folder_view)
    View mEmptyOfflineFolderView;


    @InjectView(R.id.no_internet_banner)
    View mNoInternetBanner;
    @InjectView(R.id.folder_no_internet_container)
    View mFolderNoInternetContainer;

    @InjectView(R.id.no_internet_connection_container)
    View mNoIternetConnectionContainer;

    EventBus bus;
    OwnershipEngine ownershipEngine;
    UserConfirmationManager userConfirmationManager;
    private MainActivityComponent injector;

    private boolean activityIsRunning;

    /**
     * Stays null until a state is set, and prepareMenuEntries does nothing while it is null.
     */
    private UIState mCurrentUIState; // indicate current UI state
    private FileListAdapter mFileListAdapter;
    private SortingType sortingType;

    private PublicDrawerArrowDrawable navigationIcon;
    private NavigationDrawerFragment navigationDrawerFragment;
    private FolderPolicy mParentPolicy = null;

    /**
     * When null, the sharedLocked checks are skipped and only the stored current file's share
     * options decide.
     */
    private CloudFile mParentFolder = null;

    private boolean tapOnceOnOverflow = false;

    private int globalNotifyID = 0;
    /**
     * These flags limit each permission request to once per activity instance, although onResume
     * checks every time.
     */
    private boolean askForPermissionToWriteOnlyOnce = false;
    private boolean askForPermissionToContactsOnlyOnce = false;

    /**
     * Upload queue. Index 0 is the file currently being prepared or sent.
     */
    private ArrayList<CloudFile> selectedLocalFilesToUpload = new ArrayList<>();
    /**
     * Copy of the file in progress, kept for retries after it has been removed from the queue.
     * A non-null value marks an upload in progress. Upload-completion results use it to decide
     * whether to reconcile old and new file records.
     */
    private CloudFile currentLocalFileUploading = null;
    private CloudFile selectedLocalFileToFolder = null;
    private FolderPolicy selectedLocalFileToTargetPolicy = null;
    private FolderPolicy selectedLocalFileToOriginalTargetPolicy = null;

    private SearchView searchView = null;
    /**
     * Set only when the user confirms a photo name, before the camera is launched.
     */
    private File photoFileExport = null;

    /**
     * Created on the thread that builds the activity, so the runnable runs on the main thread.
     */
    private Handler uploadFilesHandler = new Handler();

    /**
     * Each run starts at most the first queued file, and only when no upload is in progress.
     * This is posted about 2 s after onResume and removed in onPause. It is skipped while an
     * upload is still in progress, so two uploads never overlap.
     */
    private Runnable uploadFilesRunnable = new Runnable() {
        @Override
        public void run() {
            // Starts the queue only when no preparation is running. Repeated posts therefore never
            // start two uploads at once.
            if (localFileIsBeingUploaded == false)
                uploadFirstLocalFile();
        }
    };

    /**
     * This is the pending queue for multi-item deletion. Index 0 is always the item whose deletion
     * is in flight.
     */
    private ArrayList<CloudFile> selectedFiles = new ArrayList<>();
    private boolean longPressOnList = false;

    private boolean fileIsModified = false;

    private CloudFile selectedRecentFile = null;

    /**
     * Saved list scroll state, restored after the next finished load and then cleared so it
     * applies only once.
     */
    private Parcelable listState = null;

    private String oldTitle = null;
    private boolean allItemsAreSelected = false;

    private boolean searchingFilesLocal = true;

    /**
     * An empty string means no cloud filter is active. The sort handlers compare its length with
     * 0, so it must not be null.
     */
    private String cloudSearchFilter = "";
    /**
     * A location and file id to return to on back. Both are cleared once used.
     */
    private String previousLocation = null;
    private String previousFileID = null;
    private Handler cloudSearchHandler = new Handler();
    private Runnable cloudSearchRunnable = new Runnable() {
        @Override
        public void run() {
            cloudSearch();
        }
    };

    /**
     * Maps a folder's row id (cast to int) to the first visible list position to restore when that
     * folder is shown again; entries are removed once applied.
     * Maps a folder's local row id to the first visible list row last seen in that folder.
     */
    private SparseArray<Integer> mFirstRows;

    private MenuItem searchMenuItem;
    private Handler timedOutHandler;
    private Runnable timedOutRunable;


    private BroadcastReceiver mTrustedShareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("TRUSTED_SHARE_TYPE");
            String action = intent.getStringExtra("TRUSTED_SHARE_ACTION");
            String status = intent.getStringExtra("TRUSTED_SHARE_STATUS");

            // This only reacts to broadcasts whose type equals the current provider's type title.
            // Any action other than start stops the spinner, and only a success status reloads
            // from the database.
            if(mCloudProvider!=null) {
                if (mCloudProvider.getCloudProviderType().getTitle().equals(type)) {
                    if (action.equals("TRUSTED_SHARE_ACTION_START")) {
                        swipeRefresh.setRefreshing(true);
                    } else {
                        swipeRefresh.setRefreshing(false);
                        if (status.equals("TRUSTED_SHARE_STATUS_SUCCESS"))
                            refreshFromDB();
                    }
                }
            }
        }
    };
    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRefresh();
        }
    };
    private BroadcastReceiver mRefreshFromDBReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFromDB();
        }
    };
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as online, which hides the banner.
            boolean status = intent.getBooleanExtra("NETWORK_STATUS", true);
            setNoInetBannerVisibility(status ? View.GONE : View.VISIBLE);
            updateFileListBasedOnNetworkStatus(status);
        }
    };
    private BroadcastReceiver mProviderIsRenamed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String accountID= intent.getStringExtra("REQUEST_PARAM_PROVIDER_ID");
            if(mCloudProvider!=null) {
                // Only a rename of the account currently shown matters. The new display name is
                // copied from the first matching provider in the factory's list.
                if (mCloudProvider.getAccountId().equals(accountID)) {
                    String providerType = mCloudProvider.getCloudProviderType().name();
                    for(CloudProvider provider: CloudProviderFactory.getMyCloudProviders()){
                        if(provider.isItSameProvider(providerType,accountID)){
                            mCloudProvider.setDisplayName(provider.getDisplayName());
                            break;
                        }
                    }
                    // The title shows the provider name only at the root location "/". In a
                    // subfolder the title is left alone.
                    if(getLocalStorage().getCurrentLocation().equals("/"))
                        setTitle(mCloudProvider.getDisplayName());
                }
            }
        }
    };

    private BroadcastReceiver mAssociateAccountSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalStorage ls = LocalStorage.getInstance();
            // The prompt is on unless the stored flag was turned off.
            boolean showPrompt =ls.getBool("ACTION_SHOW_PROMPT_TO_ASSOCIATE_ACCOUNT", true);
            if(showPrompt) {
                CloudFile folder = intent.getParcelableExtra("param file");

                DialogFragment f = (DialogFragment) getSupportFragmentManager().findFragmentByTag("ACTION_ASSOCIATE_ACCOUNT_SYNC_FOLDER_TAG");
                // The tag lookup stops a second associate-account dialog while one is already
                // attached.
                if (folder != null && f == null) {
                    dismissProgressBar();
                    preSendRequestToCheckToken(folder, "action_view_sync_offline_folder", intent.getStringExtra("reason_offline_folder"));
                }
            }
        }
    };


    private BroadcastReceiver mRemoveShortcutOfflineFile = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CloudFile file= intent.getParcelableExtra("param file");

            // Broadcasts without a file are ignored.
            if(file!=null) {
                onShortcutAction(file,false);
            }
        }
    };

    private BroadcastReceiver mRefreshFromOfflineFolderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list is reloaded from the database before the offline toggles below run, whether
            // or not the intent carries a folder.
            refreshFromDB();

            CloudFile requestFile = intent.getParcelableExtra("availservice_parent_folderobj");
            if(requestFile!=null){
                Cursor cursor;
                DatabaseHelper databaseHelper = new DatabaseHelper(MainActivity.this, "NccProvider.db");
                SQLiteDatabase db = databaseHelper.getWritableDatabase();

                // The same id is bound to both placeholders, so this matches the requested folder
                // itself or its direct children. It only picks offline directories that do not
                // contain offline files. The distinct flag drops duplicate rows.
                cursor = db.query(true,
                        "cloudStorage",
                        NccContent.CloudStorage.PROJECTION,
                        "( " + NccContent.CloudStorage.Columns.PARENT_ID.getName() + "=? or "+ NccContent.CloudStorage.Columns.ID.getName() + "=? ) and "
                                + NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName() + "=1 and "
                                + NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getName() + "=0 and "
                                + NccContent.CloudStorage.Columns.IS_DIRECTORY.getName() + "=1",
                        new String[]{String.valueOf(requestFile.getId()),String.valueOf(requestFile.getId())}, null, null, null, null);

                if (cursor != null) {
                    CloudFile child;
                    if (cursor.moveToFirst()) {
                        do {
                            child = new CloudFile(cursor);
                            if (child.isFolderOffline) {//folder itself is made offline
                                initiateProcessToToggleFolderOffline(child);
                            } else {//otherwise toggle its parent folder
                                CloudFile offlineFolder = child.getParent(MainActivity.this);
                                initiateProcessToToggleFolderOffline(offlineFolder);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                // This is the mirror of the query above: directories under or equal to the
                // requested folder that contain offline files but are not themselves marked
                // offline.
                cursor = db.query(true,
                        "cloudStorage",
                        NccContent.CloudStorage.PROJECTION,
                        "( " + NccContent.CloudStorage.Columns.PARENT_ID.getName() + "=? or "+ NccContent.CloudStorage.Columns.ID.getName() + "=? ) and "
                                + NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName() + "=0 and "
                                + NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getName() + "=1 and "
                                + NccContent.CloudStorage.Columns.IS_DIRECTORY.getName() + "=1",
                        new String[]{String.valueOf(requestFile.getId()),String.valueOf(requestFile.getId())}, null, null, null, null);

                if (cursor != null) {
                    CloudFile child;
                    if (cursor.moveToFirst()) {
                        do {
                            child = new CloudFile(cursor);
                            if (child.containsOfflineFile) {//folder itself contains offline files
                                initiateProcessToToggleFolderOffline(child);
                            } else {//otherwise toggle its parent folder
                                CloudFile offlineFolder = child.getParent(MainActivity.this);
                                initiateProcessToToggleFolderOffline(offlineFolder);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                if(mCloudProvider!=null) {
                    // The third pass only runs when the refresh came from the provider's root
                    // folder.
                    if (requestFile.getFileId().equals(mCloudProvider.getRootFileId())) {
                        //start syncing offline folders under the root that are out of date
                        cursor = db.query(true,
                                "cloudStorage",
                                NccContent.CloudStorage.PROJECTION,
                                NccContent.CloudStorage.Columns.PARENT_ID.getName() + "=? and "
                                        + NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName() + "=1 and "
                                        + NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getName() + "=1 and "
                                        + NccContent.CloudStorage.Columns.IS_DIRECTORY.getName() + "=1",
                                new String[]{String.valueOf(requestFile.getId())}, null, null, null, null);

                        if (cursor != null) {
                            CloudFile folder;
                            if (cursor.moveToFirst()) {
                                do {
                                    folder = new CloudFile(cursor);
                                    // Only out-of-date folders with a non-empty subscribe id are
                                    // pushed to the sync service. Folders without one are skipped
                                    // silently.
                                    if (folder.fileSyncStatus == SyncState.OutOfDate && !TextUtils.isEmpty(folder.subscribeID)) {
                                        Intent outIntent = new Intent(MainActivity.this, OFSyncIntentService.class);
                                        outIntent.putExtra("syncservice_push_subscribeID", folder.subscribeID);
                                        startServiceHandler(outIntent);
                                    }

                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                        }
                    }
                }
            }

        }
    };

    private BroadcastReceiver mUpdateSyncProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mListView!=null) {
                FileListAdapter ma = (FileListAdapter) mListView.getAdapter();
                ma.syncingFolderID = intent.getStringExtra("syncservice_folderid");
                // Missing progress extras default to 0, both for the current value and the
                // maximum.
                ma.progress = intent.getIntExtra("syncservice_progresscurrent", 0);
                ma.maxValue = intent.getIntExtra("syncservice_progressmax", 0);
                ma.folderIsBeingSynced();
            }
        }
    };

    private BroadcastReceiver mCheckTimedOutIdentity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkTimedOutIdentity();
        }
    };

    private BroadcastReceiver mMonitoFilesListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list from the broadcast replaces monitoringFiles before the dialog is shown.
            monitoringFiles = intent.getParcelableArrayListExtra(MonitorFileService.MFS_ACTION_FILES);
            showMonitoredFileDialog();
        }
    };

    private ArrayList<FileMonitorObj> monitoringFiles;

    SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves the SearchView's default submit handling in place.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            cloudSearchFilter = newText;
            // Local search filters on every keystroke. The text is stored first so the delayed
            // cloud search uses the latest value.
            if (searchingFilesLocal) {
                updateFilter(newText);
            } else {
                //wait for typing to pause before searching the cloud
                cloudSearchHandler.removeCallbacks(cloudSearchRunnable);
                // Each keystroke cancels the pending cloud search. The query only runs once typing
                // has been idle for 1100 ms.
                cloudSearchHandler.postDelayed(cloudSearchRunnable, 1100);
            }
            return false;
        }
    };

    /**
     * Returning false lets SearchView run its default close behaviour after the filter is cleared.
     */
    SearchView.OnCloseListener onCloseSearch = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            // A null filter clears local filtering when the search view closes.
            updateFilter(null);
            return false;
        }
    };

    private Handler mHandler = new Handler();



    private void updateFileListBasedOnNetworkStatus(boolean netStatus){
        activeScreen.netStatus = netStatus;
        refreshMenu();
        // The reload is skipped when no cloud providers are configured or the offline screen is
        // active. The menu is still refreshed.
        if(CloudProviderFactory.myCloudProvidersSize()!=0 && activeScreen.screenState != HandleFileActivity.WorkingScreenState.Offline) {
            getCurrentCloudFileUsingFileId(false, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == 1001) {
            // An empty result array means the request was interrupted. For this code nothing
            // happens in that case.
            if(grantResults.length>0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Contacts.getInstance(this);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.nccapp_denined_permission_sas_manage_to_contacts), Toast.LENGTH_LONG).show();
                }
            }
        }else if(requestCode==1002){
            if(grantResults.length>0) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(MainActivity.this, getString(R.string.nccapp_denined_permission_sas_manage_storage), Toast.LENGTH_LONG).show();
                    // After a storage denial, the contacts check waits 1600 ms. When the grant
                    // succeeds, or the result is empty, it runs at once.
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkContacts();//this will check permission to manage Contacts
                        }
                    },1600);
                } else {
                    checkContacts();//this will check permission to manage Contacts
                }
            }
            else{
                checkContacts();//this will check permission to manage Contacts
            }
            // This runs for every outcome of the storage request, granted, denied or empty.
            toggleExternalStorage();
        }else if(requestCode == 1011){
            if(grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPhotoFromAlbum();
                } else {
                    Toast.makeText(this, getString(R.string.nccapp_denined_permission_gallery), Toast.LENGTH_LONG).show();
                }
            }
        }else if(requestCode == 1013 ||
                requestCode == 1012){
            if(grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Both camera request codes share this path. A prepared photo file chooses the
                    // camera, and otherwise document scanning starts.
                    if (photoFileExport != null) {
                        useCamera();
                    } else {
                        checkScanDoc();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.nccapp_denined_permission_camera), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This is written on every save, whether or not a UI state exists.
        outState.putBoolean("keep_path", true);
        if(mCurrentUIState!=null)
            outState.putInt("KEY_UI_STATE",mCurrentUIState.ordinal());
        super.onSaveInstanceState(outState);
    }


    /**
     * The flag and timestamp are static, so the throttle is shared across activity instances. The
     * flag is cleared only when more than 10000 ms have passed since the last clearing. The
     * recorded time is the clearing time, not the time a dialog was shown.
     */
    private void showMonitoredFileDialog(){
        if (NccApplication.showMonitoredFileDialogOnce) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - NccApplication.monitorFileDialogDisplayedTime > 10000) { //allow the dialog again after 10 seconds
                NccApplication.showMonitoredFileDialogOnce = false;
                NccApplication.monitorFileDialogDisplayedTime = currentTime;
            }
        }
        // The flag is set before the checks below. If the intent chooser is showing, or a dialog
        // with this tag already exists, nothing is shown, but the throttle still starts.
        if (pause==false&&(!NccApplication.showMonitoredFileDialogOnce) && monitoringFiles.size() > 0) {
            NccApplication.showMonitoredFileDialogOnce = true;
            if (intentChooserDialog == null || !intentChooserDialog.isShowing()) {//if the intent sharing dialog has not shown
                MonitoredFilesDialog mfd = new MonitoredFilesDialog();
                mfd.setFilesList(monitoringFiles);
                // The tag check keeps a second copy from stacking on top of one that is already
                // attached.
                if (mfd.filesList.size() > 0 && getSupportFragmentManager().findFragmentByTag("MonitoredFilesDialog") == null) {
                    mfd.show(this);
                }
            }
        }
    }
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if(resultCode!= ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // 9000 is the request code for the Play Services resolution dialog. Any result
                // other than SUCCESS returns false, even when a dialog is offered.
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * From Android O on, starting a service from the background needs startForegroundService. The
     * started service then has to call startForeground within the platform's time limit, or the
     * system stops it.
     */
    private void startServiceHandler(Intent intent){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForegroundService(intent);
        }else {
            startService(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startServiceHandler(intent);
        }

        setupInjection();
        getLocalStorage().log();

        monitoringFiles = new ArrayList<FileMonitorObj>();


        LocalBroadcastManager.getInstance(this).registerReceiver(mMonitoFilesListReceiver, new IntentFilter(MonitorFileService.MFS_ACTION_LIST));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshReceiver, new IntentFilter(MonitorFileService.MFS_ACTION_REFRESH));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshFromDBReceiver, new IntentFilter("ACTION_REFRESH_FROMDB"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshFromOfflineFolderReceiver, new IntentFilter("ACTION_REFRESH_FROM_OFFLINE_FOLDERS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mAssociateAccountSyncReceiver, new IntentFilter("ACTION_ASSOCIATE_ACCOUNT_SYNC_FOLDER"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkReceiver, new IntentFilter("ACTION_NETWORK"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateSyncProgress, new IntentFilter("ACTION_UPDATE_FOLDER_SYNC"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mCheckTimedOutIdentity, new IntentFilter("ACTION_CHECK_IDENTITY_TIMEOUT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mTrustedShareReceiver, new IntentFilter("TRUSTED_SHARE_INTENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mProviderIsRenamed, new IntentFilter("ACTION_RENAME_PROVIDER"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRemoveShortcutOfflineFile, new IntentFilter("ACTION_REMOVE_SHORTCUT_OFFLINE_FILE"));

        //schedule time out check
        timedOutHandler = new Handler();
        timedOutRunable = new Runnable() {
            @Override
            public void run() {
                checkTimedOutIdentity();
            }
        };

        bus.register(this);
        getSupportLoaderManager();
        setupContent();
        bindViews();
        bindData();

        // With no provider, or one that fails to initialise, onCreate stops here. The path reset,
        // UI state and sorting below are then not set.
        if (mCloudProvider == null) {
            if (!initActiveCloudProvider()) {
                return;
            }
        }
        // The "first" flag shows the disabled-identity message once, then clears itself.
        if (getLocalStorage().getBool("first", false)) {
            showDisableIdentities();
            getLocalStorage().setBool("first", false);
        }
        if (!mCloudProvider.isLinked()) {
            L.d(TAG, "cloud provider is NOT isLinked");
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        } else {
            NccApplication.checkLogginTime(true, false, false);
            checkTimedOutIdentity();
            // The location resets to the provider root unless the saved state carries
            // keep_path=true.
            if (savedInstanceState == null || !savedInstanceState.containsKey("keep_path")
                    || !savedInstanceState.getBoolean("keep_path")) {
                getLocalStorage().setCurrentLocation("/");
                getLocalStorage().setCurrentFileId(mCloudProvider.getRootFileId());
            }

            // The state is set directly rather than through switchUIState, so no container
            // visibility changes here.
            mCurrentUIState = UIState.LOADING_FILES;

            refreshMenu();
            // The back arrow is shown only below the root folder.
            setBackVisible(!(mCloudProvider == null || isCurrentFolderRoot()));
            sortingType = SortingType.byCloudProvider;

            // Runs on every linked start: it clears the file cache and deletes the favorite
            // decrypt directory.
            FileUtil.clearCache();
            FileUtil.delete(FileUtil.getFavoriteDecryptDirectory());

        }
    }


    private void setupInjection() {
        injector = ApplicationGraphHolder.getInstance(this).getApplicationGraph()
                .plusDestinationSelector(new MainActivityModule(this));
        injector.inject(this);
    }

    /**
     * Reports identities that have timed out and schedules the next check. Until a login time
     * exists (loginTime is 0 or less), it asks for the login time again and retries every 10
     * seconds.
     */
    private void checkTimedOutIdentity() {
        if (NccApplication.loginTime > 0) {
            try {
                List<String> disIdentities = IdentityService.from(this).checkIdentityTimeOut();
                // Each name is reported only once, because a per-name flag is set in local
                // storage. Names already flagged add nothing, so the dialog can be skipped even
                // when the list is not empty.
                if (disIdentities.size() > 0) {
                    String identStr = getString(disIdentities.size() == 1 ? R.string.identity_activity : R.string.identities_activity);
                    StringBuilder builder = new StringBuilder();
                    for (String name : disIdentities) {
                        if (!getLocalStorage().getBool(name, false)) {
                            builder.append("\"").append(name).append("\",");
                            getLocalStorage().setBool(name, true);
                        }
                    }
                    // Drops the trailing comma. For names a and b, "\"a\",\"b\"," becomes
                    // "\"a\",\"b\"". An empty builder is left unchanged and produces no dialog.
                    if (builder.length() > 1) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    // Skipped while a MessageDialogFragment is showing, so dialogs do not stack.
                    // The names are still flagged as reported.
                    if (builder.length() > 0 && getSupportFragmentManager().findFragmentByTag("MessageDialogFragment") == null) {
                        showMessage(getString(R.string.ncc_title_notification), getString(R.string.ncc_main_view_disconnect, identStr, builder.toString()));
                    }
                }
                if (NccApplication.smallestTimeOut != 0) {
                    // Example: smallestTimeOut 600000 and loginTime T. At T+420000, timeOutIn is
                    // 180000, so the check runs again in 3 minutes. A timeout more than 5 minutes
                    // away, or already past, is not scheduled here.
                    long timeoutAt = NccApplication.smallestTimeOut + NccApplication.loginTime;
                    long timeOutIn = timeoutAt - System.currentTimeMillis();
                    // only schedule when the timeout falls within the next 5 minutes
                    if (timeOutIn < 300000 && timeOutIn > 0) {
                        // Removing first keeps at most one pending timeout check on this handler.
                        timedOutHandler.removeCallbacks(timedOutRunable);
                        timedOutHandler.postDelayed(timedOutRunable, timeOutIn);

                                            }
                }
            } catch (
                    IllegalAccessException e
                    ) {
                L.e(TAG, e);
                L.d(TAG, "Problem with identities. Unlink");
                // Unlink runs one second later instead of inside the current call.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        unlink();
                    }
                }, 1000);
            } }else {
            //no login time yet - checking again later
            NccApplication.checkLogginTime(true, false, false);
            // Same remove-then-post pattern, so repeated calls leave a single retry pending.
            timedOutHandler.removeCallbacks(timedOutRunable);
            timedOutHandler.postDelayed(timedOutRunable, 10000);
        }

    }

    /**
     * Returns true only when an active provider exists and is linked. If none is active, the first
     * entry from getMyCloudProviders becomes active.
     */
    private boolean initActiveCloudProvider() {
        switch (CloudProviderFactory.myCloudProvidersSize()) {
            case 0:
                return false;
            default:
                if (CloudProviderFactory.getActiveCloudProvider() == null) {
                    CloudProviderFactory.setActiveCloudProvider((CloudProvider) CloudProviderFactory.getMyCloudProviders().iterator().next());
                }
                mCloudProvider = CloudProviderFactory.getActiveCloudProvider();

                // An active but unlinked provider goes to the diagnostics prompt before unlinking,
                // and false is returned.
                if (mCloudProvider == null || !mCloudProvider.isLinked()) {
                    L.d(TAG, "all or first cloud provider is corrupted - we need to unlink to clear corrupted data");
                    askUserToUploadDiagnosticsBeforeUnlinkingDevice();
                    return false;
                }
                return true;
        }
    }

    @Override
    protected void preUnlinkTask() {

    }

    private void showDisableIdentities() {
        ArrayList<Identity> dis = IdentityService.from(this).getDisabledActivities();
        if (dis.size() > 0) {
            showMessage("", getString(R.string.disabled_activity_message, dis.get(0).getFriendlyName(), dis.get(0).getRecoveryKeyLabel()));
        }
    }

    /**
     * Switching providers always resets the location to the new provider's root. Providers without
     * auto-refresh load with network off and show the file list right away. The others follow the
     * current netStatus.
     */
    private void updateCurrentProvider() {
        mCloudProvider = CloudProviderFactory.getActiveCloudProvider();
        if (mCloudProvider != null) {
            getLocalStorage().setCurrentLocation("/");
            getLocalStorage().setCurrentFileId(mCloudProvider.getRootFileId());
            if ((mCloudProvider == null || !mCloudProvider.shouldAutoRefresh())) {
                getCurrentCloudFileUsingFileId(false, false);
                switchUIState(UIState.VIEW_FILES);
            } else {
                getCurrentCloudFileUsingFileId(activeScreen.netStatus, false);
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        L.d(TAG, "onNewIntent " + intent);

        // Loader 1 is destroyed before reloading, so results for the previous provider or path are
        // not delivered.
        destroyLoader(1);
        updateCurrentProvider();
        // A folder operation started elsewhere shows its progress dialog here. Message 111 is then
        // sent back through the supplied messenger. A RemoteException is only logged.
        if (intent.hasExtra("op data")) {
            Bundle bundle = intent.getBundleExtra("op data");
            folderServiceMessenger = intent.getParcelableExtra("callback");
            int actionID = bundle.getInt("param action");
            String path = bundle.getString("param path");

            FolderOperationProgressDialog dlg = FolderOperationProgressDialog.newInstance(2, getString(actionID), new File(path).getName(), bundle);
            dlg.show(this);
            Message message = Message.obtain();
            message.what = 111;
            try {
                folderServiceMessenger.send(message);
            } catch (RemoteException e) {
                L.e(TAG, e);
            }

        }
        // Navigation intents switch to the file's own provider, when one is found, before moving
        // into its parent folder.
        if (intent.hasExtra("param action") && intent.getStringExtra("param action").equals("action_navigate")) {
            CloudFile parentFolder = intent.getParcelableExtra("param file");
            CloudProvider cp = CloudProviderFactory.getCloudProvider(parentFolder.getProviderType(), parentFolder.getAccountId());
            if (cp != null) {
                CloudProviderFactory.setActiveCloudProvider(cp);
                updateCurrentProvider();
            }
            moveToDir(parentFolder);
        } else if (intent.hasExtra("param cloud provider account id")) {
            // Kept as the activity's intent so later getIntent() calls see the account id.
            setIntent(intent);
        }
    }

    private void setupContent() {
        setContentView(R.layout.activity_main);
        ButterKnife.inject(this);
        swipeRefresh.setColorSchemeResources(R.color.tab_color);
        swipeRefresh.setOnRefreshListener(this);

        setupToolbar();
        setupNavigationDrawer();

        mSearchLayout.setVisibility(View.GONE);
        mListView.setOnItemClickListener(this);
        // Autofill is turned off for the list and its rows on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mListView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Selection mode starts only when online, and never for a null or
                // GenericShareCloudProvider.
                if (activeScreen.screenState == WorkingScreenState.Online) {
                    if (mCloudProvider == null || mCloudProvider instanceof GenericShareCloudProvider) {
                        longPressOnList = false;
                    } else {
                        CloudFile cloudFile = mFileListAdapter.getItem(i);
                        selectedFiles.clear();
                        selectedFiles.add(cloudFile);
                        longPressOnList = true;
                        // List scroll state and the old title are saved so they can be restored
                        // when selection mode ends.
                        listState = mListView.onSaveInstanceState();
                        refreshMenu();
                        refreshFromDB();
                        oldTitle = getTitle().toString();
                        allItemsAreSelected = false;
                        setTitle("1 selected");
                        setBackVisible(true);
                    }
                } else {
                    longPressOnList = false;
                }
                // Always returns true, consuming the long press so no item click follows.
                return true;
            }
        });
    }

    private void setupToolbar() {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return handleMenuItemClick(item);
            }
        });

        navigationIcon = new PublicDrawerArrowDrawable(this, toolbar.getContext());
        toolbar.setNavigationIcon(navigationIcon);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode the toolbar icon acts as back, which leaves selection.
                if (longPressOnList) {
                    onBackPressed();
                    return;
                }
                // While tapOnceOnOverflow is set, navigation is blocked and only a toast is shown.
                if (tapOnceOnOverflow)
                    Toast.makeText(MainActivity.this, "Please wait for the process to finish", Toast.LENGTH_SHORT).show();
                else {

                    // Offline or at root, the icon toggles the drawer. Otherwise it goes up one
                    // folder through back handling.
                    if (activeScreen.screenState == WorkingScreenState.Offline || isCurrentFolderRoot()) {
                        if (navigationDrawerFragment.isDrawerOpen()) {
                            navigationDrawerFragment.closeDrawer();
                        } else {
                            navigationDrawerFragment.openDrawer();
                        }
                    } else {
                        onBackPressed();
                    }
                }

            }
        });

    }


    private void refreshMenu() {
        // The menu is cleared first so inflating does not stack items from the previous mode.
        toolbar.getMenu().clear();
        // Selection mode takes priority over the screen state when choosing the menu.
        if (longPressOnList) {
            toolbar.inflateMenu(R.menu.menu_main_selectall);
        } else if (activeScreen.screenState == WorkingScreenState.Online) {
            if (mCloudProvider == null) {
                toolbar.inflateMenu(R.menu.menu_main_noti_login);
                setupSearch(toolbar.getMenu());
                prepareMenuEntries(toolbar.getMenu());
            } else {
                toolbar.inflateMenu(mCloudProvider.returnMenuItems(getLocalStorage().getCurrentFileId()));
                setupSearch(toolbar.getMenu());
                // Providers that customize their menu get the full entry preparation,
                // the others only get the sorting items adjusted
                if (mCloudProvider.customizeMenuEntries()) {
                    prepareMenuEntries(toolbar.getMenu());
                } else {
                    customizeMenuItemsForSorting(toolbar.getMenu());
                }
            }
        } else if (activeScreen.screenState == WorkingScreenState.Offline) {
            toolbar.inflateMenu(R.menu.menu_offline);
            setupSearch(toolbar.getMenu());
            customizeMenuItemsForSorting(toolbar.getMenu());
        } else {
            toolbar.inflateMenu(R.menu.menu_favorite_files);
            setupSearch(toolbar.getMenu());
        }
    }

    private void setupNavigationDrawer() {
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    /**
     * The adapter type is chosen from the screen state at this moment only. A later online/offline
     * change keeps the same adapter.
     */
    private void bindViews() {
        if (activeScreen.screenState == WorkingScreenState.Offline) {
            mFileListAdapter = new OfflineFileListAdapter(this, bus);
        } else {
            mFileListAdapter = new NormalFileListAdapter(this, bus);
        }
        mListView.setAdapter(mFileListAdapter);
        mFirstRows = new SparseArray<Integer>();

    }

    private void bindData() {
        mProgressHandler = new ProgressHandle(this);
    }

    private void switchUIState(UIState state) {
        L.d(TAG, "switchUIState: " + state);
        // Repeating the current state does nothing, not even refreshing visibilities.
        if (mCurrentUIState != state) {
            mCurrentUIState = state;

            // All four containers are hidden first, so each case shows at most the one it needs.
            mEmptyFavoriteFilesView.setVisibility(View.GONE);
            mEmptyOfflineFolderView.setVisibility(View.GONE);
            mNoIternetConnectionContainer.setVisibility(View.GONE);
            mFolderNoInternetContainer.setVisibility(View.GONE);

            switch (mCurrentUIState) {
                case NOT_LINK:
                    mListView.setVisibility(View.GONE);
                    mMessageTextView.setVisibility(View.GONE);
                    break;
                case LOADING_FILES:
                    mListView.setVisibility(View.GONE);
                    mMessageTextView.setVisibility(View.GONE);
                    break;
                case VIEW_FILES:
                    mListView.setVisibility(View.VISIBLE);
                    mMessageTextView.setVisibility(View.GONE);
                    break;
                case VIEW_FILES_EMPTY_DIR:
                    if (activeScreen.screenState == WorkingScreenState.Offline) {
                        mEmptyFavoriteFilesView.setVisibility(View.VISIBLE);
                    } else if (!activeScreen.netStatus&&!CommonUtil.isNetworkAvailable(this)) {
                        if (activeScreen.netStatus&&CommonUtil.isNetworkAvailable(this)) {
                            mMessageTextView.setVisibility(View.VISIBLE);
                        } else {
                            mFolderNoInternetContainer.setVisibility(View.VISIBLE);
                        }
                    }else {
                        mEmptyOfflineFolderView.setVisibility(View.VISIBLE);

                    }
                    mListView.setVisibility(View.GONE);
                    // The text is set even when the message view stays hidden, so a later VISIBLE
                    // shows the correct message.
                    mMessageTextView.setText(R.string.ncc_main_view_noPlaintext);
                    break;
                case VIEW_FILES_OFFLINE:
                    mListView.setVisibility(View.GONE);
                    mFolderNoInternetContainer.setVisibility(View.VISIBLE);
                    mMessageTextView.setText(R.string.no_offline_folder);
                    break;
                // The list and message visibility are left as the previous state had them.
                case NO_INTERNET_CONNECTION:
                    mNoIternetConnectionContainer.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * This applies only on API 23 and later. Request code 1002 keeps its result apart from the
     * contacts request, which uses 1001.
     */
    private void checkExternalStoragePermission() {
        if (!askForPermissionToWriteOnlyOnce) {
            askForPermissionToWriteOnlyOnce = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1002);
                }
            }
        }
    }

    /**
     * Contacts are scanned at once when the permission is already held or the device is below API
     * 23. Otherwise the permission is requested first.
     */
    private void checkContacts() {
        if (!askForPermissionToContactsOnlyOnce) {
            askForPermissionToContactsOnlyOnce = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        1001);
            } else {
                Contacts.getInstance(this); //scanning contacts
            }
        }
    }


    /**
     * The no-storage-access view is shown for 4000 ms, and only when the storage permission is
     * missing.
     */
    private void toggleExternalStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                mNoStorageAccess.setVisibility(View.VISIBLE);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNoStorageAccess.setVisibility(View.GONE);
                    }
                }, 4000);
            }
        }
    }

    @Override
    protected void onResume() {
        L.d(TAG, "onResume");
        super.onResume();
        // The presenter is set on resume and reset on pause, so confirmation dialogs only attach
        // to a foreground activity.
        userConfirmationManager.setUserConfirmationPresenter(new UserConfirmationPresenterDialogImpl(this));
        File dir = new File(Environment.getExternalStorageDirectory(), "ncc_export");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        new File(dir, "demo.html").delete();

        // While the PIN is not valid, only the upload timer is armed and the rest of the resume
        // work is skipped.
        if (!isPinValid) {
            uploadFilesHandler.postDelayed(uploadFilesRunnable, 2000);
            return;
        }

        // A search panel still open from before is closed and the screen returned to Online before
        // the normal refresh.
        if (mSearchLayout.getVisibility() == View.VISIBLE) {
            mSearchLayout.setVisibility(View.GONE);
            searchView.clearFocus();
            activeScreen.screenState = HandleFileActivity.WorkingScreenState.Online;
            onBackPressed();
        }

        LocalStorage ls = LocalStorage.getInstance();
        // The flag is cleared before the sync service starts, so one stored notification triggers
        // only one sync.
        if (ls.getBool("NOTIFICATION_DATA", false)) {
            ls.setBool("NOTIFICATION_DATA", false);

            Intent intent = new Intent(this, OFSyncIntentService.class);
            intent.putExtra("syncservice_push_subscribeID", ls.getString("syncservice_push_subscribeID"));
            startServiceHandler(intent);
        }

        checkExternalStoragePermission();
        toggleExternalStorage();
        mNoStorageAccess.setVisibility(View.GONE);
        String activeIdentity = LocalStorage.getInstance().getCurrentIdentityID();
        OrganizationPolicy organizationPolicy;
        IdentityService identityService = IdentityService.from(this);
        Identity identity = identityService.getIdentityByID(activeIdentity);
        // Whether DecryptFileActivity is enabled follows the organization's "handle-zip-files"
        // rule. It is enabled when the rule is absent or its value parses as true, and disabled
        // otherwise. Boolean.parseBoolean gives false for anything but a case-insensitive "true".
        // DONT_KILL_APP keeps the process running while the component state changes. With no
        // organization identity or policy, the current state is left as it is.
        if (identity != null && identity.getOrganizationIdentityId() != null) {
            organizationPolicy = organizationPolicyManager.
                    getOrganizationPolicy(identity.getOrganizationIdentityId());
            if (organizationPolicy != null) {
                OrganizationRule defaultShareRule = organizationPolicy.getDefaultShareSettings().getRule("handle-zip-files");
                if (defaultShareRule == null || Boolean.parseBoolean(defaultShareRule.getValue())) {
                    PackageManager pm = getPackageManager();
                    pm.setComponentEnabledSetting(new ComponentName(this, DecryptFileActivity.class),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                } else {
                    PackageManager pm = getPackageManager();
                    pm.setComponentEnabledSetting(new ComponentName(this, DecryptFileActivity.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);

                }
            }
        }

        activityIsRunning = true;

        // With no providers, everything below is skipped, including the upload timer.
        if (CloudProviderFactory.myCloudProvidersSize() == 0) {
            return;
        }

        // The current provider is resynced only when the active one changed elsewhere, exactly one
        // provider exists, and the title differs from that string resource.
        if (!CloudProviderFactory.getActiveCloudProvider().equals(mCloudProvider)) {
            if (!getTitle().equals(getString(R.string.title_offline)) && CloudProviderFactory.myCloudProvidersSize() == 1) {
                updateCurrentProvider();
            }
        }

        if (mCloudProvider.isLinked()) {
            startService(new Intent(this, ValidateService.class));
        }

        // Re-attaching to a running request of type 1 routes its result to this activity. The
        // spinner is shown only if the listener was added.
        if (mRequestManager.isRequestRunning(1) && mRequestManager.addRequestListener(this, 1)) {
            swipeRefresh.setRefreshing(true);
        }

        if (mRequestManager.isRequestRunning(30)) {
            showProgressBar();
        } else {
            dismissProgressBar();
        }

        refreshFavorites();
        switchUIState(UIState.VIEW_FILES);

        // Online, the current folder is reloaded unless request type 1 is already running.
        // Providers that do not auto-refresh load with both flags false. Other screens show the
        // offline list, with the title set for Recent or Favourite.
        if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Online) {
            if (mCloudProvider == null || mCloudProvider.shouldAutoRefresh()) {
                if (!mRequestManager.isRequestRunning(1)) {
                    L.d(TAG, "REQUEST_TYPE_FILE_LIST isn't running... ");
                    getCurrentCloudFileUsingFileId(activeScreen.netStatus, false);
                }
            } else {
                if (!mRequestManager.isRequestRunning(1)) {
                    getCurrentCloudFileUsingFileId(false, false);
                    switchUIState(UIState.VIEW_FILES);
                }
            }
        } else {
            showOfflineFiles();
            if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Recent) {
                setTitle(R.string.title_recent);
            } else {
                if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Favourite) {
                    setTitle(R.string.title_favorites);
                }
            }
        }

        showMonitoredFileDialog();

        // Opens the file that a launcher shortcut points to
        if (getIntent() != null && getIntent().hasExtra("param cloud provider account id")) {
            String cloudProviderAccountId = getIntent().getStringExtra("param cloud provider account id");
            String cloudProviderType = getIntent().getStringExtra("param cloud provider type");
            String cloudProviderAccountName = getIntent().getStringExtra("REQUEST_PARAM_CLOUD_PROVIDER_ACCOUNT_NAME");
            String cloudFileId = getIntent().getStringExtra("param file");
            String cloudFileName = getIntent().getStringExtra("REQUEST_PARAM_FILE_NAME");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                // The shortcut id is the account id and file id joined by "_", e.g. account "a1"
                // and file "f9" give "a1_f9". It is reported to ShortcutManager, which exists from
                // API 25 on.
                String id = new StringBuilder().append(cloudProviderAccountId).append("_").append(cloudFileId).toString();
                ShortcutManager sm = getSystemService(ShortcutManager.class);
                sm.reportShortcutUsed(id);
            }

            CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(cloudProviderType, cloudProviderAccountId);
            CloudFile cloudFile = CloudFileService.from(this).findFileByFileId(cloudFileId, cloudProvider);

            // For the shared providers (MYSHARES, SHAREDWITHME), the file is opened by moving to
            // it in the provider. Other providers open it only from an offline copy that still
            // exists on disk.
            boolean isSharedWithMeOrMyShared = false;
            if (cloudProvider.getCloudProviderType().getTitle().equals(CloudProviderType.MYSHARES.getTitle()) ||
                    cloudProvider.getCloudProviderType().getTitle().equals(CloudProviderType.SHAREDWITHME.getTitle())
                    ) {
                isSharedWithMeOrMyShared = true;
            }
            // The screen is switched to Offline with an empty filter before the view request runs.
            // If the offline copy is gone, nothing is opened and no message is shown.
            if (cloudFile != null && (CommonUtil.isOffline(cloudFile.offlineFilePath) || isSharedWithMeOrMyShared)) {
                if (!isSharedWithMeOrMyShared) {
                    File file;
                    try {
                        file = FileUtil.getOfflineFile(this, cloudFile);

                        if (file.exists()) {
                            activeScreen.screenState = HandleFileActivity.WorkingScreenState.Offline;
                            activeScreen.filter = "";
                            showOfflineFiles();
                            refreshMenu();
                            Request cloudRequestMessage = CloudProviderRequestFactory.getCommentFromLocalFile(file.getPath());
                            cloudRequestMessage.put("param action", Intent.ACTION_VIEW);
                            cloudRequestMessage.put("param file", cloudFile);
                            executeWithProgress(cloudRequestMessage);
                        }
                    } catch (IOException e) {
                        L.e(TAG, e);
                    }
                } else {
                    if (cloudProvider != null) {
                        CloudProvider curr = CloudProviderFactory.getActiveCloudProvider();
                        if (!cloudProvider.equals(curr)) {
                            CloudProviderFactory.setActiveCloudProvider(cloudProvider);
                            updateCurrentProvider();
                        }
                    }
                    moveToDir(cloudFile);
                }
            } else {
                // This is reached when the file is not in the local database, or it is neither
                // offline nor from a shared provider.
                Toast.makeText(this, cloudFileName + " is no longer available. Please, connect to " + cloudProviderType
                        + " (" + cloudProviderAccountName + ") acount, and make the file offline", Toast.LENGTH_LONG).show();
            }
        }

        // Clearing the intent means the shortcut is handled once. Later resumes will not reopen
        // the file.
        setIntent(null);

        uploadFilesHandler.postDelayed(uploadFilesRunnable, 2000);
    }

    /**
     * This removes offline entries whose local copy no longer exists. A null or empty cursor skips
     * the loop, and the cursor is always closed when not null.
     */
    private void refreshFavorites() {
        Cursor cursor = CloudFileService.from(this).getOfflines();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    CloudFile cf = new CloudFile(cursor);
                    if (cf != null) {
                        try {
                            if (CommonUtil.isOffline(cf.offlineFilePath) && !FileUtil.getOfflineFile(this, cf).exists()) {
                                removeFromOfflines(cf);
                            }
                        } catch (IOException e) {
                            L.e(TAG, e);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    @Override
    protected void onPause() {
        L.d(TAG, "onPause");
        super.onPause();
        userConfirmationManager.resetUserConfirmationPresenter();
        activityIsRunning = false;
        stopService(new Intent(this, ValidateService.class));
        // Below API 26, the monitored-files dialog and the progress dialogs are torn down on
        // pause. From API 26 on they are left in place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            DialogFragment ff = (DialogFragment) getSupportFragmentManager().findFragmentByTag("MonitoredFilesDialog");
            if (ff != null) {
                ff.dismiss();
            }
            sendCancelBroadCast();
            dissmisProgessDialog();
            dismissFolderProgressDialog();
        }
        PolicySync.with(this).cancelTag(this);
        // Removing the pending runnable keeps uploads from starting while paused.
        uploadFilesHandler.removeCallbacks(uploadFilesRunnable);
    }


    @Override
    protected void onDestroy() {
        // Every receiver registered with LocalBroadcastManager must be unregistered here. One left
        // registered keeps this activity reachable after it is destroyed.
        bus.unregister(this);
        super.onDestroy();
        fileIsModified = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshFromDBReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshFromOfflineFolderReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAssociateAccountSyncReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateSyncProgress);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCheckTimedOutIdentity);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTrustedShareReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mProviderIsRenamed);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRemoveShortcutOfflineFile);
    }

    private void setupSearch(Menu menu) {
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(onQueryTextListener);
        searchView.setOnCloseListener(onCloseSearch);
        // Attach and detach of the search view act as search open and close. Opening while Online,
        // on a provider that is not GenericShareCloudProvider, switches to local search. Closing
        // ends the Search state, hides the cloud fields and restores local filtering.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Online
                        && !(mCloudProvider instanceof GenericShareCloudProvider)) {
                    mSearchLayout.setVisibility(View.VISIBLE);
                    onLocalBtn();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Search) {
                    activeScreen.screenState = HandleFileActivity.WorkingScreenState.Online;
                }
                if (mSearchLayout.getVisibility() == View.VISIBLE) {
                    mSearchLayout.setVisibility(View.GONE);
                }
                if (searchingFilesLocal != true) {
                    searchingFilesLocal = true;
                    updateFilter("");
                }
                cloudSearchFilter = "";
            }
        });
    }

    /**
     * Cloud search needs at least 3 characters. One or two characters only show a toast, and an
     * empty key does nothing.
     */
    private void cloudSearch() {
        if (cloudSearchFilter.length() >= 3) {
            final SearchProgressDialog dlg = SearchProgressDialog.newInstance("e-Share",
                    "Searching for key \"" + cloudSearchFilter + "\"...");

            // The search runs on a worker thread. The cancel flag is cleared first so that a
            // cancel from an earlier search cannot stop this one. If the current folder id is not
            // in the local database, the search starts from the root.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mCloudProvider.cancelSearchProcess = false;
                    CloudFileService cloudFileService = CloudFileService.from(MainActivity.this);
                    ArrayList<SearchCloudFile> listSearch;
                    if (cloudFileService.findFileByFileId(getLocalStorage().getCurrentFileId()) == null)
                        listSearch = mCloudProvider.search(mCloudProvider.getRootFileId(),
                                mCloudProvider.getRootFileId(),
                                cloudSearchFilter);
                    else
                        listSearch = mCloudProvider.search(getLocalStorage().getCurrentFileId(),
                                mCloudProvider.getRootFileId(),
                                cloudSearchFilter);
                    DatabaseHelper dbHelper = new DatabaseHelper(MainActivity.this, "NccProvider.db");
                    SQLiteDatabase database = dbHelper.getWritableDatabase();
                    // All earlier results are deleted before the new ones are stored, so the table
                    // only ever holds the latest search.
                    database.delete("SearchCloudStorage", null, null);
                    for (SearchCloudFile item : listSearch) {

                        // Items under the root take the local row id of the root folder. Other
                        // parent folders are saved first, so that their id exists before it is
                        // used as the parent id.
                        if (item.parentFolder != null) {
                            if (item.parentFolder.getFileId().equals(mCloudProvider.getRootFileId()) ||
                                    item.parentFolder.getName().equals(mCloudProvider.getRootFileName())) {
                                CloudFile cloudFile = cloudFileService.findFileByFileId(mCloudProvider.getRootFileId());
                                item.setParentId(cloudFile.getId());
                            } else {
                                cloudFileService.saveParentFolderOfSearchCloudFile(database, item.parentFolder);
                                item.setParentId(item.parentFolder.getId());
                            }
                            cloudFileService.saveSearchCloudFileInCloudStorage(database, item);
                        }

                        // Every result is added to search storage, whether or not it has a parent
                        // folder.
                        cloudFileService.addSearchCloudStorage(item);
                    }

                    activeScreen.screenState = HandleFileActivity.WorkingScreenState.Search;

                    // The dialog and the loader are UI work, so they go back to the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dlg.dismiss();
                            startLoader(1, null);
                        }
                    });
                }
            }).start();

            dlg.setCallback(new SearchProgressDialog.SearchProgressDialogCallback() {
                @Override
                public void onCancel() {
                    mCloudProvider.cancelSearchProcess = true;
                }
            });

            dlg.show(this);
        } else if (cloudSearchFilter.length() != 0) {
            Toast.makeText(this, "The key-word must be at least 3 characters in length", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Filtering only applies in local search mode while files are shown. Offline screens keep the
     * filter in activeScreen and redraw. An unknown current folder filters the root from the
     * database, using local id 2. Online filters the current folder, and Recent or Favourite
     * redraw with their title.
     */
    private void updateFilter(String filter) {
        if (searchingFilesLocal) {
            L.d(TAG, "updateFilter :" + filter);
            if (mCurrentUIState == UIState.VIEW_FILES || mCurrentUIState == UIState.VIEW_FILES_EMPTY_DIR) {
                CloudFileService fileService = CloudFileService.from(MainActivity.this);
                CloudFile currentCloudFile = fileService.findFileByFileId(getLocalStorage().getCurrentFileId());

                if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Offline) {
                    activeScreen.filter = filter;
                    showOfflineFiles();
                } else if (currentCloudFile == null) {
                    loadFilesFromDB(2, mCloudProvider.getRootFileId(), filter);
                } else {
                    if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Online) {
                        loadFilesFromDB(currentCloudFile.getId(), currentCloudFile.getFileId(), filter);
                    } else {
                        activeScreen.filter = filter;
                        showOfflineFiles();
                        if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Recent) {
                            setTitle(R.string.title_recent);
                        } else {
                            if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Favourite) {
                                setTitle(R.string.title_favorites);
                            }
                        }
                    }
                }
            }
        }
    }


    private void prepareMenuEntries(Menu menu) {

        // With no UI state yet, the menu is left exactly as inflated.
        if (mCurrentUIState != null) {


            // && binds tighter than ||, so this hides the write actions when the parent folder is
            // marked offline or when the screen is in Offline state, whichever holds.
            if (mParentFolder != null && mParentFolder.isFolderOffline || activeScreen.screenState == HandleFileActivity.WorkingScreenState.Offline) {
                menu.findItem(R.id.trusted_share_action).setVisible(false);
                menu.findItem(R.id.refresh_menu_action).setVisible(false);
                menu.findItem(R.id.new_folder_menu_action).setVisible(false);
                menu.findItem(R.id.upload_existing_file_menu_action).setVisible(false);
                menu.findItem(R.id.upload_photo_menu_action).setVisible(false);
            } else {

                // Sharing the current folder is offered only online and never at the root.
                menu.findItem(R.id.trusted_share_action).setVisible(activeScreen.screenState == HandleFileActivity.WorkingScreenState.Online && !isCurrentFolderRoot());

                // The offline branch above does not touch swipe refresh, so it keeps its previous
                // enabled state there.
                swipeRefresh.setEnabled(activeScreen.screenState == HandleFileActivity.WorkingScreenState.Online);


                // NO_INTERNET_CONNECTION and VIEW_FILES_OFFLINE leave the refresh item's
                // visibility unchanged.
                switch (mCurrentUIState) {
                    case LOADING_FILES:
                    case NOT_LINK:
                        menu.findItem(R.id.refresh_menu_action).setVisible(false);
                        break;
                    case VIEW_FILES:
                    case VIEW_FILES_EMPTY_DIR:
                        boolean enableOps = activeScreen.screenState == HandleFileActivity.WorkingScreenState.Online;
                        menu.findItem(R.id.refresh_menu_action).setVisible(enableOps);
                        break;
                    default:
                        break;
                }

                // NOT_LINK never reveals the create and upload actions.
                if (mCurrentUIState != UIState.NOT_LINK && activeScreen.screenState == HandleFileActivity.WorkingScreenState.Online) {

                    MenuItem folderMenu = menu.findItem(R.id.new_folder_menu_action);
                    folderMenu.setVisible(true);

                    MenuItem fileMenu = menu.findItem(R.id.upload_existing_file_menu_action);
                    fileMenu.setVisible(true);

                    MenuItem photoMenu = menu.findItem(R.id.upload_photo_menu_action);
                    photoMenu.setVisible(true);
                }

                // This runs after the block above on purpose: lost connectivity hides folder, file
                // and photo actions even when the screen state is still Online.
                if (!activeScreen.netStatus || !CommonUtil.isNetworkAvailable(this)) {
                    MenuItem folderMenu = menu.findItem(R.id.new_folder_menu_action);
                    folderMenu.setVisible(false);

                    MenuItem fileMenu = menu.findItem(R.id.upload_existing_file_menu_action);
                    fileMenu.setVisible(false);

                    MenuItem photoMenu = menu.findItem(R.id.upload_photo_menu_action);
                    photoMenu.setVisible(false);

                }

                customizeMenuItemsForSorting(menu);
            }
        }

    }

    /**
     * byCloudProvider and a null sorting type both clear the name and date icons.
     */
    private void customizeMenuItemsForSorting(Menu menu) {
        if (MainActivity.this.sortingType == SortingType.byName) {
            menu.findItem(R.id.order_by_name_action).setIcon(R.drawable.list_selected_ascending);
            menu.findItem(R.id.order_by_date_action).setIcon(null);
        } else if (MainActivity.this.sortingType == SortingType.byNameDesc) {
            menu.findItem(R.id.order_by_name_action).setIcon(R.drawable.list_selected_descending);
            menu.findItem(R.id.order_by_date_action).setIcon(null);
        } else if (MainActivity.this.sortingType == SortingType.byDate) {
            menu.findItem(R.id.order_by_date_action).setIcon(R.drawable.list_selected_ascending);
            menu.findItem(R.id.order_by_name_action).setIcon(null);
        } else if (MainActivity.this.sortingType == SortingType.byDateDesc) {
            menu.findItem(R.id.order_by_date_action).setIcon(R.drawable.list_selected_descending);
            menu.findItem(R.id.order_by_name_action).setIcon(null);
        } else {
            menu.findItem(R.id.order_by_date_action).setIcon(null);
            menu.findItem(R.id.order_by_name_action).setIcon(null);
        }
    }

    /**
     * Returns true when the item id was handled here.
     */
    private boolean handleMenuItemClick(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.trusted_share_action:
                trustedShareCurrentFolder();
                break;
            case R.id.multi_sharing_menu:
                onMultiSharingAction();
            break;
            case R.id.select_all_menu:
                onSelectAllAction();
                break;
            case R.id.copy_all_menu:
                onCopyAllAction();
                break;
            case R.id.move_all_menu:
                onMoveAllAction();
                break;
            case R.id.multi_delete_menu:
                onMultiDeletionAction();
                break;
            // The first tap sorts by date ascending and later taps toggle the direction. In Search
            // state, loader 1 is restarted. With a cloud filter active, the filter is reapplied
            // instead of reloading. Otherwise the menu is rebuilt and the folder is fetched again.
            case R.id.order_by_date_action:
                if (MainActivity.this.sortingType == SortingType.byDate) {
                    MainActivity.this.sortingType = SortingType.byDateDesc;
                } else if (MainActivity.this.sortingType == SortingType.byDateDesc) {
                    MainActivity.this.sortingType = SortingType.byDate;
                } else {
                    MainActivity.this.sortingType = SortingType.byDate;
                }
                if (MainActivity.this.activeScreen.screenState == HandleFileActivity.WorkingScreenState.Search) {
                    startLoader(1, null);
                    customizeMenuItemsForSorting(toolbar.getMenu());
                } else {
                    if (cloudSearchFilter.length() != 0) {
                        updateFilter(cloudSearchFilter);
                        customizeMenuItemsForSorting(toolbar.getMenu());
                    } else {
                        refreshMenu();
                        onRefresh();
                    }
                }
                break;
            case R.id.order_by_name_action:
                if (MainActivity.this.sortingType == SortingType.byName) {
                    MainActivity.this.sortingType = SortingType.byNameDesc;
                } else if (MainActivity.this.sortingType == SortingType.byNameDesc) {
                    MainActivity.this.sortingType = SortingType.byName;
                } else {
                    MainActivity.this.sortingType = SortingType.byName;
                }
                if (MainActivity.this.activeScreen.screenState == HandleFileActivity.WorkingScreenState.Search) {
                    startLoader(1, null);
                    customizeMenuItemsForSorting(toolbar.getMenu());
                } else {
                    if (cloudSearchFilter.length() != 0) {
                        updateFilter(cloudSearchFilter);
                        customizeMenuItemsForSorting(toolbar.getMenu());
                    } else {
                        refreshMenu();
                        onRefresh();
                    }
                }
                break;
            // Sorting by provider has no direction, so every tap sets the same value.
            case R.id.order_by_cloud_provider_action:
                MainActivity.this.sortingType = SortingType.byCloudProvider;
                if (MainActivity.this.activeScreen.screenState == HandleFileActivity.WorkingScreenState.Search) {
                    startLoader(1, null);
                    customizeMenuItemsForSorting(toolbar.getMenu());
                } else {
                    if (cloudSearchFilter.length() != 0) {
                        updateFilter(cloudSearchFilter);
                        customizeMenuItemsForSorting(toolbar.getMenu());
                    } else {
                        refreshMenu();
                        onRefresh();
                    }
                }
                break;
            // Switching between all files and own files resets the current folder to the provider
            // root. When offline, the spinner is only stopped and nothing is fetched.
            case R.id.all_files:
                NccApplication.getAllFiles = true;
                if (mCloudProvider != null) {
                    getLocalStorage().setCurrentFileId(mCloudProvider.getRootFileId());
                }

                if (activeScreen.screenState != HandleFileActivity.WorkingScreenState.Offline) {
                    getCurrentCloudFileUsingFileId(false, true);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
                refreshMenu();
                break;
            case R.id.my_files:
                NccApplication.getAllFiles = false;
                if (mCloudProvider != null) {
                    getLocalStorage().setCurrentFileId(mCloudProvider.getRootFileId());
                }

                if (activeScreen.screenState != HandleFileActivity.WorkingScreenState.Offline) {
                    getCurrentCloudFileUsingFileId(false, true);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
                refreshMenu();
                break;

            case R.id.new_folder_menu_action:
                showNewFolderDialog();
                break;
            case R.id.upload_existing_file_menu_action:
                checkUploadFileDialog();
                break;
            case R.id.text_create_menu_action:
                checkCreateText();
                break;
            case R.id.upload_photo_menu_action:
                checkUploadPhotoDialog();
                break;

            case R.id.scan_document_menu_action:
                checkScanDoc();
                break;
            case R.id.refresh_menu_action:
                onRefresh();
                break;
            default:
                // Unknown ids return false so the caller can pass them on. Every handled id
                // returns true.
                return false;
        }
        return handled;
    }

    private void trustedShareCurrentFolder() {

        String fileId = getLocalStorage().getCurrentFileId();
        CloudFile file = CloudFileService.from(this).findFileByFileId(fileId);

        prepareDirectoryMenu(file, 0);
    }

    /**
     * A locked parent, or a share without "can_create", shows a message instead of the name
     * dialog.
     */
    private void showNewFolderDialog() {
        //check permissions


        if (mParentFolder != null) {
            // A locked parent folder refuses creation before the stored file is looked up at all.
            if (mParentFolder.sharedLocked) {
                MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                dlg.show(this);
                return;
            }
        }

        String fileId = getLocalStorage().getCurrentFileId();
        CloudFile file = CloudFileService.from(this).findFileByFileId(fileId);
        ShareFile shareFile = null;
        // A file that is not a ShareFile throws ClassCastException here and leaves shareFile null,
        // so it is treated as having no share restrictions. A null file casts to null without
        // throwing.
        try {
            shareFile = (ShareFile) file;
        } catch (Exception e) {
        }

        if (shareFile != null) {
            if (shareFile.sharedOptions != null) {
                // optBoolean gives false when "can_create" is absent, so a share with options but
                // no such key refuses creation. A share with no options at all is allowed.
                if (!shareFile.sharedOptions.optBoolean("can_create")) {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                    dlg.show(this);
                } else {
                    showCreateFolderDialog(file);
                }
            } else {
                showCreateFolderDialog(file);
            }
        } else {
            showCreateFolderDialog(file);
        }

    }

    /**
     * file must not be null, since isNCryptedBox is called on it. The encryption choice is offered
     * for boxes and shared files.
     */
    private void showCreateFolderDialog(final CloudFile file) {
        ShareFile shareFile = null;
        try {
            shareFile = (ShareFile) file;
        } catch (Exception e) {
        }
        EnterFolderNameDialog enterFolderDialog = EnterFolderNameDialog.newInstance(getString(R.string.enter_folder_title), getString(R.string.enter_folder_text), file.isNCryptedBox() || shareFile != null);
        enterFolderDialog.setmListener(new EnterFolderNameDialog.NameSelectedListener() {
            @Override
            public void onNameSelected(String folderName, boolean encrypted) {

                // Names containing / or \ are rejected with a message and no request is sent.
                if (folderName.contains("/") || folderName.contains("\\")) {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", "It is not allowed to use \\ or / in the name of a folder");
                    dlg.show(MainActivity.this);
                } else {
                    String fileId = getLocalStorage().getCurrentFileId();
                    Request childRequest = CloudProviderRequestFactory.getParentFolder(fileId, folderName, encrypted);
                    executeWithProgress(childRequest);
                }
            }
        });
        enterFolderDialog.show(this);
    }

    private void checkUploadFileDialog() {

        //check permissions
        if (mParentFolder != null) {
            if (mParentFolder.sharedLocked) {
                MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                dlg.show(this);
                return;
            }
        }

        String fileId = getLocalStorage().getCurrentFileId();
        CloudFile file = CloudFileService.from(this).findFileByFileId(fileId);
        ShareFile shareFile = null;
        try {
            shareFile = (ShareFile) file;
        } catch (Exception e) {
        }
        if (shareFile != null) {
            if (shareFile.sharedOptions != null) {
                if (!shareFile.sharedOptions.optBoolean("can_create")) {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                    dlg.show(this);
                } else {
                    showUploadFileDialog();
                }
            } else {
                showUploadFileDialog();
            }
        } else {
            showUploadFileDialog();
        }
    }

    private void showUploadFileDialog() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Request code 44 means multiple selection is allowed (API 21+), and 42 means a single
        // pick. The result handler has to tell them apart by this code.
        if (Build.VERSION.SDK_INT >= 21) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(intent, "Select File"), 44);
        } else {
            startActivityForResult(Intent.createChooser(intent, "Select File"), 42);
        }
    }

    private void checkUploadPhotoDialog() {
        //check permissions
        if (mParentFolder != null) {
            if (mParentFolder.sharedLocked) {
                MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                dlg.show(this);
                return;
            }
        }

        String fileId = getLocalStorage().getCurrentFileId();
        CloudFile file = CloudFileService.from(this).findFileByFileId(fileId);
        ShareFile shareFile = null;
        try {
            shareFile = (ShareFile) file;
        } catch (Exception e) {
        }
        if (shareFile != null) {
            if (shareFile.sharedOptions != null) {
                if (!shareFile.sharedOptions.optBoolean("can_create")) {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                    dlg.show(this);
                } else {
                    showUploadPhotoDialog();
                }
            } else {
                showUploadPhotoDialog();
            }
        } else {
            showUploadPhotoDialog();
        }

    }

    private void showUploadPhotoDialog() {
        final CharSequence[] items = {"Take a Photo", "Library", "Cancel"};

        NccAlertBuilder builder = new NccAlertBuilder(this);
        builder.setTitle("Upload Photo from...");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    useCamera();
                } else if (item == 1) {
                    loadPhotoFromAlbum();
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void loadPhotoFromAlbum() {

        // On API 23+ without CAMERA permission, this only asks for it under request code 1011 and
        // returns. The picker is not opened in this call.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1011);
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 44);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 42);
        }
    }

    private void useCamera() {
        // At most one permission is requested per call, and the call returns without opening the
        // camera. Request codes 1012 and 1013 are shared with scanDocDialog.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1012);
                return;
            }

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1013);
                return;
            }
        }

        // One timestamp feeds both the date and time parts, so they cannot disagree if the clock
        // crosses midnight between two reads. The name has the form IMG_yyyyMMdd_HHmmss.jpg.
        final long curTime = Calendar.getInstance().getTimeInMillis();
        String date = DateFormat.format("yyyyMMdd", curTime).toString();
        String time = DateFormat.format("HHmmss", curTime).toString();
        String fileName = "IMG_" + date + "_" + time + ".jpg";

        EditBoxDialog editBox = EditBoxDialog.newInstance(getString(R.string.title_new_photo), null, fileName);
        editBox.setmCallback(new BaseRetainDialog.DialogCallback() {
            @Override
            public void onOkay(String selectedValue) {
                // The chosen name goes into the app's own Pictures directory. If createNewFile
                // fails, the error is only printed and the camera is still launched.
                photoFileExport = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), selectedValue);

                try {
                    if (!photoFileExport.exists())
                        photoFileExport.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri photoURI = Uri.fromFile(photoFileExport);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request code 45 marks a camera result. photoFileExport is kept in a field so the
                // result can find the file the camera wrote to.
                startActivityForResult(intent, 45);
            }

            @Override
            public void onCancel(String selectedValue) {

            }
        });
        editBox.yesButtonName = "Take photo";
        editBox.noButtonName = "Cancel";
        editBox.show(this);
    }

    private void checkScanDoc() {
        //check permissions
        if (mParentFolder != null) {
            if (mParentFolder.sharedLocked) {
                MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                dlg.show(this);
                return;
            }
        }

        String fileId = getLocalStorage().getCurrentFileId();
        CloudFile file = CloudFileService.from(this).findFileByFileId(fileId);
        ShareFile shareFile = null;
        try {
            shareFile = (ShareFile) file;
        } catch (Exception e) {
        }
        if (shareFile != null) {
            if (shareFile.sharedOptions != null) {
                if (!shareFile.sharedOptions.optBoolean("can_create")) {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                    dlg.show(this);
                } else {
                    scanDocDialog();
                }
            } else {
                scanDocDialog();
            }
        } else {
            scanDocDialog();
        }
    }

    private void scanDocDialog() {
        // Scanning needs API 21 or later. Older systems only get a toast.
        if (Build.VERSION.SDK_INT >= 21) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1012);
                    return;
                }

                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1013);
                    return;
                }
            }

            final long curTime = Calendar.getInstance().getTimeInMillis();
            String date = DateFormat.format("yyyyMMdd", curTime).toString();
            String time = DateFormat.format("HHmmss", curTime).toString();
            // Unlike photos, the scan name carries no extension.
            String fileName = "SCAN_" + date + "_" + time;

            EditBoxDialog editBox = EditBoxDialog.newInstance(getString(R.string.title_new_scan), null, fileName);
            editBox.setmCallback(new BaseRetainDialog.DialogCallback() {
                @Override
                public void onOkay(String selectedValue) {
                    Intent scanIntent = new Intent(MainActivity.this, ScannerActivity.class);
                    scanIntent.putExtra(ScannerActivity.DOC_NAME, selectedValue);
                    // Request code 99 marks a scan result.
                    startActivityForResult(scanIntent, 99);
                }

                @Override
                public void onCancel(String selectedValue) {

                }
            });
            editBox.yesButtonName = "Scan document";
            editBox.noButtonName = "Cancel";
            editBox.show(this);
        } else {
            Toast.makeText(this, "This feature is not supported in the version of the OS", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkCreateText() {
        //check permissions
        if (mParentFolder != null) {
            if (mParentFolder.sharedLocked) {
                MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                dlg.show(this);

                return;
            }
        }

        String fileId = getLocalStorage().getCurrentFileId();
        CloudFile file = CloudFileService.from(this).findFileByFileId(fileId);
        ShareFile shareFile = null;
        try {
            shareFile = (ShareFile) file;
        } catch (Exception e) {
        }
        if (shareFile != null) {
            if (shareFile.sharedOptions != null) {
                if (!shareFile.sharedOptions.optBoolean("can_create")) {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                    dlg.show(this);
                } else {
                    createTextDialog();
                }
            } else {
                createTextDialog();
            }
        } else {
            createTextDialog();
        }
    }

    private void createTextDialog() {
        // "myfile.txt" is the fallback name used below when the entry ends up empty.
        EditBoxDialog editBox = EditBoxDialog.newInstance(getString(R.string.title_create_text), null, "", "myfile.txt");
        editBox.setmCallback(new BaseRetainDialog.DialogCallback() {
            @Override
            public void onOkay(String selectedValue) {

                // Name rules: empty becomes "myfile.txt"; "notes" becomes "notes.txt"; "notes.txt"
                // is kept; "notes." becomes "notes" with no extension added. Only one trailing dot
                // is removed, so "a.." becomes "a.".
                if (selectedValue.length() == 0) {
                    selectedValue = "myfile.txt";
                } else {
                    if (!selectedValue.endsWith(".")) {
                        if (!selectedValue.endsWith(".txt")) {
                            selectedValue = selectedValue + ".txt";
                        }
                    } else {
                        selectedValue = selectedValue.substring(0, selectedValue.length() - 1);
                    }
                }
                // Catches the single "." input, which the dot-stripping above turns into an empty
                // name.
                selectedValue = selectedValue.length() == 0 ? "myfile.txt" : selectedValue;
                Intent createTextIntent = new Intent(MainActivity.this, CreateTextActivity.class);
                createTextIntent.putExtra(CreateTextActivity.TEXT_NAME, selectedValue);
                // Request code 101 marks a created text file.
                startActivityForResult(createTextIntent, 101);
            }

            @Override
            public void onCancel(String selectedValue) {

            }
        });
        editBox.yesButtonName = "Create file";
        editBox.noButtonName = "Cancel";
        editBox.show(this);
    }


    private void createNewFolder(String folderName, CloudFile file, boolean encrypted) {
        Request folderRequest = CloudProviderRequestFactory.newFolder(file.getFileId(), folderName, file, encrypted);
        executeWithProgress(folderRequest);
    }

    /**
     * Shows that the folder is gone and moves to its parent. If the parent cannot be found, the
     * error is only logged and the view stays where it is.
     */
    private void parentFolderIsDeleted(CloudFile currentFolder) {
        Toast.makeText(this, "Folder " + currentFolder.getName() + " does not exist", Toast.LENGTH_SHORT).show();
        String folderId = currentFolder.getFileId();
        try {
            CloudFile parentFolder = mCloudProvider.getParentCloudFile(folderId);
            moveToDir(parentFolder);
        } catch (CloudStorageException | ConnectionException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Unlinks when the user leaves with no cloud providers remaining.
                if (CloudProviderFactory.myCloudProvidersSize() == 0)
                    unlink();
                break;
            case 4:
                if (RESULT_OK == resultCode) {
                    Bundle bundle = data.getBundleExtra("param bundle");
                    String email = data.getStringExtra("RESULT_EMAIL");
                    String loggedEmail = getLocalStorage().getEmail();
                    // The re-authentication result is accepted only for the account already signed
                    // in; any other email shows a message instead.
                    if (loggedEmail.equals(email)) {
                        onSsoReAuthFinished(bundle);
                    } else {
                        showMessage(getString(R.string.title_error_numeric), getString(R.string.verify_wrong_account));
                    }
                }
                break;
            case 101:
                if (resultCode == RESULT_OK) {
                    // Each result replaces the pending queue instead of adding to it.
                    this.selectedLocalFilesToUpload.clear();
                    fileIsModified = data.getBooleanExtra(CreateTextActivity.TEXT_MODIFIED, false);
                    // The text is written in UTF-8 to a file in the app's files directory. Both
                    // writers are closed before the length check, so the size reflects the flushed
                    // data.
                    final File file = new File(getFilesDir(), data.getStringExtra(CreateTextActivity.TEXT_NAME));
                    String body = data.getStringExtra(CreateTextActivity.TEXT_BODY);
                    try {
                        FileOutputStream os = new FileOutputStream(file);
                        Writer w = new BufferedWriter(new OutputStreamWriter(os, Charset.forName("UTF-8")));
                        w.write(body);
                        w.flush();
                        w.close();
                        os.flush();
                        os.close();
                        // An empty body is not queued; only a toast is shown.
                        if (file.length() != 0) {
                            CloudFile cloudFile;
                            if (data.hasExtra(CreateTextActivity.TEXT_PARAM_FILE)) {
                                // Keeps the CloudFile passed by the editor, but points it at the
                                // newly written local file and refreshes its name and size.
                                cloudFile = data.getParcelableExtra(CreateTextActivity.TEXT_PARAM_FILE);
                                cloudFile.setPath(file.getPath());
                            } else {
                                cloudFile = new CloudFile(file);
                            }
                            cloudFile.setName(file.getName());
                            cloudFile.setSize(file.length());
                            this.selectedLocalFilesToUpload.add(cloudFile);
                        } else {
                            Toast.makeText(this, "The length of the file is 0 bytes", Toast.LENGTH_LONG).show();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 42:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        this.selectedLocalFilesToUpload.clear();
                        Uri uploadLocalFileUri = data.getData();
                        final ArrayList<String> uriData = FileUtil.getFileNameFromUri(this, uploadLocalFileUri);
                        convertUriToPath(uploadLocalFileUri, new MainActivity.ConvertUrlToPathListener() {
                            @Override
                            public void onFinish(final String path) {
                                if (new File(path).length() != 0) {
                                    CloudFile file = new CloudFile(path);
                                    String comment = NccClientAndroid.getFileComment(file.getPath());
                                    file.getProperties().setPolicy(comment);
                                    file.parsePolicy(MainActivity.this);
                                    // A display name from the URI takes precedence over the local
                                    // file name. A second entry, when present, is taken as the
                                    // size.
                                    if (uriData.size() > 0) {
                                        file.setName(uriData.get(0));
                                    } else {
                                        file.setName(new File(path).getName());
                                    }
                                    if (uriData.size() == 2) {
                                        // Integer.parseInt throws NumberFormatException for a size
                                        // string above 2147483647 or one that is not a number.
                                        file.setSize(Integer.parseInt(uriData.get(1)));
                                    }
                                    MainActivity.this.selectedLocalFilesToUpload.add(file);
                                } else {
                                    Toast.makeText(MainActivity.this, "We can not access this file", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(this, "We can not access this file", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 43:
                if (resultCode == RESULT_OK) {
                    this.selectedLocalFilesToUpload.clear();
                    if (data != null) {
                        String[] all_path = data.getStringArrayExtra("all_path");
                        StringBuilder failedFiles = new StringBuilder();
                        for (String path : all_path) {
                            if (new File(path).length() != 0) {
                                // The file comment is read natively and stored as the policy
                                // before parsing, so the queued file carries its folder policy.
                                CloudFile file = new CloudFile(path);
                                String comment = NccClientAndroid.getFileComment(file.getPath());
                                file.getProperties().setPolicy(comment);
                                file.parsePolicy(this);
                                file.setName(new File(path).getName());
                                file.setSize(new File(path).length());
                                this.selectedLocalFilesToUpload.add(file);
                            } else {
                                File f = new File(path);
                                // Builds a comma-separated list of rejected names, for example
                                // "a.txt, b.txt".
                                if (failedFiles.length() == 0) {
                                    failedFiles.append(f.getName());
                                } else {
                                    failedFiles.append(", " + f.getName());
                                }
                            }
                        }
                        if (failedFiles.length() != 0) {
                            Toast.makeText(this, "We can not access the following file(s): " + failedFiles.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 44:
                if (resultCode == RESULT_OK) {
                    this.selectedLocalFilesToUpload.clear();
                    if (data != null) {
                        // ClipData is present when several documents were picked; otherwise the
                        // single URI comes from getData().
                        if (data.getClipData() != null) {
                            //Multiple
                            final ClipData mClipData = data.getClipData();
                            final StringBuilder failedFiles = new StringBuilder();
                            for (int i = 0; i < mClipData.getItemCount(); i++) {
                                ClipData.Item item = mClipData.getItemAt(i);
                                Uri uri = item.getUri();
                                // The index is captured so the callback for the last clip item can
                                // report the collected failures.
                                final int finalI = i;
                                convertUriToPath(uri, new MainActivity.ConvertUrlToPathListener() {
                                    @Override
                                    public void onFinish(String path) {
                                        if (new File(path).length() != 0) {
                                            CloudFile file = new CloudFile(path);
                                            String comment = NccClientAndroid.getFileComment(file.getPath());
                                            file.getProperties().setPolicy(comment);
                                            file.parsePolicy(MainActivity.this);
                                            file.setName(new File(path).getName());
                                            file.setSize(new File(path).length());
                                            MainActivity.this.selectedLocalFilesToUpload.add(file);
                                        } else {
                                            File f = new File(path);
                                            if (failedFiles.length() == 0) {
                                                failedFiles.append(f.getName());
                                            } else {
                                                failedFiles.append(", " + f.getName());
                                            }
                                        }
                                        // Each finished conversion restarts a one-second timer, so
                                        // uploading starts once, a second after the last callback
                                        // in a burst, not once per file. Nothing is scheduled
                                        // while pause is set.
                                        if (!pause) {
                                            uploadFilesHandler.removeCallbacks(uploadFilesRunnable);
                                            uploadFilesHandler.postDelayed(uploadFilesRunnable, 1000);
                                        }
                                        if (finalI == mClipData.getItemCount() - 1) {
                                            if (failedFiles.length() != 0) {
                                                Toast.makeText(MainActivity.this, "We can not access the following file(s): " + failedFiles.toString(), Toast.LENGTH_LONG).show();
                                            }
                                        }

                                    }
                                });
                            }
                        } else {
                            //Single
                            this.selectedLocalFilesToUpload.clear();
                            Uri uploadLocalFileUri = data.getData();
                            if (uploadLocalFileUri != null) {
                                final ArrayList<String> uriData = FileUtil.getFileNameFromUri(this, uploadLocalFileUri);
                                convertUriToPath(uploadLocalFileUri, new MainActivity.ConvertUrlToPathListener() {
                                    @Override
                                    public void onFinish(String path) {
                                        if (new File(path).length() != 0) {
                                            CloudFile file = new CloudFile(path);
                                            String comment = NccClientAndroid.getFileComment(file.getPath());
                                            file.getProperties().setPolicy(comment);
                                            file.parsePolicy(MainActivity.this);
                                            if (uriData.size() > 0) {
                                                file.setName(uriData.get(0));
                                            } else {
                                                file.setName(new File(path).getName());
                                            }
                                            if (uriData.size() == 2) {
                                                file.setSize(Integer.parseInt(uriData.get(1)));
                                            }
                                            MainActivity.this.selectedLocalFilesToUpload.add(file);
                                            if (!pause) {
                                                uploadFilesHandler.removeCallbacks(uploadFilesRunnable);
                                                uploadFilesHandler.postDelayed(uploadFilesRunnable, 1000);
                                            }
                                        } else {
                                            Toast.makeText(MainActivity.this, "We can not access this file", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 45:
                if (resultCode == RESULT_OK) {
                    this.selectedLocalFilesToUpload.clear();
                    // photoFileExport must have been set before the camera was launched. It is
                    // reset afterwards so a later result cannot reuse it.
                    CloudFile file = new CloudFile(photoFileExport.getAbsolutePath());
                    String comment = NccClientAndroid.getFileComment(file.getPath());
                    file.getProperties().setPolicy(comment);
                    file.parsePolicy(this);
                    file.setName(photoFileExport.getName());
                    file.setSize(photoFileExport.length());
                    this.selectedLocalFilesToUpload.add(file);
                    photoFileExport = null;
                }
                break;
            case 99:
                if (resultCode == RESULT_OK) {
                    this.selectedLocalFilesToUpload.clear();
                    Uri uri = data.getParcelableExtra(ScannerActivity.DOC_PATH_URI);
                    String path = uri.getPath();
                    // An empty or missing scanned file is dropped without a message.
                    if (new File(path).length() != 0) {
                        CloudFile file = new CloudFile(path);
                        file.setName(new File(path).getName());
                        file.setSize(new File(path).length());
                        this.selectedLocalFilesToUpload.add(file);
                    }
                }
                break;
            case 255:
                // Reloads only if the screen is still waiting for files. Providers that do not
                // auto-refresh are reloaded without network and shown at once.
                if (RESULT_OK == resultCode && mCurrentUIState == UIState.LOADING_FILES) {
                    if (mCloudProvider != null && !mCloudProvider.shouldAutoRefresh()) {
                        getCurrentCloudFileUsingFileId(false, false);
                        switchUIState(UIState.VIEW_FILES);
                    } else {
                        getCurrentCloudFileUsingFileId(activeScreen.netStatus, false);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resolves a URI to a readable local path off the main thread and hands the path to the
     * callback on the main thread. A path that reads as zero bytes (missing or empty) makes the
     * content be copied into a temporary file instead.
     */
    private void convertUriToPath(final Uri uri, final ConvertUrlToPathListener callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> uriData = FileUtil.getFileNameFromUri(MainActivity.this, uri);
                String path = null;
                try {
                    path = FileUtil.getRealPathFromUri(MainActivity.this, uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (path == null) {
                    path = uri.getPath();
                }
                // Content that can't be read as a plain file is copied to a temporary file
                if (new File(path).length() == 0) {
                    // Copy buffer of 1024 * 1024 = 1,048,576 bytes.
                    int bufferSize = 1024 * 1024;
                    File tempFile = FileUtil.getFilePath(new File(uriData.get(0)).getName(), null, false);
                    if (!tempFile.exists()) {
                        try {
                            tempFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    InputStream inputStream;

                    try {
                        inputStream = MainActivity.this.getContentResolver().openInputStream(uri);
                        FileOutputStream fos = new FileOutputStream(tempFile);
                        byte[] dataFile = new byte[bufferSize];
                        int nRead;
                        while ((nRead = inputStream.read(dataFile, 0, dataFile.length)) != -1) {
                            fos.write(dataFile, 0, nRead);
                        }
                        fos.flush();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    path = tempFile.getAbsolutePath();
                }
                final String finalPath = path;
                // Posting to the main looper keeps every callback, and so every change to
                // selectedLocalFilesToUpload and every Toast, on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFinish(finalPath);
                        }
                    }
                });
            }
        }).start();
    }

    private void uploadFirstLocalFile() {
        if (selectedLocalFilesToUpload.size() > 0) {
            currentLocalFileUploading = selectedLocalFilesToUpload.get(0).copy();
            CloudFile moveToFolder;
            // Online, files go to the folder currently shown. Otherwise each file goes back to its
            // own parent folder.
            if (this.activeScreen.screenState == HandleFileActivity.WorkingScreenState.Online) {
                String fileId = getLocalStorage().getCurrentFileId();
                moveToFolder = CloudFileService.from(this).findFileByFileId(fileId);
            } else {
                moveToFolder = currentLocalFileUploading.getParent(this);
            }

            showProgressBar();

            // Blocks uploadFilesRunnable from starting a second preparation while this one is in
            // flight. uploadNextLocalFile and cancelUploadLocalFiles clear it again.
            localFileIsBeingUploaded = true;

            // The head of the queue stays in the list during preparation. It is removed only in
            // uploadNextLocalFile after being handed on, which is why the cancel path for the
            // first file removes index 0 itself.
            Request prepareUpload = CloudProviderRequestFactory.prepareUpload(selectedLocalFilesToUpload.get(0), moveToFolder);
            NccApplication.getRequestManager().execute(prepareUpload, new RequestManager.RequestListener() {
                @Override
                public void onRequestFinished(Request request, Bundle resultData) {
                    // Keeps the resolved folder and the target and original policies so they are
                    // available for the upload that follows.
                    selectedLocalFileToFolder = (CloudFile) request.getParcelable("PrepareUploadOperation/param folder");
                    selectedLocalFileToTargetPolicy = resultData.getParcelable("policy2");
                    selectedLocalFileToOriginalTargetPolicy = resultData.getParcelable("original policy");

                    uploadNextLocalFile();
                }

                @Override
                public void onRequestConnectionError(Request request, int statusCode) {
                    // Every failure of the prepare request leads to the same retry or cancel
                    // dialog, flagged as the first file.
                    dismissProgressBar();

                    uploadLocalFileError(getString(R.string.upload_failed), true);
                }

                @Override
                public void onRequestDataError(Request request) {
                    dismissProgressBar();

                    uploadLocalFileError(getString(R.string.upload_failed), true);
                }

                @Override
                public void onRequestCustomError(Request request, Bundle resultData) {
                    dismissProgressBar();

                    uploadLocalFileError(getString(R.string.upload_failed), true);
                }
            });
        } else {
            currentLocalFileUploading = null;
        }
    }

    /**
     * Copies the head before handing it on and removing it, so currentLocalFileUploading still
     * holds the file for a retry after it has left the list. An empty queue leaves
     * currentLocalFileUploading null.
     */
    private void uploadNextLocalFile() {
        localFileIsBeingUploaded = false;
        if (selectedLocalFilesToUpload.size() > 0) {
            currentLocalFileUploading = selectedLocalFilesToUpload.get(0).copy();

            uploadNextLocalFile(selectedLocalFilesToUpload.get(0));

            selectedLocalFilesToUpload.remove(0);
        } else {
            currentLocalFileUploading = null;
        }
    }

    private void uploadLocalFileError(String errorMsg, final boolean isFirstFile) {
        // Ignored when nothing is in progress, unless it is the first file. A null message shows
        // no dialog and moves straight on to the next file.
        if (currentLocalFileUploading != null || isFirstFile) {
            if (errorMsg != null) {
                NccAlertBuilder builder = new NccAlertBuilder(this);
                builder.setMessage(errorMsg);
                builder.setPositiveButton("Retry file", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // For the first file, retrying repeats preparation. For later files, it
                        // resends the copy kept in currentLocalFileUploading.
                        if (isFirstFile) {
                            uploadFirstLocalFile();
                        } else {
                            uploadNextLocalFile(currentLocalFileUploading);
                        }
                    }
                });
                builder.setNegativeButton("Cancel upload", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancelUploadLocalFiles(isFirstFile);
                    }
                });
                builder.show();
            } else {
                uploadNextLocalFile();
            }
        }
    }

    /**
     * Asks for confirmation. Confirming skips the current file, declining retries it, and "Apply
     * to all files" empties the queue without starting anything else.
     */
    private void cancelUploadLocalFiles(final boolean isFirstFile) {
        this.localFileIsBeingUploaded = false;
        NccAlertBuilder builder = new NccAlertBuilder(this);
        builder.setMessage("Are you sure you want to cancel the upload?");
        builder.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Later files were already removed from the list when handed on. The first file is
                // still at index 0 and must be removed here before moving on.
                if (!isFirstFile) {
                    uploadNextLocalFile();
                } else {
                    selectedLocalFilesToUpload.remove(0);
                    uploadFirstLocalFile();
                }
            }
        });
        builder.setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (isFirstFile) {
                    uploadFirstLocalFile();
                } else {
                    uploadNextLocalFile(currentLocalFileUploading);
                }
            }
        });
        // Offered only when other files would remain: more than the head for the first file, and
        // at least one for later files.
        if ((selectedLocalFilesToUpload.size() > 0 && !isFirstFile) || (selectedLocalFilesToUpload.size() > 1 && isFirstFile)) {
            builder.setNeutralButton("Apply to all files", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    selectedLocalFilesToUpload.clear();
                }
            });
        }
        builder.show();
    }

    private void uploadNextLocalFile(final CloudFile selectedFile) {

        boolean access = true;
        // This is set before any check. Every error callback below clears it. The success path
        // leaves clearing to the copy that resolveNameAndCopy starts.
        localFileIsBeingUploaded = true;
        if (selectedLocalFileToOriginalTargetPolicy!= null && selectedLocalFileToOriginalTargetPolicy.isPublicPolicy() == false) {
            access = AccountUtil.checkAccesspolicy(this, selectedLocalFileToOriginalTargetPolicy);
        }
        // access is false only if the check above ran, which needs the original policy to be
        // non-null, so this dereference is reached only with a non-null policy. A key request is
        // made only when access was denied and the folder is not open.
        if (access ==false && selectedLocalFileToOriginalTargetPolicy.sharedAccess != Properties.SharedAccess.OPEN) {
            progressBar.setVisibility(View.VISIBLE);
            Request getKeyRequest = CloudProviderRequestFactory.getKey(selectedLocalFileToTargetPolicy.targetID,
                    selectedLocalFileToFolder.getFileId(), false);
            mRequestManager.execute(getKeyRequest, new RequestManager.RequestListener() {
                public void onRequestFinished(Request request, Bundle resultData) {
                    progressBar.setVisibility(View.GONE);
                    // The key response is parsed as a view action, whatever action the request
                    // carried before.
                    request.put("param action", Intent.ACTION_VIEW);
                    // The copy starts only when the parse reports the key as available. Otherwise
                    // nothing further happens here.
                    boolean res = parseServerResponseForKeyAvail(true, request, resultData, selectedLocalFileToOriginalTargetPolicy);
                    if (res) {
                        resolveNameAndCopy(selectedFile, selectedLocalFileToFolder, selectedLocalFileToTargetPolicy, selectedLocalFileToOriginalTargetPolicy);
                    }
                }

                // All three error callbacks do the same thing: hide progress, clear the upload
                // flag and show the same message.
                public void onRequestConnectionError(Request request, int statusCode) {
                    progressBar.setVisibility(View.GONE);
                    localFileIsBeingUploaded = false;
                    showMessage(getString(R.string.title_error_numeric), getString(R.string.keys_not_available));
                }

                public void onRequestDataError(Request request) {
                    progressBar.setVisibility(View.GONE);
                    localFileIsBeingUploaded = false;
                    showMessage(getString(R.string.title_error_numeric), getString(R.string.keys_not_available));
                }

                public void onRequestCustomError(Request request, Bundle resultData) {
                    progressBar.setVisibility(View.GONE);
                    localFileIsBeingUploaded = false;
                    showMessage(getString(R.string.title_error_numeric), getString(R.string.keys_not_available));
                }
            });
        } else {
            resolveNameAndCopy(selectedFile, selectedLocalFileToFolder, selectedLocalFileToTargetPolicy, selectedLocalFileToOriginalTargetPolicy);
        }
    }

    /**
     * This is called after single sign-on re-authentication. It replays the action that needed it,
     * using values the caller stored in the bundle under the same keys the request path uses.
     */
    private void onSsoReAuthFinished(Bundle bundle) {
        List<Identity> allIdentities = IdentityService.from(this).getAllForSelect();
        // Clears the per-identity flag stored under each friendly name, so no identity stays
        // marked after re-authentication.
        for (Identity iden :allIdentities) {
            if (getLocalStorage().getBool(iden.getFriendlyName(), false)) {
                getLocalStorage().setBool(iden.getFriendlyName(), false);
            }
        }
        String action = bundle.getString("param action");

        if (Intent.ACTION_VIEW.equals(action)) {
            CloudFile cloudFile = bundle.getParcelable("param file");
            String comment = bundle.getString("param comment");
            String filePath = bundle.getString("local path to file");
            boolean forMail = bundle.getBoolean("for mail");
            // A local path means the file is already on the device and is decrypted there. Without
            // one, the encrypted file is opened by its hash.
            if (!TextUtils.isEmpty(filePath)) {
                decryptFile(filePath, cloudFile, forMail ,false);
            } else {
                openEncryptedFile(comment, cloudFile.getHash(), cloudFile, true);
            }
        } else if ("action change identity".equals(action)) {
            onContextDialogSelected(bundle, R.id.action_change);
        } else if ("action upload".equals(action)) {
            CloudFile file = bundle.getParcelable("param file");
            CloudFile folder = bundle.getParcelable("param folder");
            FolderPolicy targetPolicy = bundle.getParcelable("param policy");
            FolderPolicy targetOriginalPolicy = bundle.getParcelable("param original policy");

            copyFile(file, folder, true, targetPolicy, targetOriginalPolicy, false);
        } else if ("action change policy".equals(action)) {
            int resID = bundle.getInt("param action id");
            onContextDialogSelected(bundle, resID);
        } else if ("action auth disabled identity".equals(action)) {
            dismissProgressBar();
            String identity_id = bundle.getString("param identity_id");
            confirmIdentityReAuth(identity_id);
        } else if ("action open in secure".equals(action)) {
            CloudFile cloudFile = bundle.getParcelable("param file");
            String webKitBlockIdentityName = bundle.getString("param identity");
            openFileInSecureView(cloudFile, webKitBlockIdentityName);
        }else if ("action_view_secureview".equals(action)) {
            CloudFile cloudFile = bundle.getParcelable("param file");
            openInSecureViewWithEditing(cloudFile);
        } else if ("action_create_menu".equals(action)) {
            dismissProgressBar();
            CloudFile cloudFile = bundle.getParcelable("param file");

            if (!cloudFile.isDirectory()) {
                int resID = bundle.getInt("param action id");
                //make offline
                if (resID == 2) {
                    downloadInOffline(cloudFile, false);
                } else {
                    String comment = bundle.getString("param comment");
                    boolean bEdit = bundle.getBoolean("param_file_access");
                    showFileMenu(cloudFile, comment, bEdit, 1, true);
                }
            } else {
                FolderPolicy policy = bundle.getParcelable("param policy");
                boolean bLongPress = bundle.getBoolean("param_long_press");
                boolean bLastFolder = bundle.getBoolean("param_from_parent");
                int selectedActionID = bundle.getInt("param action id");
                showFolderMenu(cloudFile, policy, selectedActionID, 1, bLongPress, bLastFolder, true);
            }
        } else if ("action_copy".equals(action)) {
            dismissProgressBar();
            CloudFile file = bundle.getParcelable("param file");
            CloudFile folder = bundle.getParcelable("param folder");
            initiateFileCopy(file, folder, true);
        }
        else if ("action_trusted_shared".equals(action)) {
            FolderPolicy policy = bundle.getParcelable("param policy");
            CloudFile cloudFile = bundle.getParcelable("param file");
            onTrustedSharingAction(cloudFile, policy, true);
        }
        else if ("action_copy_multi".equals(action)) {
            String comment = bundle.getString("local path to file");
            CloudFile destFolder = bundle.getParcelable("param file");
            checkConflictBeforeCopingSelectedItemsToFolder(comment, destFolder);
        }
        else if ("action_move_multi".equals(action)) {
            String comment = bundle.getString("local path to file");
            CloudFile destFolder = bundle.getParcelable("param file");
            checkConflictBeforeMovingSelectedItemsToFolder(comment, destFolder);
        }
    }

    /**
     * The event is posted at once. The login-time and timed-out identity checks run one second
     * later on the looper of the calling thread.
     */
    private void confirmIdentityReAuth(final String identity_id) {
        bus.post(new IdentitySwitchController.DisabledIdentityReAuthenticated(identity_id));
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                NccApplication.checkLogginTime(true,true,false);
                MainActivity.this.checkTimedOutIdentity();
            }
        },1000);
    }

    private void unlink() {
        L.d(TAG, "unlink");
        // Listeners are removed first so results of requests still in flight do not reach the
        // activity after unlinking.
        mRequestManager.removeAllListeners();
        getSupportLoaderManager().destroyLoader(1);
        switchUIState(UIState.NOT_LINK);
        setTitle(R.string.app_name);
        progressBar.setVisibility(View.GONE);
        askUserToUploadDiagnosticsBeforeUnlinkingDevice();
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        L.d(TAG, "onRequestFinished " + request.toString() + " result " + L.filter(resultData.toString()) + "type :" + request.getRequestType());
        // The superclass handles the result before this switch runs. Request types are matched by
        // number only.
        super.onRequestFinished(request, resultData);
        switch (request.getRequestType()) {


            case 50: {
                onLoginVerified(request, resultData);
                break;
            }
            case 8: {
                dismissProgressBar();
                String policy = request.getString("param policy");
                boolean isFolder = ((CloudFile) request.getParcelable("param file")).isDirectory();
                boolean res = parseServerResponseForKeyAvail(isFolder, request, resultData, policy);

                if (res){
                    onGetKeyFinished(request, resultData);

                }
                break;
            }
            case 1: {
                onRequestFileListFinished(request, resultData);
                break;
            }
            case 19: {
                onNewFolderCreated(request, resultData);
                break;
            }
            case 11: {
                // With no moved file, this completion belongs to the multi-delete queue. The head
                // of selectedFiles is the item just deleted, so it is dropped and the next step
                // runs until the list is empty.
                if (movedFile == null) {
                    if (selectedFiles.size() > 0) {
                        selectedFiles.remove(0);
                    }
                    if (selectedFiles.size() == 0) {
                        dismissProgressBar();
                        mFileListAdapter.notifyDataSetChanged();
                    } else {
                        multDeletionByStep();
                    }
                } else {
                    dismissProgressBar();
                    dissmisProgessDialog();
                    showCentreToast(R.string.file_moved);
                    movedFile = null;
                }
                break;
            }
            // This case dismisses the progress dialog, then shares the upload-completion handling
            // with the next two cases.
            case 17:
                dissmisProgessDialog();
                // falls through
            case 18:
            case 22: {
                if (activityIsRunning) {
                    String action = request.getString("param action");
                    if (action != null && action.equals("action delete uploaded file")) {
                        HandleOpenFile.deleteFile();
                        onRefresh();
                    }
                }
                if (currentLocalFileUploading != null) {
                    CloudFile cloudOldFile = (CloudFile) request.getParcelable("from");
                    CloudFile cloudNewFile = resultData.getParcelable("uploaded file");
                    // Differing file ids mean the upload produced a new file in place of the old
                    // one, so local records are updated. The list refresh is posted to the main
                    // looper because it touches views.
                    if (cloudOldFile!= null && cloudNewFile!= null && cloudOldFile.getFileId() != null && cloudNewFile.getFileId() != null && !cloudOldFile.getFileId().equals(cloudNewFile.getFileId())) {
                        // old file sensitivity changes and you try to override older file
                        updateSystem_ExistingFileIsChanged(cloudOldFile, cloudNewFile,false);
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressBar();
                                if (activeScreen.screenState == WorkingScreenState.Online)
                                    onRefresh();
                                else {
                                    showOfflineFiles();
                                }
                                if (activeScreen.screenState == WorkingScreenState.Recent) {
                                    setTitle(R.string.title_recent);
                                }
                                else if (activeScreen.screenState == WorkingScreenState.Favourite) {
                                    setTitle(R.string.title_favorites);
                                }
                            }
                        });
                    }
                    // This runs for every finished upload, even when either file is null.
                    addNewlyCreatedFileToRecent(cloudOldFile, cloudNewFile);
                }
                // This always advances to the next queued local file so a batch upload keeps
                // moving after each completion.
                uploadNextLocalFile();
                break;
            }

            case 46: {
                CloudFile parentFolder = resultData.getParcelable("GetParentFolderOperation/param folder");
                String currentFolderId = resultData.getString("GetParentFolderOperation/param folder id");
                boolean isPrivate = resultData.getBoolean("is private");
                String name = resultData.getString("name");
                CloudFile currentFolder = CloudFileService.from(this).findFileByFileId(currentFolderId);
                // With no parent folder, the folder is created at once. Otherwise the parent's
                // status is checked first, and that result arrives in the CheckParentFolderStatus
                // case.
                if (parentFolder == null) {
                    createNewFolder(name, currentFolder, isPrivate);
                }
                else {
                    Request createFolderRequest = CloudProviderRequestFactory.checkParentFolderStatus(currentFolder, name, isPrivate);
                    executeWithProgress(createFolderRequest);
                }
                break;
            }
            case 45: {
                boolean bParentFolderOK = resultData.getBoolean("CheckParentFolderStatusOperation/param status");
                CloudFile currentFolder = resultData.getParcelable("CheckParentFolderStatusOperation/param folder");
                // A failed parent check means the parent was removed on the server, so no folder
                // is created.
                if (bParentFolderOK) {
                    boolean isPrivate = resultData.getBoolean("is private");
                    String name = resultData.getString("name");
                    createNewFolder(name, currentFolder, isPrivate);
                } else {
                    parentFolderIsDeleted(currentFolder);
                }

                break;
            }
            case 36: {
                dismissProgressBar();
                onNestedReceived(request, resultData);
                break;
            }
            case 44: {
                onFileURLGet(request, resultData);
                break;
            }
            case 33: {
                onGetCommentFromLocal(request, resultData);
                break;
            }
            case 51:

                onReAuthenticate(request, resultData);
                break;

            case 29: {
                // The toast text depends only on the success flag in the result.
                Toast.makeText(this, resultData.getBoolean("result success") ? R.string.request_sent : R.string.request_failed,
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case 52: {

                CloudFile from = (CloudFile) request.getParcelable("GetRevisionOperation/param file");
                String revison = resultData.getString("GetRevisionOperation/result revision");
                onRevisionRefreshed(from, revison);
                break;
            }
            case 20: {
                showCentreToast(R.string.file_moved);
                break;
            }
            case 26: {
                dismissProgressBar();
                showCentreToast(R.string.file_copied);
                break;
            }
        }
    }

    /**
     * This is the request-based counterpart of onSsoReAuthFinished. Most values come from the
     * original request, but the copy, trusted-share-multi and move/copy-multi actions read theirs
     * from resultData.
     */
    private void onReAuthenticate(Request request, Bundle resultData){

        List<Identity> allIdentities = IdentityService.from(this).getAllForSelect();
        for (Identity iden :allIdentities) {
            if (getLocalStorage().getBool(iden.getFriendlyName(), false)) {
                getLocalStorage().setBool(iden.getFriendlyName(), false);
            }
        }
        String action = request.getString("param action");
        String comment = request.getString("param comment");
        CloudFile cloudFile = (CloudFile) request.getParcelable("param file");

        dialogDismissContactingServer();

        if (Intent.ACTION_VIEW.equals(action)) {
            openEncryptedFile(comment, cloudFile.getHash(), cloudFile, true);
        } else if ("action change identity".equals(action)) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("param folder", request.getParcelable("param folder"));
            bundle.putParcelable("param policy", request.getParcelable("param policy"));
            onContextDialogSelected(bundle, R.id.action_change);
        } else if ("action upload".equals(action)) {
            CloudFile file = (CloudFile) request.getParcelable("param file");
            CloudFile folder = (CloudFile) request.getParcelable("param folder");
            FolderPolicy targetPolicy = (FolderPolicy) request.getParcelable("param policy");
            FolderPolicy targetOriginalPolicy = (FolderPolicy) request.getParcelable("param original policy");

            copyFile(file, folder, true, targetPolicy, targetOriginalPolicy, false);
        }
        // This starts a second if chain instead of continuing the first with else. The action
        // strings are all distinct, so at most one branch across both chains runs.
        if ("action change policy".equals(action)) {
            Bundle bundle = request.getBundle("param bundle");
            int resID = bundle.getInt("param action id");
            onContextDialogSelected(bundle, resID);
        }
        else if ("action_trusted_shared".equals(action)) {
            FolderPolicy policy = (FolderPolicy) request.getParcelable("param policy");
            onTrustedSharingAction(cloudFile, policy, true);
        }
        else if ("action auth disabled identity".equals(action)) {
            dismissProgressBar();
            String identity_id = request.getString("param identity_id");
            confirmIdentityReAuth(identity_id);
        } else if ("action open in secure".equals(action)) {
            String webKitBlockIdentityName = request.getString("param identity");
            openFileInSecureView(cloudFile, webKitBlockIdentityName);
        }
        else if ("action_view_secureview".equals(action)) {
            openInSecureViewWithEditing(cloudFile);
        }
        else if ("action_create_menu".equals(action)) {
            dismissProgressBar();
            Bundle bundle = request.getBundle("param bundle");
            CloudFile cloudFile1 = bundle.getParcelable("param file");

            if (!cloudFile1.isDirectory()) {
                int resID = bundle.getInt("param action id");
                //make offline
                if (resID == 2) {
                    downloadInOffline(cloudFile1, false);
                } else {
                    boolean bEdit = bundle.getBoolean("param_file_access");
                    showFileMenu(cloudFile1, comment, bEdit, 1, true);
                }
            } else {
                FolderPolicy policy = bundle.getParcelable("param policy");
                boolean bLongPress = bundle.getBoolean("param_long_press");
                boolean bLastFolder = bundle.getBoolean("param_from_parent");
                int selectedActionID = bundle.getInt("param action id");
                showFolderMenu(cloudFile1, policy, selectedActionID, 1, bLongPress, bLastFolder, true);
            }
        }
        else if ("action_copy".equals(action)) {
            dismissProgressBar();
            CloudFile file = resultData.getParcelable("param file");
            CloudFile folder = resultData.getParcelable("param folder");
            initiateFileCopy(file, folder, true);
        }
        else if ("action_trusted_shared_multi".equals(action)) {
            String comment1 = resultData.getString("local path to file");
            shareSelectedItems(comment1);
        }
        else if ("action_copy_multi".equals(action)) {
            String comment1 = resultData.getString("local path to file");
            CloudFile destFolder  = resultData.getParcelable("param file");
            checkConflictBeforeCopingSelectedItemsToFolder(comment1, destFolder);
        }
        else if ("action_move_multi".equals(action)) {
            String comment1 = resultData.getString("local path to file");
            CloudFile destFolder  = resultData.getParcelable("param file");
            checkConflictBeforeMovingSelectedItemsToFolder(comment1, destFolder);
        }
    }
    /**
     * This runs only after the key-available parse succeeded.
     */
    private void onGetKeyFinished(Request request, Bundle resultData){
        dialogDismissContactingServer();

        String action = request.getString("param action");

        if (Intent.ACTION_VIEW.equals(action)) {
            CloudFile cloudFile = (CloudFile) request.getParcelable("param file");
            // An offline copy is handled as a refresh against its own stored hash instead of a new
            // download.
            if (CommonUtil.isOffline(cloudFile.offlineFilePath)) {
                onRevisionRefreshed(cloudFile, cloudFile.getHash());
            }
            else {
                // The policy string is passed as the comment argument.
                String comment = request.getString("param policy");
                checkSecureView_Download(cloudFile, comment, true);
            }
        }
        else if ("action_make_offline".equals(action)) {
            CloudFile cloudFile = (CloudFile) request.getParcelable("param file");
            String comment = request.getString("param policy");
            boolean bOpen = request.getBoolean("param file open after");
            onGetCommentFavorites(comment, cloudFile, bOpen);
        }
    }

    private void onFileURLGet(Request request, Bundle resultData) {
        dialogDismissContactingServer();
        // A viewer is not started while the activity is paused. The user is told to retry instead.
        if (pause == false) {

            Intent i = new Intent();
            String url = resultData.getString("GetFileURLOperation/result url");
            Uri uri = Uri.parse(url);
            String mimetype = resultData.getString("GetFileURLOperation/result_mimetype");

            // Without a MIME type, the viewer is chosen from the URL path ending. No auth token is
            // attached in that case.
            if (mimetype == null) {
                if (uri.getPath().endsWith(".pdf")) {
                    i.setClass(this, PDFViewActivity.class);
                } else {
                    i.setClass(this, WebKitActivity.class);
                }
            } else if (mimetype.equals("application/pdf")) {
                i.setClass(this, PDFViewActivity.class);
                // The auth token travels as a header map under "addtoken", so the viewer can send
                // it with its own request for the URL.
                HashMap<String, String> token = new HashMap<String, String>();
                token.put("NCC-AUTH-TOKEN", LocalStorage.getInstance().getAuthToken());
                i.putExtra("addtoken", token);
            } else {
                i.setClass(this, WebKitActivity.class);
                HashMap<String, String> token = new HashMap<String, String>();
                token.put("NCC-AUTH-TOKEN", LocalStorage.getInstance().getAuthToken());
                i.putExtra("addtoken", token);
            }
            i.putExtra("param file", request.getParcelable("GetFileURLOperation/param file"));

            i.putExtra("url", url);
            startActivity(i);
        }
        else {

            showMessage("e-Share", "We can not open files in Secure view while the app is in the background. Please try again.");
        }
    }

    /**
     * The local offline copy is opened only when the refreshed revision equals the stored local
     * revision and the offline file exists. A different revision, a failure to resolve the path,
     * or a missing file all lead to a fresh download that opens afterwards. rev must be non-null.
     */
    private void onRevisionRefreshed(final CloudFile cloudFile,
                                     final String rev) {
        if (rev.equals(cloudFile.getLocalRevision())) {
            File favFile = null;
            try {
                // The IOException is only logged. favFile stays null, so the method falls through
                // to the download.
                favFile = FileUtil.getOfflineFile(this, cloudFile);
            } catch (IOException e) {
                L.e(TAG, e);
            }
            if (favFile != null && favFile.exists()) {
                openFileFromLocal(cloudFile);
                return;
            }
        }
        downloadInOffline(cloudFile, true);
    }

    /**
     * A non-empty comment is handed to onGetFileComment, which reports back through the listener
     * below. A null or empty comment means the file is opened as unencrypted. The progress bar
     * shown here is dismissed by each finish and error callback, and by the else branch.
     */
    private void onGetCommentFromLocal(Request request, Bundle resultData) {
        showProgressBar();

        final String comment = resultData.getString("comment");
        final CloudFile cloudFile = (CloudFile) request.getParcelable("param file");
        request.getString("local path");

        if (!CommonUtil.isEmpty(comment)) {
            Bundle extra = new Bundle();
            extra.putString("IsFileEncryptedOperation/file comment", comment);
            // The file hash is stored under the revision key so that prepareFileOpening can read
            // it back as rev when the file turns out to be encrypted.
            extra.putString("IsFileEncryptedOperation/file revision", cloudFile.getHash());

            cloudFile.onGetFileComment(this, Intent.ACTION_VIEW, comment,
                                       true, organizationPolicyManager,
                                       null, extra,
                                       new CloudFile.CloudFileInformViewRequestListener() {
                                           @Override
                                           public void executeOnView(Bundle arg, Bundle resultData){
                                               // A null arg leaves nothing to check. The progress
                                               // bar is left as it is.
                                               if (arg == null) {
                                                   return;
                                               }

                                               // "Shared" files get the external-file policy check,
                                               // and all other providers get the regular secure
                                               // view check.
                                               if (cloudFile.getProviderType().equals("Shared")) {
                                                   prepareForSecureViewCheckForExternalFiles(cloudFile,
                                                                                             arg, resultData);
                                               } else {
                                                   prepareForSecureViewCheck(cloudFile, arg, resultData);
                                               }
                                           }

                                           @Override
                                           public void prepareFileOnView(boolean isEncrypted, String comment,
                                                                         Bundle resultData) {
                                               prepareFileOpening(cloudFile, isEncrypted, comment, resultData, true);
                                           }

                                           @Override
                                           public void onRequestFinished(Request request, Bundle resultData,
                                                                         String errorMessage, int upIdx) {
                                               dismissProgressBar();
                                           }

                                           @Override
                                           public void onRequestConnectionError(Request request, int statusCode,
                                                                                String errorMessage, int upIdx) {
                                               dismissProgressBar();
                                           }

                                           @Override
                                           public void onRequestDataError(Request request, String errorMessage,
                                                                          int upIdx) {
                                               dismissProgressBar();
                                           }

                                           @Override
                                           public void onRequestCustomError(Request request, Bundle resultData,
                                                                            String errorMessage, int upIdx) {
                                               dismissProgressBar();
                                               // When the result carries no error code, it reads as
                                               // 0 and is ignored. Only an explicit 1041 reaches
                                               // handleUnlinkedProvider.
                                               final int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0);
                                               // 1041: the cloud provider is no longer linked
                                               if (errorCode == 1041) {
                                                   handleUnlinkedProvider();
                                               }
                                           }
                                       });
        } else {
            dismissProgressBar();
            prepareFileOpening(cloudFile, false, comment, resultData, true);
        }
    }

    /**
     * Decides whether a "Shared" external file may be opened from local storage. A non-null result
     * from checkSecureViewExternalFiles is the identity name whose policy blocks it, and it is
     * shown to the user. With a null result and no override, the activity finishes after the
     * toast. With an override, the user must confirm, and the prompt cannot be dismissed by
     * cancelling.
     */
    private void prepareForSecureViewCheckForExternalFiles(final CloudFile cloudFile, Bundle arg, final Bundle resultData) {
        final String comment = arg.getString("file_comment");
        final boolean override = arg.getBoolean("file_override");
        final boolean isEncrypted = arg.getBoolean("file_isencrypted");
        // 3 is only the initial capacity. getTargetKeyID adds the recovery keys found in the
        // comment.
        List<NccKey> recoveryKeys = new ArrayList<NccKey>(3);
        FolderPolicy.getTargetKeyID(comment, recoveryKeys);

        String webKitBlockIdentityName = checkSecureViewExternalFiles(cloudFile, recoveryKeys, comment);
        if (webKitBlockIdentityName == null) {
            if (!override) {
                String msg =  getString(R.string.cannot_open_file_fmt, cloudFile.getName());
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                NccAlertBuilder alertBuilder = new NccAlertBuilder(this);
                alertBuilder.setMessage(getString(R.string.open_protected_file_question));
                alertBuilder.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prepareFileOpening(cloudFile, isEncrypted, comment, resultData, true);
                    }
                });
                alertBuilder.setNegativeButton(R.string.dlg_no, null);
                alertBuilder.setCancelable(false);
                alertBuilder.show();
            }
        } else {
            Toast.makeText(this, "In order to comply with " + webKitBlockIdentityName +
                                 " policies, this file cannot be opened from your device's local memory",
                           Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Encrypted files go through the key and policy checks, using the revision stored by
     * onGetCommentFromLocal. Unencrypted files dismiss the contacting-server dialog first. Only
     * "Shared" files that are already offline open straight from local storage. Every other
     * unencrypted case goes through checkSecureView_Download.
     */
    @Override
    protected void prepareFileOpening(final CloudFile cloudFile,
                                      final boolean isEncrypted,
                                      final String comment, final Bundle resultData,
                                      final boolean respectSettingsForFileOpeningMethod) {

        if (isEncrypted) {
            String rev = resultData.getString("IsFileEncryptedOperation/file revision");
            openEncryptedFile(comment, rev, cloudFile, respectSettingsForFileOpeningMethod);
        } else {
            dialogDismissContactingServer();
            if (!CommonUtil.isOffline(cloudFile.offlineFilePath) && !cloudFile.isFolderOffline) {
                checkSecureView_Download(cloudFile, comment, respectSettingsForFileOpeningMethod);
            } else if (CommonUtil.isOffline(cloudFile.offlineFilePath) &&
                       cloudFile.getProviderType().equals("Shared")) {
                openFileFromLocal(cloudFile);
            } else {
                checkSecureView_Download(cloudFile, comment, respectSettingsForFileOpeningMethod);
            }
        }
    }

    /**
     * Chooses between secure view and a local open or download. When
     * respectSettingsForFileOpeningMethod is false, the setting is ignored. A type the server
     * supports, on a file that is not offline, follows the setting: Always means secure view,
     * Never means local, and Ask shows a prompt. An unsupported or unknown type opens locally
     * under Never or Ask, and asks for confirmation under Always.
     */
    private void checkSecureView_Download(final CloudFile cloudFile,
                                          final String comment,
                                          final boolean respectSettingsForFileOpeningMethod) {
        LocalStorage localStorage = LocalStorage.getInstance();
        SecureViewStatus svs = localStorage.getSecureViewStatus();

        String fileName = FileUtil.modifyFileName(cloudFile);
        String type = null;
        try {
            type = URLConnection.guessContentTypeFromName(fileName);
        } catch (StringIndexOutOfBoundsException e) {
        }
        if (respectSettingsForFileOpeningMethod) {
            if (type != null && FileUtil.mimetypeSupportedByServer(type)) {
                if (!CommonUtil.isOffline(cloudFile.offlineFilePath) && !cloudFile.isFolderOffline) {
                    if (svs == SecureViewStatus.Always) {
                        checkIfFileCanBeOpened(cloudFile, comment);
                    } else if (svs == SecureViewStatus.Never) {
                        if (CommonUtil.isOffline(cloudFile.offlineFilePath) || cloudFile.isFolderOffline) {
                            openFileFromLocal(cloudFile);
                        } else {
                            checkIfFileIsAlreadyDownloaded(cloudFile);
                        }
                    } else if (svs == SecureViewStatus.Ask) {
                        NccAlertBuilder alertBuilder = new NccAlertBuilder(this);
                        alertBuilder.setMessage(getString(R.string.open_secure_view_ask));
                        alertBuilder.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkIfFileCanBeOpened(cloudFile, comment);
                            }
                        });
                        alertBuilder.setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (CommonUtil.isOffline(cloudFile.offlineFilePath) || cloudFile.isFolderOffline) {
                                    openFileFromLocal(cloudFile);
                                } else {
                                    checkIfFileIsAlreadyDownloaded(cloudFile);
                                }
                            }
                        });
                        // The neutral button dismisses the prompt without opening anything.
                        alertBuilder.setNeutralButton(R.string.cancel, null);
                        alertBuilder.show();
                    }
                } else {
                    // A file or folder that is offline and has a server-supported type opens
                    // locally, whatever the secure view setting.
                    openFileFromLocal(cloudFile);
                }
            } else if (svs == SecureViewStatus.Never || svs == SecureViewStatus.Ask) {
                if (CommonUtil.isOffline(cloudFile.offlineFilePath) || cloudFile.isFolderOffline) {
                    openFileFromLocal(cloudFile);
                } else {
                    checkIfFileIsAlreadyDownloaded(cloudFile);
                }
            } else {
                NccAlertBuilder alertBuilder = new NccAlertBuilder(this);
                alertBuilder.setMessage(getString(R.string.secure_view_unsupported_type));
                alertBuilder.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (CommonUtil.isOffline(cloudFile.offlineFilePath) || cloudFile.isFolderOffline) {
                            openFileFromLocal(cloudFile);
                        } else {
                            checkIfFileIsAlreadyDownloaded(cloudFile);
                        }
                    }
                });
                alertBuilder.setNegativeButton(R.string.dlg_no, null);
                alertBuilder.show();
            }
        } else {
            if (CommonUtil.isOffline(cloudFile.offlineFilePath) || cloudFile.isFolderOffline) {
                openFileFromLocal(cloudFile);
            } else {
                checkIfFileIsAlreadyDownloaded(cloudFile);
            }
        }
    }

    /**
     * Opens a file already known to be encrypted. The hash is set to rev before any check, so
     * later steps work with the revision read alongside the comment. If the file is not sent to
     * secure view, organization files of TOP or HIGH sensitivity are refused with a toast.
     * Otherwise, a user who is not the owner of a PRIVATE_SHARED file fetches the key first. The
     * request carries the action, the policy and the file so the result handler can resume
     * opening. Everyone else goes straight to the key check.
     */
    private void openEncryptedFile(String comment,
                                   String rev,
                                   CloudFile cloudFile, boolean respectSettingsForFileOpeningMethod) {
        List<NccKey> recoveryKeys = new ArrayList<NccKey>(3);
        String targetID = FolderPolicy.getTargetKeyID(comment, recoveryKeys);

        IdentityService.from(this);

        cloudFile.setHash(rev);

        if (cloudFile.openFileInSecureView(comment, this)) {
            checkSecureView(cloudFile, recoveryKeys, comment);
        } else {
            boolean isCorporate = cloudFile.getProperties().isOrganization();
            boolean isTopSensitive;

            if (Properties.getSensitivityFromComment(comment) == Properties.Sensitivity.TOP ||
                Properties.getSensitivityFromComment(comment) == Properties.Sensitivity.HIGH) {
                isTopSensitive = true;
            } else {
                isTopSensitive = false;
            }

            if (isCorporate && isTopSensitive) {
                String message = getString(R.string.cannot_open_file_fmt, FileUtil.modifyFileName(cloudFile));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                // Download the key before continuing
                if (!CloudFile.isUserFileOwner(this, comment) &&
                    cloudFile.getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE_SHARED) {
                    Request req = CloudProviderRequestFactory.getKey(targetID, cloudFile.getFileId(), false);
                    req.put("param action", Intent.ACTION_VIEW);
                    req.put("param policy", comment);
                    req.put("param file", cloudFile);
                    executeWithProgress(req);
                } else {
                    checkIfKeyIsAvailable(cloudFile, comment, respectSettingsForFileOpeningMethod);
                }
            }
        }
    }

    /**
     * Works out whether a valid key for the comment's target ID is already in KeyStorage. If it
     * is, "Shared" files open from local storage and others go through checkSecureView_Download.
     * If not, the user is only told why, in this order of precedence. First comes a disabled owner
     * identity. Next comes a forbidden key that has a friendly name, where the message depends on
     * network availability and, offline, on the parent folder's policy. Any other case gets a
     * generic message.
     */
    private void checkIfKeyIsAvailable(CloudFile cloudFile, String comment, boolean respectSettingsForFileOpeningMethod) {
        List<NccKey> recoveryKeys = new ArrayList<NccKey>(3);
        String targetID = FolderPolicy.getTargetKeyID(comment, recoveryKeys);
        IdentityService identityService = IdentityService.from(this);
        boolean valid = KeyStorage.getInstance().findValidKeys(recoveryKeys, targetID);
        if (valid) {
            if (cloudFile.getProviderType().equals("Shared"))  {
                dialogDismissContactingServer();
                openFileFromLocal(cloudFile);
            } else {
                checkSecureView_Download(cloudFile, comment, respectSettingsForFileOpeningMethod);
            }
        } else {
            dialogDismissContactingServer();

            String identityID = FolderPolicy.ownerIdentityIdFromComment(comment);
            Identity ownerIdentity = identityService.getIdentityByID(identityID);
            if (ownerIdentity != null && !ownerIdentity.isEnable()) {
                String msg = getString(R.string.no_key_access_fmt,
                                       ownerIdentity.getRecoveryKeyLabel());
                showMessage(getString(R.string.title_error_numeric), msg);
                return;
            }

            Bundle bundle = DecryptOperation.onForbiddenKey(this, comment);
            if (bundle != null && bundle.getString("request friendly name") != null) {
                if (CommonUtil.isNetworkAvailable(this)) {
                    showMessage(getString(R.string.title_error_numeric), getString(R.string.key_request_sent_fmt,
                                (Object[]) new String[] {bundle.getString("request friendly name")}));
                } else {

                    long parentFileId = cloudFile.getParentId();
                    CloudFile parentFile = null;
                    // A parent id of 0 means there is no parent row to look up. parentFile stays
                    // null, and the key-request dialog is shown.
                    if (parentFileId != 0L) {
                        SQLiteDatabase db = new DatabaseHelper(this, "NccProvider.db")
                                .getWritableDatabase();
                        // Only the first matching row is used. The cursor is closed whether or not
                        // a row was found.
                        Cursor cursor = db.query("cloudStorage",
                                                 NccContent.CloudStorage.PROJECTION,
                                                 NccContent.CloudStorage.Columns.ID.getName() + " = ? ",
                                                 new String[] { String.valueOf(parentFileId) },
                                                 null, null, null);

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                parentFile = new CloudFile(cursor);
                            }
                            cursor.close();
                        }
                    }

                    // Offline case. A missing parent leads to the key-request dialog. A parent
                    // whose policy has OPEN shared access gets a message instead. A policy that
                    // fails to parse gets the same message as the online case.
                    if (parentFile == null) {
                        showRequestKeyDialog(bundle, R.string.request_key_file_fmt);
                    } else {
                        FolderPolicy policy = FolderPolicy.fromXML(parentFile.getProperties().getPolicy());
                        if (policy != null) {
                            if (policy.sharedAccess == Properties.SharedAccess.OPEN) {
                                showMessage(getString(R.string.title_error_numeric),
                                            getString(R.string.key_request_pending_fmt, (Object[]) new String[] {bundle.getString("request friendly name")}));
                            } else {
                                showRequestKeyDialog(bundle, R.string.request_key_file_fmt);
                            }
                        } else {
                            showMessage(getString(R.string.title_error_numeric), getString(R.string.key_request_sent_fmt,
                                        (Object[]) new String[] {bundle.getString("request friendly name")}));
                        }
                    }
                }
            } else {
                showMessage(getString(R.string.title_error_numeric), getString(R.string.key_not_available));
            }
        }
    }

    /**
     * TOP or HIGH sensitivity is refused for organization files. Otherwise it needs the login
     * check and verification before secure view opens. Lower sensitivity opens in secure view
     * directly. A null Properties counts as non-organization.
     */
    private void checkIfFileCanBeOpened(CloudFile cloudFile, String comment) {
        if (Properties.getSensitivityFromComment(comment) == Properties.Sensitivity.TOP ||
            Properties.getSensitivityFromComment(comment) == Properties.Sensitivity.HIGH) {

            if (cloudFile.getProperties() != null && cloudFile.getProperties().isOrganization()) {
                String message = getString(R.string.cannot_open_file_fmt, FileUtil.modifyFileName(cloudFile));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                Bundle bundleForDecrypt = new Bundle();
                bundleForDecrypt.putString("param action", "action_view_secureview");
                bundleForDecrypt.putParcelable("param file", cloudFile);
                checkLoginTypeBeforeVerifyDialog(bundleForDecrypt, true);
            }
        } else {
            openInSecureViewWithEditing(cloudFile);
        }
    }

    private void openInSecureViewWithEditing(CloudFile cloudFile) {
        preSendRequestToCheckToken(cloudFile, "action_view_secureview", null);
    }

    /**
     * A decrypting download runs only when neither the file nor its folder is offline. Otherwise
     * the local copy opens.
     */
    private void checkIfFileIsAlreadyDownloaded(CloudFile cloudFile) {
        if (!CommonUtil.isOffline(cloudFile.offlineFilePath) && !cloudFile.isFolderOffline) {
            downloadFile(cloudFile, FileDownloadMode.DECRYPT, true);
        } else {
            openFileFromLocal(cloudFile);
        }
    }

    /**
     * An empty comment downloads for offline use without any policy check. Otherwise the download
     * proceeds only when checkDisabledIdentity returns false.
     */
    private void onGetCommentFavorites(final String comment,
                                       final CloudFile cloudFile, final boolean openAfter) {
        if (CommonUtil.isEmpty(comment)) {
            downloadInOffline(cloudFile, openAfter);
        } else {
            FolderPolicy policy = FolderPolicy.fromComment(comment, MainActivity.this);
            CloudProvider cp = CloudProviderFactory.getCloudProvider(cloudFile);
            Bundle bundle = new Bundle();
            bundle.putParcelable("param file", cloudFile);
            bundle.putString("param comment", comment);
            bundle.putBoolean("param_file_access", true);

            if (!checkDisabledIdentity(policy, bundle, 2, "action_create_menu", cp, false)) {
                downloadInOffline(cloudFile, openAfter);
            }
        }
    }

    /**
     * Filters the folder's files before a policy change. Files with no policy or a public policy
     * are always kept. Files with other policies are kept only if the account passes
     * checkAccesspolicy. The filtered list replaces "files" in resultData. The request parameters
     * are then copied into resultData so the next step needs only that bundle.
     */
    private void onNestedReceived(final Request request, final Bundle resultData) {
        DialogFragment progressDlg = (DialogFragment) getSupportFragmentManager()
                                    .findFragmentByTag("PromptDialogFragment");
        if (progressDlg != null) {
            progressDlg.dismiss();
        }
        ArrayList<FileModel> sameIndentityFiles = new ArrayList<FileModel>();
        ArrayList<FileModel> files = resultData.getParcelableArrayList("files");
        // The result is expected to carry a "files" list.
        for (FileModel fModel : files) {
            if (fModel.policy != null && !fModel.policy.isPublicPolicy()) {
                if (!AccountUtil.checkAccesspolicy(this, fModel.policy)) {
                    continue;
                }
            }
            sameIndentityFiles.add(fModel);
        }
        resultData.putParcelableArrayList("files", sameIndentityFiles);
        final String path = request.getString("path");
        String cloudProviderType = request.getString("param cloud provider type");
        String cloudProviderAccountId = request.getString("param cloud provider account id");
        CloudProvider cp = CloudProviderFactory.getCloudProvider(cloudProviderType, cloudProviderAccountId);
        CloudFile cloudFolder = CloudFileService.from(this).findFileByFileId(path, cp);
        final String dialogTitle = cloudFolder.getName();
        resultData.putString("param path", new File(request.getString("path")).getPath());
        // The count and the formatted byte total feed the dialog message. getFileSizeStr turns the
        // raw total from "files size" into readable text.
        final String count = String.valueOf(resultData.getLong("count files"));
        final long filesSize = resultData.getLong("files size");
        final String size = CloudFile.getFileSizeStr(filesSize);
        resultData.putParcelable("param policy", request.getParcelable("param policy"));
        resultData.putInt("param action", request.getInt("param action"));
        resultData.putString("param identity_id", request.getString("param identity_id"));
        resultData.putString("param cloud provider type", cloudProviderType);
        resultData.putString("param cloud provider account id", cloudProviderAccountId);
        // A total size of 0 skips the prompt and starts the policy change at once. Cancelling the
        // prompt starts nothing.
        if (filesSize > 0) {
            CheckBoxDialog dlg = CheckBoxDialog.newInstance(dialogTitle,
                                                            getString(R.string.change_policy_files_fmt, count, size),
                                                            getString(R.string.do_not_ask_again));
            dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
                @Override
                public void onOkay(String selectedValue) {
                    // Conflicts are renamed only when the selected value equals
                    // CheckBoxDialog.YES.
                    resultData.putBoolean("FolderPolicyOperation/rename conflicts",
                                          selectedValue.equals(CheckBoxDialog.YES));
                    showSharedSubfoldersPrompt(resultData);
                }

                @Override
                public void onCancel(String selectedValue) {

                }
            });
            dlg.show(this);
        } else {
            startChangePolicyService(resultData);
        }
    }





    private void includeChangeIdentityMenuOptionFolder(CloudFile folder, FolderPolicy policy, ArrayList<ContextMenuDialog.ContextMenuItem> items, boolean isPublicFolder, boolean isCorporate, CorporateCloudProviderRule corporateCloudProviderRule, OrganizationRule organizationRule) {
        boolean canChangeOwnership = false;
        boolean isSubfolder;
        // A parent id of 0 marks a top-level folder. Any other value makes this a subfolder.
        if (folder.getParentId() != 0) {
            isSubfolder = true;
        } else {
            isSubfolder = false;
        }
        boolean identityCanBeDisabledDueToDevice = false;
        // Only disable reasons -4 and -3 block the subfolder entry. Any other reason, a missing
        // policy identity, or an identity not found locally leaves the entry to the rule checks
        // below.
        if (policy != null && policy.identity != null) {
            IdentityService identityService = IdentityService.from(this);
            Identity operatingIdentity = identityService.getIdentityByID(policy.identity.getIdentityId());
            if (operatingIdentity != null) {
                // Disable reasons -4 and -3 are device related
                if (operatingIdentity.getDisableReason() == -4 || operatingIdentity.getDisableReason() == -3) {
                    identityCanBeDisabledDueToDevice = true;
                }
            }
        }
        // A subfolder whose operating identity is disabled for a device reason still gets an entry
        // under "change identity", but it is disabled and labelled "not available". The menu
        // therefore always holds exactly one item with that id.
        if (isSubfolder && identityCanBeDisabledDueToDevice) {
            items.add(new ContextMenuDialog.ContextMenuItem(R.string.action_change_identity, R.string.not_available, false));
        } else {
            OrganizationRule corporateRule = null;
            if (corporateCloudProviderRule != null) {
                corporateRule = corporateCloudProviderRule.getOverrides().getRule("enforce-privacy");
            }
            // Ownership change is enabled in two cases. With no corporate cloud-provider rule, it
            // is enabled for public or non-corporate folders, when there is no organization rule,
            // or when that rule's value is not "true" or can be overridden. With a corporate rule,
            // it is enabled for folders that are neither corporate nor public, or when the
            // organization rule's value is "true" and one of the listed combinations of override
            // flag and "enforce-privacy" override holds. Boolean.parseBoolean returns true only
            // for "true" (any case), so a null or other value counts as false.
            if ((corporateCloudProviderRule == null && (isPublicFolder || !isCorporate ||
                    (organizationRule == null || (isCorporate && (organizationRule != null && (!Boolean.parseBoolean(organizationRule.getValue()) || organizationRule.getCanOverride()))))))
                    || (corporateCloudProviderRule != null && (!isCorporate && !isPublicFolder ||
                    ((isCorporate || isPublicFolder) && organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && organizationRule.getCanOverride() && corporateRule == null ||
                            (isPublicFolder && organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && !organizationRule.getCanOverride() && corporateRule == null) ||
                            (isCorporate && organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && !organizationRule.getCanOverride() && corporateRule != null && !Boolean.parseBoolean(corporateRule.getValue())) ||
                            (isPublicFolder && organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && organizationRule.getCanOverride() && corporateRule != null && Boolean.parseBoolean(corporateRule.getValue())) ||
                            (isPublicFolder && organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && !organizationRule.getCanOverride() && corporateRule != null && Boolean.parseBoolean(corporateRule.getValue())) ||
                            (isCorporate && organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && organizationRule.getCanOverride() && corporateRule != null && !Boolean.parseBoolean(corporateRule.getValue()))))))
                canChangeOwnership = true;
            items.add(new ContextMenuDialog.ContextMenuItem(R.string.action_change_identity, R.string.change_identity, canChangeOwnership));

        }
    }

    private void includeMakePrivateMenuOptionFolder(ArrayList<ContextMenuDialog.ContextMenuItem> items, boolean isPublicFolder, boolean isCorporate, CorporateCloudProviderRule corporateCloudProviderRule, OrganizationRule organizationRule) {
        OrganizationRule corporateRule = null;
        if (corporateCloudProviderRule != null) {
            corporateRule = corporateCloudProviderRule.getOverrides().getRule("enforce-privacy");
        }
        boolean canChangeOwnership = true;
        // The item is disabled only when the corporate override exists and the organization rule's
        // value is not "true". When corporateRule is non-null, organizationRule must be non-null,
        // because its value is read here without a check.
        if (corporateRule != null && !Boolean.parseBoolean(organizationRule.getValue())) {
            canChangeOwnership = false;
        }
        items.add(new ContextMenuDialog.ContextMenuItem(R.string.action_make_folder_private, R.string.change_identity, canChangeOwnership));
    }

    private void includeRemovePrivacyMenuOptionFolder(int removePrivacy, ArrayList<ContextMenuDialog.ContextMenuItem> items, boolean isPublicFolder, boolean isCorporate, CorporateCloudProviderRule corporateCloudProviderRule, OrganizationRule organizationRule) {
        OrganizationRule corporateRule = null;
        if (corporateCloudProviderRule != null) {
            corporateRule = corporateCloudProviderRule.getOverrides().getRule("enforce-privacy");
        }
        boolean canChangeOwnership = true;
        // Public folders can never remove privacy. Removal is also blocked when a corporate
        // override exists and the organization rule value is "true", or when the organization rule
        // enforces ("true") and cannot be overridden. The same non-null requirement on
        // organizationRule applies whenever corporateRule is set.
        if (isPublicFolder || (corporateRule != null && Boolean.parseBoolean(organizationRule.getValue())) || (organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && !organizationRule.getCanOverride())) {
            canChangeOwnership = false;
        }
        items.add(new ContextMenuDialog.ContextMenuItem(removePrivacy, R.string.change_identity, canChangeOwnership));
    }

    private void includeReApplyPrivacyMenuOptionFolder(ArrayList<ContextMenuDialog.ContextMenuItem> items, boolean isPublicFolder, boolean isCorporate, CorporateCloudProviderRule corporateCloudProviderRule, OrganizationRule organizationRule) {
        // The re-apply entry is always enabled, whatever the folder type or rules.
        boolean canChangeOwnership = true;
        items.add(new ContextMenuDialog.ContextMenuItem(R.string.action_reapply_privacy, R.string.change_identity, canChangeOwnership));
    }

    private void includeSharedSecurelyMenuOptionFolder(ArrayList<ContextMenuDialog.ContextMenuItem> items, boolean isPublicFolder, boolean isCorporate, CorporateCloudProviderRule corporateCloudProviderRule, OrganizationRule organizationRule) {
        boolean canChangeOwnership = false;
        OrganizationRule corporateRule = null;
        if (corporateCloudProviderRule != null) {
            corporateRule = corporateCloudProviderRule.getOverrides().getRule("enforce-privacy");
        }
        // With no corporate cloud-provider rule this entry is always enabled. Otherwise it follows
        // the listed combinations of folder type, the organization rule's value and override flag,
        // and the "enforce-privacy" override.
        if (corporateCloudProviderRule == null ||
                (corporateCloudProviderRule != null && (!isCorporate && !isPublicFolder ||
                        (isCorporate || isPublicFolder) && organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && !organizationRule.getCanOverride() && corporateRule == null ||
                        (isCorporate || isPublicFolder) && organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && organizationRule.getCanOverride() && corporateRule == null ||
                        isCorporate && organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && !organizationRule.getCanOverride() && corporateRule != null && !Boolean.parseBoolean(corporateRule.getValue()) ||
                        (isCorporate || isPublicFolder) && organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && organizationRule.getCanOverride() && corporateRule != null && Boolean.parseBoolean(corporateRule.getValue()) ||
                        (isCorporate || isPublicFolder) && organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && !organizationRule.getCanOverride() && corporateRule != null && Boolean.parseBoolean(corporateRule.getValue()) ||
                        isCorporate && organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && organizationRule.getCanOverride() && corporateRule != null && !Boolean.parseBoolean(corporateRule.getValue()))))
            canChangeOwnership = true;
        items.add(new ContextMenuDialog.ContextMenuItem(R.string.action_always_share_securely, R.string.change_identity, canChangeOwnership));
    }

    private void checkKeyForTrustedSharing(final CloudFile folder, final FolderPolicy policy, final String action) {
        // The progress bar shown here is hidden again at the start of every callback below,
        // whether the request succeeds or fails.
        progressBar.setVisibility(View.VISIBLE);
        final Request getKeyRequest = CloudProviderRequestFactory.getKey(policy.targetID, folder.getFileId(), false);
        mRequestManager.execute(getKeyRequest, new RequestManager.RequestListener() {
            @Override
            public void onRequestFinished(Request request, Bundle resultData) {
                progressBar.setVisibility(View.GONE);
                request.put("param action", Intent.ACTION_VIEW);
                if (parseServerResponseForKeyAvail(folder.isDirectory(), request, resultData, policy)) {
                    // TOP and HIGH sensitivity folders need identity verification before sharing.
                    // Lower levels go straight to the token check, using the same
                    // "action_trusted_shared" action that onLoginVerified dispatches on.
                    if ((folder.getProperties().getSensetivity() == Properties.Sensitivity.TOP || folder.getProperties().getSensetivity() == Properties.Sensitivity.HIGH))
                        verifyIdentityDialog(action, folder.getPath(), folder, null, false);
                    else
                        preSendRequestToCheckToken(folder, "action_trusted_shared", null);
                }
            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode) {
                progressBar.setVisibility(View.GONE);
                trustedSharingNoAccess(policy, R.string.key_to_trustedshare_not_available);
            }

            @Override
            public void onRequestDataError(Request request) {
                progressBar.setVisibility(View.GONE);
                trustedSharingNoAccess(policy, R.string.key_to_trustedshare_not_available);
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData) {
                progressBar.setVisibility(View.GONE);
                int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0);
                // Error code 1041 is routed to the unlinked-provider handling. Every other custom
                // error shows the same no-access message as connection and data errors.
                if (errorCode == 1041) {
                    handleUnlinkedProvider();
                } else {
                    trustedSharingNoAccess(policy, R.string.key_to_trustedshare_not_available);
                }
            }
        });
    }

    /**
     * Resumes the action stored on a request once the login check has returned. Opening in secure
     * view is handled first and runs whether or not the result is marked validated.
     */
    private void onLoginVerified(final Request request, Bundle resBundle) {
        Bundle bundle = request.getBundle("param bundle");
        if (request.contains("param action")) {
            String action = request.getString("param action");
            if ("action open in secure".equals(action)) {
                CloudFile cloudFile = bundle.getParcelable("param file");
                String webKitBlockIdentityName = bundle.getString("param identity");
                openFileInSecureView(cloudFile, webKitBlockIdentityName);
                return;
            }
        }
        boolean validated = resBundle.getBoolean("AuthenticateOperation/result validated");
        if (validated) {
            // With no stored action, the empty string matches no branch, so the request falls
            // through to decrypting the file.
            String action = "";
            if (request.contains("param action"))
                action = request.getString("param action");
            CloudFile file = bundle.getParcelable("param file");
            if (action.equals("action_trusted_shared")) {
                preSendRequestToCheckToken(file, action, null);
            } else if (action.equals("action change policy")) {
                if (!file.isDirectory()) {
                    boolean ownership = bundle.getBoolean("param ownership");
                    manageFilePolicy(file, ownership);
                } else {
                    FolderPolicy policy = bundle.getParcelable("param policy");
                    boolean longPress = bundle.getBoolean("param_long_press");
                    boolean fromParent = bundle.getBoolean("param_from_parent");
                    manageFolderPolicy(file, policy, longPress, fromParent);
                }
            } else if (action.equals("action_view_secureview")) {
                openInSecureViewWithEditing(file);
            } else if ("action_copy".equals(action)) {
                dismissProgressBar();
                CloudFile folder = bundle.getParcelable("param folder");
                initiateFileCopy(file, folder, true);
            } else if ("action_trusted_shared_multi".equals(action)) {
                // For the multi-item actions, the "local path to file" entry carries the top
                // sensitive identity ID, not a path.
                String topSensitiveIdentityID = bundle.getString("local path to file");
                shareSelectedItems(topSensitiveIdentityID);
            } else if ("action_copy_multi".equals(action)) {
                String topSensitiveIdentityID = bundle.getString("local path to file");
                CloudFile folder = bundle.getParcelable("param file");
                checkConflictBeforeCopingSelectedItemsToFolder(topSensitiveIdentityID, folder);
            } else if ("action_move_multi".equals(action)) {
                String topSensitiveIdentityID = bundle.getString("local path to file");
                CloudFile folder = bundle.getParcelable("param file");
                checkConflictBeforeMovingSelectedItemsToFolder(topSensitiveIdentityID, folder);
            } else {
                boolean forMail = bundle.getBoolean("for mail");
                String path = bundle.getString("local path to file");
                decryptFile(path, file, forMail, false);
            }
        } else {
            showMessage(getString(R.string.authentication), getString(R.string.invalid_password));
        }
    }

    private void onNewFolderCreated(final Request request, Bundle resultData) {
        dismissProgressBar();
        CloudFile folder = resultData.getParcelable("result folder");
        CloudFileService.from(this).addToRecent(folder);
        moveToDir(folder);
        Toast msg = Toast.makeText(this, R.string.folder_created_toast, Toast.LENGTH_SHORT);
        msg.setGravity(Gravity.CENTER, 0, 0);
        msg.show();
    }

    @Override
    protected void sendRequestURL(CloudFile cloudFile) {
        executeWithProgress(CloudProviderRequestFactory.getFileURL(cloudFile));
        dialogShowContactingServer(getString(R.string.encrypting_file));
    }

    /**
     * Handles a finished folder listing. The parent policy is stored before the current-folder
     * check, so it always reflects the last listing received. The list itself is reloaded only
     * when the request's folder is still the current one.
     */
    private void onRequestFileListFinished(Request request, Bundle resultData) {
        swipeRefresh.setRefreshing(false);
        String currentFileId = getLocalStorage().getCurrentFileId();
        CloudFile requestFile = (CloudFile) request.getParcelable("com.vallavio.operation.cloudprovider.FileListOperation.PARAM_CLOUD_FILE");
        switchUIState(UIState.VIEW_FILES);
        if (requestFile.isNCryptedBox()) {
            mParentPolicy = resultData.getParcelable("LoadNcryptedBoxOperation/policy");
        } else {
            mParentPolicy = null;
        }

        if (currentFileId == null) {
            return;
        }
        if ((requestFile != null) && currentFileId.equals(requestFile.getFileId())) {
            NccApplication.syncAccountID = requestFile.getAccountId();
            // The offline availability service is not started for the MYSHARES and SHAREDWITHME
            // pseudo-accounts.
            if (!((requestFile.getAccountId().equals(CloudProviderType.MYSHARES.getTitle())) || (requestFile.getAccountId().equals(CloudProviderType.SHAREDWITHME.getTitle())))) {
                Intent intent = new Intent(this, OFAvailabilityIntentService.class);
                intent.putExtra("availservice_parent_folderobj", requestFile);
                startServiceHandler(intent);
            }
            loadFilesFromDB(resultData.getLong("com.vallavio.operation.cloudprovider.FileListOperation.RESULT_CLOUD_FILE_ID"), currentFileId, null);
        }
    }

    /**
     * Common teardown runs first: dialogs are dismissed and the no-internet banner is shown. The
     * per-type branches then decide the fallback.
     */
    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        L.e(TAG, "onRequestConnectionError " + request.toString() + " type :" + request.getRequestType());
        requestFinished(request);
        dialogDismissContactingServer();
        dissmisProgessDialog();
        showNoInternetBanner();
        switch (request.getRequestType()) {
            case 1:
                swipeRefresh.setRefreshing(false);
                // The offline view replaces the file list only while it is still loading. A list
                // already on screen stays as it is.
                if (mCurrentUIState == UIState.LOADING_FILES) {
                    switchUIState(UIState.VIEW_FILES_OFFLINE);
                }
                break;
            case 4:
                break;
            case 8:
                dismissProgressBar();
                String action = request.getString("param action");
                if (Intent.ACTION_VIEW.equals(action)) {
                    CloudFile cloudFile = (CloudFile) request.getParcelable("param file");
                    String comment = request.getString("param policy");
                    // A key request made for viewing is retried through checkIfKeyIsAvailable with
                    // its flag set to true, instead of showing a generic error.
                    checkIfKeyIsAvailable(cloudFile, comment, true);
                }
                break;
            case 52:
                dialogDismissContactingServer();
                CloudFile cloudFile = (CloudFile) request.getParcelable("GetRevisionOperation/param file");
                openFileFromLocal(cloudFile);
                // This branch opens the local copy and returns early, skipping the timed-out
                // identity check.
                return;
            default:
                dialogShowConnectionError();
                break;
        }
        checkTimedOutIdentity();

    }

    @Override
    public void onRequestDataError(Request request) {
        super.onRequestDataError(request);
        L.d(TAG, "onRequestDataError");
        switch (request.getRequestType()) {
            case 1:
                swipeRefresh.setRefreshing(false);
                break;
            case 8:
                dismissProgressBar();
                String text = "This file is secured. Would you like to request access?";
                try {
                    String cloudFile = request.getString("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_FILE");
                    String identityName = AccountUtil.getFilesOwnerFriendlyName(cloudFile);
                    // If the owner name cannot be resolved, the generic message without a name is
                    // shown.
                    text = String.format("This file is secured by %s. Would you like to request access?", identityName);
                } catch (Exception e) {
                    L.e(TAG, e);
                }
                dissmisProgessDialog();
                NccAlertBuilder builder = new NccAlertBuilder(this);
                builder.setTitle("Error");
                builder.setMessage(text);
                builder.setPositiveButton("Request", null);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                return;
            case 11:
                // selectedFiles is worked through as a queue whose head is the item that just
                // failed. That item is dropped and deletion continues until the list is empty.
                if (movedFile == null) {
                    Toast.makeText(this, "The item was not deleted", Toast.LENGTH_LONG).show();
                    if (selectedFiles.size() > 0) {
                        selectedFiles.remove(0);
                    }
                    if (selectedFiles.size() > 0) {
                        multDeletionByStep();
                    }

                } else {
                    dismissProgressBar();
                    dissmisProgessDialog();
                    // This path means the copy succeeded but deleting the source did not, so the
                    // item ends up duplicated and not moved.
                    Toast.makeText(this, "The item was only copied. The original file is not deleted", Toast.LENGTH_LONG).show();
                    movedFile = null;
                }
                break;
            case 18:
                String action = request.getString("param action");
                if (action != null && action.equals("action delete uploaded file")) {
                    // Only a failed request tagged "action delete uploaded file" deletes the file
                    // through HandleOpenFile.
                    HandleOpenFile.deleteFile();
                }
                break;
            case 44: {
                dialogDismissContactingServer();
                showMessage(getString(R.string.authentication), getString(R.string.notification_permission_error));
            }
            return;
            case 52:
                dialogDismissContactingServer();
                break;
            default:
                break;
        }
        // Shared ending for the branches that do not return: the UI goes back to the file view and
        // the current folder is reloaded.
        dissmisProgessDialog();
        switchUIState(UIState.VIEW_FILES);
        getCurrentCloudFileUsingFileId(false, false);
    }

    @Override
    protected void requestFinished(Request request) {
        super.requestFinished(request);
        if (mRequestManager.hasRunningRequests()) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestCustomError(
            Request request, Bundle resultData) {
        super.onRequestCustomError(request, resultData);

        // The progress dialog is dismissed for every error, including the silently ignored one,
        // before any code-specific handling.
        dissmisProgessDialog();
        int errorCode = resultData
                .getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE");
        // Only the matching codes here return early; code 1053 shows its message and still goes on
        // to the per-request handling below.
        switch (errorCode) {
            case 3000:
                return;
            case 1013:
                showMessage(getString(R.string.title_error_numeric), getString(R.string.file_not_found));
                // Reloads the listing after showing the message.
                onRefresh();
                return;
            case 1041:
                handleUnlinkedProvider();
                return;
            case 1053:
                showMessage(getString(R.string.title_error_numeric),
                        getString(R.string.provider_session_expired));
                break;
        }

        L.e(TAG,
                "onRequestCustomError " + errorCode + " request " + request.toString());
        // Any request type not listed falls to the default and shows the generic unknown-error
        // dialog.
        switch (request.getRequestType()) {
            case 1:
                swipeRefresh.setRefreshing(false);
                break;
            case 22:
                // Both calls run when no local file is uploading, so the error is reported twice;
                // with a local upload only uploadLocalFileError runs.
                if (currentLocalFileUploading == null) {
                    onEncryptInCloudError(errorCode, request);
                }
                uploadLocalFileError(errorMessage(errorCode, request), false);
                break;
            case 18:
                String action = request.getString("param action");
                if(action != null && action.equals("action delete uploaded file")){
                    HandleOpenFile.deleteFile();
                }
                // Chain for types 18, 17 and 19: 18 may delete the uploaded file, then stops on
                // 1014; 17 stops on 1015; everything else reaches 19, which hides the progress bar
                // and shows a message for only three codes.
                if (errorCode == 1014) return;
                // falls through
            case 17:
                if (errorCode == 1015) break;
                // falls through
            case 19:
                dismissProgressBar();
                if (errorCode == 1030) {
                    showMessage(getString(R.string.title_error_numeric), getString(R.string.folder_already_exists));
                } else if (errorCode == 1100) {
                    showMessage(getString(R.string.title_error_numeric), getString(R.string.folder_no_permission));
                } else if (errorCode == 1043) {
                    showMessage(getString(R.string.title_error_numeric), getString(R.string.folder_identity_disabled));
                }
                break;
            case 50:
            case 51:
                // Any error on these request types turns off fingerprint login and clears the
                // stored fingerprint password, whatever the error code.
                LocalStorage.getInstance().setFingerPrintForLoginEnabled(false);
                LocalStorage.getInstance().setPasswordFingerPrint("");
                String actionName = request.getString("param action");
                if("action_create_menu".equals(actionName)){
                    tapOnceOnOverflow = false;
                }
                // Reads the same error code again; codes 10 and 11 get their own message, others
                // show nothing more.
                switch (resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE")) {
                    case 10:
                        dissmisProgessDialog();
                        showMessage(getString(R.string.title_error_numeric), getString(R.string.verify_invalid_password));
                        break;
                    case 11:
                        dissmisProgessDialog();
                        showMessage(getString(R.string.title_error_numeric), getString(R.string.verify_wrong_account));
                        break;
                }
                break;
            case 36:
                dismissProgressBar();
                // Code 1031 only hides the progress bar, with no dialog.
                if (errorCode != 1031) {
                    dialogShowUnknownError();
                }
                break;
            case 44:
                dialogDismissContactingServer();
                // Code 13 stops here; every other code for type 44 falls into the type 46
                // handling.
                if (errorCode == 13) {
                    showDialog(6);
                    break;
                }
                // falls through
            case 46:
                // The folder id comes from the result bundle, not from the request.
                String folderId = resultData.getString("GetParentFolderOperation/param folder id");
                CloudFile currentFolder = CloudFileService.from(this).findFileByFileId(folderId);
                parentFolderIsDeleted(currentFolder);
                break;
            default:
                dialogShowUnknownError();
                break;
        }
    }

    private void handleUnlinkedProvider() {
        // The provider title is read before the provider is unlinked.
        Toast.makeText(this, "You are no longer connected to " +mCloudProvider.getCloudProviderType().getTitle() +" provider. Please connect again", Toast.LENGTH_LONG).show();
        AccountUtil.unlinkProvider(this, mCloudProvider);
        // Asks the navigation list to start adding a provider again.
        bus.post(new NavigationListPresenter.OnAddCloudProviderClicked());
        swipeRefresh.setRefreshing(false);

    }

    @Override
    protected void showRequestKeyDialog(final Bundle data, int message) {
        String msg = "";

        // With a friendly name, it is passed as the format argument of the given message; without
        // one, the given message id is ignored and a fixed string is used.
        if (data.getString("request friendly name") != null) {
            msg = this.getString(message,
                    (Object[]) new String[]{
                            data.getString("request friendly name")});
        } else msg = this.getString(R.string.request_key_generic);
        PromptDialogFragment dlg = PromptDialogFragment.newInstance(this.getString(R.string.app_name),msg);
        dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
            @Override
            public void onOkay(String selectedValue) {
                // Without a network the tap does nothing and gives no feedback.
                if(!CommonUtil.isNetworkAvailable(MainActivity.this)){
                    return;
                }
                // The bundle key ends with a space and must match the writer's key exactly.
                String key = data.getString("request key id ");
                Request requestKey = CloudProviderRequestFactory
                        .requestKey(key);
                MainActivity.this.execute(requestKey);
            }

            @Override
            public void onCancel(String selectedValue) {
            }
        });
        dlg.show(this);
    }

    /**
     * Shows the user-facing reaction to an encrypt-in-cloud error; unknown codes show the generic
     * dialog.
     */
    private void onEncryptInCloudError(int errorCode, Request request) {
        switch (errorCode) {
            case 13:
                showDialog(6);
                break;
            case 1001:
            case 1002:
            case 1003:
            case 1004:
                showCentreToast(R.string.file_not_accessible);
                break;
            case 1005:
                showCentreToast(R.string.key_not_created);
                break;
            case 1006:
                showMessage(getString(R.string.title_error_numeric), getString(R.string.keys_not_available));
                break;
            case 1011:
                showCentreToast(R.string.download_cancelled);
                break;
            case 1012:
                showCentreToast(R.string.download_failed);
                break;
            case 1014:
                showCentreToast(R.string.upload_cancelled);
                break;
            case 1015:
                showCentreToast(R.string.encryption_cancelled);
                break;
            case 1019:
                showMessage(getString(R.string.title_error_numeric), getString(R.string.key_not_fetched_decrypt));
                break;
            case 1023:
                showMessage(getString(R.string.title_error_numeric), getString(R.string.upload_failed));
                break;
            case 1033:
                showMessage(getString(R.string.title_error_numeric), getString(R.string.keys_not_available));
                break;
            case 1043:
                // With a folder policy, a key-request dialog is offered; if onForbiddenKey returns
                // null, nothing is shown.
                FolderPolicy folderPolicy = (FolderPolicy) request.getParcelable("policy");
                if (folderPolicy != null) {
                    Bundle promptData = DecryptOperation.onForbiddenKey(this, folderPolicy);
                    if (promptData != null) {
                        showRequestKeyDialog(promptData,
                                R.string.request_key_file_fmt);
                    }
                } else {
                    showMessage(getString(R.string.title_error_numeric),getString(R.string.keys_not_available));
                }
                break;
            case 1099:
                showMessage(getString(R.string.title_error_numeric), "Upload to this folder is restricted");
                break;
            case 1100:
                showMessage(getString(R.string.title_error_numeric), "Please check your network");
                break;
            case 1200:
                CloudFile cloudFile = (CloudFile) request.getParcelable(
                        "cDownloadFileOperation.PARAM_CLOUD_FILE");
                if (cloudFile != null) {
                    downloadFailedRaw(cloudFile);
                } else showCentreToast(R.string.download_failed);
                break;
            case 1201:
                showCentreToast(R.string.download_not_allowed);
                break;
            default:
                dialogShowUnknownError();
                break;
        }
    }

    /**
     * Returns the text for an upload error, or "Unknown error" for unlisted codes. Some codes also
     * act directly: 1043 may open the key-request dialog and then returns null, and 1200 and 1201
     * show a toast or mark the download failed while still returning "Unknown error".
     */
    private String errorMessage(int errorCode, Request request) {
        String message = "Unknown error";
        switch (errorCode) {
            case 1001:
            case 1002:
            case 1003:
            case 1004:
                message = getResources().getString(R.string.file_not_accessible);
                break;
            case 1005:
                message = getResources().getString(R.string.key_not_created);
                break;
            case 1006:
                message = getResources().getString(R.string.keys_not_available);
                break;
            case 1011:
                message = getResources().getString(R.string.download_cancelled);
                break;
            case 1012:
                message = getResources().getString(R.string.download_failed);
                break;
            case 1014:
                message = getResources().getString(R.string.upload_cancelled);
                break;
            case 1015:
                message = getResources().getString(R.string.encryption_cancelled);
                break;
            case 1023:
                message = getResources().getString(R.string.upload_failed);
                break;
            case 1033:
                message = getResources().getString(R.string.keys_not_available);
                break;
            case 1043:
                FolderPolicy folderPolicy = (FolderPolicy) request.getParcelable("policy");
                if (folderPolicy != null) {
                    Bundle promptData = DecryptOperation.onForbiddenKey(this, folderPolicy);
                    if (promptData != null) {
                        showRequestKeyDialog(promptData,
                                R.string.request_key_file_fmt);
                    }
                    message = null;
                } else {
                    message = getResources().getString(R.string.keys_not_available);
                }
                break;
            case 1053:
                message = getResources().getString(R.string.provider_session_expired);
                break;
            case 1099:
                message = "Upload to this folder is restricted";
                break;
            case 1100:
                message = "Please check your network";
                break;
            case 1200:
                CloudFile cloudFile = (CloudFile) request.getParcelable(
                        "cDownloadFileOperation.PARAM_CLOUD_FILE");
                if (cloudFile != null) {
                    downloadFailedRaw(cloudFile);
                } else showCentreToast(R.string.download_failed);
                break;
            case 1201:
                showCentreToast(R.string.download_not_allowed);
                break;
            default:
                break;
        }
        return message;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                boolean isRootFolder = isCurrentFolderRoot();
                String searchKey = activeScreen.filter;
                // The offline flag is stored before branching, so it always reflects the screen
                // this loader was built for.
                getLocalStorage().setOfflinesView(activeScreen.screenState == HandleFileActivity.WorkingScreenState.Offline);
                if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Offline) {
                    return CloudFileService.from(this).getOfflineFiles(searchKey,
                            sortingType);
                } else if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Search) {
                    return CloudFileService.from(this).getSearchFiles(sortingType);
                } else if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Recent
                        && activeScreen.parentPath.equals("/")) {// not in a folder
                    return CloudFileService.from(this).getRecentFiles(searchKey,
                            sortingType);
                } else if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Favourite
                        && activeScreen.parentPath.equals("/")){
                    return CloudFileService.from(this).getFavouriteFiles(searchKey, sortingType);
                } else {
                    if (!activeScreen.netStatus) {
                        CursorLoader offlineCursor;
                        String where;
                        String[] searchArgs = null;
                        String sortString;

                        String parentId = String.valueOf(activeScreen.parentID);
                        // A parent id of -1 means the top of the offline view, which lists only
                        // offline directories that contain offline files; otherwise, children of
                        // the parent that are marked offline are listed.
                        if (!parentId.equals("-1")) {
                            where = NccContent.CloudStorage.Columns.PARENT_ID.getName() + " = ? and "
                                    + NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName() + " = 1 ";
                        } else {
                            where = NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName() + " = 1 and "
                                    + NccContent.CloudStorage.Columns.IS_DIRECTORY.getName() + " = 1 and "
                                    + NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getName() + " = 1 ";
                        }

                        // The bound arguments must follow the order of the ? placeholders: the
                        // parent id first (when used), then the search key.
                        if (!parentId.equals("-1")) {
                            if (!TextUtils.isEmpty(searchKey)) {
                                where = where + " and " + NccContent.CloudStorage.Columns.NAME.getName() + " like '%'||?||'%'";
                                searchArgs = new String[]{parentId, searchKey};
                            } else {
                                searchArgs = new String[]{parentId};
                            }
                        } else {
                            if (!TextUtils.isEmpty(searchKey)) {
                                where = where + " and " + NccContent.CloudStorage.Columns.NAME.getName() + " like '%'||?||'%'";
                                searchArgs = new String[]{searchKey};
                            }
                        }

                        sortString = "SortName COLLATE NOCASE";

                        // For byCloudProvider without a provider, the default case-insensitive
                        // name sort is kept.
                        if(sortingType == SortingType.byCloudProvider){
                            if(mCloudProvider != null)
                                sortString = mCloudProvider.sortItemsFromDB(isRootFolder);
                        }else
                            if (sortingType == SortingType.byName)
                                sortString = "SortName COLLATE NOCASE";
                            else if (sortingType == SortingType.byNameDesc)
                                sortString = "SortName COLLATE NOCASE desc";
                            else if (sortingType == SortingType.byDateDesc)
                                sortString = NccContent.CloudStorage.Columns.LAST_MODIFIED.getName() + " desc";
                            else if (sortingType == SortingType.byDate)
                                sortString = NccContent.CloudStorage.Columns.LAST_MODIFIED.getName();

                        offlineCursor = new CursorLoader(this,
                                NccContent.CloudStorage.CONTENT_URI,
                                NccContent.CloudStorage.PROJECTION, where, searchArgs, sortString);
                        return offlineCursor;
                    }else {
                        CursorLoader loader;
                        String where;
                        ArrayList<String> searchArgs = new ArrayList<>();
                        String sortString;

                        String parentId = String.valueOf(activeScreen.parentID);
                        where = NccContent.CloudStorage.Columns.PARENT_ID.getName() + " = ? ";

                        if (!TextUtils.isEmpty(searchKey)) {
                            where = where + " and " + NccContent.CloudStorage.Columns.NAME.getName() + " like '%'||?||'%'";
                            searchArgs.add(parentId);
                            searchArgs.add(searchKey);
                        } else {
                            searchArgs.add(parentId);
                        }

                        sortString = "SortName COLLATE NOCASE";
                        if(mCloudProvider != null) {
                            sortString = mCloudProvider.sortItemsFromDB(isRootFolder);
                            // A non-empty result is used as a clause plus one argument; its
                            // placeholder comes after the parent id and search key, so the
                            // argument is added last.
                            String[] extra = mCloudProvider.extraSQLArgs(isRootFolder);
                            if(extra.length != 0){
                                where = where + " and " + extra[0];
                                searchArgs.add(extra[1]);
                            }
                        }

                        // An explicit sort choice replaces the provider's sort; only
                        // byCloudProvider keeps it.
                        if (sortingType == SortingType.byName)
                                sortString = "SortName COLLATE NOCASE";
                            else if (sortingType == SortingType.byNameDesc)
                                sortString = "SortName COLLATE NOCASE desc";
                            else if (sortingType == SortingType.byDateDesc)
                                sortString = NccContent.CloudStorage.Columns.LAST_MODIFIED.getName() + " desc";
                            else if (sortingType == SortingType.byDate)
                                sortString = NccContent.CloudStorage.Columns.LAST_MODIFIED.getName();

                        String[] selectionArgs = searchArgs.toArray(new String[searchArgs.size()]);

                        loader = new CursorLoader(this,
                                NccContent.CloudStorage.CONTENT_URI,
                                NccContent.CloudStorage.PROJECTION, where, selectionArgs, sortString);
                        return loader;
                    }
                }
            default:
                throw new IllegalArgumentException("Invalid loader id");

        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        L.d(TAG, "onLoadFinished ");
        // A cursor that is already closed is ignored.
        if (data.isClosed()) return;
        switch (loader.getId()) {
            case 1:
                if(!longPressOnList) {
                    // The adapter is replaced only when its screen state differs from the current
                    // one, so a reload on the same screen keeps the adapter and its scroll
                    // position.
                    if (mFileListAdapter.isOfflineFiles() != activeScreen.screenState) {
                        if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Offline) {
                            mFileListAdapter = new OfflineFileListAdapter(this, bus);
                        } else if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Recent) {
                            mFileListAdapter = new RecentFileListAdapter(this, bus);
                        } else if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Search) {
                            mFileListAdapter = new SearchFileListAdapter(this, bus);
                        } else if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Favourite){
                            mFileListAdapter = new FavouriteFileListAdapter(this, bus);
                        } else {
                            mFileListAdapter = new NormalFileListAdapter(this, bus);
                        }
                        mListView.setAdapter(mFileListAdapter);
                    }
                }else {
                    // In long-press mode a single LongPressFileListAdapter is kept across reloads
                    // and is given the selected-files list.
                    if (mFileListAdapter.isOfflineFiles() != HandleFileActivity.WorkingScreenState.LongPress) {
                        mFileListAdapter = new LongPressFileListAdapter(this, bus);
                        ((LongPressFileListAdapter)mFileListAdapter).setSelectedFile(selectedFiles);
                        mListView.setAdapter(mFileListAdapter);
                    }
                }

                // These are set on every load because the adapter may have just been replaced.
                mFileListAdapter.mCloudProvider = mCloudProvider;
                mFileListAdapter.mParentFolder = mParentFolder;
                mFileListAdapter.mSelectedFile = selectedRecentFile;
                if (selectedRecentFile != null){
                    data.moveToFirst();
                    // The do-while runs its body at least once, even on an empty cursor;
                    // exceptions while reading a row are ignored. Every row whose id matches
                    // starts a smooth scroll.
                    do {
                        try {
                            CloudFile file = new CloudFile(data);
                            if (file.getFileId().equals(selectedRecentFile.getFileId())){
                                mListView.smoothScrollToPosition(data.getPosition());
                            }
                        } catch (Exception e){

                        }
                    }
                    while (data.moveToNext());
                    // The cursor is rewound before the adapter receives it.
                    data.moveToFirst();
                }
                mFileListAdapter.changeCursor(data);
                // While loading or showing the no-connection state, the UI state is left as it is;
                // only the cursor is swapped.
                if (!(mCurrentUIState == UIState.LOADING_FILES ||
                        mCurrentUIState == UIState.NO_INTERNET_CONNECTION)) {
                    if (data.getCount() > 0) {
                        switchUIState(UIState.VIEW_FILES);
                        //load last file position at current folder
                        CloudFile currentFile = CloudFileService.from(this).findFileByFileId(getLocalStorage().getCurrentFileId());
                        if (currentFile != null) {
                            // A stored position of 0 (or no entry) needs no restore. The selection
                            // is posted so it runs after the list has taken the new cursor, and
                            // the entry is removed so it applies only once.
                            final int firstPos = mFirstRows.get((int) currentFile.getId(), 0);
                            if (firstPos > 0) {
                                mListView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mListView.setSelection(firstPos);
                                    }
                                });

                                mFirstRows.remove((int)currentFile.getId());
                            }
                        }
                    } else {
                        switchUIState(UIState.VIEW_FILES_EMPTY_DIR);
                    }
                }

                if(listState != null){
                    mListView.onRestoreInstanceState(listState);
                    listState = null;
                }

                break;
            default:
                throw new IllegalArgumentException("Invalid loader id");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        L.d("LOADER", "onLoaderReset");
        switch (loader.getId()) {
            case 1:
                // The adapter drops its cursor reference here, because the loader is about to
                // release that cursor.
                mFileListAdapter.changeCursor(null);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid loader id: " + loader.getId());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps that arrive after the adapter's cursor has closed are ignored, because getItem
        // would read from a closed cursor.
        if (!mFileListAdapter.getCursor().isClosed()) {
            final CloudFile cloudFile = mFileListAdapter.getItem(position);
            if (cloudFile != null && cloudFile.getName() != null) {
                if (cloudFile.isDirectory()) {
                    // A folder from search results forces the Online state, so it is opened
                    // through moveToDir instead of the local-id offline branch below.
                    if (cloudFile instanceof SearchCloudFile) {
                        activeScreen.screenState = WorkingScreenState.Online;
                    }
                    mParentFolder = cloudFile;
                    if (activeScreen.screenState == WorkingScreenState.Online
                            || activeScreen.screenState == WorkingScreenState.Favourite
                            || activeScreen.screenState == WorkingScreenState.Recent) {

                        if (cloudFile.getAccountId().equals(CloudProviderType.MYSHARES.getTitle())
                                || cloudFile.getAccountId().equals(CloudProviderType.SHAREDWITHME.getTitle())) {
                            if (!cloudFile.sharedLocked) {
                                moveToDir(cloudFile);
                            } else {
                                showMessage(getString(R.string.title_error_numeric), "This share, \"" + cloudFile.getName() + "\" has expired. Please go to vallaVio website and request an extension");
                            }
                        } else {
                            moveToDir(cloudFile);
                        }
                    } else {
                        // In other screen states the folder is browsed by its local row id from
                        // the database, with no server request.
                        activeScreen.parentID = cloudFile.getId();
                        showOfflineFiles();
                        refreshMenu();
                        setTitle(cloudFile.getName());
                    }

                } else if (cloudFile.getAccountId().equals(CloudProviderType.MYSHARES.getTitle())
                        || cloudFile.getAccountId().equals(CloudProviderType.SHAREDWITHME.getTitle())) {
                    if (activeScreen.screenState == WorkingScreenState.Offline || CommonUtil.isOffline(cloudFile.offlineFilePath)) {
                        try {
                            File file = null;
                            file = FileUtil.getOfflineFile(this, cloudFile);
                            if (file.exists()) {
                                openFile(cloudFile, "", file.getAbsolutePath(), file, false, false);
                            }
                        } catch (IOException e) {
                            L.e(TAG, e);
                        }
                    } else {
                        // This cast assumes every file whose account id is MYSHARES or
                        // SHAREDWITHME is a ShareFile; any other type throws ClassCastException.
                        ShareFile shareFile = (ShareFile) cloudFile;
                        // Download is allowed when there are no share options, when the share is
                        // the user's own, or when a shared-with-me item has can_download.
                        // optBoolean returns false for a missing key, so a shared-with-me item
                        // without that key is refused download.
                        if(shareFile.sharedOptions==null || cloudFile.getAccountId().equals(CloudProviderType.MYSHARES.getTitle()) || (shareFile.sharedOptions.optBoolean("can_download") && cloudFile.getAccountId().equals(CloudProviderType.SHAREDWITHME.getTitle()))) {
                            onDownloadSharedFile(cloudFile, "");
                        } else {
                            // A missing can_read key also counts as false, so such items get only
                            // the toast and no online view.
                            if (shareFile.sharedOptions!=null && !shareFile.sharedOptions.optBoolean("can_read")) {
                                Toast.makeText(this, "According to share options you are not allowed to download and view this file", Toast.LENGTH_LONG ).show();
                            } else {
                                final NccAlertBuilder builder = new NccAlertBuilder(this);
                                builder.setMessage("According to share options you are not allowed to download this file. Would you like to view it online?");
                                builder.setCancelable(true);
                                builder.setNegativeButton(R.string.cancel, null);
                                builder.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        viewShareOnline(cloudFile);
                                    }
                                });
                                AlertDialog alert11 = builder.create();
                                alert11.show();
                            }
                        }
                    }
                } else {
                    // A local copy of the file, or of an offline folder holding it, takes
                    // precedence over the server. The comment is then read from that local file.
                    if (activeScreen.screenState == WorkingScreenState.Offline || CommonUtil.isOffline(cloudFile.offlineFilePath) || cloudFile.isFolderOffline) {
                        try {
                            File file = null;
                            if (cloudFile.isFolderOffline) {
                                file = FileUtil.getOfflineFolderFile(cloudFile);
                            } else {
                                file = FileUtil.getOfflineFile(this, cloudFile);
                            }
                            if (file.exists()) {
                                Request getCommentReq = CloudProviderRequestFactory.getCommentFromLocalFile(file.getPath());
                                // The action and file travel with the request so the result
                                // handler can open the file for viewing.
                                getCommentReq.put("param action", "android.intent.action.VIEW");
                                getCommentReq.put("param file", cloudFile);
                                executeWithProgress(getCommentReq);
                            }
                        } catch (IOException e) {
                            L.e(TAG, e);
                        }
                    } else {
                        retrieveFileComment(cloudFile);
                    }
                }
            }
        }
    }

    /**
     * The progress bar is shown here and hidden again by each callback except executeOnView and
     * prepareFileOnView.
     */
    private void retrieveFileComment(final CloudFile cloudFile) {
        progressBar.setVisibility(View.VISIBLE);
        cloudFile.getFileComment(MainActivity.this, "android.intent.action.VIEW", organizationPolicyManager, new CloudFile.CloudFileInformViewRequestListener() {
            @Override
            public void executeOnView(Bundle viewData, Bundle resultData) {
                if (viewData != null) {
                    prepareForSecureViewCheck(cloudFile, viewData, resultData);
                }
            }

            @Override
            public void prepareFileOnView(boolean checkEncrypted, String comment, Bundle resultData) {
                prepareFileOpening(cloudFile, checkEncrypted, comment, resultData, true);
            }

            @Override
            public void onRequestFinished(Request request, Bundle resultData, String errorMessage, int layoutMode) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode, String errorMessage, int layoutMode) {
                progressBar.setVisibility(View.GONE);
                dialogDismissContactingServer();
                // On a connection error the local copy is used if one exists. The return skips the
                // switch to the no-connection screen.
                if (CommonUtil.isOffline(cloudFile.offlineFilePath) || cloudFile.isFolderOffline) {
                    try {
                        File file = null;
                        if (cloudFile.isFolderOffline) {
                            file = FileUtil.getOfflineFolderFile(cloudFile);
                        } else {
                            file = FileUtil.getOfflineFile(MainActivity.this, cloudFile);
                        }
                        if (file.exists()) {
                            Request getCommentReq = CloudProviderRequestFactory.getCommentFromLocalFile(file.getPath());
                            getCommentReq.put("param action", "android.intent.action.VIEW");
                            getCommentReq.put("param file", cloudFile);
                            executeWithProgress(getCommentReq);
                            return;
                        }
                    } catch (IOException e) {
                        L.e(TAG, e);
                    }
                }
                switchUIState(UIState.NO_INTERNET_CONNECTION);
            }

            @Override
            public void onRequestDataError(Request request, String errorMessage, int layoutMode) {
                progressBar.setVisibility(View.GONE);
                showMessage(getString(R.string.title_error_numeric), getString(R.string.request_data_error));
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData, String errorMessage, int layoutMode) {
                progressBar.setVisibility(View.GONE);
                // The error code defaults to 0 when absent. Only 1016 and 1041 get extra handling;
                // other codes just hide the progress bar.
                int errorCode = resultData
                        .getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0);
                if (errorCode == 1016) {
                    showMessage(getString(R.string.title_error_numeric), getString(R.string.request_data_error));
                    getCurrentCloudFileUsingFileId(true, false);
                }else if(errorCode == 1041){
                    handleUnlinkedProvider();
                }

            }
        });

    }

    /**
     * The scroll position of the folder being left must be recorded before the current file id is
     * overwritten below. Otherwise it would be stored under the new folder.
     */
    public void moveToDir(CloudFile cloudFile) {
        switchUIState(UIState.VIEW_FILES);
        setBackVisible(!mCloudProvider.getRootFileId().equals(cloudFile.getFileId()));

        CloudFile currentFolder = CloudFileService.from(this)
                .findFileByFileId(getLocalStorage().getCurrentFileId());

        // A position is saved only when the list is scrolled past row 0. The key is the folder's
        // local row id narrowed to int.
        if (currentFolder != null && mListView.getFirstVisiblePosition() > 0) {
            mFirstRows.append((int) currentFolder.getId(), mListView.getFirstVisiblePosition());
        }
        getLocalStorage().setCurrentLocation(cloudFile.getPath());
        getLocalStorage().setCurrentFileId(cloudFile.getFileId());

        activeScreen.screenState = WorkingScreenState.Online;
        refreshMenu();
        if (cloudFile.containsOfflineFile) {
            getCurrentCloudFileUsingFileId(false, false);
        } else {
            getCurrentCloudFileUsingFileId(true, false);
        }
    }

    public void showOfflineFiles() {
        switchUIState(UIState.VIEW_FILES);
        // Loads the offline list through loader id 1 and shows no back button, since this view is
        // left through onBackPressed.
        startLoader(1, null);
        setTitle(R.string.title_offline);
        setBackVisible(false);
    }

    private void downloadFile(CloudFile cloudFile, FileDownloadMode fileDownloadMode) {
        downloadFile(cloudFile, fileDownloadMode, false);
    }

    /**
     * Builds dialogs for ids 1, 4, 5, 6 and 7 only; any other id throws IllegalArgumentException.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 1:
                builder.setTitle(R.string.title_error_numeric);
                builder.setMessage("Unknow error during downloading file.");
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            case 4:
                builder.setTitle(R.string.title_error_numeric);
                builder.setMessage("Connection error, please check you internet connection.");
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            case 5:
                builder.setTitle(R.string.title_error_numeric);
                builder.setMessage(R.string.no_access_to_file);
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            case 6:
                builder.setTitle(R.string.title_error_numeric);
                builder.setMessage(R.string.key_not_available);
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            case 7:
                builder.setTitle(R.string.title_error_numeric);
                builder.setMessage(R.string.key_not_fetched);
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            default:
                throw new IllegalArgumentException("invalid dialog id: " + id);
        }
        return dialog;
    }

    private void dismissFolderProgressDialog() {
        FolderOperationProgressDialog dlg = (FolderOperationProgressDialog) getSupportFragmentManager()
                .findFragmentByTag("FolderOperationProgressDialog");
        if (dlg != null) {
            // Allowing state loss avoids an IllegalStateException when this runs after the
            // activity has saved its state.
            dlg.dismissAllowingStateLoss();
        }
    }

    /**
     * Back is handled in priority order: leave long-press mode, return to a saved previous
     * location, collapse search, close the drawer, leave the no-connection screen, exit the
     * offline view, and go up one folder. Only at the root does it fall through to the default
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        if (longPressOnList) {
            // The list state is saved before refreshFromDB so the scroll position can be restored
            // after the reload.
            listState = mListView.onSaveInstanceState();
            longPressOnList = false;
            boolean isRoot = isCurrentFolderRoot();
            setBackVisible(!isRoot);
            refreshMenu();
            refreshFromDB();
            if (oldTitle != null) {
                setTitle(oldTitle);
            }
        } else {
            selectedRecentFile = null;
            // Both values must be set for this path. They are cleared after one use, so the next
            // back press continues normally.
            if (previousLocation != null && previousFileID != null) {
                getLocalStorage().setCurrentLocation(previousLocation);
                getLocalStorage().setCurrentFileId(previousFileID);

                activeScreen.screenState = WorkingScreenState.Online;
                refreshMenu();
                getCurrentCloudFileUsingFileId(true, false);

                previousFileID = null;
                previousLocation = null;
                setBackVisible(false);
            } else if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
                mSearchLayout.setVisibility(View.GONE);
            } else if (navigationDrawerFragment.isDrawerOpen()) {
                // If the Navigation Drawer is opened, close it.
                    navigationDrawerFragment.closeDrawer();
            } else {
                boolean isRoot = isCurrentFolderRoot();
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                if (mCurrentUIState == UIState.NO_INTERNET_CONNECTION) {
                    switchUIState(UIState.VIEW_FILES);
                    setBackVisible(!isRoot);
                } else {
                    // While request 1 is still loading outside the root, the user is only warned.
                    // The back press still proceeds below.
                    if (mRequestManager.isRequestRunning(1)
                            && mCurrentUIState == UIState.LOADING_FILES) {
                        if (!isRoot) {
                            Toast.makeText(this, getString(R.string.wait_loading), Toast.LENGTH_LONG).show();
                        }
                    }


                    if (activeScreen.screenState == WorkingScreenState.Offline) {

                        bus.post(new NavigationListController.ExitFavorites());

                        getLocalStorage().setOfflinesView(false);
                        activeScreen.screenState = WorkingScreenState.Online;
                        refreshMenu();
                    } else {
                        // The activity is finished only when there is no parent folder to go up
                        // to.
                        boolean wentUp = getTopFileUsingFileId();
                        if (!wentUp)
                            super.onBackPressed();
                    }
                }
            }
        }
    }
    
    private boolean isCurrentFolderRoot() {
        // Calls equals on the provider's root id, so that id must not be null.
        return mCloudProvider.getRootFileId().equals(getLocalStorage().getCurrentFileId() );
        
    }

    private void deleteFileRequest(final CloudFile cloudFile, final boolean isFolder) {

        final NccAlertBuilder builder = new NccAlertBuilder(this);
        builder.setTitle(cloudFile.getName());
        if(cloudFile.isDirectory()){
            builder.setMessage("Are you sure you want to delete this folder?");
        }else {
            builder.setMessage("Are you sure you want to delete this file?");
        }
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                deleteSingleCloudFile(cloudFile, isFolder);
            }
        });

        builder.show();

    }

    @Override
    protected void deleteSingleCloudFile(final CloudFile cloudFile, boolean isFolder) {
        // The server delete is only queued here. The local copies below are removed whatever the
        // server later answers.
        Request request = CloudProviderRequestFactory.delete(cloudFile.getFileId(), isFolder, cloudFile);
        executeWithProgress(request);
        try {
            // An offline-folder copy is checked before a single-file copy; at most one of them is
            // deleted.
            if (cloudFile.isFolderOffline) {
                FileUtil.delete(FileUtil.getOfflineFolderFile(cloudFile));
            } else if (CommonUtil.isOffline(cloudFile.offlineFilePath)) {
                FileUtil.delete(FileUtil.getOfflineFile(this, cloudFile));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only files with an offline path have their shortcut removed.
        if (CommonUtil.isOffline(cloudFile.offlineFilePath)) {
            onShortcutAction(cloudFile, false);
        }
    }

    private void onTrustedSharingAction(final CloudFile cloudFile, final FolderPolicy policy, boolean accountIsVerified) {
        // Access is granted when there is no policy, when the policy is public, or when the
        // account passes the policy check.
        boolean access = true;
        if (policy == null || policy.isPublicPolicy() || AccountUtil.checkAccesspolicy(this, policy)) {
            access = true;
        } else {
            access = false;
        }
        Bundle resultData = new Bundle();
        resultData.putParcelable("param file", cloudFile);
        resultData.putParcelable("param policy", policy);
        CloudProvider cp = CloudProviderFactory.getCloudProvider(cloudFile);
        
        // Branch order matters. The disabled-identity check runs first, then denial unless the
        // file is PRIVATE_SHARED, then TOP/HIGH files that need a verified account, then plain
        // access. Anything left falls through to the enrollment lookup.
        if(checkDisabledIdentity(policy, resultData, 0, "action_trusted_shared", cp, cloudFile.isDirectory())){
            dismissProgressBar();
        }
        else if (!access && cloudFile.getProperties().getSecurityLevel() != Properties.SecurityLevel.PRIVATE_SHARED) {
            dismissProgressBar();
            MessageDialogFragment dlg = MessageDialogFragment.newInstance(getString(
                    R.string.title_error_numeric),
                    getString(R.string.share_no_key));
            dlg.show(this);
        } else if (cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.TOP || cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.HIGH) {
            if (!accountIsVerified) {
                dismissProgressBar();
                verifyIdentityDialog("action_trusted_shared", cloudFile.getPath(), cloudFile, null, false);
                
            } else {
                preSendRequestToCheckToken(cloudFile, "action_trusted_shared",null);
            }
        } else if (access) {
            preSendRequestToCheckToken(cloudFile, "action_trusted_shared",null);
        } else {
            // Reached only when access is false, the file is PRIVATE_SHARED and its sensitivity is
            // neither TOP nor HIGH. A null policy always yields access true, so policy.targetID
            // cannot be dereferenced on null here.
            Request getEnrolRequest = new Request(55);
            getEnrolRequest
                    .put("com.vallavio.operation.vallavio.GetItemEnrollmentOperation.PARAM_FILE", cloudFile.getFileId());
            getEnrolRequest.put("com.vallavio.operation.vallavio.GetItemEnrollmentOperation.PARAM_KEY_ID",
                    policy.targetID);
            NccApplication.getRequestManager().execute(getEnrolRequest,
                    new RequestManager.RequestListener() {
                        @Override
                        public void onRequestFinished(Request request, Bundle resultData) {
                            dismissProgressBar();
                            // Only the presence of the ORGANIZATION_ONLY key is tested, not its
                            // value. Every failure callback falls back to the key check.
                            if (resultData.containsKey("com.vallavio.operation.vallavio.GetItemEnrollmentOperation.ORGANIZATION_ONLY")) {
                                preSendRequestToCheckToken(cloudFile, "action_trusted_shared",null);
                            } else {
                                checkKeyForTrustedSharing(cloudFile, policy, "action_trusted_shared");
                            }
                        }

                        @Override
                        public void onRequestConnectionError(Request request, int statusCode) {
                            dismissProgressBar();
                            checkKeyForTrustedSharing(cloudFile, policy, "action_trusted_shared");
                        }

                        @Override
                        public void onRequestDataError(Request request) {
                            dismissProgressBar();
                            checkKeyForTrustedSharing(cloudFile, policy, "action_trusted_shared");
                        }

                        @Override
                        public void onRequestCustomError(Request request, Bundle resultData) {
                            dismissProgressBar();
                            checkKeyForTrustedSharing(cloudFile, policy,"action_trusted_shared");
                        }
                    });
        }
    }

    private void onEmailAction(final CloudFile cloudFile) {
        try {
            File file = null;
            // The offline copy is preferred, then the cached download path. If neither file
            // exists, the file is downloaded in MAIL mode instead.
            if (CommonUtil.isOffline(cloudFile.offlineFilePath)) {
                file = FileUtil.getOfflineFile(this, cloudFile);
            } else {
                file = FileUtil.getFilePath(cloudFile.getName(), cloudFile, true);
            }
            if (file.exists()) {
                emailFile(file);
            } else {
                downloadFile(cloudFile, FileDownloadMode.MAIL);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	private void onShortcutAction(CloudFile cloudFile, boolean shouldAdd) {
		// ShortcutManager exists only from API 25 (N_MR1). Older devices get a toast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
			ShortcutInfo pinShortcutInfo = null;
			try {
				shortcutManager.isRateLimitingActive();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The id combines account and file, e.g. account "a1" and file "f9" give "a1_f9".
			// Adding and re-enabling both match on this exact format.
			String shortcutID = cloudFile.getAccountId() + "_" + cloudFile.getFileId();
			if (shouldAdd) {
				// Check if the item was pinned, so it can be re-enabled
				boolean isPinned = false;
				// A pinned shortcut with the same id is rebuilt from its own label and intent. The
				// empty mime type means the icon comes from the label alone.
				List<ShortcutInfo> shortcutInfos = shortcutManager.getPinnedShortcuts();
				ShortcutInfo pinnedShortcut = null;
				for (ShortcutInfo si : shortcutInfos) {
					if (si.getId().equals(shortcutID)) {
						Icon icon = Icon.createWithResource(this, FileUtil.getNewDrawableResourceIcon(si.getShortLabel().toString(), ""));
						pinnedShortcut = new ShortcutInfo.Builder(this, si.getId())
								.setIcon(icon)
								.setShortLabel(si.getShortLabel().toString())
								.setIntent(si.getIntent())
								.build();
						isPinned = true;
						break;
					}
				}
				// Add shortcut
				if (isPinned && pinnedShortcut != null) {
					// Re-enable the shortcut because it was previously pinned
					shortcutManager.enableShortcuts(Arrays.asList(shortcutID));
					shortcutManager.addDynamicShortcuts(Arrays.asList(pinnedShortcut));
				} else if (shortcutManager.getDynamicShortcuts().size() < shortcutManager.getMaxShortcutCountPerActivity()) {
					CloudProvider cp = CloudProviderFactory.getCloudProvider(cloudFile);
					Intent myIntent = new Intent(this, MainActivity.class);
					// The shortcut reopens MainActivity with ACTION_VIEW. These extras identify
					// the account and file the launch must show.
					myIntent.putExtra("param cloud provider account id", cloudFile.getAccountId());
					myIntent.putExtra("param cloud provider type", cloudFile.getProviderType());
					myIntent.putExtra("REQUEST_PARAM_CLOUD_PROVIDER_ACCOUNT_NAME", cp.getEmail());
					myIntent.putExtra("param file", cloudFile.getFileId());
					myIntent.putExtra("REQUEST_PARAM_FILE_NAME", FileUtil.modifyFileName(cloudFile));
					myIntent.setAction(Intent.ACTION_VIEW);
					String fileName = FileUtil.modifyFileName(cloudFile);
					Icon myIcon = Icon.createWithResource(this, FileUtil.getNewDrawableResourceIcon(fileName, cloudFile.mimeType));
					pinShortcutInfo = new ShortcutInfo.Builder(this, shortcutID)
							.setIcon(myIcon)
							.setShortLabel(FileUtil.modifyFileName(cloudFile))
							.setIntent(myIntent)
							.build();
					// addDynamicShortcuts returns false when the call is rate-limited, so the
					// failure toast covers that case too.
					if (shortcutManager.addDynamicShortcuts(Arrays.asList(pinShortcutInfo))) {
						Toast.makeText(this, "Shortcut is added", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, "Failed to add shortcut", Toast.LENGTH_SHORT).show();
					}
				} else {
					// Reached only for new shortcuts when the dynamic limit is full.
					Toast.makeText(this, "You reached the limit of dynamic shortcuts. Please remove some", Toast.LENGTH_SHORT).show();
				}
			} else {
				FileUtil.removeShortcut(this, cloudFile);
			}
		} else {
			Toast.makeText(this, "This feature is available in version 7 and above", Toast.LENGTH_SHORT).show();
		}
	}

	private void onMMSAction(CloudFile cloudFile) {
		try {
			File file;
			// A file saved for offline use is read from its local copy. Otherwise the download
			// cache path is checked. If neither file exists, it is downloaded in MMS mode.
			if (CommonUtil.isOffline(cloudFile.offlineFilePath)) {
				file = FileUtil.getOfflineFile(this, cloudFile);
			} else {
				file = FileUtil.getFilePath(cloudFile.getName(), cloudFile, true);
			}
			if (file.exists()) {
				mmsFile(file);
			} else {
				downloadFile(cloudFile, FileDownloadMode.MMS);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void onSelectAllAction() {
		// Toggle: a second call clears the selection. The list is cleared before refilling so
		// items are not added twice.
		allItemsAreSelected = !allItemsAreSelected;
		selectedFiles.clear();
		if (allItemsAreSelected) {
			for (int i = 0; i < mFileListAdapter.getCount(); i++) {
				CloudFile cloudFile = mFileListAdapter.getItem(i);
				selectedFiles.add(cloudFile);
			}
		}
		((LongPressFileListAdapter) mFileListAdapter).setSelectedFile(selectedFiles);
		mFileListAdapter.notifyDataSetChanged();
		updateTitleForSelection();
	}

	private void updateTitleForSelection() {
		// An empty title is shown when nothing is selected.
		if (selectedFiles.size() > 0) {
			setTitle(selectedFiles.size() + " selected");
		} else {
			setTitle("");
		}
	}

	private void onMultiSharingAction() {
		if (selectedFiles.size() == 0) {
			Toast.makeText(this, "No files are selected", Toast.LENGTH_SHORT).show();
			return;
		}
		Identity identity = hasIdentityForTS();
		if (identity != null) {
			// The counter holds -1 when TOP/HIGH files belong to different identities, and the
			// loop stops at the first mismatch. Files of other sensitivity are ignored. Example:
			// HIGH files with identities A, A, B give -1; TOP files A, A plus one LOW file give 2.
			int topSensitiveFiles = 0;
			String topSensitiveIdentityID = null;
			for (CloudFile cloudFile : selectedFiles) {
				// parsePolicy must run before the sensitivity and parsed identity are read below.
				cloudFile.parsePolicy(this);
				if (cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.TOP || cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.HIGH) {
					topSensitiveFiles++;
					if (topSensitiveIdentityID == null) {
						topSensitiveIdentityID = cloudFile.getProperties().getParsedPolicy().identity.getIdentityId();
					} else {
						String otherIdentityID = cloudFile.getProperties().getParsedPolicy().identity.getIdentityId();
						if (!topSensitiveIdentityID.equals(otherIdentityID)) {
							topSensitiveFiles = -1;
							break;
						}
					}
				}
			}
			// Not allowed for items with different identities
			if (topSensitiveFiles == -1) {
				showMessage(getString(R.string.title_error_numeric), "It is not allowed to share Top/High Sensitive items with different identities");
				return;
			}
			// Contains Top/High sensitive files
			if (topSensitiveFiles != 0) {
				// Sensitive items need identity verification against the one shared identity
				// first. Without such items, sharing starts with a null identity.
				verifyIdentityDialog("action_trusted_shared_multi", topSensitiveIdentityID, null, null, false);
			} else {
				shareSelectedItems(null);
			}
		} else {
			showMessage(getString(R.string.title_error_numeric), "You need to have a corporate account in order to use this feature");
		}
	}

	private void shareSelectedItems(final String topSensitiveIdentityID) {
		pickIdentityForTS(new HandleFileActivity.PickIdentity() {
			@Override
			public void onSelected(Identity identity) {
				TrustedSharingMultiItemsActivity.start(MainActivity.this, selectedFiles, identity.getIdentityId(), topSensitiveIdentityID);
				// This screen closes two seconds after the sharing screen is started.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.onBackPressed();
					}
				}, 2000);
			}
		});
	}

	private void onCopyAllAction() {
		// An empty selection stops here, before the destination chooser opens.
		if (selectedFiles.size() == 0) {
			Toast.makeText(this, "No files are selected", Toast.LENGTH_SHORT).show();
			return;
		}
		ChooseMultiItemsCopyDestinationActivity.startForResult(this);
	}

	@Override
	protected void copySelectedItemsToFolder(final CloudFile folder) {
		if (!folder.canAccess()) {
			MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.share_no_permission));
			dlg.show(this);
			return;
		}
		// While the activity is paused this retries every 500 ms, so the access check and dialogs
		// run again only after it resumes. There is no retry limit.
		if (pause) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					copySelectedItemsToFolder(folder);
				}
			}, 500);
		} else {
			boolean allowMove = checkCopyMoveRecursion(folder);
			if (!allowMove) {
				showMessage(getString(R.string.title_error_numeric), "It is not allowed to copy a folder on itself");
				return;
			}
			// One shared-locked item blocks the whole operation. A locked folder gets the generic
			// message, while a locked file's message includes its name.
			CloudFile sharedLockedFile = checkForSharedLockedItem();
			if (sharedLockedFile != null) {
				String msg = getString(R.string.file_locked_fmt, FileUtil.modifyFileName(sharedLockedFile));
				if (sharedLockedFile.isDirectory()) {
					msg = getString(R.string.share_no_permission);
				}
				MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", msg);
				dlg.show(this);
			} else {
				int topSensitiveFiles = 0;
				String topSensitiveIdentityID = null;
				for (CloudFile cloudFile : selectedFiles) {
					cloudFile.parsePolicy(this);
					if (cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.TOP || cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.HIGH) {
						topSensitiveFiles++;
						if (topSensitiveIdentityID == null) {
							topSensitiveIdentityID = cloudFile.getProperties().getParsedPolicy().identity.getIdentityId();
						} else {
							String otherIdentityID = cloudFile.getProperties().getParsedPolicy().identity.getIdentityId();
							if (!topSensitiveIdentityID.equals(otherIdentityID)) {
								topSensitiveFiles = -1;
								break;
							}
						}
					}
				}
				// Not allowed for items with different identities
				if (topSensitiveFiles == -1) {
					showMessage(getString(R.string.title_error_numeric), "It is not allowed to copy Top/High Sensitive items with different identities");
					return;
				}
				// Contains Top/High sensitive files
				if (topSensitiveFiles != 0) {
					// Sensitive items go through identity verification with the target folder
					// attached. Other selections go straight to the conflict check.
					verifyIdentityDialog("action_copy_multi", topSensitiveIdentityID, folder, null, false);
				} else {
					checkConflictBeforeCopingSelectedItemsToFolder(null, folder);
				}
			}
		}
	}

	/**
	 * Returns the first shared-locked item, or null when none is found or the selection is empty.
	 */
	private CloudFile checkForSharedLockedItem() {
		CloudFile sharedLockedFile = null;
		for (CloudFile cloudFile : selectedFiles) {
			if (cloudFile.sharedLocked) {
				sharedLockedFile = cloudFile;
				break;
			}
		}
		return sharedLockedFile;
	}

	private void checkConflictBeforeCopingSelectedItemsToFolder(final String topSensitiveIdentityID, final CloudFile folder) {
		ConflictController conflictController = new ConflictController(MainActivity.this, selectedFiles, folder);
		conflictController.setCallback(new ConflictController.ConflictControllerCallback() {
			@Override
			public void onFinish(String fileName, boolean isFolder) {
				// A null name means no conflict, so copying starts at once. Otherwise the user
				// must confirm "Keep Both". Cancel leaves the selection untouched.
				if (fileName == null) {
					copyTopSelectedItemsToFolder(topSensitiveIdentityID, folder);
				} else {
					NccAlertBuilder builder = new NccAlertBuilder(MainActivity.this);
					if (selectedFiles.size() == 1) {
						builder.setMessage("A file or folder \"" + fileName + "\" already exists. Do you want to keep both?");
					} else {
						builder.setMessage("File or folder with the same name already exists. Do you want to keep both?");
					}
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Do nothing
						}
					});
					builder.setPositiveButton("Keep Both", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							copyTopSelectedItemsToFolder(topSensitiveIdentityID, folder);
						}
					});
					builder.show();
				}
			}
		});
		conflictController.check();
	}

	private void copyTopSelectedItemsToFolder(final String topSensitiveIdentityID, final CloudFile folder) {
		CopyController copyController = new CopyController(MainActivity.this, selectedFiles, folder, topSensitiveIdentityID);
		copyController.setCallback(new CopyController.CopyControllerInterface() {
			@Override
			public void onFinish(String errorMessage) {
				// An empty message means every item was copied; otherwise it lists the failures.
				// It must not be null.
				if (errorMessage.length() == 0) {
					if (selectedFiles.size() > 1) {
						showCentreToast("Items are successfully uploaded");
					} else {
						showCentreToast("Item is successfully uploaded");
					}
				} else {
					showCentreToast("The following file(s) were not copied: " + errorMessage);
				}
				// The selection is cleared only on finish, not on cancel.
				selectedFiles.clear();
			}

			@Override
			public void onCancel() {
				showCentreToast("Process is canceled");
			}
		});
		copyController.start();

		// This screen is left right after the copy starts. Results arrive later through the
		// callback.
		onBackPressed();
	}

	private void onMoveAllAction() {
		if (selectedFiles.size() == 0) {
			Toast.makeText(this, "No files are selected", Toast.LENGTH_SHORT).show();
			return;
		}
		ChooseMultiItemsMoveDestinationActivity.startForResult(this);
	}

	@Override
	protected void moveSelectedItemsToFolder(final CloudFile folder) {
		if (!folder.canAccess()) {
			MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.share_no_permission));
			dlg.show(this);
			return;
		}
		if (pause) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					moveSelectedItemsToFolder(folder);
				}
			}, 500);
		} else {
			boolean allowMove = checkCopyMoveRecursion(folder);
			if (!allowMove) {
				showMessage(getString(R.string.title_error_numeric), "It is not allowed to move a folder on itself");
				return;
			}
			CloudFile sharedLockedFile = checkForSharedLockedItem();
			if (sharedLockedFile != null) {
				String msg = getString(R.string.file_locked_fmt, FileUtil.modifyFileName(sharedLockedFile));
				if (sharedLockedFile.isDirectory()) {
					msg = getString(R.string.share_no_permission);
				}
				MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", msg);
				dlg.show(this);
			} else {
				int topSensitiveFiles = 0;
				String topSensitiveIdentityID = null;
				for (CloudFile cloudFile : selectedFiles) {
					cloudFile.parsePolicy(this);
					if (cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.TOP || cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.HIGH) {
						topSensitiveFiles++;
						if (topSensitiveIdentityID == null) {
							topSensitiveIdentityID = cloudFile.getProperties().getParsedPolicy().identity.getIdentityId();
						} else {
							String otherIdentityID = cloudFile.getProperties().getParsedPolicy().identity.getIdentityId();
							if (!topSensitiveIdentityID.equals(otherIdentityID)) {
								topSensitiveFiles = -1;
								break;
							}
						}
					}
				}
				// Not allowed for items with different identities
				if (topSensitiveFiles == -1) {
					showMessage(getString(R.string.title_error_numeric), "It is not allowed to move Top/High Sensitive items with different identities");
					return;
				}
				// Contains Top/High sensitive files
				if (topSensitiveFiles != 0) {
					verifyIdentityDialog("action_move_multi", topSensitiveIdentityID, folder, null, false);
				} else {
					// Non-sensitive selections pass a null identity, as in the copy path.
					checkConflictBeforeMovingSelectedItemsToFolder(null, folder);
				}
			}
		}
	}

	private void checkConflictBeforeMovingSelectedItemsToFolder(final String topSensitiveIdentityID, final CloudFile folder) {
		ConflictController conflictController = new ConflictController(MainActivity.this, selectedFiles, folder);
		conflictController.setCallback(new ConflictController.ConflictControllerCallback() {
			@Override
			public void onFinish(String fileName, boolean isFolder) {
				if (fileName == null) {
					moveTopSelectedItemsToFolder(topSensitiveIdentityID, folder);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					if (selectedFiles.size() == 1) {
						builder.setMessage("A file or folder \"" + fileName + "\" already exists. Do you want to keep both?");
					} else {
						builder.setMessage("File or folder with the same name already exists. Do you want to keep both?");
					}
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Do nothing
						}
					});
					builder.setPositiveButton("Keep Both", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							moveTopSelectedItemsToFolder(topSensitiveIdentityID, folder);
						}
					});
					builder.create().show();
				}
			}
		});
		conflictController.check();
	}

	private void moveTopSelectedItemsToFolder(final String topSensitiveIdentityID, final CloudFile folder) {
		MoveController moveController = new MoveController(MainActivity.this, selectedFiles, folder, topSensitiveIdentityID);
		moveController.setCallback(new CopyController.CopyControllerInterface() {
			@Override
			public void onFinish(String errorMessage) {
				// Same contract as the copy callback: an empty message means full success.
				if (errorMessage.length() == 0) {
					showCentreToast(R.string.operation_completed);
				} else {
					showCentreToast("The following file(s) were not moved: " + errorMessage);
				}
				selectedFiles.clear();
			}

			@Override
			public void onCancel() {
				showCentreToast("Process is canceled");
			}
		});
		moveController.start();
		// Leaves this screen without waiting for the move to finish.
		onBackPressed();
	}

	/**
	 * Rejects a target that is one of the selected items or lies anywhere inside one. For each
	 * item the target's parent chain is walked up to the root (getParent returns null). Example:
	 * moving folder X into X/Y/Z fails because Z's ancestors are Y and then X. Returns false on
	 * the first match.
	 */
	private boolean checkCopyMoveRecursion(CloudFile folder) {
		boolean allowMove = true;
		for (CloudFile items : selectedFiles) {
			if (items.getFileId().equals(folder.getFileId())) {
				allowMove = false;
				break;
			} else {
				CloudFile parentFolder = folder.getParent(this);
				while (parentFolder != null) {
					if (items.getFileId().equals(parentFolder.getFileId())) {
						allowMove = false;
						break;
					}
					parentFolder = parentFolder.getParent(this);
				}
				if (!allowMove) {
					break;
				}
			}
		}
		return allowMove;
	}

	private void onMultiDeletionAction() {
		if (selectedFiles.size() == 0) {
			Toast.makeText(this, "No files are selected", Toast.LENGTH_SHORT).show();
			return;
		}
		NccAlertBuilder builder = new NccAlertBuilder(this);
		// With one item the dialog shows its name and whether it is a folder or a file.
		if (selectedFiles.size() > 1) {
			builder.setTitle("Delete " + selectedFiles.size() + " items?");
			builder.setMessage("Are you sure you want to delete these items?");
		} else {
			builder.setTitle(selectedFiles.get(0).getName());
			if (selectedFiles.get(0).isDirectory()) {
				builder.setMessage("Are you sure you want to delete this folder?");
			} else {
				builder.setMessage("Are you sure you want to delete this file?");
			}
		}
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Back is pressed before deletion starts, so the selection list must still hold
				// the items at this point.
				onBackPressed();
				multDeletionByStep();
			}
		});
		builder.show();

	}

	/**
	 * Precondition: selectedFiles is not empty. Shared-locked items at the head are dropped
	 * without a message, and the next head is tried. A deletable head is passed to
	 * deleteSingleCloudFile and is not removed from the list here.
	 */
	private void multDeletionByStep() {
		CloudFile cloudFile = selectedFiles.get(0);
		if (!cloudFile.sharedLocked) {
			deleteSingleCloudFile(cloudFile, cloudFile.isDirectory());
		} else {
			selectedFiles.remove(0);
			if (selectedFiles.size() > 0) {
				multDeletionByStep();
			}
		}
	}

	/**
	 * Shared-locked items are never sent for deletion; only a message is shown. A locked folder
	 * gets the generic text, while a file's name is included.
	 */
	public void onDeleteAction(final CloudFile cloudFile, final boolean isFolder) {
		if (!cloudFile.sharedLocked) {
			deleteFileRequest(cloudFile, isFolder);
		} else {
			MessageDialogFragment dlg;
			if (cloudFile.isDirectory()) {
				dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.share_no_permission));
			} else {
				dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.file_locked_fmt, FileUtil.modifyFileName(cloudFile)));
			}
			dlg.show(this);
		}
	}

	private void onMoveAction(final CloudFile file) {
		// Without a network the destination chooser is not opened.
		if (!CommonUtil.isNetworkAvailable(MainActivity.this)) {
			showMessage(MainActivity.this.getString(R.string.title_error_numeric), MainActivity.this.getString(R.string.something_wrong));
		} else {
			ChooseMoveDestinationActivity.startForResult(this, file);
		}
	}

    /**
     * Files and folders take the same path here.
     */
    public void onCopyAction(CloudFile file) {
        if (file.isDirectory()) {
            showProviderSelectDialog(file);
        } else {
            showProviderSelectDialog(file);
        }
    }

    /**
     * Folders get fixed text; files get text formatted with the display name.
     */
    private void itemIsSharedLocked(CloudFile cloudFile) {
        MessageDialogFragment dlg;
        if (cloudFile.isDirectory()) {
            dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.share_no_permission));
        } else {
            dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.file_locked_fmt, FileUtil.modifyFileName(cloudFile)));
        }
        dlg.show(this);
    }

    /**
     * Shared-locked items never reach the policy menu. A TOP or HIGH sensitivity requires a
     * verified account first. A null policy maps to NONE and skips verification.
     */
    private void onChangeFolderPolicyAction(CloudFile cloudFile, FolderPolicy policy, boolean accountIsVerified, boolean longPress, boolean fromParent) {
        Properties.Sensitivity sensitivity = Properties.Sensitivity.NONE;
        if (policy != null)
            sensitivity = Properties.sensitivityFromInt(policy.sensivity);

        if (!cloudFile.sharedLocked) {
            if (sensitivity == Properties.Sensitivity.TOP || sensitivity == Properties.Sensitivity.HIGH) {
                if (!accountIsVerified) {
                    // These keys carry every argument of this call so the action can be rebuilt
                    // after verification. Two keys use underscores and the rest use spaces, so
                    // readers must match each key exactly.
                    final Bundle bundleForDecrypt = new Bundle();
                    bundleForDecrypt.putBoolean("param_long_press", longPress);
                    bundleForDecrypt.putString("param action", "action change policy");
                    bundleForDecrypt.putParcelable("param policy", policy);
                    bundleForDecrypt.putParcelable("param file", cloudFile);
                    bundleForDecrypt.putBoolean("param_from_parent", fromParent);
                    checkLoginTypeBeforeVerifyDialog(bundleForDecrypt, false);
                } else {
                    manageFolderPolicy(cloudFile, policy, longPress, fromParent);
                }
            } else {
                manageFolderPolicy(cloudFile, policy, longPress, fromParent);
            }
        } else {
            itemIsSharedLocked(cloudFile);
        }
    }

    /**
     * Builds the folder policy menu, and items appear in the order they are added here. A null
     * policy counts as a public folder. A folder whose security level is PRIVATE_SHARED never gets
     * the share-securely item.
     */
    private void manageFolderPolicy(CloudFile folder, FolderPolicy policy, boolean longPress, boolean fromParent) {
        final ArrayList<ContextMenuDialog.ContextMenuItem> items = new ArrayList<>();
        boolean isPublicFolder;
        if (policy == null) {
            isPublicFolder = true;
        } else {
            isPublicFolder = false;
        }

        boolean isCorporate = folder.getProperties().isOrganization();

        boolean isFolderShared = false;
        if (folder.getProperties() != null) {
            isFolderShared = folder.getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE_SHARED;
        }
        CloudProvider provider = CloudProviderFactory.getCloudProvider(folder);
        CorporateCloudProviderRule corporateCloudProviderRule = ownershipEngine.getCorporateCloudProviderRule(provider);
        OrganizationRule organizationRule = ownershipEngine.getCloudProviderRule(provider);

        // The long-press item is added before every other item.
        if (longPress) {
            items.add(new ContextMenuDialog.ContextMenuItem(R.string.action_share_folder_securely));
        }

        // When fromParent is set and the policy is not public, the remove-privacy item is left
        // out. Only reapply, share securely and change identity are offered.
        if (fromParent && !policy.isPublicPolicy()) {
            includeReApplyPrivacyMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
            if (!isFolderShared) {
                includeSharedSecurelyMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
            }
            includeChangeIdentityMenuOptionFolder(folder, policy, items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
        } else {
            if (policy != null && !policy.isPublicPolicy()) {
                // A non-public policy with an empty folderID may offer share securely. Once
                // folderID is set, that item is never added.
                if (TextUtils.isEmpty(policy.folderID)) {
                    includeRemovePrivacyMenuOptionFolder(R.string.action_remove_folder_privacy, items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                    includeReApplyPrivacyMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                    if (!isFolderShared) {
                        includeSharedSecurelyMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                    }
                    includeChangeIdentityMenuOptionFolder(folder, policy, items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                } else {
                    includeRemovePrivacyMenuOptionFolder(R.string.action_remove_folder_privacy, items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                    includeReApplyPrivacyMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                    includeChangeIdentityMenuOptionFolder(folder, policy, items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                }
            } else {
                includeMakePrivateMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                includeReApplyPrivacyMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                if (!isFolderShared) {
                    includeSharedSecurelyMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                }
                includeChangeIdentityMenuOptionFolder(folder, policy, items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
            }
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("param folder", folder);
        bundle.putParcelable("param policy", policy);
        ContextMenuDialog dlg = ContextMenuDialog.newInstance(items, folder.getName(), bundle);
        dlg.show(this);
    }

    /**
     * Same gate as for folders, but the sensitivity is passed in. Verification goes through
     * verifyIdentityDialog with the path, file and ownership flag rather than a bundle.
     */
    private void onChangeFilePolicyAction(CloudFile cloudFile, boolean ownership, boolean accountIsVerified, final Properties.Sensitivity sensitivity) {
        if (!cloudFile.sharedLocked) {
            if (sensitivity == Properties.Sensitivity.TOP || sensitivity == Properties.Sensitivity.HIGH) {
                if (!accountIsVerified) {
                    verifyIdentityDialog("action change policy", cloudFile.getPath(), cloudFile, null, ownership);
                } else {
                    manageFilePolicy(cloudFile, ownership);
                }
            } else {
                manageFilePolicy(cloudFile, ownership);
            }
        } else {
            itemIsSharedLocked(cloudFile);
        }
    }

    /**
     * Offers a single item: remove privacy for an NCrypted box, apply privacy otherwise. In both
     * cases the title uses the name with its tracking ID stripped. A null parsed policy counts as
     * public.
     */
    private void manageFilePolicy(CloudFile cloudFile, boolean ownership) {
        FolderPolicy policy = cloudFile.getProperties().getParsedPolicy();
        Bundle bundle = new Bundle();
        bundle.putBoolean("param ownership", ownership);
        bundle.putParcelable("param file", cloudFile);

        boolean isPublicFolder;
        if (policy == null) {
            isPublicFolder = true;
        } else {
            isPublicFolder = false;
        }

        boolean isCorporate = cloudFile.getProperties().isOrganization();
        String fileName;

        CloudProvider provider = CloudProviderFactory.getCloudProvider(cloudFile);
        CorporateCloudProviderRule corporateCloudProviderRule = ownershipEngine.getCorporateCloudProviderRule(provider);
        OrganizationRule organizationRule = ownershipEngine.getCloudProviderRule(provider);

        ArrayList<ContextMenuDialog.ContextMenuItem> contextItems = new ArrayList<>(1);
        if (cloudFile.isNCryptedBox()) {
            fileName = NccClientAndroid.getNameFromTracking(cloudFile.getName());
            includeRemovePrivacyMenuOptionFolder(R.string.action_remove_privacy, contextItems, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
        } else {
            fileName = NccClientAndroid.getNameFromTracking(cloudFile.getName());
            includeApplyPrivayMenuOptionFolder(contextItems, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
        }

        ContextMenuDialog dlg = ContextMenuDialog.newInstance(contextItems, "file " + fileName, bundle);
        dlg.show(this);
    }

    /**
     * Always adds the apply-privacy item; the flag passed with it is canChangeOwnership. With no
     * corporate rule, it is true for a public folder, a non-corporate folder, or an organization
     * rule whose value does not parse as "true". With a corporate rule, the folder must be public
     * and the organization rule value must be "true". The canOverride checks in the four branches
     * cancel out, so what matters then is the "enforce-privacy" override: it must be absent or
     * parse as "true". For example, with organization value "true" and override "false", the item
     * is not enabled. Boolean.parseBoolean is true only for "true" in any case, and null gives
     * false.
     */
    private void includeApplyPrivayMenuOptionFolder(ArrayList<ContextMenuDialog.ContextMenuItem> items, boolean isPublicFolder, boolean isCorporate, CorporateCloudProviderRule corporateCloudProviderRule, OrganizationRule organizationRule) {
        boolean canChangeOwnership = false;
        OrganizationRule corporateRule = null;
        if (corporateCloudProviderRule != null) {
            corporateRule = corporateCloudProviderRule.getOverrides().getRule("enforce-privacy");
        }

        if (corporateCloudProviderRule == null && (isPublicFolder || !isCorporate || (isCorporate && !Boolean.parseBoolean(organizationRule.getValue())))
                || (corporateCloudProviderRule != null && isPublicFolder &&
                ((organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && organizationRule.getCanOverride() && corporateRule == null) ||
                        (organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && !organizationRule.getCanOverride() && corporateRule == null) ||
                        (organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && organizationRule.getCanOverride() && corporateRule != null && Boolean.parseBoolean(corporateRule.getValue())) ||
                        (organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && !organizationRule.getCanOverride() && corporateRule != null && Boolean.parseBoolean(corporateRule.getValue())))
        )) {
            canChangeOwnership = true;
        }
        items.add(new ContextMenuDialog.ContextMenuItem(R.string.action_make_private, R.string.not_allowed_by_policy, canChangeOwnership));
    }

    /**
     * The dialog edits a display name. If the stored name carries a tracking ID, the new name is
     * rebuilt around it. Otherwise a non-directory NCrypted box or a ".zip" name gets ".zip"
     * appended back, so "report" becomes "report.zip".
     */
    public void onRenameAction(final CloudFile cloudFile) {
        String msg = getString(R.string.rename_file);
        if (cloudFile.isDirectory()) {
            msg = getString(R.string.rename_folder);
        }
        final String originName = cloudFile.getName();
        final String tdName = FileUtil.nameWithoutTrackindID(originName);
        boolean hasTrackingID = false;
        if (!originName.equals(tdName)) {
            hasTrackingID = true;
        }

        final EditBoxDialog dlg = EditBoxDialog.newInstance(msg, null, FileUtil.modifyFileName(cloudFile));
        final boolean finalHasTrackingID = hasTrackingID;
        dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
            @Override
            public void onOkay(String selectedValue) {
                String newName = selectedValue;
                if (!finalHasTrackingID) {
                    if ((cloudFile.isNCryptedBox() || originName.endsWith(".zip")) && !cloudFile.isDirectory()) {
                        newName = selectedValue + ".zip";
                    }
                } else {
                    newName = FileUtil.renameWithTrackindID(cloudFile.getName(), newName);
                }

                // The comparison runs after the name is rebuilt, so re-entering the same base name
                // counts as unchanged.
                if (newName.equals(cloudFile.getName())) {
                    Toast.makeText(MainActivity.this, "Enter a different name", Toast.LENGTH_SHORT).show();
                } else {
                    final CloudProvider fileProvider = CloudProviderFactory.getCloudProvider(cloudFile);
                    // The name conflict is checked under the same parent before any provider call.
                    boolean conflict = isConflict(CloudFileService.from(MainActivity.this), cloudFile.getParentId(), newName, newName, fileProvider, cloudFile.isNCryptedBox(), false);
                    if (!conflict) {
                        showProgressBar();
                        final String finalNewName = newName;
                        // The provider rename can throw ConnectionException, so it runs off the
                        // main thread. All UI work is posted back to the main looper.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    CloudFile renamedFile = fileProvider.rename(cloudFile, finalNewName);
                                    CloudFileService.from(MainActivity.this).addToRecent(renamedFile);
                                    if (renamedFile != null) {
                                        // The local cache is updated before the list refresh so
                                        // the refresh reads the renamed entry.
                                        updateSystem_ExistingFileIsChanged(cloudFile, renamedFile, true);
                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgressBar();
                                                // The online screen reloads from the provider. Other
                                                // screens reload the offline list and restore the
                                                // Recent or Favourite title.
                                                if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Online) {
                                                    onRefresh();
                                                } else {
                                                    showOfflineFiles();
                                                    if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Recent) {
                                                        setTitle(R.string.title_recent);
                                                    } else if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Favourite) {
                                                        setTitle(R.string.title_favorites);
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgressBar();
                                            }
                                        });
                                    }

                                } catch (CloudStorageException | ConnectionException e) {
                                    e.printStackTrace();
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgressBar();
                                        }
                                    });
                                }
                            }
                        }).start();
                    } else {
                        if (cloudFile.isDirectory()) {
                            Toast.makeText(MainActivity.this, "A folder with that name already exists", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MainActivity.this, "A file with that name already exists", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onCancel(String selectedValue) {
            }
        });
        if (cloudFile.isDirectory()) {
            dlg.yesButtonName = "Rename folder";
        } else {
            dlg.yesButtonName = "Rename file";
        }
        dlg.noButtonName = "Cancel";
        dlg.show(this);
    }

    /**
     * If the file ID is unchanged, the row is updated in place. If the provider issued a new ID,
     * the old row is deleted and its local state is carried to the new file. That state covers the
     * offline copy, local revision, parent, properties when updatePolicy is set, and favourite
     * status.
     */
    private void updateSystem_ExistingFileIsChanged(CloudFile cloudOldFile, CloudFile cloudNewFile, boolean updatePolicy) {
        CloudFileService fileService = CloudFileService.from(this);
        if (cloudOldFile.getFileId().equals(cloudNewFile.getFileId())) {
            fileService.updateByID(cloudNewFile);
        } else {
            fileService.deleteByID(cloudOldFile);
            if (CommonUtil.isOffline(cloudOldFile.offlineFilePath)) {
                try {
                    File rfile = FileUtil.getOfflineFile(this, cloudNewFile);

                    File cFile = new File(cloudOldFile.offlineFilePath);
                    // The old offline copy is deleted only after the copy to the new file's
                    // offline path succeeds.
                    FileUtil.copyFile(cFile, rfile);
                    FileUtil.delete(cFile);
                    cloudNewFile.offlineFilePath = rfile.getAbsolutePath();
                    cloudNewFile.setLocalRevision(cloudOldFile.getLocalRevision());
                    cloudNewFile.setParentId(cloudOldFile.getParentId());

                    if (updatePolicy) {
                        cloudNewFile.setProperties(cloudOldFile.getProperties());
                    }
                    // A non-empty policy on the new file marks it as an NCrypted box.
                    if (!CommonUtil.isEmpty(cloudNewFile.getProperties().getPolicy())) {
                        cloudNewFile.setNCryptedBox(true);
                    }

                    fileService.removeFromOfflines(cloudOldFile);
                    fileService.addToOfflines(cloudNewFile);
                    fileService.save(cloudNewFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                cloudNewFile.setParentId(cloudOldFile.getParentId());
                if (updatePolicy) {
                    cloudNewFile.setProperties(cloudOldFile.getProperties());
                }
                if (!CommonUtil.isEmpty(cloudNewFile.getProperties().getPolicy())) {
                    cloudNewFile.setNCryptedBox(true);
                }
                fileService.save(cloudNewFile);
            }
            // isFavouriteFile holds a file ID. It is re-pointed to the new ID and saved before the
            // favourite entry is added again.
            if (CommonUtil.isFavourite(cloudOldFile.isFavouriteFile)) {
                fileService.deleteFromFavourite(cloudOldFile);
                cloudNewFile.isFavouriteFile = cloudNewFile.getFileId();
                fileService.save(cloudNewFile);
                fileService.addToFavourite(cloudNewFile);
            }
        }
    }

    /**
     * Toggles the favourite state, then restarts loader 1 so the list shows the change.
     */
    private void onFavouritesAction(CloudFile cloudFile) {
        if (!CommonUtil.isFavourite(cloudFile.isFavouriteFile)) {
            CloudFileService.from(this).addToFavourite(cloudFile);
            Toast.makeText(this, "Item " + FileUtil.modifyFileName(cloudFile) + " is added in the Favorites list", Toast.LENGTH_LONG).show();
        } else {
            CloudFileService.from(this).deleteFromFavourite(cloudFile);
            Toast.makeText(this, "Item " + FileUtil.modifyFileName(cloudFile) + " is removed from the Favorites list", Toast.LENGTH_LONG).show();
        }
        startLoader(1, null);
    }

    /**
     * Does nothing for a null file. For an offline file, the prompt offers removal; otherwise it
     * offers making the file offline. Opening in the secure view is tried first, and when that
     * returns true no prompt is shown.
     */
    public void onOffline(final CloudFile cloudFile, final String comment) {
        L.d("___OFFLINE_FILES___", "MainAcvitity.onOffline: " + cloudFile);
        if (cloudFile != null) {
            super.dialogDismissContactingServer();
            String msg;
            FileMonitorObj monitoringFile = null;
            if (CommonUtil.isOffline(cloudFile.offlineFilePath)) {
                boolean pending = false;
                // Only the first monitor entry whose path equals this file's offline path is used,
                // and it is kept only when pending. An IOException on one entry skips it and the
                // loop goes on.
                for (FileMonitorObj obj : monitoringFiles) {
                    try {
                        if (obj.filePath.equals(FileUtil.getOfflineFile(this, cloudFile).getPath())) {
                            pending = obj.pending;
                            if (pending) {
                                monitoringFile = obj;
                            }
                            break;
                        }
                    } catch (IOException e) {
                        L.e(TAG, e);
                    }
                }
                // The "up to date" message needs both the latest local revision and no pending
                // monitored upload.
                if (cloudFile.isLocalRevisionLatest() && !pending) {
                    msg = getString(R.string.remove_offline_fmt, cloudFile.getFriendlyName());
                } else {
                    msg = getString(R.string.remove_offline_pending);
                }
            } else {
                if (cloudFile.openFileInSecureView(comment, this)) {
                    showMessage(getString(R.string.title_error_numeric), getString(R.string.secure_view_no_offline));
                    return;
                } else {
                    msg = getString(R.string.make_offline_fmt, cloudFile.getFriendlyName());
                }
            }
            PromptDialogFragment dlg = PromptDialogFragment.newInstance(getString(R.string.title_offline), msg);
            final FileMonitorObj finalMonitoringFile = monitoringFile;
            dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
                @Override
                public void onOkay(String selectedValue) {
                    if (!CommonUtil.isOffline(cloudFile.offlineFilePath)) {
                        addTOfflines(cloudFile, comment, false);
                    } else {
                        // A pending monitored upload is cancelled through MonitorFileService
                        // before the file leaves the offline list.
                        if (finalMonitoringFile != null) {
                            Intent monitorIntent = new Intent(MainActivity.this, MonitorFileService.class);
                            monitorIntent.putExtra(MonitorFileService.MFS_ACTION, MonitorFileService.MFS_ACTION_DELETE);
                            monitorIntent.putExtra(MonitorFileService.MFS_PARAM_PATH, finalMonitoringFile.filePath);
                            startServiceHandler(monitorIntent);
                        }
                        removeFromOfflines(cloudFile);
                    }
                }

                @Override
                public void onCancel(String selectedValue) {
                }
            });
            dlg.show(this);
        }
    }

    /**
     * A PRIVATE_SHARED file whose comment does not belong to this user needs its key fetched
     * first. The request carries the action name and arguments so the offline step can continue
     * when the key arrives. Owners and other security levels go straight to onGetCommentFavorites.
     */
    private void addTOfflines(CloudFile cloudFile, String comment, boolean openAfter) {
        if (!CloudFile.isUserFileOwner(this, comment) && cloudFile.getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE_SHARED) {
            List<NccKey> recoveryKeys = new ArrayList<>(3);
            String targetID = FolderPolicy.getTargetKeyID(comment, recoveryKeys);
            Request getKeyRequest = CloudProviderRequestFactory.getKey(targetID, cloudFile.getFileId(), false);
            getKeyRequest.put("param action", "action_make_offline");
            getKeyRequest.put("param policy", comment);
            getKeyRequest.put("param file", cloudFile);
            getKeyRequest.put("param file open after", openAfter);
            executeWithProgress(getKeyRequest);
        } else {
            onGetCommentFavorites(comment, cloudFile, openAfter);
        }
    }

    /**
     * Remove the file from the Offline box and delete it from the local cache.
     *
     * @param cloudFile file to be removed
     */
    private void removeFromOfflines(CloudFile cloudFile) {
        // Each call here works on the same CloudFile instance, so the shortcut update comes before
        // the record is deleted or changed below.
        L.d("___OFFLINE_FILES___", "MainAcvitity.removeFromOfflines: " + cloudFile);
        onShortcutAction(cloudFile, false);
        // Shared files have their stored row deleted outright. Files from other providers keep
        // their row, with the local revision cleared and the file taken off the offline list.
        if (cloudFile.getProviderType().equals("Shared")) {
            CloudFileService.from(this).deleteByParentIdAndFileName(cloudFile);
        } else {
            cloudFile.setLocalRevision(null);
            CloudFileService.from(this).save(cloudFile);
            CloudFileService.from(this).removeFromOfflines(cloudFile);
        }
        try {
            File localFile = FileUtil.getOfflineFile(this, cloudFile);
            // The boolean result of delete is ignored, so a file that is already gone does not
            // stop the rest of the removal.
            localFile.delete();
        } catch (IOException e) {
            L.e(TAG, e);
        }
        mFileListAdapter.notifyDataSetChanged();
        String msg = getString(R.string.removed_offline_fmt, cloudFile.getFriendlyName());
        showCentreToast(msg);
        // The Favourite screen's contents depend on the offline state that changed above, so
        // loader 1 is restarted to reload it. Other screens are only redrawn by the adapter
        // notification.
        if (activeScreen.screenState == WorkingScreenState.Favourite) {
            startLoader(1, null);
        }
    }



    /**
     * Download this file - file is going to store in the offline folder.
     *
     * @param cloudFile file to be downloaded
     * @param openAfter if true file is going to open after downloading
     */
    public void downloadInOffline(final CloudFile cloudFile, final boolean openAfter) {
        showProgressDialog(getString(R.string.downloading), cloudFile.getFriendlyName());
        class MyHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {
                handleFileDownloadingMessage(msg);
            }
        }

        // The handler has no explicit looper, so it binds to the looper of the thread calling this
        // method. Download progress messages are handled on that thread.
        final Messenger messenger = new Messenger(new MyHandler());

        CloudProviderRequestFactory.downloadFile(cloudFile, messenger, FileDownloadMode.OFFLINE);
        try {
            // The offline path is stored on the CloudFile before the download starts. If the path
            // cannot be resolved, no request listener is registered and the catch block reports
            // the failure.
            File localFile = FileUtil.getOfflineFile(this, cloudFile);
            cloudFile.offlineFilePath = localFile.getAbsolutePath();
            localFile = new File(cloudFile.offlineFilePath);
            cloudFile.startDownloadingFile(this, messenger, localFile.getAbsolutePath(),
                    FileDownloadMode.OFFLINE, false, new CloudFile.CloudFileRequestListener() {

                        @Override
                        public void onRequestFinished(Request request, Bundle resultData, String content, int parentItemPosition) {
                            dissmisProgessDialog();
                            CloudFileService.from(MainActivity.this).addToRecent(cloudFile);
                            if (activeScreen.screenState == WorkingScreenState.Favourite) {
                                startLoader(1, null);
                            }
                            // Only on Android 7.1 and above
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
                                // Update dynamic shortcut
                                String shortcutID = cloudFile.getAccountId()+"_"+cloudFile.getFileId();
                                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                                List<ShortcutInfo> dynamicShortcuts = shortcutManager.getDynamicShortcuts();
                                boolean shortcutIsCreated = false;
                                boolean shortcutIsEnabled = true;
                                // If a dynamic shortcut with this ID already exists, nothing is
                                // rebuilt or added.
                                for (ShortcutInfo si : dynamicShortcuts){
                                    if (si.getId().equals(shortcutID)){
                                        shortcutIsCreated = true;
                                        break;
                                    }
                                }
                                ShortcutInfo pinnedShorcut = null;
                                // A pinned shortcut cannot be changed in place here. A new
                                // ShortcutInfo with the same ID, label and intent is built, with
                                // an icon chosen from the label. It keeps the pinned shortcut's
                                // enabled state.
                                if (!shortcutIsCreated){ // Find the pinned shortcut and recreate it with proper icon
                                    final List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();
                                    for (ShortcutInfo si : pinnedShortcuts){
                                        if (si.getId().equals(shortcutID)){
                                            shortcutIsEnabled = si.isEnabled();
                                            Icon icon = Icon.createWithResource(MainActivity.this,
                                                    FileUtil.getNewDrawableResourceIcon(si.getShortLabel().toString(), ""));
                                            pinnedShorcut = new ShortcutInfo.Builder(MainActivity.this, si.getId())
                                                    .setIcon(icon)
                                                    .setShortLabel(si.getShortLabel().toString())
                                                    .setIntent(si.getIntent())
                                                    .build();
                                            break;
                                        }
                                    }
                                }
                                // The rebuilt shortcut is only added when all three hold: no
                                // dynamic one exists, a pinned one with this ID was found, and
                                // that pinned one is enabled. A disabled pinned shortcut is left
                                // untouched.
                                if (shortcutIsEnabled && !shortcutIsCreated && pinnedShorcut != null){
                                    shortcutManager.addDynamicShortcuts(Arrays.asList(pinnedShorcut));
                                }
                            }
                            if (openAfter) {
                                openFileFromLocal(cloudFile);
                            } else {
                                String msg = getString(R.string.processing_fmt, cloudFile.getFriendlyName());
                                showCentreToast(msg);
                            }

                        }

                        @Override
                        public void onRequestConnectionError(Request request, int statusCode, String message, int parentItemPosition) {
                            dissmisProgessDialog();
                            // An empty error message shows no toast, and the only feedback is the
                            // dismissed progress dialog.
                            if (message.length() != 0) {
                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onRequestDataError(Request request, String message, int parentItemPosition) {
                            dissmisProgessDialog();
                            if (message.length() != 0) {
                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onRequestCustomError(Request request, Bundle resultData, String errorMessage, int parentItemPosition) {
                            dissmisProgessDialog();
                            // The DataDroid error code picks the reaction. 1041 goes to the
                            // unlinked-provider handling, 1200 to the shared-file download
                            // refusal, and 1201 to a fixed message. Any other code falls back to
                            // the server's error text when it is not empty.
                            if (resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0) == 1041) {
                                handleUnlinkedProvider();
                            } else if (resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0) == 1200) {
                                downloadFailedRaw(cloudFile);
                            } else if (resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0) == 1201) {
                                showCentreToast(R.string.download_not_allowed);
                            } else if (errorMessage.length() != 0) {
                                Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
        } catch (IOException e) {
            L.e(TAG, e);
            showCentreToast(R.string.open_offline_copy_failed);
            return;
        }
    }


    private void downloadFailedRaw(final CloudFile cloudFile) {
        // The cast requires that the file is a ShareFile. Any other CloudFile would throw
        // ClassCastException, so only shared files may reach this method.
        ShareFile shareFile = (ShareFile) cloudFile;
        // If share options exist and deny "can_read", the file can be neither downloaded nor
        // viewed, and only a toast is shown. If there are no share options, or reading is allowed,
        // the user is offered an online view instead.
        if (shareFile.sharedOptions != null && !shareFile.sharedOptions.optBoolean("can_read")) {
            Toast.makeText(MainActivity.this, "According to share options you are not allowed to download and view this file", Toast.LENGTH_LONG).show();
        } else {
            NccAlertBuilder builder = new NccAlertBuilder(this);
            builder.setMessage("According to share options you are not allowed to download this file. Would you like to view it online?");
            builder.setCancelable(true);

            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    viewShareOnline(cloudFile);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    protected void verifyIdentityDialogForCopy(CloudFile file, CloudFile moveToFolder) {

        final Bundle bundleForDecrypt = new Bundle();
        // The bundle carries the copy action, the target folder and the file through the identity
        // check. This lets the copy be resumed once the account is verified.
        bundleForDecrypt.putString("param action", "action_copy");
        bundleForDecrypt.putParcelable("param folder", moveToFolder);
        bundleForDecrypt.putParcelable("param file", file);

        checkLoginTypeBeforeVerifyDialog(bundleForDecrypt, false);
    }

    @Override
    protected void initiateFileCopy(final CloudFile file, final CloudFile moveToFolder, final boolean accountIsVerified) {
        // Copying into a folder marked offline is always refused, whatever the file's sensitivity.
        if (!moveToFolder.isFolderOffline) {

            // TOP and HIGH sensitivity files need identity verification before a copy, unless the
            // caller says the account is already verified.
            if (!accountIsVerified && (file.getProperties().getSensetivity() == Properties.Sensitivity.TOP || file.getProperties().getSensetivity() == Properties.Sensitivity.HIGH)) {
                if (!pause) {
                    verifyIdentityDialogForCopy(file, moveToFolder);
                } else {
                    // While the activity is paused the verification dialog is not shown. The same
                    // call is retried every 500 ms until pause becomes false.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initiateFileCopy(file, moveToFolder, accountIsVerified);
                        }
                    }, 500);
                }
            } else {
                super.initiateFileCopy(file, moveToFolder, accountIsVerified);
            }
        } else {
            Toast.makeText(this, "You are not allowed to copy a file into an offline folder", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void resolveNameAndCopy(CloudFile file, CloudFile moveToFolder, FolderPolicy policy, FolderPolicy originalTargetPolicy) {
        // fileIsModified works as a one-shot switch. It is cleared before copying, so only the
        // next copy skips the parent's name resolution.
        if (fileIsModified) {
            fileIsModified = false;
            copyFile(file, moveToFolder, true, policy, originalTargetPolicy, false);
        } else {
            super.resolveNameAndCopy(file, moveToFolder, policy, originalTargetPolicy);
        }
    }

    public void showProviderSelectDialog(CloudFile file) {
        //only online mode for copy
        if (!CommonUtil.isNetworkAvailable(MainActivity.this)) {
            showMessage(getString(R.string.title_error_numeric), getString(R.string.something_wrong));
        } else {
            ChooseCopyDestinationActivity.startForResult(this, file);
        }
    }

    /**
     * The action ID picks the flow. Several branches write back into the incoming bundle, so its
     * contents after this call depend on which branch ran.
     */
    public void onContextDialogSelected(Bundle data, int action) {
        switch (action) {
            case R.string.action_share_folder_securely:
                CloudFile shareFile = data.getParcelable("param folder");
                preSendRequestToCheckToken(shareFile, "action_trusted_shared", null);
                break;

            case R.string.action_make_private:
                CloudFile cloudFile = data.getParcelable("param file");
                final Bundle bundle = data;
                final String name = cloudFile.getName();
                // The conflict check runs against the file's own parent folder. "param action" is
                // set before changeFilePolicy runs, because the dialog callbacks read it back from
                // the bundle.
                resolveConflictName(cloudFile, cloudFile.getParent(this), true, new ConflictListener() {
                    @Override
                    public void onFinished(String newName, boolean renamed) {
                        bundle.putInt("param action", R.string.action_make_private);
                        // After a rename the user chooses between replace and rename, and each
                        // choice sets its own conflict flag in the bundle. Cancelling leaves the
                        // policy unchanged.
                        if (renamed) {
                            final ResolveConflictDialog dlg = ResolveConflictDialog.newInstance(getString(R.string.dlg_attention), getString(R.string.name_conflict_fmt, NccClientAndroid.getNameFromTracking(name), NccClientAndroid.getNameFromTracking(newName)));
                            dlg.setmCallback(new ResolveConflictDialog.ConflictCallback() {
                                @Override
                                public void onReplaceSelected() {
                                    int actionID = bundle.getInt("param action");
                                    bundle.putBoolean("FolderPolicyOperation/replace conflicts", true);
                                    changeFilePolicy(bundle, actionID);
                                }

                                @Override
                                public void onRenameSelected() {
                                    int actionID = bundle.getInt("param action");
                                    bundle.putBoolean("FolderPolicyOperation/rename conflicts", true);
                                    changeFilePolicy(bundle, actionID);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            dlg.show(MainActivity.this);
                        } else {
                            changeFilePolicy(bundle, action);
                        }
                    }
                });
                break;

            case R.string.action_remove_privacy:
                boolean ownership = data.getBoolean("param ownership");
                CloudFile ownedFile = data.getParcelable("param file");
                if (ownership) {
                    L.d(TAG, data.toString());
                    String comment = data.getString("IsFileEncryptedOperation/file comment");
                    // Ownership is decided from the file comment carried in the bundle. A
                    // non-owner gets a message and the policy change does not go ahead.
                    if (!CloudFile.isUserFileOwner(this, comment)) {
                        MessageDialogFragment dlg = MessageDialogFragment.newInstance(getString(R.string.title_error_numeric), getString(R.string.not_file_owner));
                        dlg.show(this);
                    } else {
                        final String ownedFileName = ownedFile.getName();
                        resolveConflictName(ownedFile, ownedFile.getParent(this), true, new ConflictListener() {
                            @Override
                            public void onFinished(String newName, boolean renamed) {
                                data.putInt("param action", R.string.action_remove_privacy);
                                if (renamed) {
                                    final ResolveConflictDialog dlg = ResolveConflictDialog.newInstance(getString(R.string.dlg_attention), getString(R.string.name_conflict_fmt, NccClientAndroid.getNameFromTracking(ownedFileName), NccClientAndroid.getNameFromTracking(newName)));
                                    dlg.setmCallback(new ResolveConflictDialog.ConflictCallback() {
                                        @Override
                                        public void onReplaceSelected() {
                                            int actionID = data.getInt("param action");
                                            data.putBoolean("FolderPolicyOperation/replace conflicts", true);
                                            changeFilePolicy(data, actionID);
                                        }

                                        @Override
                                        public void onRenameSelected() {
                                            int actionID = data.getInt("param action");
                                            data.putBoolean("FolderPolicyOperation/rename conflicts", true);
                                            changeFilePolicy(data, actionID);
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                    dlg.show(MainActivity.this);
                                } else {
                                    changeFilePolicy(data, action);
                                }
                            }
                        });
                    }
                } else {
                    MessageDialogFragment dlg;
                    // When ownership is false, folders and files get different messages. Either
                    // way, no policy change is started.
                    if (ownedFile.isDirectory()) {
                        dlg = MessageDialogFragment.newInstance(getString(R.string.title_error_numeric), getString(R.string.not_folder_owner));
                    } else {
                        dlg = MessageDialogFragment.newInstance(getString(R.string.title_error_numeric), getString(R.string.not_file_owner));
                    }
                    dlg.show(this);
                }
                break;

            case R.string.action_change_identity:
                FolderPolicy policy = data.getParcelable("param policy");
                if (AccountUtil.checkAccesspolicy(this, policy)) {
                    // With no policy, or a policy without an identity, the selection dialog opens
                    // with no preselected identity.
                    final String identityID;
                    if (policy != null && policy.identity != null) {
                        identityID = policy.identity.getIdentityId();
                    } else {
                        identityID = null;
                    }
                    final CloudFile cloudFile1 = data.getParcelable("param folder");
                    final CloudProvider cp = CloudProviderFactory.getCloudProvider(cloudFile1);

                    boolean isFolder = cloudFile1.isDirectory();
                    // The identity flow only continues when checkDisabledIdentity returns false.
                    // The provider type and account ID are added to the bundle just before the
                    // dialog opens.
                    if (!checkDisabledIdentity(policy, data, action, "action change identity", cp, isFolder)) {
                        data.putString("param cloud provider type", cp.getCloudProviderType().name());
                        data.putString("param cloud provider account id", cp.getAccountId());
                        Identity enforcedIdentity = ownershipEngine.getEnforceCorporateIdentity(cp, policy);
                        // The enforced corporate identity's ID is passed to the dialog only when
                        // the ownership engine returns one. Otherwise null is passed.
                        final SelectIdentityDialog dlg = SelectIdentityDialog.newInstance(getString(R.string.action_change_identity), identityID, enforcedIdentity == null ? null : enforcedIdentity.getIdentityId());
                        dlg.setmIdentityCallback(new SelectIdentityDialog.SelectIdentityCallback() {
                            @Override
                            public void onSelectedIdentity(String identityId) {
                                Identity disableIdentity = IdentityService.from(MainActivity.this).getIdentityByID(identityId);
                                // A chosen identity whose disable reason is -1 or -2 is not
                                // applied directly. The user is sent to re-authentication with the
                                // bundle's "param action" set to a string, while the normal path
                                // stores an int under the same key.
                                if (disableIdentity.getDisableReason() == -1 || disableIdentity.getDisableReason() == -2) {
                                    Identity companyIdentity = IdentityService.from(MainActivity.this).getIdentityByID(disableIdentity.getOrganizationIdentityId());
                                    // If the organization identity cannot be found, a fixed string
                                    // stands in for its name in the prompt.
                                    String identityName = companyIdentity == null ? getString(R.string.your_organization) : companyIdentity.getFriendlyName();
                                    data.putString("param action", "action change identity");
                                    data.putString("param identity_id", disableIdentity.getIdentityId());
                                    PromptDialogFragment dlg = PromptDialogFragment.newInstance(getString(R.string.dlg_attention), getString(R.string.org_identity_prompt_fmt, identityName, disableIdentity.getFriendlyName()));
                                    dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
                                        @Override
                                        public void onOkay(String repeatPassword) {
                                            // The selection dialog is closed before
                                            // re-authentication starts. dismissAllowingStateLoss
                                            // avoids an exception if the activity state has
                                            // already been saved.
                                            SelectIdentityDialog dlgSelect = (SelectIdentityDialog) getSupportFragmentManager().findFragmentByTag("SelectIdentityDialog");
                                            if (dlgSelect != null) {
                                                dlgSelect.dismissAllowingStateLoss();
                                            }
                                            startIdentityReAuth(data);
                                        }

                                        @Override
                                        public void onCancel(String optionalData) {

                                        }
                                    });
                                    dlg.show(MainActivity.this);
                                } else {
                                    Identity identity = IdentityService.from(MainActivity.this).getIdentityByID(identityId);
                                    data.putInt("param action", R.string.action_change_identity);
                                    data.putString("param identity_id", identity.getIdentityId());

                                    // The file name is wrapped in double quotes before it is put
                                    // into the confirmation message.
                                    String promptMessage = getString(R.string.change_identity_prompt_fmt, "\"" + cloudFile1.getName() + "\"", identity.getFriendlyName());
                                    PromptDialogFragment dlg = PromptDialogFragment.newInstance(getString(R.string.action_change_identity), promptMessage);
                                    dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
                                        @Override
                                        public void onOkay(String repeatPassword) {
                                            // The identity is only changed after the user
                                            // confirms. Cancelling leaves the bundle updated but
                                            // does nothing else.
                                            changeIdentity(data, true);
                                        }

                                        @Override
                                        public void onCancel(String repeatPassword) {
                                        }
                                    });
                                    dlg.show(MainActivity.this);
                                }
                            }
                        });
                        dlg.show(this);
                    }
                } else {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance(getString(R.string.title_error_numeric), getString(R.string.not_folder_owner));
                    dlg.show(this);
                }
                break;

            case R.string.action_make_folder_private:
            case R.string.action_reapply_privacy:
            case R.string.action_remove_folder_privacy:
            case R.string.action_always_share_securely:
                final CloudFile folder = data.getParcelable("param folder");
                boolean allowedChangePolicy = true;
                final FolderPolicy folderPolicy = data.getParcelable("param policy");
                // Public policies and a missing policy skip the access check. Only a non-public
                // policy that fails AccountUtil.checkAccesspolicy blocks the change.
                if (folderPolicy != null && !folderPolicy.isPublicPolicy() && !AccountUtil.checkAccesspolicy(this, folderPolicy)) {
                    allowedChangePolicy = false;
                }

                if (allowedChangePolicy) {
                    final CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(folder);
                    boolean isFolder = folder.isDirectory();
                    if (!checkDisabledIdentity(folderPolicy, data, action, "action change policy", cloudProvider, isFolder)) {
                        Request request = CloudProviderRequestFactory.getNestedFilesRequest(folder.getFileId(), mProgressHandler);
                        // The policy goes into the request only when it is non-public. A public or
                        // null policy is sent without the "param policy" entry.
                        if (folderPolicy != null && !folderPolicy.isPublicPolicy()) {
                            request.put("param policy", folderPolicy);
                        }
                        request.put("param action", action);
                        request.put("param cloud provider type", cloudProvider.getCloudProviderType().name());
                        request.put("param cloud provider account id", cloudProvider.getAccountId());

                        // The nested-files request is started before the counting dialog is shown.
                        // The dialog starts at a count of 0 and reports progress through
                        // mProgressHandler.
                        executeWithProgress(request);
                        FileCountProgressDialog dlg = FileCountProgressDialog.newInstance(0, "Counting...", "Counting files...", null);
                        dlg.show(this);
                    }
                } else {
                    final MessageDialogFragment dlg = MessageDialogFragment.newInstance(getString(R.string.title_error_numeric), getString(R.string.not_folder_owner));
                    dlg.show(this);
                }
                break;
        }
    }

    /**
     * Returns true when the action must stop because the identity behind the policy is disabled,
     * and false when the caller may go on. A null policy, a public policy or a policy without an
     * identity never blocks. Note that this writes into the caller's bundle.
     */
    public boolean checkDisabledIdentity(FolderPolicy policy, final Bundle bundle, int actionID, String action, CloudProvider cloudProvider, boolean isFolder) {

        if (policy == null || policy.isPublicPolicy() || policy.identity == null)
            return false;

        IdentityService identityService = IdentityService.from(this);

        // An enforced corporate identity from the ownership engine takes precedence over the
        // identity named in the policy. If neither can be found, nothing is blocked.
        Identity operatingIdentity = ownershipEngine.getEnforceCorporateIdentity(cloudProvider, policy);

        if (operatingIdentity == null)
            operatingIdentity = identityService.getIdentityByID(policy.identity.getIdentityId());

        if (operatingIdentity == null || operatingIdentity.isEnable())
            return false;

        // Reasons -1 and -2 offer re-authentication. Any other reason only shows a message and
        // cannot be resolved from here.
        switch (operatingIdentity.getDisableReason()) {
            case -2:
            case -1:
                // SHOW A MESSAGE TO REAUTHENTICATE THIS IDENTITY
                bundle.putInt("param action id", actionID);
                bundle.putString("param action", action);
                bundle.putString("param identity_id", operatingIdentity.getIdentityId());
                Identity organizationIdentity = identityService.getIdentityByID(operatingIdentity.getOrganizationIdentityId());
                PromptDialogFragment dlg = PromptDialogFragment.newInstance(getString(R.string.title_error_numeric),
                        getString(R.string.org_identity_prompt_fmt, organizationIdentity.getFriendlyName(),
                                operatingIdentity.getFriendlyName()));
                dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
                    @Override
                    public void onOkay(String selectedValue) {
                        // Calling re-auth for identity mail.
                        SelectIdentityDialog dlgSelect = (SelectIdentityDialog) getSupportFragmentManager().findFragmentByTag("SelectIdentityDialog");
                        if (dlgSelect != null)
                            dlgSelect.dismissAllowingStateLoss();
                        startIdentityReAuth(bundle);
                    }

                    @Override
                    public void onCancel(String selectedValue) {

                    }
                });
                dlg.show(this);
                break;
            default:
                // Action id 0 picks a file or folder wording from isFolder. Every other action id
                // gets the same generic text.
                if (actionID == 0) {
                    if (!isFolder)
                        showMessage(getString(R.string.title_error_numeric),
                                getString(R.string.cannot_share_file_fmt, getString(R.string.identity_disabled_on_device)));
                    else
                        showMessage(getString(R.string.title_error_numeric),
                                getString(R.string.cannot_share_folder_fmt, getString(R.string.identity_disabled_on_device)));
                } else {
                    showMessage(getString(R.string.title_error_numeric),
                            "Identity is disabled");
                }
                break;
        }

        return true;
    }

    /**
     * Starts the policy service for the single file stored under "param file". Conflict flags
     * missing from the bundle default to false.
     */
    private void changeFilePolicy(Bundle bundle, int action) {
        CloudFile file = bundle.getParcelable("param file");
        ArrayList<FileModel> content = new ArrayList<>();
        content.add(new FileModel(file.getFileId(), file.getSize(), 0));
        CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(file);
        Bundle b = new Bundle();
        b.putString("param path", file.getFileId());
        b.putString("param cloud provider type", cloudProvider.getCloudProviderType().name());
        b.putString("param cloud provider account id", cloudProvider.getAccountId());
        b.putBoolean("FolderPolicyOperation/rename conflicts", bundle.getBoolean("FolderPolicyOperation/rename conflicts", false));
        b.putBoolean("FolderPolicyOperation/replace conflicts", bundle.getBoolean("FolderPolicyOperation/replace conflicts", false));
        b.putInt("param action", action);
        b.putParcelableArrayList("files", content);
        Intent intent = new Intent(this, FolderPolicyService.class);
        intent.putExtra("op data", b);
        intent.putExtra("callback", new Messenger(mProgressHandler));
        startServiceHandler(intent);
    }

    /**
     * Resolves the stored current file id to a file, shows its listing from the database and
     * optionally asks the server for a fresh listing. If the id is not in the database, it returns
     * an unsaved root-folder placeholder instead.
     */
    private CloudFile getCurrentCloudFileUsingFileId(boolean startRequest, boolean clearHash) {
        // check current providers
        CloudProvider activeCloudProvider = CloudProviderFactory.getActiveCloudProvider();
        // The provider check runs first so that the cursor and provider are switched before the
        // file id is read. Otherwise the old provider's rows could stay in the list.
        if (activeCloudProvider != null && !activeCloudProvider.equals(mCloudProvider)) { // current cloud provider is different

            navigationDrawerFragment.navigateToActiveProvider();

            if (mFileListAdapter != null)
                mFileListAdapter.changeCursor(null);

            updateCurrentProvider();
        }

        String fileId = getLocalStorage().getCurrentFileId();
        CloudFile f = CloudFileService.from(this).findFileByFileId(fileId);

        if (f != null) {

            // Offline folders are never fetched from the server, whatever the caller asked for.
            if (f.isFolderOffline)
                startRequest = false;

            if (f.isNCryptedBox()) {
                f.getProperties().parseFromPolicy(MainActivity.this);
                mParentPolicy = f.getProperties().getParsedPolicy();
            } else
                mParentPolicy = null;

            setTitle(f.getName());

            loadFilesFromDB(f.getId(), f.getFileId(), null);

            // An empty hash means this folder's listing has never come from the server, so a
            // loading state is shown until it arrives.
            if (f.isDirectory() && TextUtils.isEmpty(f.getHash()) && startRequest) { // It's directory & hasn't been load files from server yet
                switchUIState(UIState.LOADING_FILES);
            }
        } else {
            f = mCloudProvider.getInstanceCloudFile("");
            f.setFileId(mCloudProvider.getRootFileId());
            f.setDirectory(true);
            switchUIState(UIState.LOADING_FILES);
        }

        // Handle the display title of the actionbar
        if (activeScreen.screenState == WorkingScreenState.Recent) {
            setTitle(f.getFileId().equals(mCloudProvider.getRootFileId()) ? "Recent Items" : f.getName());
        } else if (activeScreen.screenState == WorkingScreenState.Favourite) {
            setTitle(f.getFileId().equals(mCloudProvider.getRootFileId()) ? "Favourite Items" : f.getName());
        } else
            setTitle(f.getFileId().equals(mCloudProvider.getRootFileId()) ? mCloudProvider.getDisplayName() : f.getName());
        // ********* End Handle the ActionBar Title
        if (f.isFolderOffline) {
            startRequest = false;
            swipeRefresh.setRefreshing(false);

        }

        if (startRequest) {
            if (CommonUtil.isNetworkAvailable(this)) {
                // Clearing the hash makes the list request treat the folder as not yet loaded and
                // fetch it in full.
                if (clearHash) f.setHash(null);// if this is a folder, empty it's hash to force it reload file list
                Request request = CloudProviderRequestFactory.getFileListRequest(f);
                execute(request);
                swipeRefresh.setRefreshing(true);
            } else {
                // Without a network connection, the database listing stays on screen and only the
                // spinner is stopped.
                Toast.makeText(this, "Please check your network", Toast.LENGTH_SHORT).show();

                swipeRefresh.setRefreshing(false);
            }
        } else
            swipeRefresh.setRefreshing(false);

        return f;
    }

    /**
     * Always switches the screen state to Online. A null filter shows the whole folder. Loader 1
     * reads its query from activeScreen, so the fields must be set before it starts.
     */
    private void loadFilesFromDB(long parentID, String parentPath, String filter) {
        L.d(TAG, "loadFilesFromDB " + parentPath + "  filter :" + filter);
        activeScreen.screenState = WorkingScreenState.Online;
        // load files from local db, start loader
        activeScreen.parentID = parentID;
        activeScreen.filter = filter;
        activeScreen.parentPath = parentPath;

        startLoader(1, null);// Get list file of parent
    }

    /**
     * Moves one level up: it stores the parent as the current location and loads its listing. It
     * returns false and changes nothing visible when the current file or its parent is not in the
     * database. mParentFolder is still overwritten, with null in that case.
     */
    private boolean getTopFileUsingFileId() {
        String fileId = getLocalStorage().getCurrentFileId();
        CloudFile currentFile = CloudFileService.from(this).findFileByFileId(fileId);
        boolean topFileIsFounded = false;
        if (currentFile != null) {
            // find the parent folder
            CloudFile parentFile = CloudFileService.from(this).findFileById(currentFile.getParentId(), mCloudProvider);
            L.d(TAG, "getTopFile: " + parentFile);

            mParentFolder = parentFile;
            if (parentFile != null) {
                // At the root there is no level above, so the arrow goes back to the drawer icon.
                if (parentFile.getFileId().equals(mCloudProvider.getRootFileId())) {
                    setBackVisible(false);
                }
                setTitle(parentFile.getFileId().equals(mCloudProvider.getRootFileId()) ? mCloudProvider.getDisplayName() : parentFile.getName());
                getLocalStorage().setCurrentLocation(parentFile.getPath());
                getLocalStorage().setCurrentFileId(parentFile.getFileId());

                refreshMenu();
                if (parentFile.isNCryptedBox()) {
                    parentFile.getProperties().parseFromPolicy(MainActivity.this);
                    mParentPolicy = parentFile.getProperties().getParsedPolicy();
                } else
                    mParentPolicy = null;
                loadFilesFromDB(parentFile.getId(), parentFile.getPath(), null);
            }
            topFileIsFounded = (parentFile != null);
        }
        return topFileIsFounded;
    }

    /**
     * Asks the user about shared sub-folders in the "files" list before the policy change runs.
     * When there are none, the service starts straight away.
     */
    private void showSharedSubfoldersPrompt(final Bundle bundle) {
        ArrayList<SharedSubFoldersDialog.SharedFoldersObj> sharedFolders = new ArrayList<>();

        ArrayList<FileModel> files = bundle.getParcelableArrayList("files");

        for (int i = 0; i < files.size(); i++) {
            FileModel fileModel = files.get(i);
            if (fileModel.isDir() && fileModel.isShared()) {
                SharedSubFoldersDialog.SharedFoldersObj sharedFoldersObj = new SharedSubFoldersDialog.SharedFoldersObj();
                sharedFoldersObj.fileModel = fileModel;
                sharedFolders.add(sharedFoldersObj);
            }
        }

        if (sharedFolders.size() > 0) {
            SharedSubFoldersDialog mfd = new SharedSubFoldersDialog();
            mfd.setFilesList(sharedFolders);
            mfd.setCallback(new SharedSubFoldersDialog.SharedSubFoldersDialogCallback() {
                @Override
                public void onFinish(ArrayList<SharedSubFoldersDialog.SharedFoldersObj> filesList) {
                    // For each folder returned by the dialog, that folder and its direct children
                    // are dropped from the list. Only entries whose parentModel equals the folder
                    // count; deeper descendants are kept.
                    ArrayList<FileModel> files = bundle.getParcelableArrayList("files");
                    ArrayList<FileModel> filesToDelete = new ArrayList<FileModel>();
                    for (SharedSubFoldersDialog.SharedFoldersObj sharedFoldersObj : filesList) {
                        // The list is reused for each folder, so it is cleared first.
                        filesToDelete.clear();

                        for (int i = 0; i < files.size(); i++) {
                            FileModel file = files.get(i);
                            if ((file.parentModel != null && file.parentModel.equals(sharedFoldersObj.fileModel)) || file.equals(sharedFoldersObj.fileModel))
                                filesToDelete.add(file);
                        }

                        for (FileModel fileModel : filesToDelete) {
                            for (int i = 0; i < files.size(); i++) {
                                FileModel file = files.get(i);
                                if (file.equals(fileModel)) {
                                    // Only the first equal entry is removed. The break also stops
                                    // the loop before it would go on over the list it just
                                    // changed.
                                    files.remove(file);
                                    break;// skip the searched loop
                                }
                            }
                        }
                    }

                    // The reduced list replaces the original in the same bundle that is handed to
                    // the service.
                    bundle.putParcelableArrayList("files", files);
                    startChangePolicyService(bundle);
                }
            });
            mfd.show(this);
        } else
            startChangePolicyService(bundle);
    }

    private void startChangePolicyService(Bundle bundle) {
        int actionID = bundle.getInt("param action");
        String path = bundle.getString("param path");
        // If no identity id was given, the one from the policy is used. This assumes such a policy
        // carries an identity.
        if (bundle.getString("param identity_id") == null && bundle.getParcelable("param policy") != null)
            bundle.putString("param identity_id", ((FolderPolicy) bundle.getParcelable("param policy")).identity.getIdentityId());

        Intent intent = new Intent(this, FolderPolicyService.class);
        intent.putExtra("op data", bundle);
        intent.putExtra("callback", new Messenger(mProgressHandler));
        startServiceHandler(intent);

        // The file is read from the database only to title the progress dialog. The service has
        // already been started at this point.
        CloudFile file = CloudFileService.from(this).findFileByFileId(path);

        String alertTitle = file.getFriendlyName();

        FolderOperationProgressDialog dlg = FolderOperationProgressDialog.newInstance(2, getString(actionID), alertTitle, bundle);

        dlg.show(this);

    }

    @Override
    public void onStopProcess(int id, Bundle data) {
        // Ids 0 to 2 are treated as cancellations. Any other id is ignored.
        switch (id) {
            case 0:
            case 1:
            case 2:
                if (currentLocalFileUploading != null) {
                    // The plural wording is used while more local files are still queued. The
                    // queue is emptied either way.
                    if (selectedLocalFilesToUpload.size() >= 1)
                        Toast.makeText(this, "The process to upload the local files is canceled", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(this, "The process to upload the local file is canceled", Toast.LENGTH_SHORT).show();

                    localFileIsBeingUploaded = false;
                    currentLocalFileUploading = null;
                    selectedLocalFilesToUpload.clear();
                }
                sendCancelBroadCast();
                this.isDownloadProcessStopped = true;
                this.dismissProgressBar();
                // Only id 0 also drops queued requests of type 7.
                if (id == 0)
                    mRequestManager.removeRequestWithType(7);
                break;
        }
    }

    private void sendCancelBroadCast() {
        // Send cancel broadcast to the running file operation
        Intent intent = new Intent();
        // This action string must match the one the running file operation listens for, or the
        // cancel is never received.
        intent.setAction("COM.VALLAVIO.OPERATION.FILEPROCESS.CANCEL");
        sendBroadcast(intent);
        L.d(DownloadFileOperation.TAG, "send cancel broadcast");
    }

    /**
     * With encryptContent, nested files are first counted by a request whose progress arrives
     * through mProgressHandler. Without it, the service receives an empty file list, so only the
     * folder's identity and policy change.
     */
    private void changeIdentity(Bundle bundle, boolean encryptContent) {
        CloudFile folder = bundle.getParcelable("param folder");
        Bundle b = new Bundle();
        b.putString("param path", folder.getFileId());
        b.putParcelable("param policy", bundle.getParcelable("param policy"));
        CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(folder);
        b.putString("param cloud provider type", cloudProvider.getCloudProviderType().name());
        b.putString("param cloud provider account id", cloudProvider.getAccountId());

        if (encryptContent) {

            Request request = CloudProviderRequestFactory.getNestedFilesRequest(folder.getFileId(), mProgressHandler);
            request.put("param action", R.string.action_change_identity);
            request.put("param identity_id", bundle.getString("param identity_id"));
            request.put("param policy", (Parcelable) bundle.getParcelable("param policy"));
            request.put("param cloud provider type", cloudProvider.getCloudProviderType().name());
            request.put("param cloud provider account id", cloudProvider.getAccountId());
            executeWithProgress(request);
            FileCountProgressDialog dlg = FileCountProgressDialog.newInstance(0, "Counting...", "Counting files...", null);
            dlg.show(this);
        } else {
            ArrayList<FileModel> content = new ArrayList<>();
            b.putParcelableArrayList("files", content);
            b.putString("param identity_id", bundle.getString("param identity_id"));
            b.putInt("param action", R.string.action_change_identity);
            b.putParcelable("param policy", bundle.getParcelable("param policy"));
            Intent intent = new Intent(this, FolderPolicyService.class);
            intent.putExtra("op data", b);
            intent.putExtra("callback", new Messenger(mProgressHandler));
            startServiceHandler(intent);
            FolderOperationProgressDialog dlg = FolderOperationProgressDialog.newInstance(2, getString(R.string.action_make_private), folder.getName(), b);
            dlg.show(this);
        }
    }

    public void showNoInternetBanner() {
        setNoInetBannerVisibility(View.VISIBLE);
        updateFileListBasedOnNetworkStatus(false);
    }

    public void setNoInetBannerVisibility(final int visibility) {
        // Skip the animation while paused
        if (pause) {
            mNoInternetBanner.setVisibility(visibility);
        } else {
            mNoInternetBanner.animate().setDuration(500).alpha(visibility == View.VISIBLE ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mNoInternetBanner.setVisibility(visibility);
                }
            });
        }
    }

    private void setBackVisible(boolean visibility) {
        // Progress 1 is the back arrow and 0 is the drawer icon. It animates only when the icon is
        // not already in the requested state.
        boolean isBackButton = navigationIcon.getProgress() == 1f;
        if (isBackButton != visibility) {
            ObjectAnimator animation = ObjectAnimator.ofFloat(navigationIcon, PublicDrawerArrowDrawable.PROPERTY_PROGRESS, visibility ? 1f : 0f);
            animation.setInterpolator(new FastOutSlowInInterpolator());
            animation.start();
        }
    }

    /**
     * Titles go to the toolbar, not to the activity's own title.
     */
    @Override
    public void setTitle(int titleId) {
        toolbar.setTitle(titleId);
    }


    @Override
    public void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    @OnClick(R.id.learn_about_offline_files_link)
    public void handleLearnMoreAbourOfflineFilesClick(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://support.example/hc/en-us/sections/200438987-Access-Files-Offline-"));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Can't find browser on your device.", Toast.LENGTH_LONG).show();
        }
    }

    public void onEvent(final NavigationListController.NavigateToCloudProvider e) {
        navigateToCloudProvider(e.provider);
    }

    @Override
    protected void navigateToCloudProvider(CloudProvider provider) {
        // Switching provider drops the recent-file selection and the saved scroll rows, scrolls to
        // the top and resets the screen to an unfiltered online listing.
        selectedRecentFile = null;
        mFirstRows.clear();
        mListView.setSelection(0);

        setBackVisible(false);

        updateCurrentProvider();

        activeScreen.screenState = WorkingScreenState.Online;
        activeScreen.filter = "";
        refreshMenu();
    }

    public void onEvent(NavigationListController.NavigateToOfflines e) {
        // Navigation is refused while a listing is loading or refreshing, and a toast is shown
        // instead.
        if (mCurrentUIState != UIState.LOADING_FILES && !swipeRefresh.isRefreshing()) {
            selectedRecentFile = null;
            activeScreen.screenState = WorkingScreenState.Offline;
            activeScreen.filter = "";
            showOfflineFiles();
            refreshMenu();
        } else {
            Toast.makeText(this, getString(R.string.wait_loading), Toast.LENGTH_LONG).show();
        }
    }

    public void onEvent(NavigationListController.NavigateToRecentItems e) {
        if (mCurrentUIState != UIState.LOADING_FILES && !swipeRefresh.isRefreshing()) {
            selectedRecentFile = null;
            activeScreen.screenState = WorkingScreenState.Recent;
            activeScreen.filter = "";
            // Recent items are listed under the "/" parent path.
            activeScreen.parentPath = "/";
            showOfflineFiles();
            refreshMenu();
            setTitle(R.string.title_recent);
        } else {
            Toast.makeText(this, getString(R.string.wait_loading), Toast.LENGTH_LONG).show();
        }
    }

    public void onEvent(IdentitySwitchController.DisabledIdentitySelected e) {
        Bundle b = new Bundle();
        b.putString("param action", "action auth disabled identity");
        b.putString("param identity_id", e.identityId);

        startIdentityReAuth(b);
    }

    public void onEvent(NavigationListController.NavigateToFavouriteItems e) {
        // Check the state to prevent spamming or if the user is swiping with a refresh.
        if (mCurrentUIState != UIState.LOADING_FILES && !swipeRefresh.isRefreshing()) {
            // Switching to Favourites clears the recent selection, the filter and the path (back
            // to root) before loading offline files.
            selectedRecentFile = null;
            activeScreen.screenState = HandleFileActivity.WorkingScreenState.Favourite;
            activeScreen.filter = "";
            activeScreen.parentPath = "/";

            showOfflineFiles();
            refreshMenu();
            // Set the title on the Action Bar
            setTitle(R.string.title_favorites);
        } else {
            // UI State is Loading Files or The items are being reloaded via Swipe
            Toast.makeText(MainActivity.this, getString(R.string.wait_loading), Toast.LENGTH_LONG).show();
        }
    }

    public void onEvent(final NormalFileListAdapter.OpenFileMenu e) {
        // Ignores further overflow taps while a menu is still being prepared. Every menu builder
        // and error callback clears this flag so that the next tap works again.
        if (!tapOnceOnOverflow) {
            tapOnceOnOverflow = true;

            final CloudFile cloudFile = e.file;
            final View overflow = e.overflow;
            prepareFileItemMenu(cloudFile, overflow);
        }
    }

    public void onEvent(final LongPressFileListAdapter.SelectFileMenu e){
        final CloudFile file = e.file;
        // Toggles the file in the selection. Membership relies on CloudFile equality.
        if (selectedFiles.contains(file)){
            selectedFiles.remove(file);
        }else {
            selectedFiles.add(file);
        }
        updateTitleForSelection();
    }

    /**
     * Builds the overflow menu for one file or folder. Share providers are recognised by comparing
     * type titles; everything else first needs the file's comment (its policy) before a menu can
     * be shown.
     */
    private void prepareFileItemMenu(final CloudFile cloudFile, final View overflow) {

        CloudProvider mCloudProvider = CloudProviderFactory
                .getCloudProvider(cloudFile);

        if (mCloudProvider.getCloudProviderType().getTitle().equals(CloudProviderType.MYSHARES.getTitle()) ||
                mCloudProvider.getCloudProviderType().getTitle().equals(CloudProviderType.SHAREDWITHME.getTitle())) {

            if (cloudFile.isDirectory()) {
                showShareFolderMenu(cloudFile);
            }else {
                showShareFileMenu(cloudFile, "", overflow);
            }
        }else {
            showProgressBar();

            if (cloudFile.isDirectory()) {
                prepareDirectoryMenu(cloudFile, -1);
            } else {
                if (CommonUtil.isOffline(cloudFile.offlineFilePath) || cloudFile.isFolderOffline) {
                    try {

                        final File file;

                        if (CommonUtil.isOffline(cloudFile.offlineFilePath)) {
                            file = FileUtil.getOfflineFile(this, cloudFile);
                        }else {
                            file = FileUtil.getOfflineFolderFile(cloudFile);
                        }

                        // Read the comment from the local copy of the file
                        if (file.exists()) {
                            // For offline files the comment is read from the local copy instead of
                            // the provider, so the menu can be built without contacting the cloud.
                            Request getCommentReq = CloudProviderRequestFactory.getCommentFromLocalFile(file.getPath());

                            NccApplication.getRequestManager().execute(getCommentReq, new RequestManager.RequestListener() {
                                @Override
                                public void onRequestFinished(Request request, Bundle resultData) {
                                    String comment = resultData.getString("comment");
                                    cloudFile.parsePolicy(MainActivity.this, comment);
                                    final FolderPolicy policy = cloudFile.getProperties().getParsedPolicy();

                                    // checkFileSecurityLevel can throw connection and storage
                                    // exceptions, so it runs off the main thread. Its failures are
                                    // only printed, and the menu is still built afterwards.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Without a file id the security check is skipped, but
                                            // the menu is still shown.
                                            if (cloudFile.getFileId() != null) {
                                                try {
                                                    cloudFile.checkFileSecurityLevel(MainActivity.this, policy);
                                                } catch (ConnectionException e) {
                                                    e.printStackTrace();
                                                } catch (DataException e) {
                                                    e.printStackTrace();
                                                } catch (CustomRequestException e) {
                                                    e.printStackTrace();
                                                } catch (CloudStorageException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // Views may only be touched on the main thread, so the
                                            // progress bar and menu work is posted back to the
                                            // main looper.
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setVisibility(View.GONE);
                                                    // Files of the "Shared" provider type get the short
                                                    // menu that only offers the offline toggle.
                                                    if (cloudFile.getProviderType().equals("Shared")) {
                                                        prepareFileMenuForExternalFiles(cloudFile, comment);
                                                    } else {
                                                        prepareFileMenu(cloudFile, comment, CloudFile.isUserFileOwner(MainActivity.this, comment));
                                                    }
                                                }
                                            });

                                        }
                                    }).start();
                                }

                                @Override
                                public void onRequestConnectionError(Request request, int statusCode) {
                                    progressBar.setVisibility(View.GONE);
                                    tapOnceOnOverflow = false;
                                }

                                @Override
                                public void onRequestDataError(Request request) {
                                    progressBar.setVisibility(View.GONE);
                                    tapOnceOnOverflow = false;
                                }

                                @Override
                                public void onRequestCustomError(Request request, Bundle resultData) {
                                    progressBar.setVisibility(View.GONE);
                                    tapOnceOnOverflow = false;
                                    // The error code defaults to 0 when the key is absent, so no
                                    // branch matches in that case.
                                    int errorCode = resultData.getInt(
                                            "com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0);

                                    if (errorCode == 1041)
                                        handleUnlinkedProvider();
                                }
                            });
                        }else{
                            // There is no local copy to read a comment from, so no menu is shown.
                            // Only the tap guard is cleared.
                            progressBar.setVisibility(View.GONE);
                            tapOnceOnOverflow = false;
                        }
                    } catch (IOException e) {
                        L.e(TAG, e);
                    }
                } else {
                    cloudFile.getFileComment(MainActivity.this, "Get file comment", organizationPolicyManager, new CloudFile.CloudFileInformViewRequestListener() {

                        @Override
                        public void executeOnView(Bundle viewData, Bundle resultData) {
                            // no action
                        }

                        @Override
                        public void prepareFileOnView(boolean isEncrypted, String comment, Bundle resultData) {
                            prepareFileOpening(cloudFile, isEncrypted, comment, resultData, true);
                        }

                        @Override
                        public void onRequestFinished(Request request, Bundle resultData, String errorMessage, int upIdx) {
                            progressBar.setVisibility(View.GONE);
                            String comment = resultData.getString("IsFileEncryptedOperation/file comment");
                            prepareFileMenu(cloudFile, comment, CloudFile.isUserFileOwner(MainActivity.this, comment));
                        }

                        @Override
                        public void onRequestConnectionError(Request request, int statusCode, String errorMessage, int upIdx) {
                            progressBar.setVisibility(View.GONE);
                            tapOnceOnOverflow = false;
                            dialogDismissContactingServer();
                            switchUIState(UIState.NO_INTERNET_CONNECTION);
                            prepareFileMenuForNonExistingFile(cloudFile);
                        }

                        @Override
                        public void onRequestDataError(Request request, String errorMessage, int upIdx) {
                            progressBar.setVisibility(View.GONE);
                            tapOnceOnOverflow = false;
                            prepareFileMenuForNonExistingFile(cloudFile);
                        }

                        @Override
                        public void onRequestCustomError(Request request, Bundle resultData, String errorMessage, int upIdx) {
                            progressBar.setVisibility(View.GONE);
                            tapOnceOnOverflow = false;
                            int errorCode = resultData.getInt(
                                    "com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0);

                            // For 1016 the current file is fetched again by its id after the
                            // message, and the reduced menu is still offered.
                            if (errorCode == 1016) {
                                showMessage(getString(R.string.title_error_numeric), getString(R.string.request_data_error));
                                getCurrentCloudFileUsingFileId(true, false);
                            } else if (errorCode == 1041) {
                                handleUnlinkedProvider();
                            }
                            prepareFileMenuForNonExistingFile(cloudFile);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void continueWithFolderOffline(CloudFile folder) {
        // The progress bar is dismissed before the service that sets the folder offline is
        // started.
        dismissProgressBar();
        Intent i = new Intent(MainActivity.this, OFSetIntentService.class);
        i.putExtra("param folder", folder);

        startServiceHandler(i);
    }

    /**
     * Returns 1 when there is no policy, the policy is public, it names no identity, or the
     * identity cannot be found. Otherwise it returns the disable reason of a disabled identity, or
     * 1 if that identity is enabled.
     */
    private int getIdentityStatus(FolderPolicy policy, CloudProvider cp) {
        int ret = 1;
        if (policy == null || policy.isPublicPolicy() || policy.identity == null)
            return ret;

        IdentityService identityService = IdentityService.from(this);
        // A corporate identity enforced by the ownership engine takes precedence over the identity
        // stored under the policy's id.
        Identity identity = ownershipEngine.getEnforceCorporateIdentity(cp, policy);
        if (identity == null) {
            identity = identityService.getIdentityByID(policy.identity.getIdentityId());
        }

        if (identity == null)
            return ret;

        if (!identity.isEnable()) {
            ret = identity.getDisableReason();
        }

        return ret;
    }

    private void trustedSharingNoAccess(FolderPolicy _policy, int description) {

        // When no request-key bundle can be built, the generic dialog 5 is shown instead of
        // offering to request a key.
        Bundle requestKeyBundle = DecryptOperation.onForbiddenKey(MainActivity.this, _policy);
        if (requestKeyBundle != null) {
            showRequestKeyDialog(requestKeyBundle, description);
        } else {
            showDialog(5);
        }
    }

    private void prepareFileMenuForExternalFiles(final CloudFile file, final String comment) {
        tapOnceOnOverflow = false;

        // A single entry whose label flips with the offline state. Index 0 is the only action.
        String[] contextMenuItems = new String[]{
                getString(CommonUtil.isOffline(file.offlineFilePath) ? R.string.menu_remove_offline : R.string.menu_make_offline)
        };

        NccAlertBuilder builder = new NccAlertBuilder(this);
        builder.setTitle(file.getFriendlyName())
                .setItems(contextMenuItems, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                onOffline(file, comment);
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.show();
    }

    private void initiateProcessToToggleFolderOffline(CloudFile folder) {

        DatabaseHelper databaseHelper = new DatabaseHelper(this, "NccProvider.db");
        // Opening the writable database creates or upgrades NccProvider.db if needed. The returned
        // handle is not kept.
        databaseHelper.getWritableDatabase();

        // A folder that is already offline is unset straight away. Setting one first goes through
        // the token check.
        if (folder.isFolderOffline) {
            final Intent i = new Intent(MainActivity.this, OFUnSetIntentService.class);
            i.putExtra("param folder", folder);

            startServiceHandler(i);
        }else {
            preSendRequestToCheckToken(folder, "action_view_offline_folder", "reason_offline_folder_avail");
        }
    }

    private void prepareFileMenuForNonExistingFile(final CloudFile file) {
        tapOnceOnOverflow = false;

        // Only the Recent screen offers a menu (removal from the list). On other screens nothing
        // is shown, but the tap guard is still cleared.
        if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Recent) {
            ArrayList<String> menuEntries = new ArrayList<>();

            menuEntries.add("Remove from list");

            String[] contextMenuItems = menuEntries.toArray(new String[menuEntries.size()]);

            NccAlertBuilder builder = new NccAlertBuilder(this);
            builder.setTitle(file.getFriendlyName())
                    .setItems(contextMenuItems, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onRemoveFromRecentListAction(file);
                        }
                    });
            builder.show();
        }
    }

    private void prepareFileMenu(final CloudFile file, final String comment, final boolean access) {

        FolderPolicy policy = FolderPolicy.fromComment(comment, this);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("param file", file);
        bundle.putString("param comment", comment);
        bundle.putBoolean("param_file_access", access);

        CloudProvider cp = CloudProviderFactory.getCloudProvider(file);
        // The identity status is passed to showFileMenu, which builds the menu from it; 1 means no
        // disabled identity applies.
        int identityStatus = getIdentityStatus(policy, cp);

        showFileMenu(file, comment, access, identityStatus, false);
    }

    private void makeShareOffline(final CloudFile cloudFile, final String comment) {
        // cloudFile must be a ShareFile, or the cast below throws.
        String[] items = GenericShareCloudProvider.getIdsfromFileID(cloudFile.getFileId());
        final ShareFile shareFile = (ShareFile) cloudFile;
        // Download is refused unless sharedOptions is null, the account is MYSHARES, or the
        // account is SHAREDWITHME with can_download true. For example, SHAREDWITHME with
        // can_download false is refused.
        if (shareFile.sharedOptions != null && !cloudFile.getAccountId().equals(CloudProviderType.MYSHARES.getTitle()) &&
                (!shareFile.sharedOptions.optBoolean("can_download") || !cloudFile.getAccountId().equals(CloudProviderType.SHAREDWITHME.getTitle()))) {
            Toast.makeText(MainActivity.this, "According to share options you are not allowed to download this file", Toast.LENGTH_LONG).show();
        } else {
            // With a single id the file is fetched again from the provider on a background thread
            // before it is added offline. Other files go straight to onOffline.
            if (items.length == 1) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CloudProvider provider = CloudProviderFactory.getCloudProvider(cloudFile);
                            final ShareFile newFile = (ShareFile) provider.getFile(cloudFile.getFileId());
                            // A fetched file with an errorMessage is not made offline; the message
                            // is shown instead.
                            if (newFile.errorMessage == null) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        addTOfflines(newFile, comment, true);
                                    }
                                });
                            } else {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.this, newFile.errorMessage, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (ConnectionException e) {
                            // Fetch failures are only printed, so the user gets no feedback in
                            // this case.
                            e.printStackTrace();
                        } catch (CloudStorageException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else
                onOffline(cloudFile, comment);
        }
    }

    private void showShareFolderMenu(final CloudFile file) {
        tapOnceOnOverflow = false;
        final ArrayList<String> menuEntries = new ArrayList<String>();

        // ShortcutManager exists only from API 25 (N_MR1). On older devices the shortcut entry is
        // left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

            // The shortcut id joins the account id and file id, e.g. "acc" and "42" give "acc_42".
            String shortcutID = file.getAccountId() + "_" + file.getFileId();

            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List<ShortcutInfo> dynamicShortcuts = shortcutManager.getDynamicShortcuts();

            boolean shortcutIsCreated = false;
            boolean shortcutIsEnabled = true;
            // Dynamic shortcuts are searched first. A match there leaves shortcutIsEnabled at
            // true.
            for (ShortcutInfo si : dynamicShortcuts) {
                if (si.getId().equals(shortcutID)) {
                    shortcutIsCreated = true;
                    break;
                }
            }

            if (!shortcutIsCreated) {
                // A pinned shortcut can exist but be disabled. That case offers a separate entry,
                // which recreates the shortcut when chosen.
                for (ShortcutInfo si : shortcutManager.getPinnedShortcuts()) {
                    if (si.getId().equals(shortcutID)) {
                        shortcutIsCreated = true;
                        shortcutIsEnabled = si.isEnabled();
                        break;
                    }
                }
            }

            if (shortcutIsEnabled) {
                if (!shortcutIsCreated) {
                    menuEntries.add(getString(R.string.menu_add_shortcut));
                } else {
                    menuEntries.add(getString(R.string.menu_remove_shortcut));
                }
            } else {
                menuEntries.add(getString(R.string.menu_enable_shortcut));
            }

        }
        final String[] contextMenuItems;
        CloudProvider mCloudProvider = CloudProviderFactory
                .getCloudProvider(file);

        if (mCloudProvider.getCloudProviderType().getTitle().equals(CloudProviderType.MYSHARES.getTitle())) {
            menuEntries.add(getString(R.string.menu_show_recipients));
        }

        menuEntries.add(getString(CommonUtil.isFavourite(file.isFavouriteFile) ? R.string.menu_remove_favorite : R.string.menu_add_favorite));

        contextMenuItems = menuEntries.toArray(new String[menuEntries.size()]);

        NccAlertBuilder builder = new NccAlertBuilder(this);
        builder.setTitle(file.getFriendlyName())
                .setItems(contextMenuItems, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Menu entries vary by API level and provider, so the choice is matched by
                        // its label rather than by its index.
                        String selectedEntry = contextMenuItems[which];

                        if (selectedEntry.equals(getString(R.string.menu_add_shortcut)) || selectedEntry.equals(getString(R.string.menu_remove_shortcut))) {
                            onShortcutAction(file, selectedEntry.equals(getString(R.string.menu_add_shortcut)));

                        }
                        else if (selectedEntry.equals(getString(R.string.menu_enable_shortcut))) {
                            onShortcutAction(file, true);
                        }
                        else if (selectedEntry.equals(getString(R.string.menu_show_recipients))) {
                            getShareRecipients(file);
                        } else if (selectedEntry.equals(getString(R.string.menu_show_recipients))) {
                            getShareRecipients(file);
                        } else if (selectedEntry.equals(getString(R.string.menu_add_favorite)) || selectedEntry.equals(getString(R.string.menu_remove_favorite))) {
                            onFavouritesAction(file);
                        }
                    }
                });
        builder.show();
    }

    private void showShareFileMenu(CloudFile cloudFile, String comment, View overflow) {
        tapOnceOnOverflow = false;
        PopupMenu popup = new PopupMenu(MainActivity.this, overflow);

        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.menu_share_file_popup, popup.getMenu());

        if (!CommonUtil.isOffline(cloudFile.offlineFilePath)) {
            popup.getMenu().findItem(R.id.online).setChecked(true);
        } else popup.getMenu().findItem(R.id.offline).setChecked(true);
        popup.getMenu().findItem(R.id.favorite).setTitle(CommonUtil.isFavourite(cloudFile.isFavouriteFile)
                ? MainActivity.this.getString(R.string.menu_remove_favorite)
                : MainActivity.this.getString(R.string.menu_add_favorite));
        if (activeScreen.screenState != HandleFileActivity.WorkingScreenState.Recent) {
            popup.getMenu().findItem(R.id.locate).setVisible(false);
            popup.getMenu().findItem(R.id.remove_from_list).setVisible(false);
        } else {
            CloudFile parentFile = cloudFile.getParent(MainActivity.this);
            if (parentFile != null) {
                int len = parentFile.getName().length();
                if (len > 30) {
                    String folderName = parentFile.getName().substring(0, 8) + "...";
                    folderName += parentFile.getName().substring(len - 8);
                    popup.getMenu().findItem(R.id.locate).setTitle("Locate in '" + folderName + "'");
                } else
                    popup.getMenu().findItem(R.id.locate).setTitle("Locate in '" + parentFile.getName() + "'");
            }
        }

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;
                ShareFile shareFile = (ShareFile) cloudFile;
                GenericShareCloudProvider.getIdsfromFileID(cloudFile.getFileId());
                switch (item.getItemId()) {
                    case R.id.online:
                        if (!CommonUtil.isOffline(cloudFile.offlineFilePath))
                            makeShareOffline(cloudFile, comment);
                        break;
                    case R.id.offline:
                        if (CommonUtil.isOffline(cloudFile.offlineFilePath))
                            makeShareOffline(cloudFile, comment);
                        break;
                    case R.id.open:
                        if (shareFile.sharedOptions != null && !cloudFile.getAccountId().equals(CloudProviderType.MYSHARES.getTitle())
                                && (!shareFile.sharedOptions.optBoolean("can_download") || !cloudFile.getAccountId().equals(CloudProviderType.SHAREDWITHME.getTitle()))) {
                            if (shareFile.sharedOptions != null && !shareFile.sharedOptions.optBoolean("can_read")) {
                                Toast.makeText(MainActivity.this, "According to share options you are not allowed to download and view this file", Toast.LENGTH_LONG).show();
                            } else {
                                NccAlertBuilder builder = new NccAlertBuilder(MainActivity.this);
                                builder.setMessage("According to share options you are not allowed to download this file. Would you like to view it online?");
                                builder.setCancelable(true);
                                builder.setNegativeButton(R.string.cancel, null);

                                builder.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        viewShareOnline(cloudFile);
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }


                        } else
                            onDownloadSharedFile(cloudFile, comment);
                        break;
                    case R.id.view:
                        if (shareFile.sharedOptions != null && !shareFile.sharedOptions.optBoolean("can_read"))
                            Toast.makeText(MainActivity.this, "According to share options you are not allowed to view this file", Toast.LENGTH_LONG).show();
                        else
                            viewShareOnline(cloudFile);
                        break;
                    case R.id.locate:
                        onLocateAction(cloudFile);
                        break;
                    case R.id.remove_from_list:
                        onRemoveFromRecentListAction(cloudFile);
                        break;
                    case R.id.favorite:
                        onFavouritesAction(cloudFile);
                        break;
                    default:
                        result = false;
                        break;
                }

                return result;
            }
        });
        popup.show();
    }

    private void getShareRecipients(CloudFile cloudFile) {
        MySharesCloudProvider cloudProvider = (MySharesCloudProvider) CloudProviderFactory.getCloudProvider(cloudFile);
        cloudProvider.getRecipients(cloudFile, new RecipientsCallback() {
            @Override
            public void onGetSuccessful(ArrayList<String> emails, String identityID) {
                Intent intent = new Intent(MainActivity.this, AddTSRecipientsActivilty.class);
                intent.putExtra("TrustedSharingActivity.PARAM_CLOUD_FILE", cloudFile);
                intent.putExtra("TrustedSharingActivity.PARAM_EMAILS", emails);
                intent.putExtra("TrustedSharingActivity.PARAM_IDENTITY_ID", identityID);
                startActivity(intent);
            }

            @Override
            public void onPatchSuccessful(boolean status, String error) {

            }
        });
    }

    private void viewShareOnline(CloudFile cloudFile) {

        String[] folderType = GenericShareCloudProvider.getIdsfromFileID(cloudFile.getFileId());
        dialogShowContactingServer(getString(R.string.loading_share));
        if (folderType.length == 1) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        CloudProvider provider = CloudProviderFactory.getCloudProvider(cloudFile);
                        final ShareFile newFile = (ShareFile) provider.getFile(cloudFile.getFileId());
                        if (newFile.errorMessage == null) {
                            String preview_Url = provider.viewFile(cloudFile.getFileId(), null, null);

                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onViewSharedFile(newFile, preview_Url);
                                        }
                                    });
                        } else {
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogDismissContactingServer();
                                            Toast.makeText(MainActivity.this, newFile.errorMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                    } catch (CloudStorageException e) {
                        e.printStackTrace();
                    }
                }
            }).start();


        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CloudProvider provider = CloudProviderFactory.getCloudProvider(cloudFile);
                    try {
                        String preview_Url = provider.viewFile(cloudFile.getFileId(), null, null);

                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onViewSharedFile(cloudFile, preview_Url);
                                    }
                                });
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                    } catch (CloudStorageException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    private void onDownloadSharedFile(CloudFile cloudFile, final String comment) {
        String[] folderType = GenericShareCloudProvider.getIdsfromFileID(cloudFile.getFileId());
        if (folderType.length == 1) {
            if (!CommonUtil.isOffline(cloudFile.offlineFilePath)) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CloudProvider provider = CloudProviderFactory.getCloudProvider(cloudFile);
                            final ShareFile newFile = (ShareFile) provider.getFile(cloudFile.getFileId());
                            if (newFile.errorMessage == null) {
                                new Handler(Looper.getMainLooper())
                                        .post(new Runnable() {
                                            @Override
                                            public void run() {
                                                addTOfflines(newFile, comment, true);
                                            }
                                        });
                            } else {
                                new Handler(Looper.getMainLooper())
                                        .post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dissmisProgessDialog();
                                                Toast.makeText(MainActivity.this, newFile.errorMessage, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        } catch (ConnectionException e) {
                            e.printStackTrace();
                        } catch (CloudStorageException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();


            } else {
                openFileFromLocal(cloudFile);
            }
        } else {
            if (!CommonUtil.isOffline(cloudFile.offlineFilePath)) {
                addTOfflines(cloudFile, comment, true);
            } else {
                openFileFromLocal(cloudFile);
            }
        }
    }

    private void onViewSharedFile(final CloudFile cloudFile, final String preview_Url) {
        dialogDismissContactingServer();
        try {
            File local = new File(Environment.getExternalStorageDirectory(), "ncc_export");
            if (!local.exists()) local.mkdirs();
            final File newFile = new File(local, "index.html");
            newFile.delete();
            newFile.createNewFile();
            FileOutputStream os = new FileOutputStream(newFile);
            os.write(preview_Url.getBytes());
            os.flush();
            os.close();
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= 29) {
                uri = FileProvider.getUriForFile(
                        this,
                        "com.vallavio.pro.fileprovider",
                        newFile);
            } else uri = Uri.fromFile(newFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "text/html");

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
            startActivity(intent);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    newFile.delete();
                }
            }, 20000);

        } catch (ActivityNotFoundException e1) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, ShareWebActivity.class);
            intent.putExtra("param file", cloudFile);
            intent.putExtra("HTML_STRING", preview_Url);
            startActivity(intent);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private void showFileMenu(final CloudFile file, final String comment, final boolean access, final int identityStatus, final boolean accountIsVerified) {
        tapOnceOnOverflow = false;
        final Bundle bundle = new Bundle();
        bundle.putParcelable("param file", file);
        bundle.putString("param comment", comment);
        bundle.putBoolean("param_file_access", access);
        final ArrayList<String> menuEntries = new ArrayList<String>();
        if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Search) {
            SearchCloudFile searchCloudFolder = (SearchCloudFile) file;
            menuEntries.add("Locate in '" + searchCloudFolder.parentFolderName + "'");
            menuEntries.add(CommonUtil.isFavourite(file.isFavouriteFile)
                    ? MainActivity.this.getString(R.string.menu_remove_favorite)
                    : MainActivity.this.getString(R.string.menu_add_favorite));
        } else {
            if (!file.isFolderOffline) {

                if (GoogleDriveCloudProvider.GOOGLE_REJECT_MIME_TYPES.contains(file.mimeType)) {
                    menuEntries.add(getString(R.string.menu_share_securely));
                    menuEntries.add(getString(R.string.menu_rename));
                    menuEntries.add(getString(R.string.menu_delete));
                    menuEntries.add(getString(R.string.menu_email));
                } else {
                    menuEntries.add(getString(R.string.menu_share_securely));
                    menuEntries.add(getString(R.string.menu_change_protection));
                    menuEntries.add(CommonUtil.isOffline(file.offlineFilePath) ? getString(R.string.menu_remove_offline) : getString(R.string.menu_make_offline));
                    menuEntries.add(CommonUtil.isFavourite(file.isFavouriteFile) ? getString(R.string.menu_remove_favorite) : getString(R.string.menu_add_favorite));
                    menuEntries.add(getString(R.string.menu_copy));
                    menuEntries.add(getString(R.string.menu_move));
                    if (!file.isFolderOffline) {
                        menuEntries.add(getString(R.string.menu_rename));
                        menuEntries.add(getString(R.string.menu_delete));
                        menuEntries.add(getString(R.string.menu_email));
                    }
                }
            }
            if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Recent) {
                CloudFile parentFile = file.getParent(this);
                if (parentFile != null) {
                    menuEntries.add("Locate in '" + parentFile.getName() + "'");
                }
                menuEntries.add("Remove from list");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Offline || CommonUtil.isOffline(file.offlineFilePath)) {

                    String shortcurID = file.getAccountId() + "_" + file.getFileId();
                    boolean shortcutIsCreated = false;
                    boolean shortcutIsEnabled = true;
                    ShortcutManager shortcutManager = this.getSystemService(ShortcutManager.class);
                    List<ShortcutInfo> shortcutInfos = shortcutManager.getDynamicShortcuts();
                    for (ShortcutInfo si : shortcutInfos) {
                        if (si.getId().equals(shortcurID)) {
                            shortcutIsCreated = true;
                            break;
                        }
                    }
                    if (!shortcutIsCreated) {
                        List<ShortcutInfo> pinnedShortcutInfos = shortcutManager.getPinnedShortcuts();
                        for (ShortcutInfo si : pinnedShortcutInfos) {
                            if (si.getId().equals(shortcurID)) {
                                shortcutIsCreated = true;
                                shortcutIsEnabled = si.isEnabled();
                                break;
                            }
                        }
                    }

                    if (shortcutIsEnabled) {
                        if (!shortcutIsCreated)
                            menuEntries.add(getString(R.string.menu_add_shortcut));
                        else
                            menuEntries.add(getString(R.string.menu_remove_shortcut));
                    } else
                        menuEntries.add(getString(R.string.menu_enable_shortcut));


                }
        }

        final String[] contextMenuItems = menuEntries.toArray(new String[menuEntries.size()]);
        NccAlertBuilder builder = new NccAlertBuilder(this);
        builder.setTitle(file.getFriendlyName())
                .setItems(contextMenuItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        String selectedEntry = contextMenuItems[which];
                        if (!selectedEntry.equals(getString(R.string.menu_make_offline)) && !selectedEntry.equals(getString(R.string.menu_remove_offline))) {
                            if (selectedEntry.equals(getString(R.string.menu_add_favorite)) ||
                                    selectedEntry.equals(getString(R.string.menu_remove_favorite))) {
                                onFavouritesAction(file);
                            } else if (CommonUtil.isNetworkAvailable(MainActivity.this)) {
                                if (selectedEntry.equals(getString(R.string.menu_share_securely))) {
                                    if (identityStatus == 1) {
                                        FolderPolicy policy = FolderPolicy.fromComment(comment, MainActivity.this);
                                        onTrustedSharingAction(file, policy, accountIsVerified);
                                    } else if (identityStatus == -3 ||
                                            identityStatus == -4) {
                                        showMessage(getString(R.string.title_error_numeric), getString(R.string.cannot_share_file_fmt, getString(R.string.identity_disabled_on_device)));
                                    } else {
                                        FolderPolicy policy = FolderPolicy.fromComment(comment, MainActivity.this);
                                        CloudProvider cp = CloudProviderFactory.getCloudProvider(file);
                                        checkDisabledIdentity(policy, bundle, 0, "action_create_menu", cp, false);
                                    }
                                } else if (selectedEntry.equals(getString(R.string.menu_change_protection))) {
                                    if (identityStatus == 1) {
                                        onChangeFilePolicyAction(file, access, accountIsVerified, Properties.getSensitivityFromComment(comment));
                                    } else if (identityStatus == -3 ||
                                            identityStatus == -4) {
                                        showMessage(getString(R.string.title_error_numeric), getString(R.string.identity_disabled_on_device));
                                    } else {
                                        FolderPolicy policy = FolderPolicy.fromComment(comment, MainActivity.this);
                                        CloudProvider cp = CloudProviderFactory.getCloudProvider(file);
                                        checkDisabledIdentity(policy, bundle, 1, "action_create_menu", cp, false);
                                    }
                                } else if (selectedEntry.equals(getString(R.string.menu_copy))) {
                                    onCopyAction(file);
                                } else if (selectedEntry.equals(getString(R.string.menu_move))) {
                                    onMoveAction(file);
                                } else if (selectedEntry.equals(getString(R.string.menu_rename))) {
                                    onRenameAction(file);
                                } else if (selectedEntry.equals(getString(R.string.menu_delete))) {
                                    onDeleteAction(file, false);
                                } else if (selectedEntry.equals(getString(R.string.menu_delete))) {
                                    onDeleteAction(file, false);
                                } else if (selectedEntry.equals(getString(R.string.menu_email))) {
                                    onEmailAction(file);
                                } else if (selectedEntry.equals(getString(R.string.menu_mms))) {
                                    onMMSAction(file);
                                } else if (selectedEntry.equals(getString(R.string.menu_add_shortcut)) ||
                                        selectedEntry.equals(getString(R.string.menu_remove_shortcut))) {
                                    onShortcutAction(file, selectedEntry.equals(getString(R.string.menu_add_shortcut)));
                                } else if (selectedEntry.equals(getString(R.string.menu_enable_shortcut))) {
                                    onShortcutAction(file, true);
                                } else if (selectedEntry.contains("Locate in")) {
                                    onLocateAction(file);
                                } else if (selectedEntry.contains("Remove from list")) {
                                    onRemoveFromRecentListAction(file);
                                }
                            } else
                                MainActivity.this.showMessage(MainActivity.this.getString(R.string.title_error_numeric),
                                        MainActivity.this.getString(R.string.no_internet));
                        } else if (selectedEntry.equals(getString(R.string.menu_remove_offline))
                                || selectedEntry.equals(getString(R.string.menu_make_offline))) {
                            onOffline(file, comment);
                        }
                    }
                });
        builder.show();
    }


    private void onLocateAction(CloudFile file) {
        CloudFile parentFile = file.getParent(this);
        if (null != parentFile) {
            if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Search) {
                previousFileID = getLocalStorage().getCurrentFileId();
                previousLocation = getLocalStorage().getCurrentLocation();
            }
            activeScreen.screenState = HandleFileActivity.WorkingScreenState.Online;
            selectedRecentFile = file;
            CloudProvider provider = CloudProviderFactory.getCloudProvider(parentFile);
            navigationDrawerFragment.selecteProvide(provider);

            moveToDir(parentFile);
        }
    }

    private void onRemoveFromRecentListAction(CloudFile cloudFile) {
        CloudFileService.from(this).deleteFromRecent(cloudFile);
        // The list is shown again and loader 1 restarted so the removed entry disappears.
        switchUIState(UIState.VIEW_FILES);
        startLoader(1, null);
    }

    private void prepareDirectoryMenu(final CloudFile file, final int selectedActionID) {
        Request request = CloudProviderRequestFactory.loadFolderPolicy(file, "");
        NccApplication.getRequestManager().execute(request, new RequestManager.RequestListener() {
            @Override
            public void onRequestFinished(Request request, Bundle resultData) {
                dismissProgressBar();
                CloudFile loadedFolder = (CloudFile) request.getParcelable("LoadNcryptedBoxOperation/folder");
                FolderPolicy policy = resultData.getParcelable("LoadNcryptedBoxOperation/policy");
                boolean fromParent = resultData.getBoolean("LoadNcryptedBoxOperation/from parent");
                boolean longPress = request.getBoolean("longPress");

                CloudProvider cp = CloudProviderFactory.getCloudProvider(file);
                int identityStatus = getIdentityStatus(policy, cp);

                // showFolderMenu also clears tapOnceOnOverflow, so the success path resets it as
                // well.
                showFolderMenu(file, policy, selectedActionID, identityStatus, longPress, fromParent, false);
            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode) {
                tapOnceOnOverflow = false;
            }

            @Override
            public void onRequestDataError(Request request) {
                tapOnceOnOverflow = false;
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData) {
                tapOnceOnOverflow = false;
            }
        });
    }

    private void showFolderMenu(final CloudFile folder, final FolderPolicy policy,
                                int selectedActionID, final int identityStatus, final boolean longPress,
                                final boolean fromParent, final boolean accountIsVerified)
    {

        tapOnceOnOverflow = false;
        final String[] contextMenuItems;

        // In search results, index 0 is "Locate" and index 1 is the favourite toggle, so indexes
        // do not mean the same action as in the other layouts.
        if (activeScreen.screenState == WorkingScreenState.Search && folder instanceof SearchCloudFile) {
            SearchCloudFile searchCloudFolder = (SearchCloudFile) folder;
            contextMenuItems = new String[2];
            contextMenuItems[0] = "Locate in '" + searchCloudFolder.parentFolderName + "'";
            contextMenuItems[1] = getString(CommonUtil.isFavourite(folder.isFavouriteFile) ? R.string.menu_remove_favorite : R.string.menu_add_favorite);
        } else {
            if (folder.isFolderOffline) { //offline folder
                contextMenuItems = new String[2];
                contextMenuItems[0] = getString(R.string.menu_share_securely);
                contextMenuItems[1] =  getString(R.string.menu_change_protection);
            } else if (activeScreen.screenState == WorkingScreenState.Recent) {
                CloudFile parentFile  = folder.getParent(this);
                if (parentFile != null) {
                    contextMenuItems = new String[7];
                    contextMenuItems[0] = getString(R.string.menu_share_securely);
                    contextMenuItems[1] =  getString(R.string.menu_change_protection);
                    contextMenuItems[2] = getString(CommonUtil.isFavourite(folder.isFavouriteFile) ? R.string.menu_remove_favorite : R.string.menu_add_favorite);
                    contextMenuItems[3] = getString(R.string.menu_delete);
                    contextMenuItems[4] = getString(R.string.menu_rename);
                    contextMenuItems[5] = "Locate in '" + parentFile.getName() +"'";
                    contextMenuItems[6] = "Remove from list";
                } else {
                    contextMenuItems = new String[6];
                    contextMenuItems[0] = getString(R.string.menu_share_securely);
                    contextMenuItems[1] =  getString(R.string.menu_change_protection);
                    contextMenuItems[2] = getString(CommonUtil.isFavourite(folder.isFavouriteFile) ? R.string.menu_remove_favorite : R.string.menu_add_favorite);
                    contextMenuItems[3] = getString(R.string.menu_delete);
                    contextMenuItems[4] = getString(R.string.menu_rename);
                    contextMenuItems[5] = "Remove from list";
                }
            } else {
                contextMenuItems = new String[5];
                contextMenuItems[0] = getString(R.string.menu_share_securely);
                contextMenuItems[1] = getString(R.string.menu_change_protection);
                contextMenuItems[2] = getString(CommonUtil.isFavourite(folder.isFavouriteFile) ? R.string.menu_remove_favorite : R.string.menu_add_favorite);
                contextMenuItems[3] = getString(R.string.menu_delete);
                contextMenuItems[4] = getString(R.string.menu_rename);
            }
        }
        if (selectedActionID == -1) {
            NccAlertBuilder builder = new NccAlertBuilder(this);
            builder.setTitle(folder.getFriendlyName())
                    .setItems(contextMenuItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            performFolderMenuAction(contextMenuItems[which], folder, policy, identityStatus, longPress, fromParent, accountIsVerified);
                        }
                    });
            builder.show();
        } else {
            // selectedActionID indexes the list built above, so it must be below that list's
            // length: 2 for search and offline, 6 or 7 for recent, 5 otherwise. -1 means let the
            // user pick instead.
            performFolderMenuAction(contextMenuItems[selectedActionID], folder, policy, identityStatus, longPress, fromParent, accountIsVerified);
        }
    }

    private void performFolderMenuAction(String selectedEntry, final CloudFile folder, FolderPolicy policy, final int identityStatus, final boolean longPress, final boolean fromParent, final boolean accountIsVerified) {
        if (CommonUtil.isNetworkAvailable(this)) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("param file", folder);
            bundle.putParcelable("param policy", policy);
            bundle.putBoolean("param_long_press", longPress);
            bundle.putBoolean("param_from_parent", fromParent);
            // Entries are matched by their label text, so every label in one menu must be
            // distinct. The equals checks run before the "Locate in" contains check.
            if (selectedEntry.equals(getString(R.string.menu_share_securely))) {
                // An identityStatus of 1 acts directly. -3 and -4 only show a message. Anything
                // else goes through checkDisabledIdentity with action id 0.
                if (identityStatus == 1) {
                    onTrustedSharingAction(folder, policy, accountIsVerified);
                } else if (identityStatus == -3 || identityStatus == -4) {
                    showMessage(getString(R.string.title_error_numeric), getString(R.string.cannot_share_folder_fmt, getString(R.string.identity_disabled_on_device)));
                } else {
                    bundle.putInt("param action id", 0);
                    CloudProvider cp = CloudProviderFactory.getCloudProvider(folder);
                    checkDisabledIdentity(policy, bundle, 0, "action_create_menu", cp, false);
                }
            } else if (selectedEntry.equals(getString(R.string.menu_change_protection))) {
                if (identityStatus == 1) {
                    onChangeFolderPolicyAction(folder, policy, accountIsVerified, longPress, fromParent);
                } else if (identityStatus == -3 || identityStatus == -4) {
                    showMessage(getString(R.string.title_error_numeric), getString(R.string.identity_disabled_on_device));
                } else {
                    bundle.putInt("param action id", 1);
                    CloudProvider cp = CloudProviderFactory.getCloudProvider(folder);
                    checkDisabledIdentity(policy, bundle, 1, "action_create_menu", cp, false);
                }
            } else if (selectedEntry.equals(getString(R.string.menu_add_favorite)) || selectedEntry.equals(getString(R.string.menu_remove_favorite))) {
                onFavouritesAction(folder);
            } else if (selectedEntry.equals(getString(R.string.menu_delete))) {
                onDeleteAction(folder, true);
            } else if (selectedEntry.equals(getString(R.string.menu_rename))) {
                onRenameAction(folder);
            } else if (selectedEntry.contains("Locate in")) {
                onLocateAction(folder);
            } else if (selectedEntry.equals("Remove from list")) {
                onRemoveFromRecentListAction(folder);
            }
        } else {
            // With no network, no action runs at all, not even local ones such as "Remove from
            // list".
            showMessage(getString(R.string.title_error_numeric), getString(R.string.no_internet));
        }
    }

    @Override
    public void onRefresh() {
        if (searchView != null) {
            searchView.clearFocus();
            // The query is cleared without submitting it, so clearing doesn't start a new search.
            searchView.setQuery("", false);
            refreshMenu();
        }

        if (activeScreen.screenState == WorkingScreenState.Online) {
            getCurrentCloudFileUsingFileId(activeScreen.netStatus, true);
        } else  {
            swipeRefresh.setRefreshing(false);
        }
    }

    private void refreshFromDB() {
        // With no cloud providers, there is nothing to load.
        if (CloudProviderFactory.myCloudProvidersSize() != 0) {
            getCurrentCloudFileUsingFileId(false, true);
        }
    }

    @Override
    public MainActivityComponent getComponent() {
        return injector;
    }

    @OnClick(R.id.local_btn)
    void onLocalBtn() {
        // Switching to local search also puts the screen back to Online and reapplies the current
        // text as a local filter.
        activeScreen.screenState = WorkingScreenState.Online;
        searchingFilesLocal = true;
        mLocalBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_search_toggle_selected));
        mCloudBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_search_toggle_unselected));
        updateFilter(cloudSearchFilter);
    }

    @OnClick(R.id.cloud_btn)
    void onCloudBtn() {
        searchingFilesLocal = false;
        mCloudBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_search_toggle_selected));
        mLocalBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_search_toggle_unselected));
        // A cloud search may already be posted with a delay. It is cancelled first so the
        // immediate search below doesn't run twice.
        cloudSearchHandler.removeCallbacks(cloudSearchRunnable);
        cloudSearch();
    }

}
