package com.vallavio.ui.activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.widget.AdapterView;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.CorporateCloudProviderRule;
import com.vallavio.dao.OrganizationRule;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.privacypolicy.OwnershipEngine;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.FileMonitorObj;
import com.vallavio.service.MonitorFileService;
import com.vallavio.ui.dialog.ContextMenuDialog;
import com.vallavio.ui.dialog.EditBoxDialog;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.PromptDialogFragment;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Main file browser screen. It handles the per-item actions (copy, rename, favourites, offline)
 * and builds the privacy-policy menus for folders and files.
 */
public class MainActivity extends HandleTrustedSharingActivity implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, MainActivityComponent.MainActivityComponentProvider,
        FileProgressDialog.OnStopProcessListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    private ArrayList<FileMonitorObj> monitoringFiles;
    OwnershipEngine ownershipEngine;

    /**
     * Files and folders take the same path here.
     */
    public void onCopyAction(CloudFile file) {
        if (file.isDirectory()) {
            showProviderSelectDialog(file);
        } else {
            showProviderSelectDialog(file);
        }
    }

    /**
     * Folders get fixed text; files get text formatted with the display name.
     */
    private void itemIsSharedLocked(CloudFile cloudFile) {
        MessageDialogFragment dlg;
        if (cloudFile.isDirectory()) {
            dlg = MessageDialogFragment.newInstance("e-Share", getString(2131362214));
        } else {
            dlg = MessageDialogFragment.newInstance("e-Share", getString(2131362213, FileUtil.modifyFileName(cloudFile)));
        }
        dlg.show(this);
    }

    /**
     * Shared-locked items never reach the policy menu. A TOP or HIGH sensitivity requires a
     * verified account first. A null policy maps to NONE and skips verification.
     */
    private void onChangeFolderPolicyAction(CloudFile cloudFile, FolderPolicy policy, boolean accountIsVerified, boolean longPress, boolean fromParent) {
        Properties.Sensitivity sensitivity = Properties.Sensitivity.NONE;
        if (policy != null)
            sensitivity = Properties.sensitivityFromInt(policy.sensivity);

        if (!cloudFile.sharedLocked) {
            if (sensitivity == Properties.Sensitivity.TOP || sensitivity == Properties.Sensitivity.HIGH) {
                if (!accountIsVerified) {
                    // These keys carry every argument of this call so the action can be rebuilt
                    // after verification. Two keys use underscores and the rest use spaces, so
                    // readers must match each key exactly.
                    final Bundle bundleForDecrypt = new Bundle();
                    bundleForDecrypt.putBoolean("param_long_press", longPress);
                    bundleForDecrypt.putString("param action", "action change policy");
                    bundleForDecrypt.putParcelable("param policy", policy);
                    bundleForDecrypt.putParcelable("param file", cloudFile);
                    bundleForDecrypt.putBoolean("param_from_parent", fromParent);
                    checkLoginTypeBeforeVerifyDialog(bundleForDecrypt, false);
                } else {
                    manageFolderPolicy(cloudFile, policy, longPress, fromParent);
                }
            } else {
                manageFolderPolicy(cloudFile, policy, longPress, fromParent);
            }
        } else {
            itemIsSharedLocked(cloudFile);
        }
    }

    /**
     * Builds the folder policy menu, and items appear in the order they are added here. A null
     * policy counts as a public folder. A folder whose security level is PRIVATE_SHARED never gets
     * the share-securely item.
     */
    private void manageFolderPolicy(CloudFile folder, FolderPolicy policy, boolean longPress, boolean fromParent) {
        final ArrayList<ContextMenuDialog.ContextMenuItem> items = new ArrayList<>();
        boolean isPublicFolder;
        if (policy == null) {
            isPublicFolder = true;
        } else {
            isPublicFolder = false;
        }

        boolean isCorporate = folder.getProperties().isOrganization();

        boolean isFolderShared = false;
        if (folder.getProperties() != null) {
            isFolderShared = folder.getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE_SHARED;
        }
        CloudProvider provider = CloudProviderFactory.getCloudProvider(folder);
        CorporateCloudProviderRule corporateCloudProviderRule = ownershipEngine.getCorporateCloudProviderRule(provider);
        OrganizationRule organizationRule = ownershipEngine.getCloudProviderRule(provider);

        // The long-press item is added before every other item.
        if (longPress) {
            items.add(new ContextMenuDialog.ContextMenuItem(2131362023));
        }

        // When fromParent is set and the policy is not public, the remove-privacy item is left
        // out. Only reapply, share securely and change identity are offered.
        if (fromParent && !policy.isPublicPolicy()) {
            includeReApplyPrivacyMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
            if (!isFolderShared) {
                includeSharedSecurelyMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
            }
            includeChangeIdentityMenuOptionFolder(folder, policy, items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
        } else {
            if (policy != null && !policy.isPublicPolicy()) {
                // A non-public policy with an empty folderID may offer share securely. Once
                // folderID is set, that item is never added.
                if (TextUtils.isEmpty(policy.folderID)) {
                    includeRemovePrivacyMenuOptionFolder(2131362037, items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                    includeReApplyPrivacyMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                    if (!isFolderShared) {
                        includeSharedSecurelyMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                    }
                    includeChangeIdentityMenuOptionFolder(folder, policy, items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                } else {
                    includeRemovePrivacyMenuOptionFolder(2131362037, items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                    includeReApplyPrivacyMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                    includeChangeIdentityMenuOptionFolder(folder, policy, items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                }
            } else {
                includeMakePrivateMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                includeReApplyPrivacyMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                if (!isFolderShared) {
                    includeSharedSecurelyMenuOptionFolder(items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
                }
                includeChangeIdentityMenuOptionFolder(folder, policy, items, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
            }
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("param folder", folder);
        bundle.putParcelable("param policy", policy);
        ContextMenuDialog dlg = ContextMenuDialog.newInstance(items, folder.getName(), bundle);
        dlg.show(this);
    }

    /**
     * Same gate as for folders, but the sensitivity is passed in. Verification goes through
     * verifyIdentityDialog with the path, file and ownership flag rather than a bundle.
     */
    private void onChangeFilePolicyAction(CloudFile cloudFile, boolean ownership, boolean accountIsVerified, final Properties.Sensitivity sensitivity) {
        if (!cloudFile.sharedLocked) {
            if (sensitivity == Properties.Sensitivity.TOP || sensitivity == Properties.Sensitivity.HIGH) {
                if (!accountIsVerified) {
                    verifyIdentityDialog("action change policy", cloudFile.getPath(), cloudFile, null, ownership);
                } else {
                    manageFilePolicy(cloudFile, ownership);
                }
            } else {
                manageFilePolicy(cloudFile, ownership);
            }
        } else {
            itemIsSharedLocked(cloudFile);
        }
    }

    /**
     * Offers a single item: remove privacy for an NCrypted box, apply privacy otherwise. In both
     * cases the title uses the name with its tracking ID stripped. A null parsed policy counts as
     * public.
     */
    private void manageFilePolicy(CloudFile cloudFile, boolean ownership) {
        FolderPolicy policy = cloudFile.getProperties().getParsedPolicy();
        Bundle bundle = new Bundle();
        bundle.putBoolean("param ownership", ownership);
        bundle.putParcelable("param file", cloudFile);

        boolean isPublicFolder;
        if (policy == null) {
            isPublicFolder = true;
        } else {
            isPublicFolder = false;
        }

        boolean isCorporate = cloudFile.getProperties().isOrganization();
        String fileName;

        CloudProvider provider = CloudProviderFactory.getCloudProvider(cloudFile);
        CorporateCloudProviderRule corporateCloudProviderRule = ownershipEngine.getCorporateCloudProviderRule(provider);
        OrganizationRule organizationRule = ownershipEngine.getCloudProviderRule(provider);

        ArrayList<ContextMenuDialog.ContextMenuItem> contextItems = new ArrayList<>(1);
        if (cloudFile.isNCryptedBox()) {
            fileName = NccClientAndroid.getNameFromTracking(cloudFile.getName());
            includeRemovePrivacyMenuOptionFolder(2131362025, contextItems, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
        } else {
            fileName = NccClientAndroid.getNameFromTracking(cloudFile.getName());
            includeApplyPrivayMenuOptionFolder(contextItems, isPublicFolder, isCorporate, corporateCloudProviderRule, organizationRule);
        }

        ContextMenuDialog dlg = ContextMenuDialog.newInstance(contextItems, "file " + fileName, bundle);
        dlg.show(this);
    }

    /**
     * Always adds the apply-privacy item; the flag passed with it is canChangeOwnership. With no
     * corporate rule, it is true for a public folder, a non-corporate folder, or an organization
     * rule whose value does not parse as "true". With a corporate rule, the folder must be public
     * and the organization rule value must be "true". The canOverride checks in the four branches
     * cancel out, so what matters then is the "enforce-privacy" override: it must be absent or
     * parse as "true". For example, with organization value "true" and override "false", the item
     * is not enabled. Boolean.parseBoolean is true only for "true" in any case, and null gives
     * false.
     */
    private void includeApplyPrivayMenuOptionFolder(ArrayList<ContextMenuDialog.ContextMenuItem> items, boolean isPublicFolder, boolean isCorporate, CorporateCloudProviderRule corporateCloudProviderRule, OrganizationRule organizationRule) {
        boolean canChangeOwnership = false;
        OrganizationRule corporateRule = null;
        if (corporateCloudProviderRule != null) {
            corporateRule = corporateCloudProviderRule.getOverrides().getRule("enforce-privacy");
        }

        if (corporateCloudProviderRule == null && (isPublicFolder || !isCorporate || (isCorporate && !Boolean.parseBoolean(organizationRule.getValue())))
                || (corporateCloudProviderRule != null && isPublicFolder &&
                ((organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && organizationRule.getCanOverride() && corporateRule == null) ||
                        (organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && !organizationRule.getCanOverride() && corporateRule == null) ||
                        (organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && organizationRule.getCanOverride() && corporateRule != null && Boolean.parseBoolean(corporateRule.getValue())) ||
                        (organizationRule != null && Boolean.parseBoolean(organizationRule.getValue()) && !organizationRule.getCanOverride() && corporateRule != null && Boolean.parseBoolean(corporateRule.getValue())))
        )) {
            canChangeOwnership = true;
        }
        items.add(new ContextMenuDialog.ContextMenuItem(2131362024, 2131362035, canChangeOwnership));
    }

    /**
     * The dialog edits a display name. If the stored name carries a tracking ID, the new name is
     * rebuilt around it. Otherwise a non-directory NCrypted box or a ".zip" name gets ".zip"
     * appended back, so "report" becomes "report.zip".
     */
    public void onRenameAction(final CloudFile cloudFile) {
        String msg = getString(2131362057);
        if (cloudFile.isDirectory()) {
            msg = getString(2131362058);
        }
        final String originName = cloudFile.getName();
        final String tdName = FileUtil.nameWithoutTrackindID(originName);
        boolean hasTrackingID = false;
        if (!originName.equals(tdName)) {
            hasTrackingID = true;
        }

        final EditBoxDialog dlg = EditBoxDialog.newInstance(msg, null, FileUtil.modifyFileName(cloudFile));
        final boolean finalHasTrackingID = hasTrackingID;
        dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
            @Override
            public void onOkay(String selectedValue) {
                String newName = selectedValue;
                if (!finalHasTrackingID) {
                    if ((cloudFile.isNCryptedBox() || originName.endsWith(".zip")) && !cloudFile.isDirectory()) {
                        newName = selectedValue + ".zip";
                    }
                } else {
                    newName = FileUtil.renameWithTrackindID(cloudFile.getName(), newName);
                }

                // The comparison runs after the name is rebuilt, so re-entering the same base name
                // counts as unchanged.
                if (newName.equals(cloudFile.getName())) {
                    Toast.makeText(MainActivity.this, "Enter a different name", Toast.LENGTH_SHORT).show();
                } else {
                    final CloudProvider fileProvider = CloudProviderFactory.getCloudProvider(cloudFile);
                    // The name conflict is checked under the same parent before any provider call.
                    boolean conflict = isConflict(CloudFileService.from(MainActivity.this), cloudFile.getParentId(), newName, newName, fileProvider, cloudFile.isNCryptedBox(), false);
                    if (!conflict) {
                        showProgressBar();
                        final String finalNewName = newName;
                        // The provider rename can throw ConnectionException, so it runs off the
                        // main thread. All UI work is posted back to the main looper.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    CloudFile renamedFile = fileProvider.rename(cloudFile, finalNewName);
                                    CloudFileService.from(MainActivity.this).addToRecent(renamedFile);
                                    if (renamedFile != null) {
                                        // The local cache is updated before the list refresh so
                                        // the refresh reads the renamed entry.
                                        updateSystem_ExistingFileIsChanged(cloudFile, renamedFile, true);
                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgressBar();
                                                // The online screen reloads from the provider. Other
                                                // screens reload the offline list and restore the
                                                // Recent or Favourite title.
                                                if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Online) {
                                                    onRefresh();
                                                } else {
                                                    showOfflineFiles();
                                                    if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Recent) {
                                                        setTitle(2131362168);
                                                    } else if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Favourite) {
                                                        setTitle(2131362166);
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgressBar();
                                            }
                                        });
                                    }

                                } catch (CloudStorageException e) {
                                    e.printStackTrace();
                                } catch (ConnectionException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        if (cloudFile.isDirectory()) {
                            Toast.makeText(MainActivity.this, "A folder with that name already exists", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MainActivity.this, "A file with that name already exists", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onCancel(String selectedValue) {
            }
        });
        if (cloudFile.isDirectory()) {
            dlg.yesButtonName = "Rename folder";
        } else {
            dlg.yesButtonName = "Rename file";
        }
        dlg.noButtonName = "Cancel";
        dlg.show(this);
    }

    /**
     * If the file ID is unchanged, the row is updated in place. If the provider issued a new ID,
     * the old row is deleted and its local state is carried to the new file. That state covers the
     * offline copy, local revision, parent, properties when updatePolicy is set, and favourite
     * status.
     */
    private void updateSystem_ExistingFileIsChanged(CloudFile cloudOldFile, CloudFile cloudNewFile, boolean updatePolicy) {
        CloudFileService fileService = CloudFileService.from(this);
        if (cloudOldFile.getFileId().equals(cloudNewFile.getFileId())) {
            fileService.updateByID(cloudNewFile);
        } else {
            fileService.deleteByID(cloudOldFile);
            if (CommonUtil.isOffline(cloudOldFile.offlineFilePath)) {
                try {
                    File rfile = FileUtil.getOfflineFile(this, cloudNewFile);

                    File cFile = new File(cloudOldFile.offlineFilePath);
                    // The old offline copy is deleted only after the copy to the new file's
                    // offline path succeeds.
                    FileUtil.copyFile(cFile, rfile);
                    FileUtil.delete(cFile);
                    cloudNewFile.offlineFilePath = rfile.getAbsolutePath();
                    cloudNewFile.setLocalRevision(cloudOldFile.getLocalRevision());
                    cloudNewFile.setParentId(cloudOldFile.getParentId());

                    if (updatePolicy) {
                        cloudNewFile.setProperties(cloudOldFile.getProperties());
                    }
                    // A non-empty policy on the new file marks it as an NCrypted box.
                    if (!CommonUtil.isEmpty(cloudNewFile.getProperties().getPolicy())) {
                        cloudNewFile.setNCryptedBox(true);
                    }

                    fileService.removeFromOfflines(cloudOldFile);
                    fileService.addToOfflines(cloudNewFile);
                    fileService.save(cloudNewFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                cloudNewFile.setParentId(cloudOldFile.getParentId());
                if (updatePolicy) {
                    cloudNewFile.setProperties(cloudOldFile.getProperties());
                }
                if (!CommonUtil.isEmpty(cloudNewFile.getProperties().getPolicy())) {
                    cloudNewFile.setNCryptedBox(true);
                }
                fileService.save(cloudNewFile);
            }
            // isFavouriteFile holds a file ID. It is re-pointed to the new ID and saved before the
            // favourite entry is added again.
            if (CommonUtil.isFavourite(cloudOldFile.isFavouriteFile)) {
                fileService.deleteFromFavourite(cloudOldFile);
                cloudNewFile.isFavouriteFile = cloudNewFile.getFileId();
                fileService.save(cloudNewFile);
                fileService.addToFavourite(cloudNewFile);
            }
        }
    }

    /**
     * Toggles the favourite state, then restarts loader 1 so the list shows the change.
     */
    private void onFavouritesAction(CloudFile cloudFile) {
        if (!CommonUtil.isFavourite(cloudFile.isFavouriteFile)) {
            CloudFileService.from(this).addToFavourite(cloudFile);
            Toast.makeText(this, "Item " + FileUtil.modifyFileName(cloudFile) + " is added in the Favorites list", Toast.LENGTH_LONG).show();
        } else {
            CloudFileService.from(this).deleteFromFavourite(cloudFile);
            Toast.makeText(this, "Item " + FileUtil.modifyFileName(cloudFile) + " is removed from the Favorites list", Toast.LENGTH_LONG).show();
        }
        startLoader(1, null);
    }

    /**
     * Does nothing for a null file. For an offline file, the prompt offers removal; otherwise it
     * offers making the file offline. Opening in the secure view is tried first, and when that
     * returns true no prompt is shown.
     */
    public void onOffline(final CloudFile cloudFile, final String comment) {
        L.d("___OFFLINE_FILES___", "MainAcvitity.onOffline: " + cloudFile);
        if (cloudFile != null) {
            super.dialogDismissContactingServer();
            String msg;
            FileMonitorObj monitoringFile = null;
            if (CommonUtil.isOffline(cloudFile.offlineFilePath)) {
                boolean pending = false;
                // Only the first monitor entry whose path equals this file's offline path is used,
                // and it is kept only when pending. An IOException on one entry skips it and the
                // loop goes on.
                for (FileMonitorObj obj : monitoringFiles) {
                    try {
                        if (obj.filePath.equals(FileUtil.getOfflineFile(this, cloudFile).getPath())) {
                            pending = obj.pending;
                            if (pending) {
                                monitoringFile = obj;
                            }
                            break;
                        }
                    } catch (IOException e) {
                        L.e(TAG, e);
                    }
                }
                // The "up to date" message needs both the latest local revision and no pending
                // monitored upload.
                if (cloudFile.isLocalRevisionLatest() && !pending) {
                    msg = getString(2131362222, cloudFile.getFriendlyName());
                } else {
                    msg = getString(2131362221);
                }
            } else {
                if (cloudFile.openFileInSecureView(comment, this)) {
                    showMessage(getString(2131362063), getString(2131362234));
                    return;
                } else {
                    msg = getString(2131362136, cloudFile.getFriendlyName());
                }
            }
            PromptDialogFragment dlg = PromptDialogFragment.newInstance(getString(2131362188), msg);
            final FileMonitorObj finalMonitoringFile = monitoringFile;
            dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
                @Override
                public void onOkay(String selectedValue) {
                    if (!CommonUtil.isOffline(cloudFile.offlineFilePath)) {
                        addTOfflines(cloudFile, comment, false);
                    } else {
                        // A pending monitored upload is cancelled through MonitorFileService
                        // before the file leaves the offline list.
                        if (finalMonitoringFile != null) {
                            Intent monitorIntent = new Intent(MainActivity.this, MonitorFileService.class);
                            monitorIntent.putExtra(MonitorFileService.MFS_ACTION, MonitorFileService.MFS_ACTION_DELETE);
                            monitorIntent.putExtra(MonitorFileService.MFS_PARAM_PATH, finalMonitoringFile.filePath);
                            startServiceHandler(monitorIntent);
                        }
                        removeFromOfflines(cloudFile);
                    }
                }

                @Override
                public void onCancel(String selectedValue) {
                }
            });
            dlg.show(this);
        }
    }

    /**
     * A PRIVATE_SHARED file whose comment does not belong to this user needs its key fetched
     * first. The request carries the action name and arguments so the offline step can continue
     * when the key arrives. Owners and other security levels go straight to onGetCommentFavorites.
     */
    private void addTOfflines(CloudFile cloudFile, String comment, boolean openAfter) {
        if (!CloudFile.isUserFileOwner(this, comment) && cloudFile.getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE_SHARED) {
            List<NccKey> recoveryKeys = new ArrayList<>(3);
            String targetID = FolderPolicy.getTargetKeyID(comment, recoveryKeys);
            Request getKeyRequest = CloudProviderRequestFactory.getKey(targetID, cloudFile.getFileId(), false);
            getKeyRequest.put("param action", "action_make_offline");
            getKeyRequest.put("param policy", comment);
            getKeyRequest.put("param file", cloudFile);
            getKeyRequest.put("param file open after", openAfter);
            executeWithProgress(getKeyRequest);
        } else {
            onGetCommentFavorites(comment, cloudFile, openAfter);
        }
    }
}
