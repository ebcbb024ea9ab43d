/*
 * Drives trusted sharing of a cloud file, and the account-linking steps it may need first, on top
 * of the shared file-handling activity. A share or view action first asks the server whether an
 * account token is stored. If the reply carries HTML, the user is prompted to link the account
 * through a token-request activity, whose result comes back through onActivityResult; otherwise
 * the action goes ahead at once. Trusted sharing then checks organization policy and sends a
 * file-access request. On success it opens the sharing screen or asks for a key, while error codes
 * lead to re-authentication, key requests or error dialogs. The progress bar shown before each
 * request is hidden in every listener callback.
 */
package com.vallavio.ui.activity;

import com.vallavio.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationPolicy;
import com.vallavio.dao.OrganizationPolicyDao;
import com.vallavio.dao.OrganizationPolicyManagerImpl;
import com.vallavio.dao.OrganizationPolicyParser;
import com.vallavio.dao.OrganizationPolicyParserImpl;
import com.vallavio.dao.OrganizationRule;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.operation.vallavio.DecryptOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.dialog.CheckBoxDialog;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.ProgressDialogFragment;
import com.vallavio.ui.dialog.PromptDialogFragment;
import com.vallavio.ui.dialog.TrustedSharingSuccessDialog;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

public class HandleTrustedSharingActivity extends HandleFileActivity {

    private static final String TAG = "BaseCheckPinDDActivity";

    /**
     * Request code for the account-linking activity started in associateAccount; its result is
     * handled in onActivityResult.
     */
    private static final int REQ_ASSOCIATE_ACCOUNT = 3;
    /**
     * Request code whose OK result is handed to handleTrustedSharingResult.
     */
    private static final int REQ_TRUSTED_SHARING = 6;

    /**
     * Built and initialized in onCreate; doTrustedSharing reads organization policies from it, so
     * it must not be used before onCreate has run.
     */
    protected OrganizationPolicyManagerImpl organizationPolicyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrganizationPolicyDao organizationPolicyDao = DaoPolicyService.getInstance(this);
        OrganizationPolicyParser organizationPolicyParser = new OrganizationPolicyParserImpl();
        organizationPolicyManager = new OrganizationPolicyManagerImpl(organizationPolicyDao, organizationPolicyParser);
        // Runs once here, before doTrustedSharing looks up any policy by organization identity ID.
        organizationPolicyManager.initialize();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_ASSOCIATE_ACCOUNT:
                // Only a successful link is acted on; a cancelled linking activity drops the
                // pending action.
                if (RESULT_OK == resultCode) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        CloudFile cloudFile = extras.getParcelable("param file");
                        String action = extras.getString("param action");
                        String reason_offline_folder = extras.getString("reason_offline_folder");
                        // Reads back the keys that associateAccount passed in as extras, plus the
                        // account ID that the linking step authorized.
                        String account_id = extras.getString("AUTHORIZED_ACCOUNT_ID");

                        // Falls back to the active provider when this activity has none cached.
                        if(mCloudProvider == null) {
                            mCloudProvider = CloudProviderFactory.getActiveCloudProvider();
                        }

