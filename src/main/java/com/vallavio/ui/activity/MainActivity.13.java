package com.vallavio.ui.activity;

import android.content.DialogInterface;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.Toast;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.shared.ShareFile;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.privacypolicy.OwnershipEngine;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.adapter.FileListAdapter;
import com.vallavio.ui.dialog.FileCountProgressDialog;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.NccAlertBuilder;
import com.vallavio.ui.dialog.PromptDialogFragment;
import com.vallavio.ui.dialog.ResolveConflictDialog;
import com.vallavio.ui.dialog.SelectIdentityDialog;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.ui.targetselector.ChooseCopyDestinationActivity;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;
import com.radaee.viewlib.R;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends HandleTrustedSharingActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener,
        MainActivityComponent.MainActivityComponentProvider,
        FileProgressDialog.OnStopProcessListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    private FileListAdapter mFileListAdapter;
    OwnershipEngine ownershipEngine;
    private boolean fileIsModified;

    {
        fileIsModified = false;
    }

    /**
     * Remove the file from the Offline box and delete it from the local cache.
     *
     * @param cloudFile file to be removed
     */
    private void removeFromOfflines(CloudFile cloudFile) {
        // Each call here works on the same CloudFile instance, so the shortcut update comes before
        // the record is deleted or changed below.
        L.d("___OFFLINE_FILES___", "MainAcvitity.removeFromOfflines: " + cloudFile);
        onShortcutAction(cloudFile, false);
        // Shared files have their stored row deleted outright. Files from other providers keep
        // their row, with the local revision cleared and the file taken off the offline list.
        if (cloudFile.getProviderType().equals("Shared")) {
            CloudFileService.from(this).deleteByParentIdAndFileName(cloudFile);
        } else {
            cloudFile.setLocalRevision(null);
            CloudFileService.from(this).save(cloudFile);
            CloudFileService.from(this).removeFromOfflines(cloudFile);
        }
        try {
            File localFile = FileUtil.getOfflineFile(this, cloudFile);
            // The boolean result of delete is ignored, so a file that is already gone does not
            // stop the rest of the removal.
            localFile.delete();
        } catch (IOException e) {
            L.e(TAG, e);
        }
        mFileListAdapter.notifyDataSetChanged();
        String msg = getString(2131362223, cloudFile.getFriendlyName());
        showCentreToast(msg);
        // The Favourite screen's contents depend on the offline state that changed above, so
        // loader 1 is restarted to reload it. Other screens are only redrawn by the adapter
        // notification.
        if (activeScreen.screenState == WorkingScreenState.Favourite) {
            startLoader(1, null);
        }
    }



    /**
     * Download this file - file is going to store in the offline folder.
     *
     * @param cloudFile file to be downloaded
     * @param openAfter if true file is going to open after downloading
     */
    public void downloadInOffline(final CloudFile cloudFile, final boolean openAfter) {
        showProgressDialog(getString(2131362044), cloudFile.getFriendlyName());
        class MyHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {
                handleFileDownloadingMessage(msg);
            }
        }

        // The handler has no explicit looper, so it binds to the looper of the thread calling this
        // method. Download progress messages are handled on that thread.
        final Messenger messenger = new Messenger(new MyHandler());

        CloudProviderRequestFactory.downloadFile(cloudFile, messenger, FileDownloadMode.OFFLINE);
        try {
            // The offline path is stored on the CloudFile before the download starts. If the path
            // cannot be resolved, no request listener is registered and the catch block reports
            // the failure.
            File localFile = FileUtil.getOfflineFile(this, cloudFile);
            cloudFile.offlineFilePath = localFile.getAbsolutePath();
            localFile = new File(cloudFile.offlineFilePath);
            cloudFile.startDownloadingFile(this, messenger, localFile.getAbsolutePath(),
                    FileDownloadMode.OFFLINE, false, new CloudFile.CloudFileRequestListener() {

                        @Override
                        public void onRequestFinished(Request request, Bundle resultData, String content, int parentItemPosition) {
                            dissmisProgessDialog();
                            CloudFileService.from(MainActivity.this).addToRecent(cloudFile);
                            if (activeScreen.screenState == WorkingScreenState.Favourite) {
                                startLoader(1, null);
                            }
                            // Only on Android 7.1 and above
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
                                // Update dynamic shortcut
                                String shortcutID = cloudFile.getAccountId()+"_"+cloudFile.getFileId();
                                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                                List<ShortcutInfo> dynamicShortcuts = shortcutManager.getDynamicShortcuts();
                                boolean shortcutIsCreated = false;
                                boolean shortcutIsEnabled = true;
                                // If a dynamic shortcut with this ID already exists, nothing is
                                // rebuilt or added.
                                for (ShortcutInfo si : dynamicShortcuts){
                                    if (si.getId().equals(shortcutID)){
                                        shortcutIsCreated = true;
                                        break;
                                    }
                                }
                                ShortcutInfo pinnedShorcut = null;
                                // A pinned shortcut cannot be changed in place here. A new
                                // ShortcutInfo with the same ID, label and intent is built, with
                                // an icon chosen from the label. It keeps the pinned shortcut's
                                // enabled state.
                                if (!shortcutIsCreated){ // Find the pinned shortcut and recreate it with proper icon
                                    final List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();
                                    for (ShortcutInfo si : pinnedShortcuts){
                                        if (si.getId().equals(shortcutID)){
                                            shortcutIsEnabled = si.isEnabled();
                                            Icon icon = Icon.createWithResource(MainActivity.this,
                                                    FileUtil.getNewDrawableResourceIcon(si.getShortLabel().toString(), ""));
                                            pinnedShorcut = new ShortcutInfo.Builder(MainActivity.this, si.getId())
                                                    .setIcon(icon)
                                                    .setShortLabel(si.getShortLabel().toString())
                                                    .setIntent(si.getIntent())
                                                    .build();
                                            break;
                                        }
                                    }
                                }
                                // The rebuilt shortcut is only added when all three hold: no
                                // dynamic one exists, a pinned one with this ID was found, and
                                // that pinned one is enabled. A disabled pinned shortcut is left
                                // untouched.
                                if (shortcutIsEnabled && !shortcutIsCreated && pinnedShorcut != null){
                                    shortcutManager.addDynamicShortcuts(Arrays.asList(pinnedShorcut));
                                }
                            }
                            if (openAfter) {
                                openFileFromLocal(cloudFile);
                            } else {
                                String msg = getString(2131362137, cloudFile.getFriendlyName());
                                showCentreToast(msg);
                            }

                        }

                        @Override
                        public void onRequestConnectionError(Request request, int statusCode, String message, int parentItemPosition) {
                            dissmisProgessDialog();
                            // An empty error message shows no toast, and the only feedback is the
                            // dismissed progress dialog.
                            if (message.length() != 0) {
                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onRequestDataError(Request request, String message, int parentItemPosition) {
                            dissmisProgessDialog();
                            if (message.length() != 0) {
                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onRequestCustomError(Request request, Bundle resultData, String errorMessage, int parentItemPosition) {
                            dissmisProgessDialog();
                            // The DataDroid error code picks the reaction. 1041 goes to the
                            // unlinked-provider handling, 1200 to the shared-file download
                            // refusal, and 1201 to a fixed message. Any other code falls back to
                            // the server's error text when it is not empty.
                            if (resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0) == 1041) {
                                handleUnlinkedProvider();
                            } else if (resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0) == 1200) {
                                downloadFailedRaw(cloudFile);
                            } else if (resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0) == 1201) {
                                showCentreToast(2131362043);
                            } else if (errorMessage.length() != 0) {
                                Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
        } catch (IOException e) {
            L.e(TAG, e);
            showCentreToast(2131362066);
            return;
        }
    }


    private void downloadFailedRaw(final CloudFile cloudFile) {
        // The cast requires that the file is a ShareFile. Any other CloudFile would throw
        // ClassCastException, so only shared files may reach this method.
        ShareFile shareFile = (ShareFile) cloudFile;
        // If share options exist and deny "can_read", the file can be neither downloaded nor
        // viewed, and only a toast is shown. If there are no share options, or reading is allowed,
        // the user is offered an online view instead.
        if (shareFile.sharedOptions != null && !shareFile.sharedOptions.optBoolean("can_read")) {
            Toast.makeText(MainActivity.this, "According to share options you are not allowed to download and view this file", Toast.LENGTH_LONG).show();
        } else {
            NccAlertBuilder builder = new NccAlertBuilder(this);
            builder.setMessage("According to share options you are not allowed to download this file. Would you like to view it online?");
            builder.setCancelable(true);

            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(2131361898, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    viewShareOnline(cloudFile);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    protected void verifyIdentityDialogForCopy(CloudFile file, CloudFile moveToFolder) {

        final Bundle bundleForDecrypt = new Bundle();
        // The bundle carries the copy action, the target folder and the file through the identity
        // check. This lets the copy be resumed once the account is verified.
        bundleForDecrypt.putString("param action", "action_copy");
        bundleForDecrypt.putParcelable("param folder", moveToFolder);
        bundleForDecrypt.putParcelable("param file", file);

        checkLoginTypeBeforeVerifyDialog(bundleForDecrypt, false);
    }

    @Override
    protected void initiateFileCopy(final CloudFile file, final CloudFile moveToFolder, final boolean accountIsVerified) {
        // Copying into a folder marked offline is always refused, whatever the file's sensitivity.
        if (!moveToFolder.isFolderOffline) {

            // TOP and HIGH sensitivity files need identity verification before a copy, unless the
            // caller says the account is already verified.
            if (!accountIsVerified && (file.getProperties().getSensetivity() == Properties.Sensitivity.TOP || file.getProperties().getSensetivity() == Properties.Sensitivity.HIGH)) {
                if (!pause) {
                    verifyIdentityDialogForCopy(file, moveToFolder);
                } else {
                    // While the activity is paused the verification dialog is not shown. The same
                    // call is retried every 500 ms until pause becomes false.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initiateFileCopy(file, moveToFolder, accountIsVerified);
                        }
                    }, 500);
                }
            } else {
                super.initiateFileCopy(file, moveToFolder, accountIsVerified);
            }
        } else {
            Toast.makeText(this, "You are not allowed to copy a file into an offline folder", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void resolveNameAndCopy(CloudFile file, CloudFile moveToFolder, FolderPolicy policy, FolderPolicy originalTargetPolicy) {
        // fileIsModified works as a one-shot switch. It is cleared before copying, so only the
        // next copy skips the parent's name resolution.
        if (fileIsModified) {
            fileIsModified = false;
            copyFile(file, moveToFolder, true, policy, originalTargetPolicy, false);
        } else {
            super.resolveNameAndCopy(file, moveToFolder, policy, originalTargetPolicy);
        }
    }

    public void showProviderSelectDialog(CloudFile file) {
        //only online mode for copy
        if (!CommonUtil.isNetworkAvailable(MainActivity.this)) {
            showMessage(getString(2131362063), getString(2131362173));
        } else {
            ChooseCopyDestinationActivity.startForResult(this, file);
        }
    }

    /**
     * The action ID picks the flow. Several branches write back into the incoming bundle, so its
     * contents after this call depend on which branch ran.
     */
    public void onContextDialogSelected(Bundle data, int action) {
        switch (action) {
            case 2131362023:
                CloudFile shareFile = data.getParcelable("param folder");
                preSendRequestToCheckToken(shareFile, "action_trusted_shared", null);
                break;

            case 2131362024:
                CloudFile cloudFile = data.getParcelable("param file");
                final Bundle bundle = data;
                final String name = cloudFile.getName();
                // The conflict check runs against the file's own parent folder. "param action" is
                // set before changeFilePolicy runs, because the dialog callbacks read it back from
                // the bundle.
                resolveConflictName(cloudFile, cloudFile.getParent(this), true, new ConflictListener() {
                    @Override
                    public void onFinished(String newName, boolean renamed) {
                        bundle.putInt("param action", 2131362024);
                        // After a rename the user chooses between replace and rename, and each
                        // choice sets its own conflict flag in the bundle. Cancelling leaves the
                        // policy unchanged.
                        if (renamed) {
                            final ResolveConflictDialog dlg = ResolveConflictDialog.newInstance(getString(2131361911), getString(2131362087, NccClientAndroid.getNameFromTracking(name), NccClientAndroid.getNameFromTracking(newName)));
                            dlg.setmCallback(new ResolveConflictDialog.ConflictCallback() {
                                @Override
                                public void onReplaceSelected() {
                                    int actionID = bundle.getInt("param action");
                                    bundle.putBoolean("FolderPolicyOperation/replace conflicts", true);
                                    changeFilePolicy(bundle, actionID);
                                }

                                @Override
                                public void onRenameSelected() {
                                    int actionID = bundle.getInt("param action");
                                    bundle.putBoolean("FolderPolicyOperation/rename conflicts", true);
                                    changeFilePolicy(bundle, actionID);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            dlg.show(MainActivity.this);
                        } else {
                            changeFilePolicy(bundle, action);
                        }
                    }
                });
                break;

            case 2131362025:
                boolean ownership = data.getBoolean("param ownership");
                CloudFile ownedFile = data.getParcelable("param file");
                if (ownership) {
                    L.d(TAG, data.toString());
                    String comment = data.getString("IsFileEncryptedOperation/file comment");
                    // Ownership is decided from the file comment carried in the bundle. A
                    // non-owner gets a message and the policy change does not go ahead.
                    if (!CloudFile.isUserFileOwner(this, comment)) {
                        MessageDialogFragment dlg = MessageDialogFragment.newInstance(getString(2131362063), getString(2131361963));
                        dlg.show(this);
                    } else {
                        final String ownedFileName = ownedFile.getName();
                        resolveConflictName(ownedFile, ownedFile.getParent(this), true, new ConflictListener() {
                            @Override
                            public void onFinished(String newName, boolean renamed) {
                                data.putInt("param action", 2131362025);
                                if (renamed) {
                                    final ResolveConflictDialog dlg = ResolveConflictDialog.newInstance(getString(2131361911), getString(2131362087, NccClientAndroid.getNameFromTracking(ownedFileName), NccClientAndroid.getNameFromTracking(newName)));
                                    dlg.setmCallback(new ResolveConflictDialog.ConflictCallback() {
                                        @Override
                                        public void onReplaceSelected() {
                                            int actionID = data.getInt("param action");
                                            data.putBoolean("FolderPolicyOperation/replace conflicts", true);
                                            changeFilePolicy(data, actionID);
                                        }

                                        @Override
                                        public void onRenameSelected() {
                                            int actionID = data.getInt("param action");
                                            data.putBoolean("FolderPolicyOperation/rename conflicts", true);
                                            changeFilePolicy(data, actionID);
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                    dlg.show(MainActivity.this);
                                } else {
                                    changeFilePolicy(data, action);
                                }
                            }
                        });
                    }
                } else {
                    MessageDialogFragment dlg;
                    // When ownership is false, folders and files get different messages. Either
                    // way, no policy change is started.
                    if (ownedFile.isDirectory()) {
                        dlg = MessageDialogFragment.newInstance(getString(2131362063), getString(2131361964));
                    } else {
                        dlg = MessageDialogFragment.newInstance(getString(2131362063), getString(2131361963));
                    }
                    dlg.show(this);
                }
                break;

            case 2131362022:
                FolderPolicy policy = data.getParcelable("param policy");
                if (AccountUtil.checkAccesspolicy(this, policy)) {
                    // With no policy, or a policy without an identity, the selection dialog opens
                    // with no preselected identity.
                    final String identityID;
                    if (policy != null && policy.identity != null) {
                        identityID = policy.identity.getIdentityId();
                    } else {
                        identityID = null;
                    }
                    final CloudFile cloudFile1 = data.getParcelable("param folder");
                    final CloudProvider cp = CloudProviderFactory.getCloudProvider(cloudFile1);

                    boolean isFolder = cloudFile1.isDirectory();
                    // The identity flow only continues when checkDisabledIdentity returns false.
                    // The provider type and account ID are added to the bundle just before the
                    // dialog opens.
                    if (!checkDisabledIdentity(policy, data, action, "action change identity", cp, isFolder)) {
                        data.putString("param cloud provider type", cp.getCloudProviderType().name());
                        data.putString("param cloud provider account id", cp.getAccountId());
                        Identity enforcedIdentity = ownershipEngine.getEnforceCorporateIdentity(cp, policy);
                        // The enforced corporate identity's ID is passed to the dialog only when
                        // the ownership engine returns one. Otherwise null is passed.
                        final SelectIdentityDialog dlg = SelectIdentityDialog.newInstance(getString(2131362022), identityID, enforcedIdentity == null ? null : enforcedIdentity.getIdentityId());
                        dlg.setmIdentityCallback(new SelectIdentityDialog.SelectIdentityCallback() {
                            @Override
                            public void onSelectedIdentity(String identityId) {
                                Identity disableIdentity = IdentityService.from(MainActivity.this).getIdentityByID(identityId);
                                // A chosen identity whose disable reason is -1 or -2 is not
                                // applied directly. The user is sent to re-authentication with the
                                // bundle's "param action" set to a string, while the normal path
                                // stores an int under the same key.
                                if (disableIdentity.getDisableReason() == -1 || disableIdentity.getDisableReason() == -2) {
                                    Identity companyIdentity = IdentityService.from(MainActivity.this).getIdentityByID(disableIdentity.getOrganizationIdentityId());
                                    // If the organization identity cannot be found, a fixed string
                                    // stands in for its name in the prompt.
                                    String identityName = companyIdentity == null ? getString(2131361975) : companyIdentity.getFriendlyName();
                                    data.putString("param action", "action change identity");
                                    data.putString("param identity_id", disableIdentity.getIdentityId());
                                    PromptDialogFragment dlg = PromptDialogFragment.newInstance(getString(2131361911), getString(2131362215, identityName, disableIdentity.getFriendlyName()));
                                    dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
                                        @Override
                                        public void onOkay(String repeatPassword) {
                                            // The selection dialog is closed before
                                            // re-authentication starts. dismissAllowingStateLoss
                                            // avoids an exception if the activity state has
                                            // already been saved.
                                            SelectIdentityDialog dlgSelect = (SelectIdentityDialog) getSupportFragmentManager().findFragmentByTag("SelectIdentityDialog");
                                            if (dlgSelect != null) {
                                                dlgSelect.dismissAllowingStateLoss();
                                            }
                                            startIdentityReAuth(data);
                                        }

                                        @Override
                                        public void onCancel(String optionalData) {

                                        }
                                    });
                                    dlg.show(MainActivity.this);
                                } else {
                                    Identity identity = IdentityService.from(MainActivity.this).getIdentityByID(identityId);
                                    data.putInt("param action", 2131362022);
                                    data.putString("param identity_id", identity.getIdentityId());

                                    // The file name is wrapped in double quotes before it is put
                                    // into the confirmation message.
                                    String promptMessage = getString(2131361967, "\"" + cloudFile1.getName() + "\"", identity.getFriendlyName());
                                    PromptDialogFragment dlg = PromptDialogFragment.newInstance(getString(2131362022), promptMessage);
                                    dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
                                        @Override
                                        public void onOkay(String repeatPassword) {
                                            // The identity is only changed after the user
                                            // confirms. Cancelling leaves the bundle updated but
                                            // does nothing else.
                                            changeIdentity(data, true);
                                        }

                                        @Override
                                        public void onCancel(String repeatPassword) {
                                        }
                                    });
                                    dlg.show(MainActivity.this);
                                }
                            }
                        });
                        dlg.show(this);
                    }
                } else {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance(getString(2131362063), getString(2131361964));
                    dlg.show(this);
                }
                break;

            case 2131362033:
            case 2131362036:
            case 2131362037:
            case 2131362039:
                final CloudFile folder = data.getParcelable("param folder");
                boolean allowedChangePolicy = true;
                final FolderPolicy folderPolicy = data.getParcelable("param policy");
                // Public policies and a missing policy skip the access check. Only a non-public
                // policy that fails AccountUtil.checkAccesspolicy blocks the change.
                if (folderPolicy != null && !folderPolicy.isPublicPolicy() && !AccountUtil.checkAccesspolicy(this, folderPolicy)) {
                    allowedChangePolicy = false;
                }

                if (allowedChangePolicy) {
                    final CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(folder);
                    boolean isFolder = folder.isDirectory();
                    if (!checkDisabledIdentity(folderPolicy, data, action, "action change policy", cloudProvider, isFolder)) {
                        Request request = CloudProviderRequestFactory.getNestedFilesRequest(folder.getFileId(), mProgressHandler);
                        // The policy goes into the request only when it is non-public. A public or
                        // null policy is sent without the "param policy" entry.
                        if (folderPolicy != null && !folderPolicy.isPublicPolicy()) {
                            request.put("param policy", folderPolicy);
                        }
                        request.put("param action", action);
                        request.put("param cloud provider type", cloudProvider.getCloudProviderType().name());
                        request.put("param cloud provider account id", cloudProvider.getAccountId());

                        // The nested-files request is started before the counting dialog is shown.
                        // The dialog starts at a count of 0 and reports progress through
                        // mProgressHandler.
                        executeWithProgress(request);
                        FileCountProgressDialog dlg = FileCountProgressDialog.newInstance(0, "Counting...", "Counting files...", null);
                        dlg.show(this);
                    }
                } else {
                    final MessageDialogFragment dlg = MessageDialogFragment.newInstance(getString(2131362063), getString(2131361964));
                    dlg.show(this);
                }
                break;
        }
    }

}
