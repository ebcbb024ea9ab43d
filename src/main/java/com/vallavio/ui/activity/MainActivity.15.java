package com.vallavio.ui.activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import butterknife.InjectView;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.shared.ShareFile;
import com.vallavio.cloudprovider.shared.generic.GenericShareCloudProvider;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.operation.vallavio.DecryptOperation;
import com.vallavio.privacypolicy.OwnershipEngine;
import com.vallavio.provider.DatabaseHelper;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.OfflineFolders.OFSetIntentService;
import com.vallavio.service.OfflineFolders.OFUnSetIntentService;
import com.vallavio.ui.adapter.LongPressFileListAdapter;
import com.vallavio.ui.adapter.NormalFileListAdapter;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.NccAlertBuilder;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitchController;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListController;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends HandleTrustedSharingActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, MainActivityComponent.MainActivityComponentProvider, FileProgressDialog.OnStopProcessListener{

    private static final String TAG = MainActivity.class.getSimpleName();
    private UIState mCurrentUIState;

    private boolean tapOnceOnOverflow = false;

    OwnershipEngine ownershipEngine;

    @InjectView(2131820575)
    SwipeRefreshLayout swipeRefresh;

    private ArrayList<CloudFile> selectedFiles = new ArrayList<>();
    private CloudFile selectedRecentFile = null;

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
            setTitle(2131362166);
        } else {
            // UI State is Loading Files or The items are being reloaded via Swipe
            Toast.makeText(MainActivity.this, getString(2131362330), Toast.LENGTH_LONG).show();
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
                                showMessage(getString(2131362063), getString(2131361958));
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
                getString(CommonUtil.isOffline(file.offlineFilePath) ? 2131361987 : 2131361984)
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
                    menuEntries.add(getString(2131362258));
                } else {
                    menuEntries.add(getString(2131362224));
                }
            } else {
                menuEntries.add(getString(2131362050));
            }

        }
        final String[] contextMenuItems;
        CloudProvider mCloudProvider = CloudProviderFactory
                .getCloudProvider(file);

        if (mCloudProvider.getCloudProviderType().getTitle().equals(CloudProviderType.MYSHARES.getTitle())) {
            menuEntries.add(getString(2131362252));
        }

        menuEntries.add(getString(CommonUtil.isFavourite(file.isFavouriteFile) ? 2131361985 : 2131361983));

        contextMenuItems = menuEntries.toArray(new String[menuEntries.size()]);

        NccAlertBuilder builder = new NccAlertBuilder(this);
        builder.setTitle(file.getFriendlyName())
                .setItems(contextMenuItems, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Menu entries vary by API level and provider, so the choice is matched by
                        // its label rather than by its index.
                        String selectedEntry = contextMenuItems[which];

                        if (selectedEntry.equals(getString(2131362258)) || selectedEntry.equals(getString(2131362224))) {
                            onShortcutAction(file, selectedEntry.equals(getString(2131362258)));

                        }
                        else if (selectedEntry.equals(getString(2131362050))) {
                            onShortcutAction(file, true);
                        }
                        else if (selectedEntry.equals(getString(2131362252))) {
                            getShareRecipients(file);
                        } else if (selectedEntry.equals(getString(2131362252))) {
                            getShareRecipients(file);
                        } else if (selectedEntry.equals(getString(2131361983)) || selectedEntry.equals(getString(2131361985))) {
                            onFavouritesAction(file);
                        }
                    }
                });
        builder.show();
    }

    /**
     * UI states of the main screen. LOADING_FILES blocks switching to Favourites.
     */
    public enum UIState {
        NOT_LINK, LOADING_FILES, VIEW_FILES, VIEW_FILES_EMPTY_DIR, NO_INTERNET_CONNECTION, VIEW_FILES_OFFLINE;
    }
}
