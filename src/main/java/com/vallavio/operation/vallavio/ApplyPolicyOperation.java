/*
 * Re-applies a folder policy to every entry of a pending folder operation stored under a path:
 * each file is downloaded, decrypted, re-encrypted with the target policy when that policy differs
 * from the file's own, and uploaded again. Folders only get their stored policy metadata updated.
 * execute drives the loop and reports progress through the request's Messenger. downloadFile,
 * decryptFile, encryptFile and the two uploadNewFile methods each wrap another operation and pass
 * results on as local paths or CloudFile objects. Shared state is mMessenger, which execute sets
 * before any progress or transfer call, and the inherited mCancel flag, which is checked between
 * steps.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.NccApplication;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.app.di.GlobalComponent;
import com.vallavio.audit.ApplyPolicyAction;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoFolderOperation;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationPolicyEngine;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.CloudFolderOperation;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FileModel;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.operation.cloudprovider.BaseFileOperation;
import com.vallavio.operation.cloudprovider.DeleteFileOperation;
import com.vallavio.operation.cloudprovider.DownloadFileOperation;
import com.vallavio.operation.cloudprovider.UploadOperation;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * Apply policy to folder
 */
public class ApplyPolicyOperation extends BaseFileOperation {

    /**
     * Taken from the request in execute before the first transfer or progress call; downloadFile,
     * both uploadNewFile methods and updateProgress all pass it on.
     */
    Messenger mMessenger;
    /**
     * Stays null until checkOffline injects this instance through the application graph.
     */
    @Inject
    OrganizationPolicyEngine organizationPolicyEngine;

