package com.vallavio.ui.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.PublicDrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import com.vallavio.NccApplication;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.shared.generic.GenericShareCloudProvider;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.Identity;
import com.vallavio.service.FileMonitorObj;
import com.vallavio.service.MonitorFileService;
import com.vallavio.service.gcm.RegistrationIntentService;
import com.vallavio.ui.adapter.FileListAdapter;
import com.vallavio.ui.adapter.NormalFileListAdapter;
import com.vallavio.ui.adapter.OfflineFileListAdapter;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.FolderOperationProgressDialog;
import com.vallavio.ui.sidenavigation.NavigationDrawerFragment;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;
import com.radaee.viewlib.R;

import de.greenrobot.event.EventBus;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Main file browser screen. It shows the active cloud provider's files, switches between online,
 * offline and favorite views, handles long-press selection, and reacts to local broadcasts from
 * background services.
 */
public class MainActivity extends HandleTrustedSharingActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, MainActivityComponent.MainActivityComponentProvider, FileProgressDialog.OnStopProcessListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(android.R.id.list)
    StickyListHeadersListView mListView;
    @InjectView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;
    @InjectView(R.id.main_message_txt)
    TextView mMessageTextView;
    @InjectView(R.id.search_layout)
    LinearLayout mSearchLayout;
    @InjectView(R.id.empty_favorite_files)
    View mEmptyFavoriteFilesView;
    @InjectView(R.id.empty_offline_folder)
    View mEmptyOfflineFolderView;
    @InjectView(R.id.no_internet_connection_container)
    View mNoIternetConnectionContainer;
    @InjectView(R.id.folder_no_internet_container)
    View mFolderNoInternetContainer;

    EventBus bus;
    private FileListAdapter mFileListAdapter;
    private SparseArray<Integer> mFirstRows;
    private PublicDrawerArrowDrawable navigationIcon;
    private NavigationDrawerFragment navigationDrawerFragment;
    private SortingType sortingType;

    private MainActivityComponent injector;

    public enum UIState {
        NOT_LINK, LOADING_FILES, VIEW_FILES, VIEW_FILES_EMPTY_DIR, NO_INTERNET_CONNECTION, VIEW_FILES_OFFLINE
    }

    public enum SortingType {
        byCloudProvider, byName, byNameDesc, byDate, byDateDesc
    }

    private UIState mCurrentUIState;
    private boolean tapOnceOnOverflow = false;
    private ArrayList<CloudFile> selectedFiles = new ArrayList<>();
    private boolean longPressOnList = false;
    private Parcelable listState = null;
    private String oldTitle = null;
    private boolean allItemsAreSelected = false;
    private Handler timedOutHandler ;
    private Runnable timedOutRunable;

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

    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRefresh();
        }
    };

    private ArrayList<FileMonitorObj> monitoringFiles;
    private BroadcastReceiver mMonitoFilesListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list from the broadcast replaces monitoringFiles before the dialog is shown.
            monitoringFiles = intent.getParcelableArrayListExtra(MonitorFileService.MFS_ACTION_FILES);
            showMonitoredFileDialog();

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

            CloudFile file = intent.getParcelableExtra("param file");
            // Broadcasts without a file are ignored.
            if (file != null) {
                onShortcutAction(file, false);

            }
        }
    };

    private BroadcastReceiver mCheckTimedOutIdentity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkTimedOutIdentity();
        }
    };
}
