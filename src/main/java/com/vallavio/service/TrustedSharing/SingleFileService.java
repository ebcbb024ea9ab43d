/*
 * Runs a trusted share of one cloud file as a background service, driven by callbacks from a
 * single TrustedShare object. onStartCommand reads the file, recipients and options from the
 * intent and asks for a share ID. The share callback then builds a folder policy and, when the
 * server asks for encryption, queues two policy files. A worker thread then adds the encrypted
 * file, or the plain one, as the last entry of shareRequestObj.encryptedFileList. The entries
 * upload one at a time on the main thread, and the share is sent after the last one. Progress and
 * results reach a bound client as Messenger messages with integer codes, through clientMessenger,
 * which is set only when the client sends message 1.
 */
package com.vallavio.service.TrustedSharing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.shared.generic.callbacks.SendCallback;
import com.vallavio.cloudprovider.shared.generic.callbacks.ShareCallback;
import com.vallavio.cloudprovider.shared.generic.callbacks.UploadCallback;
import com.vallavio.cloudprovider.shared.generic.callbacks.UploadDataCallback;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.operation.vallavio.EncryptOperation;
import com.vallavio.operation.vallavio.KeysFromPolicyOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.NCCService;
import com.vallavio.ui.externalfiles.OptionObj;
import com.vallavio.ui.externalfiles.ShareFileObj;
import com.vallavio.ui.externalfiles.ShareRequestObj;
import com.vallavio.ui.externalfiles.TrustedShare;
import com.vallavio.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds the state of one share in its fields; each start command resets that state and begins a
 * new share.
 */
public class SingleFileService extends NCCService {
    // Param str for receiving data
    public static String SE_OPTIONS = "se_options";
    public static String SE_EMAIL = "se_email";
    public static String SE_IDENTITY = "se_identity";
    public static String SE_MESSAGE = "se_message";
    public static String SE_CLOUD = "se_cloud";
    public static String SE_NAME = "se_name";
    public static String SE_CUSTOM_PRESET = "se_custom_preset";
    /**
     * When SE_CUSTOM_PRESET is true this option ID is ignored and getShareID passes -1 instead.
     */
    public static String SE_OPTION_ID = "se_option_id";

    /**
     * The file being shared. Its path is the input to encryption, and encryptFiles marks it as a
     * box and attaches policy properties when encrypting.
     */
    protected CloudFile mCloudFile;
    protected ArrayList<OptionObj> optionsList = new ArrayList<>();
    protected boolean isCustomPreset;
    /**
     * Stays -1 when the intent has no SE_OPTION_ID extra.
     */
    protected int sharedOptionID;
    protected ArrayList<String> to = new ArrayList<>();
    protected String message = null;
    protected String shareName = null;
    /**
     * Filled in by the share callback with the server IDs. Its encryptedFileList sets the upload
     * order, and save() is called after each upload step so per-file progress is recorded.
     */
    protected ShareRequestObj shareRequestObj; // to handle upload pause and resume
    protected TrustedShare trustedShare;
    protected String identityID;
    /**
     * Defaults to true but is replaced by the value the server returns in ShareCallback.onSuccess,
     * before encryptFiles reads it.
     */
    protected boolean shouldEncryptFiles = true;


