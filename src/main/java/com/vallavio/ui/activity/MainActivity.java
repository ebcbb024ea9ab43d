package com.vallavio.ui.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.PublicDrawerArrowDrawable;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import butterknife.InjectView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.model.FolderPolicy;
import com.vallavio.privacypolicy.OwnershipEngine;
import com.vallavio.privacypolicy.UserConfirmationManager;
import com.vallavio.provider.DatabaseHelper;
import com.vallavio.provider.NccContent;
import com.vallavio.service.FileMonitorObj;
import com.vallavio.service.MonitorFileService;
import com.vallavio.service.OfflineFolders.OFSyncIntentService;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.adapter.FileListAdapter;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.MonitoredFilesDialog;
import com.vallavio.ui.sidenavigation.NavigationDrawerFragment;
import com.vallavio.util.Contacts;
import com.radaee.viewlib.R;

import de.greenrobot.event.EventBus;
import java.io.File;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MainActivity extends HandleTrustedSharingActivity
        implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
        MainActivityComponent.MainActivityComponentProvider,FileProgressDialog.OnStopProcessListener{

    public enum UIState {
        NOT_LINK,
        LOADING_FILES,
        VIEW_FILES,
        VIEW_FILES_EMPTY_DIR,
        NO_INTERNET_CONNECTION,
        VIEW_FILES_OFFLINE
    }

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

    private static final String TAG = MainActivity.class.getSimpleName();
    @InjectView(android.R.id.list)
    StickyListHeadersListView mListView;
    @InjectView(R.id.search_layout)
    LinearLayout mSearchLayout;
    @InjectView(R.id.message)
    TextView mMessageTextView;

    @InjectView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.cloudbutton)
    Button mCloudBtn;

    @InjectView(R.id.localbutton)
    Button mLocalBtn;


    @InjectView(R.id.no_stor_access_id)
    View mNoStorageAccess;
    @InjectView(R.id.favoritefiles_nofile_id)
    View mEmptyFavoriteFilesView;
    @InjectView(R.id.offlinefolder_nofile_id)
    View mEmptyOfflineFolderView;


    @InjectView(R.id.no_inet_id)
    View mNoInternetBanner;
    @InjectView(R.id.nocachefile_nointernet_id)
    View mFolderNoInternetContainer;

    @InjectView(R.id.noconnection_id)
    View mNoIternetConnectionContainer;

    EventBus bus;
    OwnershipEngine ownershipEngine;
    UserConfirmationManager userConfirmationManager;
    private MainActivityComponent injector;

    private boolean activityIsRunning;

    private UIState mCurrentUIState;
    private FileListAdapter mFileListAdapter;
    private SortingType sortingType;

    private PublicDrawerArrowDrawable navigationIcon;
    private NavigationDrawerFragment navigationDrawerFragment;
    private FolderPolicy mParentPolicy = null;

    private CloudFile mParentFolder = null;

    private boolean tapOnceOnOverflow = false;

    private int globalNotifyID = 0;
    private boolean askForPermissionToWriteOnlyOnce = false;
    private boolean askForPermissionToContactsOnlyOnce = false;

    private ArrayList<CloudFile> selectedLocalFilesToUpload = new ArrayList<>();
    private CloudFile currentLocalFileUploading = null;
    private CloudFile selectedLocalFileToFolder = null;
    private FolderPolicy selectedLocalFileToTargetPolicy = null;
    private FolderPolicy selectedLocalFileToOriginalTargetPolicy = null;

    private SearchView searchView = null;
    private File photoFileExport = null;

    private Handler uploadFilesHandler = new Handler();

    /**
     * Each run starts at most the first queued file, and only when no upload is in progress.
     */
    private Runnable uploadFilesRunnable = new Runnable() {
        @Override
        public void run() {
            if (localFileIsBeingUploaded == false)
                uploadFirstLocalFile();
        }
    };

    private ArrayList<CloudFile> selectedFiles = new ArrayList<>();
    private boolean longPressOnList = false;

    private boolean fileIsModified = false;

    private CloudFile selectedRecentFile = null;

    private Parcelable listState = null;

    private String oldTitle = null;
    private boolean allItemsAreSelected = false;

    private boolean searchingFilesLocal = true;

    private String cloudSearchFilter = "";
    private String previousLocation = null;
    private String previousFileID = null;
    private Handler cloudSearchHandler = new Handler();
    private Runnable cloudSearchRunnable = new Runnable() {
        @Override
        public void run() {
            cloudSearch();
        }
    };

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

}
