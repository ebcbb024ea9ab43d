package com.vallavio.ui.activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;
import butterknife.InjectView;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.SearchCloudFile;
import com.vallavio.cloudprovider.shared.ShareFile;
import com.vallavio.dao.CloudFileService;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FolderPolicy;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.adapter.FileListAdapter;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.FolderOperationProgressDialog;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.NccAlertBuilder;
import com.vallavio.ui.sidenavigation.NavigationDrawerFragment;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListController;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;
import com.radaee.viewlib.R;

import de.greenrobot.event.EventBus;
import java.io.File;
import java.io.IOException;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Browses cloud folders online and offline, opens files according to share options and policies,
 * and handles back navigation.
 */
public class MainActivity extends HandleTrustedSharingActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, MainActivityComponent.MainActivityComponentProvider,
        FileProgressDialog.OnStopProcessListener {
    /**
     * Which content the screen shows. NO_INTERNET_CONNECTION is left on back by returning to
     * VIEW_FILES.
     */
    public enum UIState {
        NOT_LINK, LOADING_FILES, VIEW_FILES, VIEW_FILES_EMPTY_DIR, NO_INTERNET_CONNECTION, VIEW_FILES_OFFLINE
    }

    private static final String TAG = MainActivity.class.getSimpleName();

    EventBus bus;

    private CloudFile mParentFolder = null;

    private MenuItem searchMenuItem;
    private UIState mCurrentUIState;
    private FileListAdapter mFileListAdapter;

    @InjectView(android.R.id.list)
    StickyListHeadersListView mListView;
    @InjectView(R.id.search_layout)
    LinearLayout mSearchLayout;
    @InjectView(R.id.swipe_container)
    SwipeRefreshLayout swipeRefresh;

    private NavigationDrawerFragment navigationDrawerFragment;

    /**
     * Maps a folder's local row id to the first visible list row last seen in that folder.
     */
    private SparseArray<Integer> mFirstRows;
    private boolean longPressOnList = false;

    private CloudFile selectedRecentFile = null;
    private Parcelable listState = null;
    private String oldTitle = null;

    /**
     * A location and file id to return to on back. Both are cleared once used.
     */
    private String previousLocation = null;
    private String previousFileID = null;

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
                                showMessage(getString(2131362063), "This share, \"" + cloudFile.getName() + "\" has expired. Please go to vallaVio website and request an extension");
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
                                builder.setPositiveButton(2131361898, new DialogInterface.OnClickListener() {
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
                showMessage(getString(2131362063), getString(2131361958));
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData, String errorMessage, int layoutMode) {
                progressBar.setVisibility(View.GONE);
                // The error code defaults to 0 when absent. Only 1016 and 1041 get extra handling;
                // other codes just hide the progress bar.
                int errorCode = resultData
                        .getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0);
                if (errorCode == 1016) {
                    showMessage(getString(2131362063), getString(2131361958));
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
        setTitle(2131362188);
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
                builder.setTitle(2131362063);
                builder.setMessage("Unknow error during downloading file.");
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            case 4:
                builder.setTitle(2131362063);
                builder.setMessage("Connection error, please check you internet connection.");
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            case 5:
                builder.setTitle(2131362063);
                builder.setMessage(2131362135);
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            case 6:
                builder.setTitle(2131362063);
                builder.setMessage(2131362072);
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            case 7:
                builder.setTitle(2131362063);
                builder.setMessage(2131362014);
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
                            Toast.makeText(this, getString(2131362330), Toast.LENGTH_LONG).show();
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
                    2131362063),
                    getString(2131362280));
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

}
