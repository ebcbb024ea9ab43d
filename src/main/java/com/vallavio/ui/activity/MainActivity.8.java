package com.vallavio.ui.activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import butterknife.InjectView;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.HandleOpenFile;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.CorporateCloudProviderRule;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationRule;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.OfflineFolders.OFAvailabilityIntentService;
import com.vallavio.ui.dialog.ContextMenuDialog;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.NccAlertBuilder;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.L;
import com.radaee.viewlib.R;
import java.util.ArrayList;

public class MainActivity extends HandleTrustedSharingActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, MainActivityComponent.MainActivityComponentProvider, FileProgressDialog.OnStopProcessListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    @InjectView(R.id.swiperefresh)
    SwipeRefreshLayout swipeRefresh;
    private UIState mCurrentUIState;
    private FolderPolicy mParentPolicy = null;


    private ArrayList<CloudFile> selectedFiles = new ArrayList<>();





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
        // under ctx_change_ownership, but it is disabled and labelled "not available". The menu
        // therefore always holds exactly one item with that id.
        if (isSubfolder && identityCanBeDisabledDueToDevice) {
            items.add(new ContextMenuDialog.ContextMenuItem(R.id.ctx_change_ownership, R.string.not_available, false));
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
            items.add(new ContextMenuDialog.ContextMenuItem(R.id.ctx_change_ownership, R.string.change_identity, canChangeOwnership));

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
        items.add(new ContextMenuDialog.ContextMenuItem(R.id.ctx_make_private, R.string.change_identity, canChangeOwnership));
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
        items.add(new ContextMenuDialog.ContextMenuItem(R.id.ctx_reapply_privacy, R.string.change_identity, canChangeOwnership));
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
        items.add(new ContextMenuDialog.ContextMenuItem(R.id.ctx_always_trusted_shared, R.string.change_identity, canChangeOwnership));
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
                if (movedFile != null) {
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


    public static enum UIState {
        NOT_LINK, LOADING_FILES, VIEW_FILES, VIEW_FILES_EMPTY_DIR, NO_INTERNET_CONNECTION, VIEW_FILES_OFFLINE,
    }


}