    @Override
    public IBinder onBind(Intent intent) {
        // A new Messenger is made on each bind, so the handler for client messages is replaced
        // each time.
        mMessenger = new Messenger(new IncomingHandler());
        return mMessenger.getBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v("SingleFileService", "in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("SingleFileService", "in onUnbind");
         // Returning true makes the system call onRebind, not onBind, when a client binds again.
         return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system after its process was killed gets a null
        // intent; there is no share to resume from it, so the service stops.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Missing extras come back as null, false or -1 here.
        mCloudFile = intent.getParcelableExtra(SE_CLOUD);
        isCustomPreset = intent.getBooleanExtra(SE_CUSTOM_PRESET, false);
        sharedOptionID = intent.getIntExtra(SE_OPTION_ID, -1);
        shareName = intent.getStringExtra(SE_NAME);
        message = intent.getStringExtra(SE_MESSAGE);
        identityID = intent.getStringExtra(SE_IDENTITY);
        // SE_OPTIONS and SE_EMAIL must be present, since addAll on a null list throws. These
        // fields are cleared first, so a second start command replaces the lists.
        optionsList.clear();
        to.clear();
        optionsList.addAll(intent.getParcelableArrayListExtra(SE_OPTIONS));
        to.addAll(intent.getStringArrayListExtra(SE_EMAIL));
        // A fresh request object per start means IDs and the file list from any earlier share are
        // dropped.
        shareRequestObj = new ShareRequestObj();
        trustedShare = new TrustedShare(identityID);

        getShareID(to, optionsList, message);
        // START_STICKY asks the system to restart the service if it is killed while the share
        // runs.
        return START_STICKY;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        codeForO("Sharing service is running in the background", 51);
    }


    /**
     * Creates the folder policy for the identity, then writes the policy XML as .nCryptedBox and
     * policy.ncc when encrypting and queues them first. The shared file is added last from a
     * worker thread, so it is always the final list entry, which uploadOneFileAtATime relies on to
     * report progress and the modified name.
     */
    protected void encryptFiles() {
        final Identity identity = IdentityService.from(this).getIdentityByID(identityID);
        final FolderPolicy folderPolicy = FolderPolicy.create(this, identity);

        // Without encryption nothing is written and only the original file will be queued.
        if (shouldEncryptFiles){
            String xml = folderPolicy.toXml();
            mCloudFile.setNCryptedBox(true);
            Properties p = new Properties();
            p.setPolicy(xml);
            p.parseFromPolicy(this);
            mCloudFile.setProperties(p);
            // Message 2 is sent here, before the policy files are written and before the
            // background encryption has run.
            sendMessage(2, null); // encrypt file ended

            try{
                final String NCRYPTED_BOX = ".nCryptedBox";
                File file = new File(shareRequestObj.encryptedFolder, NCRYPTED_BOX);
                // An existing file is kept as it is, so its contents are not replaced with the
                // current XML.
                if (file.exists() == false){
                    final FileOutputStream out = new FileOutputStream(file);
                    try {
                        // getBytes() encodes with the platform default charset.
                        out.write(xml.getBytes());
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
                ShareFileObj fileObj = new ShareFileObj();
                fileObj.localFile = new File(shareRequestObj.encryptedFolder, NCRYPTED_BOX);
                // A null serverPath uploads .nCryptedBox next to the shared file. policy.ncc below
                // goes under .vallaVio.
                fileObj.serverPath = null;
                // Length is read after the write, so it matches what will be uploaded.
                fileObj.fileSize = fileObj.localFile.length();
                shareRequestObj.encryptedFileList.add(fileObj);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                sharedFailed(e.getMessage());
                return;
            } catch (IOException e) {
                e.printStackTrace();
                sharedFailed(e.getMessage());
                return;
            }

            try{
                // The same XML is stored a second time under this name.
                final String POLICY_NCC = "policy.ncc";
                File file = new File(shareRequestObj.encryptedFolder, POLICY_NCC);
                if (file.exists() == false){
                    final FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(xml.getBytes());
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
                ShareFileObj fileObj = new ShareFileObj();
                fileObj.localFile = new File(shareRequestObj.encryptedFolder, POLICY_NCC);
                // Unlike .nCryptedBox, this copy is uploaded to the .vallaVio server path.
                fileObj.serverPath = ".vallaVio";
                fileObj.fileSize = fileObj.localFile.length();
                shareRequestObj.encryptedFileList.add(fileObj);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                sharedFailed(e.getMessage());
                return;
            } catch (IOException e) {
                e.printStackTrace();
                sharedFailed(e.getMessage());
                return;
            }

        }
        else {
            sendMessage(2, null); // encrypt file ended
        }

        // Fetching keys and encrypting run off the main thread. If any of the caught exceptions is
        // thrown, it is reported as a failure and the upload step never starts.
        new Thread(new Runnable() {
            public void run() {
                String path;
                try {
                    if (shouldEncryptFiles){
                        // The keys operation returns the target key, the active recovery keys and
                        // the parsed policy, which are all passed to the encrypt request below.
                        Request request = CloudProviderRequestFactory.getKeysFromPolicy(folderPolicy);
                        final KeysFromPolicyOperation getKeysOperation = new KeysFromPolicyOperation();

                        Bundle data = getKeysOperation.execute(SingleFileService.this, request);
                        final NccKey targetKey = data.getParcelable("target key");
                        final ArrayList<NccKey> activeRecoveryKeys = data.getParcelableArrayList("active recovery keys");
                        final FolderPolicy parsedPolicy = data.getParcelable("parsed policy");

                        request = CloudProviderRequestFactory.getEncrypt(mCloudFile.getPath(),
                                parsedPolicy, targetKey, activeRecoveryKeys);
                        EncryptOperation encryptOperation = new EncryptOperation();
                        Bundle resBundle = encryptOperation.execute(SingleFileService.this, request);
                        // Only the encrypted copy at resultPath is queued; the original path is
                        // used only when encryption is off.
                        path = resBundle.getString("resultPath");
                    }
                    else {
                        path = mCloudFile.getPath();
                    }

                    ShareFileObj obj = new ShareFileObj();
                    obj.localFile = new File(path);
                    obj.serverPath = null;
                    obj.fileSize = obj.localFile.length();
                    // Appended on the worker thread; the list is read on the main thread only
                    // after the post below.
                    shareRequestObj.encryptedFileList.add(obj);

                    // Uploads start on the main looper, so the whole upload chain and its
                    // callbacks begin there.
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadOneFileAtATime(0);
                        }
                    });

                } catch (ConnectionException e) {
                    // A connection exception occurred during the operation
                    e.printStackTrace();
                    // Exceptions outside these three types are not caught here.
                    sharedFailed(e.getMessage());
                } catch (DataException e) {
                    // A data exception occurred during the operation
                    e.printStackTrace();
                    sharedFailed(e.getMessage());
                } catch (CustomRequestException e) {
                    // A custom exception has been thrown during the operation
                    e.printStackTrace();
                    sharedFailed(e.getMessage());
                }
            }
        }).start();
    }


    // Step#1: Get share ID
    protected void getShareID (ArrayList<String> recipientsToList, ArrayList<OptionObj> optionsList, String message) {
        // The callback is registered before the request so the response is delivered to it.
        trustedShare.setShareCallback(new ShareCallback() {
            @Override
            public void onSuccess(String sharedID, String mountID, String parentID, String shareMessageID, boolean shouldEncryptFiles) {
                shareRequestObj.sharedID = sharedID;
                shareRequestObj.mountID = mountID;
                shareRequestObj.parentID = parentID;
                shareRequestObj.shareMessageID = shareMessageID;
                // The server decides whether encryption happens for this share.
                SingleFileService.this.shouldEncryptFiles = shouldEncryptFiles;
                // Message 8 carries the new share ID to the client.
                sendMessage(8, sharedID); // share ID received
                encryptFiles();
            }

            @Override
            public void onFailed(String shortMessage, String justification) {
                sharedFailed(justification);
            }
        } );
        // A custom preset sends -1 in place of the chosen option ID.
        trustedShare.getShareID(recipientsToList,optionsList,shareName,message, isCustomPreset?-1:sharedOptionID);
    }


    // Step#2 Upload Files
    private void uploadOneFileAtATime(final int progressCount) {
        if (progressCount < shareRequestObj.encryptedFileList.size()) {
            final ShareFileObj shareFileObj = shareRequestObj.encryptedFileList.get(progressCount);
            String fileName = shareFileObj.localFile.getName();
            // Handle Message to FileTransferActivity
            if (progressCount == shareRequestObj.encryptedFileList.size() - 1) {
                // The client sees the name after Utils.modifyFileName, not the local file name.
                String modifiedName = Utils.modifyFileName(fileName, mCloudFile);
                sendMessage(3, modifiedName); // shared file selected
            }

            // uploadID must be non-null; an empty string means no server upload has been opened
            // for this entry yet.
            if (shareFileObj.uploadID.length() == 0) {
                trustedShare.setUploadCallback(new UploadCallback() {
                    @Override
                    public void onSuccess(String uploadID, String parentID) {
                        shareFileObj.uploadID = uploadID;
                        shareFileObj.parentID = parentID;
                        // Saved before any data is sent, so a later run can resume with this
                        // uploadID.
                        shareRequestObj.save();

                        try {
                            // The stream is opened here and closed in either data callback.
                            final FileInputStream fis = new FileInputStream(shareFileObj.localFile);

                            trustedShare.setUploadDataCallback(new UploadDataCallback() {
                                @Override
                                public void onSuccess(String request) {
                                    try {
                                        fis.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    int tCount = progressCount + 1;
                                    shareFileObj.transferred = shareFileObj.localFile.length();
                                    shareRequestObj.save();

                                    if (progressCount == shareRequestObj.encryptedFileList.size() - 1) {
                                        // The last file ends with 100 even if no onProgress call
                                        // reached it.
                                        sendMessage(5, "" + 100); // upload progress
                                    }
                                    uploadOneFileAtATime(tCount);
                                }

                                @Override
                                public void onFailed(String message) {
                                    try {
                                        fis.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    sharedFailed(message);
                                }

                                @Override
                                public void onProgress(long tot_up) {
                                    shareFileObj.transferred = tot_up;
                                    if (progressCount == shareRequestObj.encryptedFileList.size() - 1) {
                                        // Example: 512 bytes sent of a 2048-byte file gives
                                        // (int)(100.0 * 512 / 2048) = 25.
                                        int progress = (int) (100.0 * tot_up / shareFileObj.localFile.length());
                                        sendMessage(5, "" + progress); // upload progress
                                    }
                                    shareRequestObj.save();
                                }
                            });

                            trustedShare.uploadStream(shareFileObj.uploadID, shareRequestObj.mountID,
                                    shareFileObj.parentID, fis, fileName, (int) shareFileObj.localFile.length());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            sharedFailed(e.getMessage());
                        }

                    }

                    @Override
                    public void onFailed(String message) {
                        sharedFailed(message);
                    }
                });
                // The last argument is true only for the final entry, the shared file itself.
                trustedShare.getUploadID(shareRequestObj.mountID, shareRequestObj.parentID, shareRequestObj.shareMessageID,
                        (int) shareFileObj.localFile.length(), fileName, shareFileObj.serverPath, progressCount ==
                                shareRequestObj.encryptedFileList.size() - 1);
            } else {
                // A partial upload resumes from the saved byte count. An entry whose transferred
                // count already reaches the file length falls to the else branch and is skipped.
                if (shareFileObj.transferred < shareFileObj.localFile.length()) {
                    try {
                        final FileInputStream fis = new FileInputStream(shareFileObj.localFile);

                        trustedShare.setUploadDataCallback(new UploadDataCallback() {
                            @Override
                            public void onSuccess(String request) {
                                try {
                                    fis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                int tCount = progressCount + 1;
                                shareFileObj.transferred = shareFileObj.localFile.length();
                                shareRequestObj.save();
                                // This resume path sends no progress or 100 messages for the last
                                // file.
                                uploadOneFileAtATime(tCount);
                            }

                            @Override
                            public void onFailed(String message) {
                                try {
                                    fis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                sharedFailed(message);
                            }

                            @Override
                            public void onProgress(long tot_up) {
                                shareFileObj.transferred = tot_up;
                                shareRequestObj.save();
                            }
                        });

                        // transferred is passed as the offset where the upload continues.
                        trustedShare.uploadPartialStream(shareFileObj.uploadID, shareRequestObj.mountID,
                                shareFileObj.parentID, fis, fileName, (int) shareFileObj.localFile.length(),
                                shareFileObj.transferred);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        sharedFailed(e.getMessage());
                    }
                } else {
                    // Already fully uploaded, so it moves straight to the next index.
                    int tCount = progressCount + 1;
                    uploadOneFileAtATime(tCount);
                }
            }
        } else { // end of loop
            // Reached once the index passes the last entry, which also happens at once for an
            // empty list.
            shareIsFinished();
        }
    }


    // Step#3 Share is Finished
    protected void sharedFailed(String errorMessage) {
        sendMessage(7, errorMessage); // share failed
        stopSelf();
    }

     /**
      * Sends the share with the options, name and message from the start intent, using the IDs
      * from the share callback. On success it stops the service and tells the client message 6 two
      * seconds later.
      */
     protected void shareIsFinished() {
         trustedShare.setSendCallback(new SendCallback() {
            @Override
            public void onSuccess() {
                // stopSelf runs at once; only the finish message is delayed by 2000 ms.
                stopSelf();               // // don't move this into delayed runnable ///////////
                // The no-argument Handler binds to the looper of the thread running this callback,
                // so the callback must run on a thread with a looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage(6, ""); // share finished
                    }
                }, 2000 );
            }

            @Override
            public void onFailed(String errorMessage) {
                sharedFailed(errorMessage);
            }
        });
        // The share is sent only after every file in the list has uploaded, under the name the
        // user gave it.
        trustedShare.send(optionsList, shareName, message, shareRequestObj.sharedID, shareRequestObj.shareMessageID);
    }


    /**
     * Empty hook called when the client sends message 9; in this class a cancel does not stop the
     * upload chain.
     */
    protected void serviceIsCanceled() {
    }


    /**
     * Messaging section *************************************************************************************************
     */
    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    private Messenger mMessenger;        // from Client to Service
    /**
     * Set only by message 1; sendMessage sends through it.
     */
    private Messenger clientMessenger; // from Service to Client

    /**
     * Wraps the code as Message.what and adds the string as obj only when it is non-null. Codes
     * sent: 2 encryption step ended, 3 file name, 5 progress, 6 finished, 7 failed, 8 share ID.
     */
    protected void sendMessage(int type, String obj) {
        Message msg;
        if (obj == null) {
            msg = Message.obtain(null, type);
        } else {
            msg = Message.obtain(null, type, obj);
        }
         try {
            // A RemoteException, for example when the client process has gone, is only logged, and
            // the share goes on.
            clientMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
         }
    }

    /**
     * Handler of incoming messages from clients.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Accepts only code 1 (register) and code 9 (cancel); any other code goes to the
            // default Handler handling.
            switch (msg.what) {
                case 1: // client registration
                    // msg.obj must hold the client's Messenger, or this cast throws.
                    clientMessenger = (Messenger) msg.obj; // for send message
                    break;

                case 9: // cancel share, then falls through to default handling
                    serviceIsCanceled();

                default:
                    // Cancel messages reach this line too, because case 9 has no break.
                    super.handleMessage(msg);
            }
        }
    }
}