                        // With no provider the action cannot continue, so the user is asked about
                        // diagnostics before the device is unlinked.
                        if(mCloudProvider == null) {
                            L.d(TAG, "No active provider while we tried to TS an item. Unlink");
                            askUserToUploadDiagnosticsBeforeUnlinkingDevice();
                        } else if (mCloudProvider.getAccountId().equals(account_id)){
                            accountTokenExistsOnServer(action, cloudFile, reason_offline_folder);
                        } else {
                            preSendRequestToCheckToken(cloudFile, action, reason_offline_folder);
                        }
                    }
                }
                break;

            //Handling Trusted Share request
            case REQ_TRUSTED_SHARING:
                if (resultCode == RESULT_OK) {
                    handleTrustedSharingResult(data);
                }
                break;
        }
    }

    private void handleTrustedSharingResult(Intent data) {
        // A restart extra sends the file back through the token check as a trusted share with no
        // offline reason; otherwise the share counts as done and the success dialog is shown.
        if (data != null && data.getBooleanExtra("trusted_sharing_restart", false)) {
            CloudFile cloudFile = data.getParcelableExtra("trusted_sharing_restart");
            preSendRequestToCheckToken(cloudFile, "action_trusted_shared", null);
        } else {
            showTrustedSharingSuccess();
        }
    }

    private void showTrustedSharingSuccess() {
        TrustedSharingSuccessDialog dialog = TrustedSharingSuccessDialog.newInstance();
        dialog.show(this, null);
    }

    /**
     * Entry point for a token check; MyRequestListener2 hides the progress bar shown here whatever
     * the outcome.
     */
    protected void preSendRequestToCheckToken(CloudFile file, String action, String reason) {
        showProgressBar();
        sendRequestToCheckToken(file, action, reason);
    }

    /**
     * Send request to check whether account token stored on server
     */
    private void sendRequestToCheckToken(CloudFile file, String action, String reason) {
        Request adminDBXServerTokenRequest = CloudProviderRequestFactory.dropboxServerToken();
        // The file is always attached, while action and reason are added only when non-null;
        // onRequestDBXServerToken reads all three back from the request.
        adminDBXServerTokenRequest.put("param file", file);
        if (action != null) {
            adminDBXServerTokenRequest.put("param action", action);
        }
        if (reason != null) {
            adminDBXServerTokenRequest.put("reason_offline_folder", reason);
        }
        // The reply arrives on MyRequestListener2, which forwards only finished requests to
        // onRequestDBXServerToken.
        NccApplication.getRequestManager().execute(adminDBXServerTokenRequest, new MyRequestListener2());
    }

    @Override
    protected void onRequestDBXServerToken(Request request, Bundle resultData) {
        dismissProgressBar();
        final CloudFile file = (CloudFile) request.getParcelable("param file");
        // A reply carrying result html means the user must be prompted to link the account; any
        // other reply, null included, means the token exists and the action proceeds.
        if (resultData != null && resultData.containsKey("result html")) {
            // The file and action are copied into the reply so that associateAccount can pass them
            // to the linking activity as extras.
            resultData.putParcelable("param file", file);
            resultData.putString("param action", request.getString("param action"));
            String msg = "";

            String companyName = "";
            String cloudProviderTitle = CloudProviderFactory.getActiveCloudProvider().getCloudProviderType().getTitle();
            if (request.contains("param identity")) {
                companyName = request.getString("param identity");
            }
            String action = request.getString("param action");
            // Picks the prompt text from the action; an unknown or null action falls through to
            // the share wording.
            if (Intent.ACTION_VIEW.equals(action)) {

                msg = getString(R.string.link_account_view_fmt, request.getString("param identity"),
                        cloudProviderTitle, cloudProviderTitle);

            } else if ("action_view_secureview".equals(action)) {
                msg = getString(R.string.link_account_secure_view_fmt, cloudProviderTitle, companyName);
            } else if ("action_view_offline_folder".equals(action)) {
                msg = getString(R.string.link_account_offline_fmt, cloudProviderTitle, cloudProviderTitle);
            } else if ("action_view_sync_offline_folder".equals(action)) {
                String reason_offline_folder = request.getString("reason_offline_folder");
                // A null reason uses the sync wording, the same as reason_offline_folder_sync.
                // reason_offline_folder_subscribe selects the subscribe wording, and an
                // unrecognized reason leaves the message empty.
                if (reason_offline_folder == null) {
                    msg = getString(R.string.link_account_sync_fmt, cloudProviderTitle, cloudProviderTitle);
                } else {
                    if (reason_offline_folder.equals("reason_offline_folder_sync")) {
                        msg = getString(R.string.link_account_sync_fmt, cloudProviderTitle, cloudProviderTitle);
                    } else if (reason_offline_folder.equals("reason_offline_folder_subscribe")) {
                        msg = getString(R.string.link_account_subscribe_fmt, cloudProviderTitle, cloudProviderTitle);
                    } else if (reason_offline_folder.equals("reason_offline_folder_avail")) {
                        msg = getString(R.string.link_account_offline_avail_fmt, cloudProviderTitle, cloudProviderTitle);
                    }

                }

            } else {
                msg = getString(R.string.link_account_share_fmt, cloudProviderTitle);
            }

            // Sync-folder prompts get a checkbox dialog; every other action gets a plain prompt.
            if (action != null && action.equals("action_view_sync_offline_folder")) {
                resultData.putString("reason_offline_folder", request.getString("reason_offline_folder"));
                CheckBoxDialog dlg = CheckBoxDialog.newInstance("", msg, "Do not show me again");
                dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
                    @Override
                    public void onOkay(String selectedValue) {
                        // The preference is written on both OK and cancel, and is true only when
                        // the selected value equals CheckBoxDialog.NO; only OK goes on to link the
                        // account.
                        LocalStorage.getInstance().setBool("ACTION_SHOW_PROMPT_TO_ASSOCIATE_ACCOUNT", selectedValue.equals(CheckBoxDialog.NO));
                        associateAccount(resultData);
                    }

                    @Override
                    public void onCancel(String selectedValue) {
                        LocalStorage.getInstance().setBool("ACTION_SHOW_PROMPT_TO_ASSOCIATE_ACCOUNT", selectedValue.equals(CheckBoxDialog.NO));
                    }
                });
                dlg.show(this, "ACTION_ASSOCIATE_ACCOUNT_SYNC_FOLDER_TAG");
            } else {
                PromptDialogFragment dlg = PromptDialogFragment.newInstance("", msg);
                dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
                    @Override
                    public void onOkay(String selectedValue) {
                        // Cancelling this prompt does nothing, so the pending action is dropped.
                        associateAccount(resultData);
                    }

                    @Override
                    public void onCancel(String selectedValue) {
                    }
                });
                dlg.show(this);
            }

        } else {
            // Token present: continue with the action and reason stored on the request.
            String action = request.getString("param action");
            String reason_offline_folder = request.getString("reason_offline_folder");
            accountTokenExistsOnServer(action, file, reason_offline_folder);
        }
    }

    private void accountTokenExistsOnServer(String action, CloudFile file, String reason_offline_folder) {
        // A null action is handled as a trusted share.
        if (action == null || "action_trusted_shared".equals(action)) {

            doTrustedSharing(file);

        } else if ("action_view_secureview".equals(action)) {
            // This hook and continueWithFolderOffline are empty here; subclasses may override
            // them.
            sendRequestURL(file);
        } else if ("action_view_offline_folder".equals(action)) {
            continueWithFolderOffline(file);
        } else if ("action_view_sync_offline_folder".equals(action)) {
            // A null reason or reason_offline_folder_sync shows the syncing toast with the file
            // name, and reason_offline_folder_subscribe shows the subscribed toast. Any other
            // reason, and any unmatched action, shows nothing.
            if(reason_offline_folder == null) {
                Toast.makeText(this, getString(R.string.offline_folder_syncing_fmt, file.getName()), Toast.LENGTH_LONG).show();
            } else {
                if(reason_offline_folder.equals("reason_offline_folder_subscribe")) {
                    Toast.makeText(this, getString(R.string.offline_folder_subscribed), Toast.LENGTH_LONG).show();
                } else if(reason_offline_folder.equals("reason_offline_folder_sync")){
                    Toast.makeText(this, getString(R.string.offline_folder_syncing_fmt, file.getName()), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    private void associateAccount(Bundle resultData) {
        Intent requestToken = new Intent(HandleTrustedSharingActivity.this, DropBoxRequestTokenActivity.class);
        requestToken.putExtras(resultData);
        // NO_HISTORY keeps the linking activity off the back stack once it finishes.
        requestToken.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(requestToken, REQ_ASSOCIATE_ACCOUNT);
    }

    /**
     * Send request to check access for trusted share
     */
    private void trustedShareRequest(CloudFile file) {
        // The access-check reply goes to MyRequestListener, which opens the sharing screen on
        // success or handles error codes.
        final Request checkFileAccessRequest = CloudProviderRequestFactory.checkFileAccess(file);
        showProgressBar();
        NccApplication.getRequestManager().execute(checkFileAccessRequest, new MyRequestListener());
        String message = "Preparing...";
        ProgressDialogFragment newFragment = ProgressDialogFragment.newInstance("Trusted Sharing", message);
        // Cancelling the progress dialog hides the progress bar and detaches this activity's
        // listener from the pending request.
        newFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dismissProgressBar();
                mRequestManager.removeRequestListener(HandleTrustedSharingActivity.this, checkFileAccessRequest);
            }
        });
        // The dialog is shown only while the activity is not paused; the request has already been
        // sent either way.
        if (!pause) {
            newFragment.setCancelable(false);
            newFragment.show(this, "DIALOG_FRAGMENT_TAG_TRUSTED_SHARE_GET_INFO");
        }
    }

    private void doTrustedSharing(CloudFile file) {
        // A null file is ignored.
        if (file != null) {
            // Files with security level NONE that are not .zip take the public sharing route
            // without any policy check.
            if (file.getProperties().getSecurityLevel() == Properties.SecurityLevel.NONE && !file.getName().endsWith(".zip")) {
                trustedShareRequestPublic(file);
            } else {
                // Sharing stays allowed unless an organization policy is found and forbids it; a
                // missing folder policy, identity or organization policy leaves it allowed.
                boolean canTSh = true;

                // parsePolicy must run before getParsedPolicy reads the result.
                file.parsePolicy(this);
                FolderPolicy folderPolicy = file.getProperties().getParsedPolicy();

                if (folderPolicy != null) {
                    // The folder policy's recovery key ties the file to an organization identity,
                    // whose ID selects the organization policy.
                    Identity organizationIdentity = IdentityService.from(this).getIdentityByRecoveryKey(folderPolicy.recoveryKeyID);
                    if (organizationIdentity != null) {
                        String organizationIdentityId = organizationIdentity.getIdentityId();
                        OrganizationPolicy organizationPolicy = organizationPolicyManager.getOrganizationPolicy(organizationIdentityId);

                        if (organizationPolicy != null) {
                            //Enabled if any of these default share rules is on
                            boolean organizationEnables = false;
                            // The organization enables sharing if any one of these default rules
                            // has a value that parses as true; for example, can-read false,
                            // can-download false and watermark true enables it.
                            String[] settings = {"can-read", "can-download", "watermark"};
                            for (String ruleName : settings) {
                                OrganizationRule organizationRule = (OrganizationRule) organizationPolicy.getDefaultShareSettings().getRules().get(ruleName);
                                if (Boolean.parseBoolean(organizationRule.getValue())) {
                                    organizationEnables = true;
                                    break;
                                }
                            }

                            //check can add watermark or special file, directory
                            if (!organizationEnables || !(FileUtil.canAddWatermark(file) || FileUtil.canWebSiteReadFile(file) || file.isDirectory())) {
                                // Reached when no default rule is on, or when the file cannot take
                                // a watermark, cannot be read by the web site and is not a
                                // directory; for example, a directory passes whenever some rule is
                                // on.
                                canTSh = false;
                            }
                        }

                    }
                }
                if (canTSh) {
                    trustedShareRequest(file);
                } else {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance(getString(R.string.title_error_numeric), "Per corporate policy, you are unable to trusted share this type of file");
                    dlg.show(this);
                }
            }
        }
    }

    /**
     * Listener for the server token check: every outcome hides the progress bar, but only a
     * finished request continues, and errors end the flow with no message.
     */
    class MyRequestListener2 implements RequestManager.RequestListener {

        @Override
        public void onRequestFinished(Request request, Bundle resultData) {
            dismissProgressBar();
            onRequestDBXServerToken(request, resultData);
        }

        @Override
        public void onRequestConnectionError(Request request, int statusCode) {
            dismissProgressBar();
        }

        @Override
        public void onRequestDataError(Request request) {
            dismissProgressBar();
        }

        @Override
        public void onRequestCustomError(Request request, Bundle resultData) {
            dismissProgressBar();
        }
    }

    /**
     * Listener for the trusted-share access check started in trustedShareRequest.
     */
    class MyRequestListener implements RequestManager.RequestListener {

        @Override
        public void onRequestFinished(Request request, Bundle resultData) {
            dismissProgressBar();
            onGetPasswordFinished(resultData);
        }

        @Override
        public void onRequestConnectionError(Request request, int statusCode) {
            dismissProgressBar();
            // Connection errors close the progress dialog without any message.
            dismissDialog("DIALOG_FRAGMENT_TAG_TRUSTED_SHARE_GET_INFO");
        }

        @Override
        public void onRequestDataError(Request request) {
            dismissProgressBar();
            dismissDialog("DIALOG_FRAGMENT_TAG_TRUSTED_SHARE_GET_INFO");
            showDialog(5);
        }

        @Override
        public void onRequestCustomError(Request request, Bundle resultData) {
            dismissProgressBar();
            // The error code comes from the request manager's error key and defaults to 0, which
            // handleFileAccessForTrustedSharing leaves unhandled after closing the dialog.
            int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0);
            handleFileAccessForTrustedSharing(request, resultData, errorCode);
        }
    }

    private void onGetPasswordFinished(Bundle resultData) {
        dismissDialog("DIALOG_FRAGMENT_TAG_TRUSTED_SHARE_GET_INFO");
        // A request key id in the reply means a key must be requested first; otherwise the reply's
        // file and operator identity open the trusted sharing screen.
        if (resultData.containsKey("request key id ")) {
            showRequestKeyDialog(resultData, R.string.request_key_file_fmt);
        } else {
            CloudFile file = resultData.getParcelable("RESULT_FILE");
            showTrustedSharingActivity(file, resultData.getString("RESULT_OPERATOR_IDENTITY"));
        }
    }

    @Override
    protected void preUnlinkTask() {
        //Nothing to do here
    }

    private void handleFileAccessForTrustedSharing(Request request, Bundle resultData, int errorCode) {
        //Clear progress dialog
        Fragment prev = getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_TAG_TRUSTED_SHARE_GET_INFO");
        // The progress dialog is closed by tag before any error handling, so it goes away even for
        // codes not handled below.
        if(prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
        }
        switch (errorCode) {
            // Code 2000 names a disabled identity; its organization identity is looked up from it
            // before the message is chosen.
            case 2000:
                IdentityService identityService = IdentityService.from(HandleTrustedSharingActivity.this);
                Identity disabledIdentity = identityService.getIdentityByID(resultData.getString("disabled_identity_id"));
                Identity companyIdentity = identityService.getIdentityByID(disabledIdentity.getOrganizationIdentityId());
                CloudFile file = (CloudFile) request.getParcelable("PARAM_FILE");
                onTrustedShareDisableIdentity(file, companyIdentity, disabledIdentity);
                break;
            // Code 13 goes to the forbidden-key path; other codes do nothing further.
            case 13:
                forbiddenTrustedSharing(request, resultData, errorCode);
                break;
        }
    }

    private void forbiddenTrustedSharing(Request request, Bundle resultData, int errorCode) {
        CloudFile file = (CloudFile) request.getParcelable("PARAM_FILE");
        // Reads the policy from the stored copy of the file, found by its file ID.
        CloudFile dbFile = CloudFileService.from(this).findFileByFileId(file.getFileId());
        FolderPolicy policy = getPrivacyPolicy(dbFile);
        // A bundle from onForbiddenKey leads to a key request dialog; null falls back to dialog 5.
        Bundle bundle = DecryptOperation.onForbiddenKey(this, policy);
        if (bundle != null) {
            showRequestKeyDialog(bundle, R.string.request_key_file_fmt);
        } else {
            showDialog(5);
        }
    }

    private FolderPolicy getPrivacyPolicy(CloudFile clone) {
        // Parsing first lets getParsedPolicy return the file's policy; folders use it as it is,
        // while files may have their target ID cleared.
        clone.parsePolicy(this);
        if (clone.isDirectory()) {
            return clone.getProperties().getParsedPolicy();
        } else {
            return getFilePrivacyPolicy(clone);
        }
    }

    /**
     * More specific version of
     * {@link #getPrivacyPolicy(com.vallavio.cloudprovider.CloudFile)}
     */
    private FolderPolicy getFilePrivacyPolicy(CloudFile file) {
        // Clear the target ID when it points to the parent folder's key
        // and the parent policy has no target of its own
        FolderPolicy folderPolicy = file.getProperties().getParsedPolicy();
        // Only a non-empty target ID needs the parent check. For example, a file targetID of K1
        // with parent folderKey K1 and an empty parent targetID yields a null targetID, while a
        // parent targetID of K2 keeps K1. The change is made on the object that getParsedPolicy
        // returned.
        if (!TextUtils.isEmpty(folderPolicy.targetID)) {
            String raw = file.getPolicyFromParents2(this);
            if (raw != null) {
                FolderPolicy parentPolicy = FolderPolicy.fromXML(raw);
                if (!TextUtils.isEmpty(parentPolicy.folderKey) && parentPolicy.folderKey.equals(folderPolicy.targetID)) {
                    if (TextUtils.isEmpty(parentPolicy.targetID)) {
                        folderPolicy.targetID = null;
                    }
                }
            }
        }
        return folderPolicy;
    }

    private void onTrustedShareDisableIdentity(CloudFile file, Identity organizationIdentity, Identity disabledIdentity) {
        // Disable reasons -1 and -2 lead to a re-authentication prompt carrying the trusted share
        // action. Any other reason shows an error naming the identity's recovery key label, worded
        // for a file or a folder.
        switch (disabledIdentity.getDisableReason()) {
            case -2:
            case -1:
                showReAuthenticateMessage(file, null, "action_trusted_shared", organizationIdentity.getFriendlyName(), disabledIdentity);
                break;
            default:
                if (!file.isDirectory()) {
                    showMessage(getString(R.string.title_error_numeric), getString(R.string.cannot_share_file_fmt, disabledIdentity.getRecoveryKeyLabel()));
                } else {
                    showMessage(getString(R.string.title_error_numeric), getString(R.string.cannot_share_folder_fmt, disabledIdentity.getRecoveryKeyLabel()));
                }
                break;
        }
    }

    /**
     * Empty hook that accountTokenExistsOnServer calls for action_view_offline_folder; subclasses
     * may supply the behaviour.
     */
    protected void continueWithFolderOffline(CloudFile file) {
        //Nothing to do here
    }

    /**
     * Empty hook that accountTokenExistsOnServer calls for action_view_secureview.
     */
    protected void sendRequestURL(CloudFile file) {
        //Nothing to do here
    }
}
