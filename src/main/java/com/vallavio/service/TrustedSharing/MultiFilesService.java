/*
 * Runs a trusted share of several selected cloud files and folders as a started service. A start
 * intent with no action loads the share settings and selection, creates a fresh request and
 * TrustedShare, and calls getShareID. When files must be encrypted, encryptFiles first writes the
 * policy XML into two local files, queues them and uploads them through TrustedSharePolicyFiles.
 * After that it moves on to the items. Plain files go to one TrustedShareFile worker, and its
 * callback then starts one TrustedShareFolder worker for the folders. shareIsFinished sends the
 * share and stops the service. Cancelling, by intent or through serviceIsCanceled, sets
 * downloadIsCanceled, which each step checks and the sendMessage override uses to filter messages.
 */
package com.vallavio.service.TrustedSharing;

import android.content.Intent;
import android.os.Handler;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.shared.generic.callbacks.SendCallback;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.ui.externalfiles.ShareFileObj;
import com.vallavio.ui.externalfiles.ShareRequestObj;
import com.vallavio.ui.externalfiles.TrustedShare;
import com.vallavio.util.L;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MultiFilesService extends SingleFileService {

    /**
     * Intent extra key for the parcelable list of selected CloudFiles.
     */
    public static String SE_CLOUD_FILES = "se_cloud_files";

    /**
     * Intent extra key for an action; with no action the intent starts a new share.
     */
    public static String SE_ACTION = "se_action";

    /**
     * SE_ACTION value that cancels the running share.
     */
    public static String SEA_CANCEL = "sea_cancel";

    public static String SE_TOP_SENSITIVE_IDENTITY = "se_top_sensitive_identity";

    private int globalNotifyID;

    private String topSensitiveidentityID;
    private ArrayList<CloudFile> selectedFiles = new ArrayList<>();
    private FolderPolicy folderPolicy = null;
    /**
     * Once true, each later step takes its cancel branch, and sendMessage passes on only codes 6
     * and 9.
     */
    private boolean downloadIsCanceled = false;
    /**
     * Error strings from the file and folder workers are gathered here and reported, joined, when
     * the send succeeds.
     */
    private ArrayList<String> notSharedFiles = new ArrayList<>();

    private ArrayList<CloudFile> children = new ArrayList<>();

    private TrustedShareFile trustedShareFile = null;
    private TrustedShareFolder trustedShareFolder = null;
    private TrustedSharePolicyFiles trustedSharePolicyFiles = null;
    /**
     * Both lists are rebuilt by each call to downloadItems; the file worker's callback reads
     * childFolders again to decide whether folders follow.
     */
    ArrayList<CloudFile> childFiles = new ArrayList<>();
    ArrayList<CloudFile> childFolders = new ArrayList<>();

    @Override
    protected void serviceIsCanceled() {
         // It does the same as the SEA_CANCEL branch of onStartCommand.
         if (trustedShareFile!= null) {
             trustedShareFile.downloadIsCanceled = true;
         }
         if (trustedShareFolder != null) {
             trustedShareFolder.cancel();
         }
        downloadIsCanceled = true;
        // Code 9 is sent after the flag is set, and the sendMessage override still lets it
        // through.
        sendMessage(9, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getStringExtra(SE_ACTION);
            // Any action other than null or SEA_CANCEL is ignored.
            if (action==null) {
                isCustomPreset = intent.getBooleanExtra(SE_CUSTOM_PRESET, false);
                sharedOptionID = intent.getIntExtra(SE_OPTION_ID, -1);
                shareName = intent.getStringExtra(SE_NAME);
                message = intent.getStringExtra(SE_MESSAGE);
                identityID = intent.getStringExtra(SE_IDENTITY);
                topSensitiveidentityID = intent.getStringExtra(SE_TOP_SENSITIVE_IDENTITY);//top sensitive identity for selected files
                optionsList.clear();
                to.clear();
                selectedFiles.clear();
                // The start intent must carry the SE_OPTIONS, SE_EMAIL and SE_CLOUD_FILES lists,
                // since addAll receives the extra directly.
                optionsList.addAll(intent.getParcelableArrayListExtra(SE_OPTIONS));
                to.addAll(intent.getStringArrayListExtra(SE_EMAIL));
                selectedFiles.addAll(intent.getParcelableArrayListExtra(SE_CLOUD_FILES));
                // Each start gets a new request object, so encrypted files from an earlier share
                // are not carried over.
                shareRequestObj = new ShareRequestObj();

                trustedShare = new TrustedShare(identityID);
                getShareID(to, optionsList, message);

            } else if (action.equals(SEA_CANCEL)) {
                // Cancel by intent flags the file worker, the folder worker and downloadIsCanceled.
                if (trustedShareFile!= null) {
                    trustedShareFile.downloadIsCanceled = true;
                }
                if (trustedShareFolder != null) {
                    trustedShareFolder.cancel();
                }
                downloadIsCanceled = true;
                sendMessage(9, null);
            }
        }
        // With START_STICKY the system may restart the service with a null intent, which the check
        // above skips.
        return START_STICKY;
    }

    @Override
    protected void encryptFiles() {
        Identity identity = IdentityService.from(this).getIdentityByID(identityID);
        // The policy is built even when nothing is encrypted, because the file and folder workers
        // always receive it.
        folderPolicy = FolderPolicy.create(this, identity);
        if (shouldEncryptFiles) {
            // The same XML is written to both policy files.
            String xmlPolicy = folderPolicy.toXml();

            //create .nCryptedBox file
            String NCRYPTED_BOX = ".nCryptedBox";
            String POLICY_NCC = "policy.ncc";
            try {
                File nCrypredBoxLocalFile = new File(shareRequestObj.encryptedFolder, NCRYPTED_BOX);
                // An existing file is kept as it is, but it is still queued with its current
                // length.
                if (!nCrypredBoxLocalFile.exists()) {
                    FileOutputStream fos = new FileOutputStream(nCrypredBoxLocalFile);
                    try {
                        fos.write(xmlPolicy.getBytes());
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }

                ShareFileObj shareFileObj = new ShareFileObj();
                shareFileObj.localFile = new File(shareRequestObj.encryptedFolder, NCRYPTED_BOX);
                // A null serverPath puts .nCryptedBox apart from policy.ncc, which goes under
                // .vallaVio.
                shareFileObj.serverPath = null;
                // The length is read after the write, so it is the size of the file on disk.
                shareFileObj.fileSize = shareFileObj.localFile.length();
                shareRequestObj.encryptedFileList.add(shareFileObj);

            } catch (FileNotFoundException e) {
                L.e("MultiFilesService", e);
                // After a failure, the next file and the upload step are skipped.
                sharedFailed(e.getMessage());
                return;
            } catch (IOException e) {
                L.e("MultiFilesService", e);
                sharedFailed(e.getMessage());
                return;
            }

            //create policy.ncc file
            try {
                File policyLocalFile = new File(shareRequestObj.encryptedFolder, POLICY_NCC);
                if (!policyLocalFile.exists()) {
                    FileOutputStream fos = new FileOutputStream(policyLocalFile);
                    try {
                        fos.write(xmlPolicy.getBytes());
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }

                ShareFileObj shareFileObj = new ShareFileObj();
                shareFileObj.localFile = new File(shareRequestObj.encryptedFolder, POLICY_NCC);
                // policy.ncc is uploaded under .vallaVio on the server.
                shareFileObj.serverPath = ".vallaVio";
                shareFileObj.fileSize = shareFileObj.localFile.length();
                shareRequestObj.encryptedFileList.add(shareFileObj);
            } catch (FileNotFoundException e) {
                L.e("MultiFilesService", e);
                sharedFailed(e.getMessage());
                return;
            } catch (IOException e) {
                L.e("MultiFilesService", e);
                sharedFailed(e.getMessage());
                return;
            }

            trustedSharePolicyFiles = new TrustedSharePolicyFiles(this, trustedShare, shareRequestObj, folderPolicy, null, null);
            // Items are handled only after the policy files report finish without an error.
            trustedSharePolicyFiles.setCallback(new TrustedShareFile.TrustedShareFileInterface() {
                @Override
                public void onFinish(String error) {
                    // An empty error string means the policy files were uploaded.
                    if (error.length() > 0) {
                        sharedFailed(error);
                    } else {
                        downloadItems();
                    }
                }
            });

        } else {
            downloadItems();
        }
    }

    private void downloadItems() {
        if (!downloadIsCanceled) {
            childFiles.clear();
            childFolders.clear();

            // For example, a selection of three files and one folder gives childFiles three
            // entries and childFolders one. The file worker runs first, its callback starts
            // uploadFolders, and the folder callback then calls shareIsFinished.
            for (CloudFile cloudFile : selectedFiles) {
                if (!cloudFile.isDirectory()) {
                    childFiles.add(cloudFile);
                } else {
                    childFolders.add(cloudFile);
                }
            }
            if (childFiles.size() > 0) {
                // The current flag is copied in when the worker is created; a later cancel reaches
                // the worker through its downloadIsCanceled field.
                trustedShareFile = new TrustedShareFile(this, trustedShare, shareRequestObj, folderPolicy, childFiles, null, topSensitiveidentityID, shouldEncryptFiles, downloadIsCanceled);
                trustedShareFile.setCallback(new TrustedShareFile.TrustedShareFileInterface() {
                    @Override
                    public void onFinish(String error) {
                        if (error.length() > 0) {
                            notSharedFiles.add(error);
                        }
                        if (childFolders.size() > 0) {
                            uploadFolders();
                        } else {
                            //no folders to share, finish sharing
                            shareIsFinished();
                        }
                    }
                });
            } else if (childFolders.size() > 0) {
                // When the selection is empty, neither branch runs and nothing further is started
                // from here.
                uploadFolders();
            }
        } else {
            // If the share was cancelled before any items started, the flow goes straight to the
            // finish step, which takes its cancel branch.
            shareIsFinished();
        }
    }

    private void uploadFolders() {
        if (!downloadIsCanceled) {
            trustedShareFolder = new TrustedShareFolder(this, trustedShare, shareRequestObj, folderPolicy, childFolders, null, topSensitiveidentityID, shouldEncryptFiles, downloadIsCanceled);
            trustedShareFolder.setCallback(new TrustedShareFolder.TrustedShareFolderInterface() {
                @Override
                public void onFinish(String error) {
                    if (error.length() > 0) {
                        notSharedFiles.add(error);
                    }
                    //folders are done, finish sharing
                    shareIsFinished();
                }
            });
        } else {
            shareIsFinished();
        }
    }

    @Override
    protected void shareIsFinished() {
        if (!downloadIsCanceled) {
            // The callback is set before send so that both outcomes are handled.
            trustedShare.setSendCallback(new SendCallback() {
                @Override
                public void onSuccess() {
                    // With errors "a" and "b" the text becomes "a, b"; with no errors it stays
                    // empty.
                    StringBuilder files = new StringBuilder();
                    for (String file : notSharedFiles) {
                        if (files.length() > 0) {
                            files.append(", ");
                        }
                        files.append(file);
                    }

                    // A no-argument Handler is bound to the looper of the thread running this
                    // callback, and it delivers the result 2000 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendMessage(6, files.toString());
                        }
                    },2000);

                    // The service is stopped right away, without waiting for the delayed message.
                    MultiFilesService.this.stopSelf();
                }

                @Override
                public void onFailed(String errorMessage) {
                    sharedFailed(errorMessage);
                }
            });
            trustedShare.send(optionsList, shareName, message, shareRequestObj.sharedID, shareRequestObj.shareMessageID);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After a cancel the result is sent with an empty list of files that were not
                    // shared.
                    sendMessage(6, "");
                }
            },2000);
            MultiFilesService.this.stopSelf();
        }
    }

    @Override
    public void onCreate () {
        super.onCreate();
        codeForO("Sharing service is running in the background", 51);

        globalNotifyID = 2;
    }

    //after cancelling, only success and cancel messages are passed on
    @Override
    protected void sendMessage (int code, String message) {
        // For example, once cancelled, a call with code 6 still goes through, but calls with any
        // code other than 6 or 9 are dropped.
        if (!downloadIsCanceled || code==6|| code==9) {
            super.sendMessage(code, message);
        }
    }


}
