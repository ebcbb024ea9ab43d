/*
 * Copies one cloud file into a target folder: it downloads the file (or reuses a local copy),
 * decrypts it, re-encrypts it under the target folder's policy when one is given, and uploads it
 * to the target provider. execute drives the whole sequence, and the private helpers each handle
 * one step: policy preparation, key checks, auditing, conflict deletion and upload bookkeeping.
 * Input comes from the Request through loadFromRequest into instance fields that every later step
 * reads, so loadFromRequest must run first. Progress goes to the caller's Messenger. Cancellation
 * is checked between the steps. A CopyAction is started after decryption and sent once the upload
 * finishes.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.app.di.GlobalComponent;
import com.vallavio.audit.CopyAction;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoFolderOperation;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.CloudFolderOperation;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.cloudprovider.BaseFileOperation;
import com.vallavio.operation.cloudprovider.DeleteFileOperation;
import com.vallavio.operation.cloudprovider.DownloadFileOperation;
import com.vallavio.operation.cloudprovider.UploadOperation;
import com.vallavio.privacypolicy.OwnershipEngine;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;

public class DownEncryptUploadOperation extends BaseFileOperation {

    private static final String TAG = "DownEncryptUpload";
    /**
     * Cache subdirectory that receives downloaded copies; execute creates it when absent before
     * any download.
     */
    private static final String PARAM_FILE_COPY = FileUtil.getCacheDirectoryPath() + "/copy";
    /**
     * input params
     */
    private CloudFile mFile;
    private CloudFile mFolder;
    private Messenger mMessenger;
    /**
     * Target folder policy; a non-null value is what makes execute re-encrypt the file and enforce
     * the policy on the parent folder.
     */
    private FolderPolicy mPolicy;
    /**
     * Policy the target folder had before this copy; prepareParentPolicy compares it with mPolicy
     * to decide whether the parent must be switched over.
     */
    private FolderPolicy originalTargetPolicy;
    private boolean mOverwrite;


    /**
     * Filled by the members injector when execute injects this instance through the application
     * graph.
     */
    @Inject
    OwnershipEngine ownershipEngine;

    @Override
    public void onCancelOperation() {

    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {

        // Injection runs before anything else so that injected members are set for the rest of the
        // operation.
        GlobalComponent originalComponent = ApplicationGraphHolder.getInstance(context).getApplicationGraph();
        originalComponent.inject(this);

        loadFromRequest(request);
        File copyPath = new File(PARAM_FILE_COPY);
        if (copyPath == null || !copyPath.exists()) {
            copyPath.mkdirs();
        }
        boolean fileIsDownloaded = false;
        CloudFile uploadedFile = null;
        final CloudProvider[] cp = new CloudProvider[1];
        try {
            cp[0] = CloudProviderFactory.getCloudProvider(mFolder);
            // When there is no target policy, the decrypted file is uploaded as is, and every
            // encryption-only branch below is skipped.
            final boolean encryptNeed = (mPolicy != null);
            if (encryptNeed){
                prepareParentPolicy(context, cp[0]);
            }

            // Registered inside the try so the finally block always unregisters it, even when an
            // earlier step throws.
            registerCancelReceiver(context);
            NccKey key = null;
            ArrayList<NccKey> rkeys = null;
            ArrayList<NccKey> activeRecoveryKeys = null;
            FolderPolicy policy = null;
            CopyAction moveAction = new CopyAction(context);
            String dscIdentityID = null;
            // Keys are fetched before any download, so a key failure stops the copy before any
            // data is transferred.
            if (encryptNeed) {
                // get keys for the target policy
                Request sreq = CloudProviderRequestFactory.getKeysFromPolicy(mPolicy);
                KeysFromPolicyOperation kop = new KeysFromPolicyOperation();
                Bundle keysBundle = kop.execute(context, sreq);
                key = keysBundle.getParcelable("target key");
                rkeys = keysBundle.getParcelableArrayList("backup keys");
                activeRecoveryKeys = keysBundle.getParcelableArrayList("active recovery keys");
                policy = keysBundle.getParcelable("parsed policy");
                // Identity whose key was chosen; it later selects the destination identity for the
                // audit record, and the personal identity is used when it is empty.
                dscIdentityID = keysBundle.getString("identity used");
                checkCancel(context);
            }

            // download file
            updateProgress(2);

            String fileDownloadedPath;
            String commentFromFile = null;
            // The caller supplied a local file, so no download happens. Progress is faked in ten
            // steps of 500 ms each, sending the percentage as what=3. For example, 1000 bytes
            // gives fromSize values 0, 100, ..., 900, and so arg1 values 0, 10, ..., 90. A
            // zero-length file sends nothing.
            if (request.contains("param local path")) {
                fileDownloadedPath = request.getString("param local path");
                File file = new File(fileDownloadedPath);
                float fromSize = 0;
                float lengthAll = file.length();
                while (fromSize < lengthAll) {
                    Message message = Message.obtain();
                    message.what = 3;
                    message.arg1 = (int) (fromSize * 100 / lengthAll);
                    try {
                        mMessenger.send(message);
                    } catch (RemoteException e) {
                        L.e(TAG, e);
                    }
                    fromSize += lengthAll / 10;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else { // a non-empty local copy needs no download
                // A local copy with a non-zero length is reused, and the same ten-step fake
                // progress is driven by the cloud size from getSize; a size of 0 skips the loop.
                if (mFile.getPath() != null && new File(mFile.getPath()).length() != 0) {
                    fileDownloadedPath = mFile.getPath();
                    float fromSize = 0;
                    float lengthAll = mFile.getSize();
                    while (fromSize < lengthAll) {
                        Message message = Message.obtain();
                        message.what = 3;
                        message.arg1 = (int) (fromSize * 100 / lengthAll);
                        try {
                            mMessenger.send(message);
                        } catch (RemoteException e) {
                            L.e(TAG, e);
                        }
                        fromSize += lengthAll / 10;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Marks the file as a temporary download, so it is deleted after the upload.
                    fileIsDownloaded = true;
                    Request downloadReq = CloudProviderRequestFactory.downloadFile(mFile, mMessenger, mFolder);
                    downloadReq.put("DownloadFileOperation.PARAM_LOCAL_FOLDER", PARAM_FILE_COPY);
                    DownloadFileOperation downloadFileOperation = new DownloadFileOperation();
                    Bundle result = downloadFileOperation.execute(context, downloadReq);
                    // The string stored under this key in the download result is used as the local
                    // path of the downloaded file.
                    fileDownloadedPath = result.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.PARAM_MESSENGER");
                    // Only a real download yields a comment, so the policy-change check below runs
                    // only on this branch.
                    commentFromFile = result.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_COMMENT");
                }
            }

            // check if policy was changed
            if (!CommonUtil.isEmpty(commentFromFile)) {
                // Throws 1023 unless the file's embedded keys still belong to a known identity or
                // match one of the target's backup keys.
                assertChangePolicy(context, rkeys, commentFromFile);
            }
            checkCancel(context);


            // decrypt downloaded file
            Request decryptReq = CloudProviderRequestFactory.decrypt(fileDownloadedPath, mFile);
            // Auditing is turned off for the decrypt step because this operation records its own
            // CopyAction.
            decryptReq.put("no auditing", true);
            DecryptOperation decryptOperation = new DecryptOperation();
            Bundle decryptReply = decryptOperation.execute(context, decryptReq);
            String localDecryptFilePath = decryptReply.getString("local path to decrypt file");
            // delete encrypted file
            if (!localDecryptFilePath.equals(fileDownloadedPath)) {
                if (request.contains("param local path")) {
                    // the caller's local file is kept
                } else {
                    FileUtil.delete(new File(fileDownloadedPath));
                }
            }

            // start audit action
            startAuditing(context, moveAction, decryptReply);

            // encrypt file with new target policy
            String encryptPath = null;
            String comment = null;
            if (encryptNeed) {
                Request encReq = CloudProviderRequestFactory.getEncrypt(localDecryptFilePath, policy, key, activeRecoveryKeys);
                String fileName = null;
                if (request.contains("param file dest name")) {
                    fileName = request.getString("param file dest name");
                    // The requested destination name always ends in ".zip" when encrypting, so the
                    // encrypted output is named like the upload.
                    if (!fileName.endsWith(".zip")) fileName += ".zip";
                    encReq.put("file name", fileName);
                }
                EncryptOperation encryptOperation = new EncryptOperation();
                Bundle encryptResult = encryptOperation.execute(context, encReq);
                encryptPath = encryptResult.getString("resultPath");
                comment = encryptResult.getString("comment");
                checkCancel(context);
            } else {
                // Without a target policy, the decrypted plaintext itself is uploaded.
                encryptPath = localDecryptFilePath;
            }
            // Overall progress is sent as what=5, separate from the what=3 per-file messages
            // above.
            updateProgress(60);

            // upload encrypted file to cloud
            String parentFileId = mFolder.getFileId();
            new File(encryptPath);
            String fileName = null;
            // Destination name rules: an explicit name gains ".zip" when encrypting and loses a
            // trailing ".zip" when not, so "report" becomes "report.zip" and "report.zip" becomes
            // "report". Without an explicit name, an unencrypted copy uses the name from
            // getNameFromTracking, stripped of ".zip", and an encrypted copy uses the source name
            // with ".zip" added.
            if (request.contains("param file dest name")) {
                fileName = request.getString("param file dest name");
                if (encryptNeed) {
                    if (!fileName.endsWith(".zip")) fileName += ".zip";
                } else {
                    if (fileName.endsWith(".zip")) fileName = fileName.substring(0, fileName.length() - 4);
                }
            } else {
                if (!encryptNeed) {
                    fileName = NccClientAndroid.getNameFromTracking(mFile.getName());
                    if (fileName.endsWith(".zip"))
                        fileName = fileName.substring(0, fileName.length() - 4);
                } else {
                    fileName = mFile.getName();
                    if (!fileName.endsWith(".zip")) fileName = fileName + ".zip";
                }
            }
            // When overwriting, the same-named file in the target is deleted, and when encrypting
            // so is its plain-name twin. For "a.txt.zip" that means both "a.txt.zip" and "a.txt".
            // Errors from these deletes are ignored.
            if (mOverwrite) {
                deleteConflictFile(context, parentFileId, fileName, cp[0], false);
                if (encryptNeed && fileName.endsWith(".zip")) {
                    deleteConflictFile(context, parentFileId, fileName.substring(0, fileName.length() - 4), cp[0], false);
                }
            }


            Identity dstIdentity = null;
            if (CommonUtil.isEmpty(dscIdentityID)) {
                dstIdentity = IdentityService.from(context).getPersonalIdentity();
            } else {
                dstIdentity = IdentityService.from(context).getIdentityByID(dscIdentityID);
            }
            CloudFile dstFile = cp[0].getInstanceCloudFile(new File(fileName));
            dstFile.setParentId(mFolder.getId());
            moveAction.addDestinationItem(dstFile, policy, dstIdentity, comment);

            // A source marked "need upload", or one with an offline copy, gets that local copy
            // replaced by the new upload content. An IOException is only printed, and the upload
            // still goes ahead.
            if ("need upload".equals(mFile.getLocalRevision())) {
                try {
                    File oldFavorite = FileUtil.getOfflineFile(context, mFile);
                    FileUtils.copyFile(new File(encryptPath), oldFavorite);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (CommonUtil.isOffline(mFile.offlineFilePath)) {
                try {
                    File oldFavorite = new File(mFile.offlineFilePath);
                    FileUtils.copyFile(new File(encryptPath), oldFavorite);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            uploadedFile = uploadFile(context, cp[0].getCloudProviderType().name(), cp[0].getAccountId(), encryptPath, comment, parentFileId, fileName);
            // send copy action
            moveAction.endAction(true);
            sendAction(moveAction, context);

            // delete temp files
            if (fileIsDownloaded) {
                FileUtil.delete(new File(fileDownloadedPath));
            }
            // The encrypted output is a temporary file only when encryption ran; otherwise
            // encryptPath is the decrypted file.
            if (encryptNeed)
                FileUtil.delete(new File(encryptPath));

        } finally {
            unregisterCancelReceiver(context);
        }

        Bundle resultData = null;
        // uploadFile throws on a null result except for MYSHARES and SHAREDWITHME, so only those
        // providers can produce a null return here.
        if (uploadedFile != null) {
            resultData = new Bundle();
            resultData.putParcelable("uploaded file",
                    uploadedFile);
        }
        return resultData;
    }

    /**
     * Caller must ensure mPolicy is non-null. Nothing is done for the provider root. Otherwise the
     * policy is pushed to the parent when the folder had no policy, had a public one, or had one
     * owned by a different identity than mPolicy.
     */
    private void prepareParentPolicy(Context context, CloudProvider cloudProvider)
            throws ConnectionException, DataException, CustomRequestException {

        boolean enforcePolicy = !cloudProvider.getRootFileId().equals(mFolder.getFileId())
                && (originalTargetPolicy == null
                || originalTargetPolicy.isPublicPolicy()
                || !mPolicy.identity.getIdentityId().equals(originalTargetPolicy.identity.getIdentityId()));
        if (enforcePolicy) {
            enforcePolicyOnParent(context, originalTargetPolicy, mPolicy, mFolder);
        }
    }

    /**
     * Applies targetPolicy to the folder that owns the policy, falling back to targetFolder
     * itself. The operation is saved through DaoFolderOperation, and the saved id is passed to
     * FolderPolicyOperation. A policyFrom with a folderID takes the share path; otherwise the
     * change-policy path is used. The finally block removes the saved operations for that path
     * whether the policy call succeeds or throws.
     */
    private Bundle enforcePolicyOnParent(Context ctx, FolderPolicy policyFrom, FolderPolicy targetPolicy, CloudFile targetFolder) throws ConnectionException, DataException, CustomRequestException {
        CloudFile policyOwnerFolder = targetFolder.findPolicyOwnerFolder(ctx);
        if (policyOwnerFolder == null) {
            policyOwnerFolder = targetFolder;
        }

        CloudFolderOperation cfo = buildPolicyOverrideOperation(policyFrom, targetPolicy, policyOwnerFolder);

        boolean sharedFile = false;
        if (policyFrom != null && !TextUtils.isEmpty(policyFrom.folderID)) {
            sharedFile = true;
        }

        String id = DaoFolderOperation.getInstance().save(ctx, cfo);
        Request request;
        if (sharedFile) {
            request = CloudProviderRequestFactory.shareSecurityFolder(cfo.folderPath, id, new Handler(Looper.getMainLooper()));
        } else {
            request = CloudProviderRequestFactory.changeFolderPolicy(cfo.folderPath, id, true, new Handler(Looper.getMainLooper()));
        }
        FolderPolicyOperation fpo = new FolderPolicyOperation();
        try{
            return fpo.execute(ctx, request);
        }finally {
            DaoFolderOperation daoFolderOperation = DaoFolderOperation.getInstance();
            daoFolderOperation.deleteOperationsByPath(ctx, cfo.folderPath);
        }
    }

    /**
     * The record carries an empty content list and the target identity. policyFrom XML is set only
     * when a previous policy exists, and policyTo is always set.
     */
    private CloudFolderOperation buildPolicyOverrideOperation(FolderPolicy policyFrom, FolderPolicy targetPolicy, CloudFile policyOwnerFolder) {
        CloudFolderOperation cfo = new CloudFolderOperation();
        cfo.folderPath = policyOwnerFolder.getFileId();
        CloudProvider cp = CloudProviderFactory.getCloudProvider(policyOwnerFolder);
        cfo.cloudProviderType = cp.getCloudProviderType().name();
        cfo.cloudProviderAccountId = cp.getAccountId();
        cfo.content = new ArrayList<>(0);
        cfo.identityID = targetPolicy.identity.getIdentityId();

        if (policyFrom != null) {
            cfo.policyFrom = policyFrom.toXml();
        }

        cfo.policyTo = targetPolicy.toXml();
        return cfo;
    }

    /**
     * Uploads the file and, for ordinary providers, throws 1100 when no file comes back. When the
     * parent is found locally, the new file gets the parent's id and security level, its parsed
     * policy, a provider path built as the parent path plus "/" plus the name, a Normal sync
     * state, and, for "need upload" sources, its hash as the local revision; then it is saved. If
     * the parent is not found, the file is returned unsaved.
     */
    private CloudFile uploadFile(Context context, String providerType, String providerAccountId,
                                 String encryptPath, String comment, String parentFileId,
                                 String fileName) throws ConnectionException, DataException, CustomRequestException {

        Request uploadReq = CloudProviderRequestFactory.uploadFile(encryptPath, providerType,
                providerAccountId, parentFileId, fileName, mMessenger);
        UploadOperation uploadOperation = new UploadOperation();
        Bundle uploadResult = uploadOperation.execute(context, uploadReq);

        CloudFile uploadedCloudFile = uploadResult.getParcelable(
                "uploaded file");

        if (!providerType.equals(CloudProviderType.MYSHARES.name()) &&
                !providerType.equals(CloudProviderType.SHAREDWITHME.name())) {
            if (uploadedCloudFile == null) {
                throw new NccRequestException(1100);
            }
            CloudFileService cloudFileService = CloudFileService.from(context);
            CloudFile parent = cloudFileService.findFileByFileId(parentFileId, CloudProviderFactory.getCloudProvider(uploadedCloudFile));
            if (parent != null) {
                uploadedCloudFile.setParentId(parent.getId());
                uploadedCloudFile.parsePolicy(context, comment);
                uploadedCloudFile.getProperties().setSecurityLevel(parent.getProperties().getSecurityLevel());
                if ("need upload".equals(mFile.getLocalRevision())) {
                    uploadedCloudFile.setLocalRevision(uploadedCloudFile.getHash());
                }
                uploadedCloudFile.providerPath = parent.providerPath + "/" + uploadedCloudFile.getName();
                uploadedCloudFile.isFolderOffline = false;
                uploadedCloudFile.fileSyncStatus = MainActivity.SyncState.Normal;
                cloudFileService.saveAllProperties(uploadedCloudFile);
            }
        }
        return uploadedCloudFile;
    }

    /**
     * Parses the target key IDs out of the file's comment. Returns as soon as one key maps to an
     * identity with an account name. Otherwise at least one backup key must share an ID with them,
     * or 1023 is thrown. With no parsed keys, or with null backupsKeys and no identity match, it
     * always throws.
     */
    private void assertChangePolicy(Context context, ArrayList<NccKey> backupsKeys, String commentFromFile) throws NccRequestException {
        IdentityService identityService = IdentityService.from(context);
        ArrayList<String> keyIDList = new ArrayList<String>();

        List<NccKey> recoveryKeys = new ArrayList<NccKey>(3);
        FolderPolicy.getTargetKeyID(commentFromFile, recoveryKeys);
        for (NccKey key : recoveryKeys) {
            Identity identity = identityService.getIdentityByRecoveryKey(key.ID);
            keyIDList.add(key.ID);
            if (identity != null && !CommonUtil.isEmpty(identity.getAccountName())) {
                return;
            }
        }

        boolean keysExist = false;
        if (backupsKeys != null) {
            for (NccKey nccKey : backupsKeys) {
                if (keyIDList.indexOf(nccKey.ID) > -1) {
                    keysExist = true;
                    break;
                }
            }
        }

        if (!keysExist)
            throw new NccRequestException(1023);
    }

    /**
     * The source policy is resolved from the file's parents, and the destination identity falls
     * back to the personal identity when decrypt reports none.
     */
    private void startAuditing(Context context, CopyAction moveAction, Bundle decryptReply) {
        String policyXML = mFile.getPolicyFromParents(context);
        FolderPolicy parsedPolicy = FolderPolicy.fromXML(policyXML);
        String dscIdentityID = decryptReply.getString("identity");
        Identity dstIdentity = null;
        if (CommonUtil.isEmpty(dscIdentityID)) {
            dstIdentity = IdentityService.from(context).getPersonalIdentity();
        } else {
            dstIdentity = IdentityService.from(context).getIdentityByID(dscIdentityID);
        }
        String dscComment = decryptReply.getString("param comment");
        moveAction.startAction(mFile, parsedPolicy, dstIdentity, dscComment);
    }

    /**
     * Unregisters the receiver before throwing 1015 so a cancelled copy leaves nothing registered.
     */
    private void checkCancel(Context context) throws NccRequestException {
        if (mCancel.get()) {
            unregisterCancelReceiver(context);
            throw new NccRequestException(1015);
        }
    }

    /**
     * Any failure, including a file that does not exist, is swallowed so the upload proceeds.
     * Auditing is disabled for the delete.
     */
    private void deleteConflictFile(Context context, String parentFileId, String fileName, CloudProvider cloudProvider, boolean encryptNeed) {
        try {
            Request deleteReq = CloudProviderRequestFactory.delete(parentFileId, fileName, cloudProvider, encryptNeed);
            deleteReq.put("DeleteFileOperation.no auditing", true);
            DeleteFileOperation deleteFph = new DeleteFileOperation();
            deleteFph.execute(context, deleteReq);
        } catch (Exception e) {
        }
    }

    private void loadFromRequest(Request request) {
        mFile = (CloudFile) request.getParcelable("from");
        mFolder = (CloudFile) request.getParcelable("to");
        mMessenger = (Messenger) request.getParcelable("messenger");
        mPolicy = (FolderPolicy) request.getParcelable("policy");
        originalTargetPolicy = (FolderPolicy) request.getParcelable("original policy");
        // Overwrite defaults to false when the request omits it.
        if (request.contains("overwrite")) {
            mOverwrite = request.getBoolean("overwrite");
        } else
            mOverwrite = false;

        Log.d(TAG, "mFile: " + mFile);
        Log.d(TAG, "mFolder: " + mFolder);
        Log.d(TAG, "mPolicy: " + mPolicy);
        Log.d(TAG, "mOverwrite: " + mOverwrite);
    }

    private void updateProgress(int percent) {
        Message message = Message.obtain();
        message.what = 5;
        message.arg1 = percent;
        try {
            mMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failure to save the action is logged and not rethrown, so auditing never fails a completed
     * copy.
     */
    protected void sendAction(UserAction action, Context context) {
        Request request = CloudProviderRequestFactory.sendAction(action);
        try {
            SaveActionOperation sao = new SaveActionOperation();
            sao.execute(context, request);
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }
}
