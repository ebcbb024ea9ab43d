package com.vallavio.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.widget.AdapterView;
import android.widget.Button;
import butterknife.InjectView;
import butterknife.OnClick;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.SearchCloudFile;
import com.vallavio.dao.CloudFileService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.FolderOperationProgressDialog;
import com.vallavio.ui.dialog.NccAlertBuilder;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;
import java.lang.ref.SoftReference;

public class MainActivity extends HandleTrustedSharingActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, MainActivityComponent.MainActivityComponentProvider, FileProgressDialog.OnStopProcessListener {
    private MainActivityComponent injector;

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

    public interface ConvertUrlToPathListener {
        void onFinish(String path);
    }

    public enum SyncState {
        Normal(0), Synced(1), Syncing(2), OutOfDate(3);
        private int value;

        private SyncState(int value) {
            this.value = value;
        }

        static public SyncState create(int i) {
            // Any value other than 1, 2 or 3 maps to Normal, including negatives, so
            // create(returnValue()) round-trips for every constant.
            return i == 3 ? OutOfDate : (i == 2 ? Syncing : (i == 1 ? Synced : Normal));
        }

        public int returnValue() {
            return value;
        }
    }

    public enum SortingType {
        byCloudProvider, byName, byNameDesc, byDate, byDateDesc
    }

    public enum UIState {
        NOT_LINK, LOADING_FILES, VIEW_FILES, VIEW_FILES_EMPTY_DIR, NO_INTERNET_CONNECTION, VIEW_FILES_OFFLINE
    }

    @InjectView(R.id.layout_refresh) SwipeRefreshLayout swipeRefresh;

    @InjectView(R.id.button_guestbtn) Button mLocalBtn;
    @InjectView(R.id.button_userbtn) Button mCloudBtn;

    private boolean tapOnceOnOverflow = false;

    private SearchView searchView = null;
    private boolean searchingFilesLocal = true;
    private String cloudSearchFilter = "";
    private Handler cloudSearchHandler = new Handler();
    private Runnable cloudSearchRunnable = new Runnable() {
        @Override
        public void run() {
            cloudSearch();
        }
    };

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
            contextMenuItems[1] = getString(CommonUtil.isFavourite(folder.isFavouriteFile) ? 2131361985 : 2131361983);
        } else {
            if (folder.isFolderOffline) { //offline folder
                contextMenuItems = new String[2];
                contextMenuItems[0] = getString(2131361989);
                contextMenuItems[1] =  getString(2131362138);
            } else if (activeScreen.screenState == WorkingScreenState.Recent) {
                CloudFile parentFile  = folder.getParent(this);
                if (parentFile != null) {
                    contextMenuItems = new String[7];
                    contextMenuItems[0] = getString(2131361989);
                    contextMenuItems[1] =  getString(2131362138);
                    contextMenuItems[2] = getString(CommonUtil.isFavourite(folder.isFavouriteFile) ? 2131361985 : 2131361983);
                    contextMenuItems[3] = getString(2131361980);
                    contextMenuItems[4] = getString(2131361988);
                    contextMenuItems[5] = "Locate in '" + parentFile.getName() +"'";
                    contextMenuItems[6] = "Remove from list";
                } else {
                    contextMenuItems = new String[6];
                    contextMenuItems[0] = getString(2131361989);
                    contextMenuItems[1] =  getString(2131362138);
                    contextMenuItems[2] = getString(CommonUtil.isFavourite(folder.isFavouriteFile) ? 2131361985 : 2131361983);
                    contextMenuItems[3] = getString(2131361980);
                    contextMenuItems[4] = getString(2131361988);
                    contextMenuItems[5] = "Remove from list";
                }
            } else {
                contextMenuItems = new String[5];
                contextMenuItems[0] = getString(2131361989);
                contextMenuItems[1] = getString(2131362138);
                contextMenuItems[2] = getString(CommonUtil.isFavourite(folder.isFavouriteFile) ? 2131361985 : 2131361983);
                contextMenuItems[3] = getString(2131361980);
                contextMenuItems[4] = getString(2131361988);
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
            if (selectedEntry.equals(getString(2131361989))) {
                // An identityStatus of 1 acts directly. -3 and -4 only show a message. Anything
                // else goes through checkDisabledIdentity with action id 0.
                if (identityStatus == 1) {
                    onTrustedSharingAction(folder, policy, accountIsVerified);
                } else if (identityStatus == -3 || identityStatus == -4) {
                    showMessage(getString(2131362063), getString(2131361961, getString(2131362018)));
                } else {
                    bundle.putInt("param action id", 0);
                    CloudProvider cp = CloudProviderFactory.getCloudProvider(folder);
                    checkDisabledIdentity(policy, bundle, 0, "action_create_menu", cp, false);
                }
            } else if (selectedEntry.equals(getString(2131362138))) {
                if (identityStatus == 1) {
                    onChangeFolderPolicyAction(folder, policy, accountIsVerified, longPress, fromParent);
                } else if (identityStatus == -3 || identityStatus == -4) {
                    showMessage(getString(2131362063), getString(2131362018));
                } else {
                    bundle.putInt("param action id", 1);
                    CloudProvider cp = CloudProviderFactory.getCloudProvider(folder);
                    checkDisabledIdentity(policy, bundle, 1, "action_create_menu", cp, false);
                }
            } else if (selectedEntry.equals(getString(2131361983)) || selectedEntry.equals(getString(2131361985))) {
                onFavouritesAction(folder);
            } else if (selectedEntry.equals(getString(2131361980))) {
                onDeleteAction(folder, true);
            } else if (selectedEntry.equals(getString(2131361988))) {
                onRenameAction(folder);
            } else if (selectedEntry.contains("Locate in")) {
                onLocateAction(folder);
            } else if (selectedEntry.equals("Remove from list")) {
                onRemoveFromRecentListAction(folder);
            }
        } else {
            // With no network, no action runs at all, not even local ones such as "Remove from
            // list".
            showMessage(getString(2131362063), getString(2131362143));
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

    @OnClick(R.id.button_guestbtn)
    void onLocalBtn() {
        // Switching to local search also puts the screen back to Online and reapplies the current
        // text as a local filter.
        activeScreen.screenState = WorkingScreenState.Online;
        searchingFilesLocal = true;
        mLocalBtn.setBackgroundDrawable(getResources().getDrawable(2130837834));
        mCloudBtn.setBackgroundDrawable(getResources().getDrawable(2130837835));
        updateFilter(cloudSearchFilter);
    }

    @OnClick(R.id.button_userbtn)
    void onCloudBtn() {
        searchingFilesLocal = false;
        mCloudBtn.setBackgroundDrawable(getResources().getDrawable(2130837834));
        mLocalBtn.setBackgroundDrawable(getResources().getDrawable(2130837835));
        // A cloud search may already be posted with a delay. It is cancelled first so the
        // immediate search below doesn't run twice.
        cloudSearchHandler.removeCallbacks(cloudSearchRunnable);
        cloudSearch();
    }

}
