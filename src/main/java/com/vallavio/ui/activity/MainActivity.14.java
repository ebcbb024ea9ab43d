package com.vallavio.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.PublicDrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import butterknife.InjectView;
import butterknife.OnClick;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FileModel;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.operation.cloudprovider.DownloadFileOperation;
import com.vallavio.privacypolicy.OwnershipEngine;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.FolderPolicyService;
import com.vallavio.ui.adapter.FileListAdapter;
import com.vallavio.ui.dialog.FileCountProgressDialog;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.FolderOperationProgressDialog;
import com.vallavio.ui.dialog.PromptDialogFragment;
import com.vallavio.ui.dialog.SelectIdentityDialog;
import com.vallavio.ui.dialog.SharedSubFoldersDialog;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.ui.sidenavigation.NavigationDrawerFragment;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListController;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;
import com.radaee.viewlib.R;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MainActivity extends HandleTrustedSharingActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, MainActivityComponent.MainActivityComponentProvider, FileProgressDialog.OnStopProcessListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    @InjectView(android.R.id.list)
    StickyListHeadersListView mListView;

    @InjectView(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;

    @InjectView(R.id.no_internet_banner)
    View mNoInternetBanner;

    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    private FileListAdapter mFileListAdapter;
    private UIState mCurrentUIState;
    private SparseArray<Integer> mFirstRows;


    public enum UIState {
        NOT_LINK, LOADING_FILES, VIEW_FILES, VIEW_FILES_EMPTY_DIR, NO_INTERNET_CONNECTION, VIEW_FILES_OFFLINE
    }

    private NavigationDrawerFragment navigationDrawerFragment;
    private PublicDrawerArrowDrawable navigationIcon;

    OwnershipEngine ownershipEngine;


    private FolderPolicy mParentPolicy = null;
    private CloudFile mParentFolder = null;


    private ArrayList<CloudFile> selectedLocalFilesToUpload = new ArrayList<CloudFile>();
    private CloudFile currentLocalFileUploading = null;


    private CloudFile selectedRecentFile = null;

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
                PromptDialogFragment dlg = PromptDialogFragment.newInstance(getString(2131362063),
                        getString(2131362215, organizationIdentity.getFriendlyName(),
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
                        showMessage(getString(2131362063),
                                getString(2131361960, getString(2131362018)));
                    else
                        showMessage(getString(2131362063),
                                getString(2131361961, getString(2131362018)));
                } else {
                    showMessage(getString(2131362063),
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
            request.put("param action", 2131362022);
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
            b.putInt("param action", 2131362022);
            b.putParcelable("param policy", bundle.getParcelable("param policy"));
            Intent intent = new Intent(this, FolderPolicyService.class);
            intent.putExtra("op data", b);
            intent.putExtra("callback", new Messenger(mProgressHandler));
            startServiceHandler(intent);
            FolderOperationProgressDialog dlg = FolderOperationProgressDialog.newInstance(2, getString(2131362024), folder.getName(), b);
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

    @OnClick(R.id.learn_more_link)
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
            Toast.makeText(this, getString(2131362330), Toast.LENGTH_LONG).show();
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
            setTitle(2131362168);
        } else {
            Toast.makeText(this, getString(2131362330), Toast.LENGTH_LONG).show();
        }
    }

}