    /**
     * Returns null when no pending operation is stored for the path. Otherwise it returns counts
     * of failures and successes, plus the names of files skipped because of a name clash.
     */
    @Override
    public Bundle execute(Context context, Request request)
            throws ConnectionException, DataException, CustomRequestException {
        String path = request.getString("ApplyPolicyOperation/param path");

        // Rename takes precedence: the replace flag is only read when rename is off, so both can
        // never be true.
        boolean renameConflict = request.getBoolean("ApplyPolicyOperation/rename conflicts");
        boolean replaceConflict = false;
        if (!renameConflict) {
            replaceConflict = request.getBoolean("ApplyPolicyOperation/replace conflicts");
        }

        Bundle result = null;
        // The stored operation holds the entries still to process, the old and target policies as
        // XML, the provider account and the identity.
        CloudFolderOperation op = DaoFolderOperation.getInstance().getOperationByPath(context, path);
        if (op != null) {

            CloudFileService cloudFileService = CloudFileService.from(context);

            CloudProvider provider = CloudProviderFactory.getCloudProvider(op.cloudProviderType,
                    op.cloudProviderAccountId);

            Parcelable prcl = request.getParcelable("ApplyPolicyOperation/param policy");
            FolderPolicy policyTo = (FolderPolicy) prcl;
            // The previous policy comes from the stored XML, while the target policy comes from
            // the request parcel.
            FolderPolicy policyFrom = FolderPolicy.fromXML(op.policyFrom);

            CloudFile folder = cloudFileService.findFileByFileId(op.folderPath, provider);

            // The audit action starts before any file is touched and is always ended and saved in
            // the finally block, even on cancel or error.
            ApplyPolicyAction action = getAction(folder, policyTo, op.identityID, context);

            prcl = request.getParcelable("ApplyPolicyOperation/param messenger");
            mMessenger = (Messenger) prcl;

            // The cache directory is cleared before the loop and again in finally, so downloads
            // from an earlier run cannot be mistaken for this one's.
            File localCacheDir = context.getExternalCacheDir();

            int failed = 0;
            int successes = 0;
            ArrayList<String> conflicts = new ArrayList<>();
            try {
                // Registering the receiver lets a cancel broadcast set mCancel while the loop is
                // running.
                super.registerCancelReceiver(context);

                FileUtil.clearDir(localCacheDir);
                int num = 0;
                for (FileModel file : op.content) {
                    // Code 100 marks the start of a file; arg1 is the number of entries finished
                    // so far.
                    updateProgress(100, num);
                    String fileId = file.path;
                    CloudFile cloudFromFile = cloudFileService.findFileByFileId(fileId, provider);
                    try {
                        // Directories are not transferred; only their local record is re-tagged
                        // with the target policy.
                        if (file.isDir()) {
                            if (file.isEncrypted() || file.isShared()) {
                                BaseOperation.removeSysNCryptedFiles(context, fileId);
                            }
                            // Folders missing from the local database are fetched from the
                            // provider and linked to the local row of their parent, so that parent
                            // must already be stored locally.
                            if (cloudFromFile == null) {
                                cloudFromFile = provider.getFile(fileId);
                                CloudFile parent = cloudFileService.findParentByFileId(fileId, provider);
                                if (parent == null) {
                                    parent = provider.getParentCloudFile(fileId);
                                }
                                CloudFile cf = cloudFileService.findFileByFileId(parent.getFileId(), provider);
                                cloudFromFile.setParentId(cf.getId());
                                cloudFromFile.setDirectory(true);
                            }
                            cloudFromFile.parsePolicy(context, op.policyTo);
                            cloudFileService.save(cloudFromFile);
                            checkCancel();
                        } else {
                            String cloudFileNewParentId;
                            boolean needDeleteMetaData = false;
                            // A file unknown locally is fetched from the provider, and its parent
                            // is resolved on the provider too. needDeleteMetaData marks that the
                            // download may create the local row that should be used afterwards.
                            if (cloudFromFile == null) {
                                needDeleteMetaData = true;
                                cloudFromFile = provider.getFile(fileId);
                                CloudFile cloudFromParentFile = provider.getParentCloudFile(fileId);
                                cloudFileNewParentId = cloudFromParentFile.getFileId();
                                CloudFile localParent = cloudFileService.findFileByFileId(cloudFileNewParentId, provider);
                                cloudFromFile.setParentId(localParent.getId());
                            } else {
                                cloudFileNewParentId = cloudFileService.findParentByFileId(cloudFromFile.getFileId(), provider).getFileId();
                            }

                            // The file is downloaded into the cache in DECRYPT mode. The bundle
                            // carries the raw local path, the encryption comment if there is one,
                            // and the CloudFile.
                            Bundle downloadRes = downloadFile(context, localCacheDir, cloudFromFile);
                            String localRawFile = downloadRes.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.PARAM_MESSENGER");
                            String localRawComment = downloadRes.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_COMMENT");
                            // After downloading a previously unknown file, a row now found by
                            // fileId is preferred over the provider object, so that later updates
                            // reuse that row's id.
                            if (needDeleteMetaData) {
                                CloudFile cloudFileFromDb = cloudFileService.findFileByFileId(fileId);
                                if (cloudFileFromDb != null) {
                                    cloudFromFile = cloudFileFromDb;
                                } else {
                                    cloudFromFile = (CloudFile) downloadRes.getParcelable("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_CLOUD_FILE");
                                }
                            }

                            FolderPolicy oldFilePolicy = null;
                            // A null comment means the downloaded file carries no policy, and
                            // oldFilePolicy stays null.
                            if (localRawComment != null) {
                                oldFilePolicy = FolderPolicy.fromComment(localRawComment, context);
                            }
                            // The file is skipped only when both policies exist and their
                            // comparison XML is equal. For example, a file already encrypted for
                            // the target policy is neither uploaded nor audited, but it still
                            // counts as a success. If either policy is null, the file is always
                            // reprocessed.
                            if (policyTo != null && oldFilePolicy != null && !policyTo
                                            .toXmlForComparison().equals(oldFilePolicy.toXmlForComparison())
                                    || policyTo == null || oldFilePolicy == null) {

                                // Progress codes run 102 (decrypting), 103 (encrypting), 104
                                // (uploading) and 105 (file done).
                                updateProgress(102, num);

                                String localFile = decryptFile(context, localCacheDir, localRawFile, localRawComment,
                                        cloudFromFile);

                                File decrypted = new File(localFile);
                                // Decryption may name the output differently from the cloud name,
                                // so the output is renamed to the name FileUtil derives from the
                                // CloudFile.
                                String correctName = FileUtil.modifyFileName(cloudFromFile);
                                if (!decrypted.getName().equals(correctName)) {
                                    localFile = decrypted.getParent() + "/" + correctName;
                                    decrypted.renameTo(new File(localFile));
                                }

                                updateProgress(103, num);
                                checkCancel();
                                // With no target policy, the decrypted plain file is what gets
                                // uploaded.
                                if (policyTo != null) {
                                    localFile = encryptFile(context, policyTo, localFile);
                                }

                                updateProgress(104, num);

                                String cloudFileNewName = new File(localFile).getName();
                                // With a target policy, the new cloud name is the old name with
                                // ".zip" appended only if it is missing. For example, "a.txt"
                                // becomes "a.txt.zip", while "a.txt.zip" stays as it is.
                                if (policyTo != null) {
                                    cloudFileNewName = cloudFromFile.getName();
                                    if (!cloudFileNewName.endsWith(".zip")) {
                                        cloudFileNewName += ".zip";
                                    }
                                }
                                checkCancel();

                                // A name clash is only possible when the full extension changes,
                                // because otherwise the upload goes over the same name.
                                boolean encryptionChanged = !FileUtil.getFullExtension(cloudFileNewName).equals(
                                        FileUtil.getFullExtension(cloudFromFile.getName()));

                                boolean conflict = false;
                                if (encryptionChanged) {
                                    conflict = provider.isFileExists(
                                            cloudFromFile.getParent(NccApplication.getAppContext()).getFileId(),
                                            cloudFileNewName);
                                }
                                // Rename keeps incrementing the name until the parent folder has
                                // no file of that name. Replace uploads under the clashing name.
                                // With neither, the file's name is recorded and the throw sends it
                                // to the failure branch.
                                if (conflict) {
                                    if (renameConflict) {
                                        do {
                                            cloudFileNewName = FileUtil.incrementFileName(cloudFileNewName);
                                        } while (provider.isFileExists(cloudFromFile
                                                .getParent(NccApplication.getAppContext()).getFileId(),
                                                cloudFileNewName));
                                    } else if (!replaceConflict) {
                                        conflicts.add(cloudFromFile.getFriendlyName());
                                        throw new Exception("File name conflict");
                                    }
                                }
                                // The parent id is the cloud file id of the original file's
                                // parent, so the new file lands next to the old one.
                                CloudFile newFile = uploadNewFile(context, op, policyTo, cloudFromFile, localFile,
                                        cloudFileNewParentId, cloudFileNewName);
                                addFileToAuditing(context, action, policyFrom, newFile);
                            }
                            // This reports the count of finished entries, including earlier
                            // failures.
                            updateProgress(105, num + failed);
                        }
                    } catch (Exception e) {
                        L.e("ApplyPolicyOperation", e);
                        checkCancel();
                        failed++;
                        updateProgress(105, num + failed);
                        continue;
                    }
                    successes++;
                    num++;
                    // Each success removes its entry from the stored operation, so only failed
                    // entries would be left to redo. The finally block, however, deletes the whole
                    // operation.
                    DaoFolderOperation.getInstance().deleteContentPath(context, op.id, fileId);
                    // This catches a cancel that arrived after the last checkCancel inside the
                    // try.
                    if (mCancel.get()) {
                        throw new NccRequestException(1032);
                    }
                }
            } finally {
                super.unregisterCancelReceiver(context);
                FileUtil.clearDir(localCacheDir);
                // The pending operation is removed whether the loop finished, failed or was
                // cancelled.
                DaoFolderOperation.getInstance().deleteOperationsByPath(context, path);
                action.endAction(true);
                sendAction(action, context);
            }

            result = new Bundle();
            result.putInt("ApplyPolicyOperation/result failed", failed);
            // The conflicts list is only put into the bundle when at least one name clash was
            // skipped.
            if (conflicts.size() > 0) {
                result.putStringArrayList("ApplyPolicyOperation/result conflicts", conflicts);
            }
            result.putInt("ApplyPolicyOperation/result successes", successes);
        }
        return result;
    }

