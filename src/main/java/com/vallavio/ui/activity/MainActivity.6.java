package com.vallavio.ui.activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.HandleOpenFile;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.adapter.FileListAdapter;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.export.PDFViewActivity;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitchController;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;
import com.radaee.viewlib.R;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends HandleTrustedSharingActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, MainActivityComponent.MainActivityComponentProvider, FileProgressDialog.OnStopProcessListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private FileListAdapter mFileListAdapter;
    private boolean activityIsRunning;
    /**
     * A non-null value marks an upload in progress. Upload-completion results use it to decide
     * whether to reconcile old and new file records.
     */
    private CloudFile currentLocalFileUploading = null;
    private CloudFile selectedLocalFileToFolder = null;
    private FolderPolicy selectedLocalFileToTargetPolicy = null;
    private FolderPolicy selectedLocalFileToOriginalTargetPolicy = null;
    /**
     * This is the pending queue for multi-item deletion. Index 0 is always the item whose deletion
     * is in flight.
     */
    private ArrayList<CloudFile> selectedFiles = new ArrayList<>();
    EventBus bus;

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
                    showMessage(getString(2131362063), getString(2131362073));
                }

                public void onRequestDataError(Request request) {
                    progressBar.setVisibility(View.GONE);
                    localFileIsBeingUploaded = false;
                    showMessage(getString(2131362063), getString(2131362073));
                }

                public void onRequestCustomError(Request request, Bundle resultData) {
                    progressBar.setVisibility(View.GONE);
                    localFileIsBeingUploaded = false;
                    showMessage(getString(2131362063), getString(2131362073));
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
                boolean accountEmailVerified = true;
                boolean res = parseServerResponseForKeyAvail(accountEmailVerified, request, resultData, policy);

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
                    showCentreToast(2131362089);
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
                                    setTitle(2131362168);
                                }
                                else if (activeScreen.screenState == WorkingScreenState.Favourite) {
                                    setTitle(2131362166);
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
                Toast.makeText(this, resultData.getBoolean("result success") ? 2131362228 : 2131362227,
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
                showCentreToast(2131362089);
                break;
            }
            case 26: {
                dismissProgressBar();
                showCentreToast(2131362088);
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
     * These are the states passed to switchUIState. Unlinking always moves to NOT_LINK.
     */
    public static enum UIState {NOT_LINK, LOADING_FILES, VIEW_FILES, VIEW_FILES_EMPTY_DIR, NO_INTERNET_CONNECTION, VIEW_FILES_OFFLINE}




}
