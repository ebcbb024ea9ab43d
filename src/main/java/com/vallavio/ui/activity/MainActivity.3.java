package com.vallavio.ui.activity;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;
import butterknife.InjectView;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.SearchCloudFile;
import com.vallavio.cloudprovider.shared.generic.GenericShareCloudProvider;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationPolicy;
import com.vallavio.dao.OrganizationRule;
import com.vallavio.model.Identity;
import com.vallavio.privacypolicy.UserConfirmationManager;
import com.vallavio.privacypolicy.UserConfirmationPresenterDialogImpl;
import com.vallavio.provider.DatabaseHelper;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.OfflineFolders.OFSyncIntentService;
import com.vallavio.service.ValidateService;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.SearchProgressDialog;
import com.vallavio.ui.externalfiles.DecryptFileActivity;
import com.vallavio.ui.policysync.PolicySync;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.Contacts;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import de.greenrobot.event.EventBus;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends HandleTrustedSharingActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, MainActivityComponent.MainActivityComponentProvider, FileProgressDialog.OnStopProcessListener {

    private final static String TAG = MainActivity.class.getSimpleName();

    private boolean activityIsRunning;

    EventBus bus;

    private UIState mCurrentUIState;

    @InjectView(R.id.no_storage_access)
    View mNoStorageAccess;
    @InjectView(R.id.search_fields)
    LinearLayout mSearchLayout;
    @InjectView(R.id.my_files_layout)
    SwipeRefreshLayout swipeRefresh;

    UserConfirmationManager userConfirmationManager;

    /**
     * These flags limit each permission request to once per activity instance, although onResume
     * checks every time.
     */
    private boolean askForPermissionToWriteOnlyOnce = false;

    private boolean askForPermissionToContactsOnlyOnce = false;

    private SearchView searchView = null;

    private Handler uploadFilesHandler = new Handler();
    /**
     * This is posted about 2 s after onResume and removed in onPause. It is skipped while an
     * upload is still in progress, so two uploads never overlap.
     */
    private Runnable uploadFilesRunnable = new Runnable() {
        @Override
        public void run() {
            if (!localFileIsBeingUploaded)
                uploadFirstLocalFile();
        }
    };


    private boolean fileIsModified = false;

    private boolean searchingFilesLocal = true;
    private String cloudSearchFilter = "";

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

    private BroadcastReceiver mRemoveShortcutOfflineFile = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CloudFile cloudFile = intent.getParcelableExtra("param file");
            if (cloudFile != null) {
                onShortcutAction(cloudFile, false);
            }
        }
    };

    private BroadcastReceiver mCheckTimedOutIdentity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkTimedOutIdentity();
        }
    };

    public enum UIState {
        NOT_LINK,
        LOADING_FILES,
        VIEW_FILES,
        VIEW_FILES_EMPTY_DIR,
        NO_INTERNET_CONNECTION,
        VIEW_FILES_OFFLINE
    }

    private MenuItem searchMenuItem;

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
            if (!getTitle().equals(getString(2131362188)) && CloudProviderFactory.myCloudProvidersSize() == 1) {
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
                setTitle(2131362168);
            } else {
                if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Favourite) {
                    setTitle(2131362166);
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
     * Returning false lets SearchView run its default close behaviour after the filter is cleared.
     */
    SearchView.OnCloseListener onCloseSearch = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            updateFilter(null);
            return false;
        }
    };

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
                            setTitle(2131362168);
                        } else {
                            if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Favourite) {
                                setTitle(2131362166);
                            }
                        }
                    }
                }
            }
        }
    }
}