    /**
     * Runs DownloadFileOperation synchronously into localCacheDir in DECRYPT mode and returns its
     * raw result bundle.
     */
    public Bundle downloadFile(Context context, File localCacheDir, CloudFile cloudFromFile)
            throws ConnectionException, DataException, CustomRequestException {
        Bundle downloadRes;// need download file from cloud
        FileDownloadMode downloadMode = FileDownloadMode.DECRYPT;
        Request downloadRequest = CloudProviderRequestFactory.downloadFile(
                cloudFromFile, mMessenger, downloadMode);
        downloadRequest.put("DownloadFileOperation.PARAM_LOCAL_FOLDER", localCacheDir.getPath());
        DownloadFileOperation downloadFileOperation = new DownloadFileOperation();
        downloadRes = downloadFileOperation.execute(context, downloadRequest);
        return downloadRes;
    }

    /**
     * Replaces the cloud copy of cloudOldFile with localFile and carries the offline, favourite
     * and shortcut state over to the new file. The same-name case overwrites in place. A different
     * name uploads a new file and deletes the old one.
     */
    public CloudFile uploadNewFile(Context context, CloudFolderOperation op, FolderPolicy policyTo,
            CloudFile cloudOldFile, String localFile, String cloudFileParentId, String newFileName)
            throws ConnectionException, DataException, CustomRequestException {
        String oldFileId = cloudOldFile.getFileId();
        //this data is needed to automatically update the application shortcut
        String shortcutID = cloudOldFile.getAccountId() + "_" + cloudOldFile.getFileId();
        CloudFile newFile = null;
        // A case-insensitive match goes through the overwrite path. override is true only for an
        // exact match, for example "a.txt.zip" to "a.txt.zip", but not "A.txt.zip".
        if (cloudOldFile.getName().equalsIgnoreCase(newFileName)) {
            try {
                boolean override = cloudOldFile.getName().equals(newFileName); //override = true only if wasn't any encryption changing
                newFile = uploadNewFile(context, localFile, cloudFileParentId, newFileName, override);
            } catch (Exception e) {
                L.e("ApplyPolicyOperation", e);
                e.printStackTrace();
                // On cancel the error becomes 1032; any other upload failure is rethrown.
                if (mCancel.get()) {
                    throw new NccRequestException(1032);
                }
                throw e;
            }
            newFile.parsePolicy(context, op.policyTo);
            checkOffline(cloudOldFile, newFile, new File(localFile), policyTo, context);
            checkFavorite(cloudOldFile, newFile, context);
            // The new file takes over the old local row id and parent, so local references to that
            // row stay valid.
            updateDB(context, cloudOldFile.getId(), cloudOldFile.getParentId(), newFile);
        } else {
            try {
                // The new file is uploaded beside the old one without overwriting, then given the
                // old row id and parent before saving, so the same local record now describes the
                // new cloud file.
                newFile = uploadNewFile(context, localFile, cloudFileParentId, newFileName, false);
                newFile.parsePolicy(context, op.policyTo);
                newFile.setId(cloudOldFile.getId());
                checkOffline(cloudOldFile, newFile, new File(localFile), policyTo, context);
                checkFavorite(cloudOldFile, newFile, context);
                newFile.setParentId(cloudOldFile.getParentId());
                CloudFileService.from(context).save(newFile);
            } finally {
                // On cancel the freshly uploaded copy is deleted, leaving only the original in the
                // cloud.
                if (mCancel.get() && newFile != null) {
                    deleteFile(context, newFile.getFileId(), false, false);
                }
            }
            // The old cloud file is deleted only after a successful, uncancelled upload, so a
            // failure never leaves neither copy.
            if (!mCancel.get()) {
                deleteFile(context, oldFileId, false, false);
            }
        }
        // if api >= 25 - update the app shortcuts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

            ShortcutInfo dynamicShortcut = null;
            ShortcutInfo pinnedShortcut = null;
            // Dynamic and pinned shortcuts are searched separately because a file may have either
            // one or both.
            List<ShortcutInfo> shortcutInfos = shortcutManager.getDynamicShortcuts();
            for (ShortcutInfo si : shortcutInfos) {
                if (si.getId().equals(shortcutID)) {
                    dynamicShortcut = si;
                    break;
                }
            }
            List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();
            for (ShortcutInfo si : pinnedShortcuts) {
                if (si.getId().equals(shortcutID)) {
                    pinnedShortcut = si;
                    break;
                }
            }

            // if file is shortcut - we need change his
            String newShortcutID = newFile.getAccountId() + "_" + newFile.getFileId();
            // A dynamic shortcut is rebuilt under the new id, with its intent pointing at the new
            // fileId and an icon chosen from the label and mime type. The old one is then removed.
            if (dynamicShortcut != null) {
                Intent intent = dynamicShortcut.getIntent();
                intent.putExtra("param file", newFile.getFileId());

                int icon_resources = FileUtil
                        .getNewDrawableResourceIcon(dynamicShortcut.getShortLabel().toString(),
                                newFile.mimeType);
                Icon icon = Icon.createWithResource(context, icon_resources);
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, newShortcutID)
                        .setIcon(icon)
                        .setShortLabel(dynamicShortcut.getShortLabel().toString())
                        .setIntent(intent)
                        .build();
                shortcutManager.removeDynamicShortcuts(Arrays.asList(shortcutID));
                shortcutManager.addDynamicShortcuts(Arrays.asList(shortcutInfo));
            }
            // if pinned - mean to disable
            if (pinnedShortcut != null && dynamicShortcut == null) {
                Intent intent = pinnedShortcut.getIntent();
                intent.putExtra("param file", newFile.getFileId());

                int icon_resources = FileUtil.getNewDrawableResourceIcon(pinnedShortcut.getShortLabel().toString(),
                        newFile.mimeType);
                Icon icon = Icon.createWithResource(context, icon_resources);
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, newShortcutID)
                        .setIcon(icon)
                        .setShortLabel(pinnedShortcut.getShortLabel().toString())
                        .setIntent(intent)
                        .build();
                shortcutManager.removeDynamicShortcuts(Arrays.asList(shortcutID));
                shortcutManager.disableShortcuts(Arrays.asList(shortcutID));
                shortcutManager.addDynamicShortcuts(Arrays.asList(shortcutInfo));
                // Toasts need a Looper thread, so the message is posted to the main looper rather
                // than shown from the calling thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast
                                .makeText(context, "Shortcut is disabled. You need to manually remove the shortcut from the home screen", Toast.LENGTH_SHORT)
                                .show();
                    }
                });
                return newFile;
            }
            // Reached when the file had both kinds of shortcut: the dynamic one was already
            // re-keyed above, and the pinned old id is now disabled.
            if (pinnedShortcut != null) {
                shortcutManager.disableShortcuts(Arrays.asList(shortcutID));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast
                                .makeText(context, "Shortcut is disabled. You need to manually remove the shortcut from the home screen", Toast.LENGTH_SHORT)
                                .show();
                    }
                });
                return newFile;
            }
        }
        return newFile;
    }



    /**
     * Code 1032 is the cancellation error. Execute depends on it propagating out of its per-file
     * catch.
     */
    private void checkCancel() throws NccRequestException {
        if (mCancel.get()) {
            throw new NccRequestException(1032);
        }
    }

    /**
     * Saving the audit action is done synchronously, and any failure is only logged, so the
     * finally block in execute never throws from here.
     */
    private void sendAction(UserAction action, Context context) {
        Request r = CloudProviderRequestFactory.sendAction(action);
        try {
            new SaveActionOperation().execute(context, r);
        } catch (Exception e) {
            L.e("ApplyPolicyOperation", e);
        }
    }

    /**
     * The file is attributed to the identity of its previous policy, or to the personal identity
     * when there was no policy or it had no identity.
     */
    private void addFileToAuditing(Context context, ApplyPolicyAction action, FolderPolicy policyFrom,
            CloudFile newFile) {
        Identity identityFrom = null;
        if (policyFrom != null) {
            identityFrom = policyFrom.identity;
        }
        if (identityFrom == null) {
            identityFrom = IdentityService.from(context).getPersonalIdentity();
        }
        action.addItemFile(newFile, policyFrom, identityFrom);
    }

    /**
     * The identity is looked up from the operation's stored identity id, and the action is started
     * at once, before any file is processed.
     */
    private ApplyPolicyAction getAction(CloudFile folder, FolderPolicy policyTo, String identityId,
            Context context) {
        ApplyPolicyAction action = new ApplyPolicyAction(context);
        Identity identity = IdentityService.from(context).getIdentityByID(identityId);
        action.startAction(folder, policyTo, identity, null);
        return action;
    }

    /**
     * Auditing is switched off for this delete because the whole change is audited through
     * ApplyPolicyAction instead.
     */
    private void deleteFile(Context context, String fileId, boolean onlyFromCloud, boolean isFolder)
            throws ConnectionException, DataException, CustomRequestException {
        Request deleteRequest = CloudProviderRequestFactory.delete(fileId, isFolder, null);
        deleteRequest.put("DeleteFileOperation.no auditing", true);
        deleteRequest.put("DeleteFileOperation.only cloud", onlyFromCloud);
        new DeleteFileOperation().execute(context, deleteRequest);
    }

    /**
     * Fetches the target key and active recovery keys for the policy, encrypts with them, deletes
     * the plain input file and returns the encrypted output path.
     */
    private String encryptFile(Context context, FolderPolicy policyTo, String localFile)
            throws ConnectionException, DataException, CustomRequestException {
        Bundle encrResBundle;
        {

            Request getKeysRequest = CloudProviderRequestFactory.getKeysFromPolicy(policyTo);
            Bundle resBundle = new KeysFromPolicyOperation().execute(context, getKeysRequest);
            NccKey key = resBundle.getParcelable("target key");


            ArrayList<NccKey> recoveryKeys = resBundle
                    .getParcelableArrayList("active recovery keys");
            Request encryptRequest = CloudProviderRequestFactory
                    .getEncrypt(localFile, policyTo, key, recoveryKeys);

            EncryptOperation encryptOperation = new EncryptOperation();
            encrResBundle = encryptOperation.execute(context, encryptRequest);
            new File(localFile).delete();
        }
        return encrResBundle.getString("resultPath");
    }

    /**
     * Decrypts only when the download returned a non-empty comment; otherwise the raw file is
     * already plain and is returned unchanged. A null decrypt result also falls back to the raw
     * path.
     */
    private String decryptFile(Context context, File localCacheDir, String localRawFile,
            String localRawComment, CloudFile cloudFromFile)
            throws ConnectionException, DataException, NccRequestException {
        if (!CommonUtil.isEmpty(localRawComment)) {
            Request dr = CloudProviderRequestFactory.decrypt(localRawFile, cloudFromFile);
            dr.put("cache folder", localCacheDir.getPath());
            dr.put("no auditing", true);
            DecryptOperation decryptOperation = new DecryptOperation();
            Bundle decrResBundle = decryptOperation.execute(context, dr);
            String localFile = decrResBundle.getString("local path to decrypt file");
            if (localFile != null) {
                // the decrypted copy may be written under the raw file's own path ("a.txt.zip" is downloaded as "a.txt")
                if (!localFile.equals(localRawFile)) new File(localRawFile).delete();
                return localFile;
            }
        }
        return localRawFile;
    }

    /**
     * Uploads to the active cloud provider's account, which may differ from the provider of the
     * operation passed in execute. The parent argument is a cloud file id. The uploaded CloudFile
     * is read from the result bundle.
     */
    private CloudFile uploadNewFile(Context context, String localFile, String cloudFileNewParentPath,
            String cloudFileNewName, boolean override)
            throws ConnectionException, DataException, CustomRequestException {
        CloudFile newFile;
        {
            String providerType = CloudProviderFactory.getActiveCloudProvider().getCloudProviderType().name();
            String accountId = CloudProviderFactory.getActiveCloudProvider().getAccountId();
            Request uploadRequest = CloudProviderRequestFactory.uploadFile(localFile,
                    providerType, accountId, cloudFileNewParentPath, cloudFileNewName, mMessenger);
            // When true, the upload replaces an existing file of the same name in the parent
            // folder.
            uploadRequest.put("overwrite", override);
            UploadOperation uploadOperation = new UploadOperation();
            Bundle uploadRes = uploadOperation.execute(context, uploadRequest);
            newFile = uploadRes.getParcelable("uploaded file");
        }
        return newFile;
    }

    /**
     * Sends one progress message through the Messenger set in execute, with what as the stage code
     * and arg1 as the file count. A dead receiver is logged and does not stop the operation.
     */
    public void updateProgress(int what, int fileNumber) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = fileNumber;

        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            L.e("ApplyPolicyOperation", e);
        }
    }

    @Override
    public void onCancelOperation() {
        L.d("ApplyPolicyOperation", "CANCELL");
    }

    /**
     * The row is updated when the old id is positive; an old id of 0 or below means no stored row,
     * so the file is inserted as new.
     */
    private void updateDB(Context context, long oldID, long parentID, CloudFile cloudNewFile) {
        cloudNewFile.setId(oldID);
        cloudNewFile.setParentId(parentID);
        CloudFileService fileDaoService = CloudFileService.from(context);
        if (cloudNewFile.getId() > 0) {
            fileDaoService.updateByID(cloudNewFile);
        } else {
            fileDaoService.insertNew(cloudNewFile);
        }
    }

    //синхронизация между offline файлами и файлам в кэше
    public void checkOffline(CloudFile cloudOldFile, CloudFile cloudNewFile, File existsFile,
            FolderPolicy policyTo, Context context) {

        // Only files that were stored for offline use get their offline copy moved; other files
        // are left alone.
        if (CommonUtil.isOffline(cloudOldFile.offlineFilePath)) {

            if (policyTo != null) {
                if (policyTo.identity != null) {
                    IdentityService identityService = IdentityService.from(context);
                    Identity identity = identityService.getIdentityByID(policyTo.identity
                            .getIdentityId());
                    if (identity != null) {
                        String organizationIdentityId = identity
                                .getOrganizationIdentityId();
                        if (organizationIdentityId != null) {
                            // Injecting here fills organizationPolicyEngine on first need, for
                            // files whose target policy identity belongs to an organization.
                            GlobalComponent injector = ApplicationGraphHolder.getInstance(context)
                                    .getApplicationGraph();
                            injector.inject(this);
                            boolean webkitPolicyEnabled = organizationPolicyEngine
                                    .isWebKitPolicyEnabled(
                                            organizationIdentityId);
                        }
                    }
                }
            }

            // The local revision is set to the new hash so the offline copy counts as current for
            // the new file.
            cloudNewFile.setLocalRevision(cloudNewFile.getHash());
            File rfile = null;
            try {
                rfile = FileUtil.getOfflineFile(context, cloudNewFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            File cFile = new File(cloudOldFile.offlineFilePath);
            // The local file just uploaded becomes the new offline copy, and the old offline file
            // is deleted.
            FileUtil.copyFile(existsFile, rfile);
            FileUtil.delete(cFile);
            cloudNewFile.offlineFilePath = rfile.getAbsolutePath();

            CloudFileService fileService = CloudFileService.from(context);
            // The offline list entry is moved from the old record to the new one.
            fileService.removeFromOfflines(cloudOldFile);
            fileService.addToOfflines(cloudNewFile);
        }
    }

    /**
     * For a favourite file, the favourite entry is moved to the new record, and the new fileId is
     * stored as its marker.
     */
    private void checkFavorite(CloudFile cloudOldFile, CloudFile cloudNewFile, Context context) {
        if (CommonUtil.isFavourite(cloudOldFile.isFavouriteFile)) {
            CloudFileService fileService = CloudFileService.from(context);
            fileService.deleteFromFavourite(cloudOldFile);
            cloudNewFile.isFavouriteFile = cloudNewFile.getFileId();
            fileService.addToFavourite(cloudNewFile);
        }
    }
}
