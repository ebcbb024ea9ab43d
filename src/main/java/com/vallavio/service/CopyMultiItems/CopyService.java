/*
 * Android service that copies a selection of cloud files and folders into a target folder,
 * reporting to a bound client. A start intent supplies the items, the target and an identity id.
 * After a one-second delay it scans the selected folders through their providers, saving every
 * listed item with CloudFileService and counting the files. It then copies the top-level files
 * with CopyFile, followed by the top-level folders with CopyFolder. Results go to the client's
 * Messenger as integer-coded messages, and the service stops itself when done or canceled.
 */
package com.vallavio.service.CopyMultiItems;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.dao.CloudFileService;
import com.vallavio.service.NCCService;
import com.vallavio.util.FileUtil;

import java.util.ArrayList;

public class CopyService extends NCCService {
    public static String TRANSFER_TO_FOLDER = "transfer_folder";
    public static String TRANSFER_CLOUD_FILES = "transfer_cloud_files";
    public static String TRANSFER_ACTION = "transfer_action";
    public static String TRANSFER_CANCEL = "transfer_cancel";
    public static String TRANSFER_TOP_SENSITIVE_ID = "transfer_top_sensitive_id";

    private Messenger clientMessenger;
    private CloudFileService cloudFileService;


    private String topSensitiveidentityID;
    private CloudFile targetFolder;

    /**
     * Failed items gathered from both copiers; their names make up the final message.
     */
    protected ArrayList<CloudFile> notTransferredItems = new ArrayList<>();
    protected ArrayList<CloudFile> selectedFiles = new ArrayList<>();
    ArrayList<CloudFile> childFiles = new ArrayList<>();
    ArrayList<CloudFile> childFolders = new ArrayList<>();
    /**
     * Queue for the breadth-first scan: the head is listed and then removed, and subfolders found
     * are appended.
     */
    ArrayList<CloudFile> searchFolders = new ArrayList<>();

    protected boolean downloadIsCanceled = false;
    private CopyFile copyFile = null;
    private CopyFolder copyFolder = null;

    /**
     * Total is the top-level file count plus every file found during the scan. For example, 2
     * selected files and a folder holding 3 files and a subfolder with 1 file give 6.
     */
    private int numberOfFilesToBeTransferred = 0;
    private int numberOfFilesThatAreTransferred = 0;

    /**
     * Shared cancel path for message code 7; it matches the TRANSFER_CANCEL intent branch.
     */
    private void serviceIsCanceled() {
        if(copyFile != null)
            copyFile.downloadIsCanceled = true;
        if(copyFolder != null)
            copyFolder.cancel();
        downloadIsCanceled = true;
        sendMessage(7, null);
    }

    protected void foregroundServiceName(){
        String channelName = "Copying Files";
        codeForO(channelName, 61);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        foregroundServiceName();
    }

    /**
     * An intent without an action starts a copy. The TRANSFER_CANCEL action flags the running
     * copiers and the service, and sends code 7. A null intent, as after a sticky restart, does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {

        if(intent != null){
            String action = intent.getStringExtra(TRANSFER_ACTION);
            if(action == null) {
                selectedFiles.addAll(intent.<CloudFile>getParcelableArrayListExtra(TRANSFER_CLOUD_FILES));
                targetFolder =  intent.getParcelableExtra(TRANSFER_TO_FOLDER);
                topSensitiveidentityID = intent.getStringExtra(TRANSFER_TOP_SENSITIVE_ID);
                cloudFileService = CloudFileService.from(this);
                // A Handler created without arguments uses the looper of the thread running
                // onStartCommand, the main thread, so handleItems runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleItems();
                    }
                }, 1000);
            }else if(action.equals(TRANSFER_CANCEL)){
                if(copyFile != null)
                    copyFile.downloadIsCanceled = true;
                if(copyFolder != null)
                    copyFolder.cancel();
                downloadIsCanceled = true;
                sendMessage(7, null);
            }
        }
        return START_STICKY;
    }

    /**
     * Splits the selection into files and folders. With no folders it copies right away; otherwise
     * it scans the folders first so the file total includes nested files.
     */
    private void handleItems() {
        if(!downloadIsCanceled) {
            numberOfFilesToBeTransferred = 0;
            numberOfFilesThatAreTransferred = 0;
            childFiles.clear();
            childFolders.clear();
            for (CloudFile cloudFile : selectedFiles) {
                if (!cloudFile.isDirectory()) {
                    childFiles.add(cloudFile);
                } else {
                    childFolders.add(cloudFile);
                    searchFolders.add(cloudFile);
                }
            }
            numberOfFilesToBeTransferred = childFiles.size();
            if (searchFolders.size() == 0) {
                transfereItems();
            } else {
                getFilesInFolders();
            }
        }else {
            transferIsFinished();
        }
    }

    /**
     * Copies the top-level files into the target, then the folders. Each copier receives both
     * counters and returns the updated transferred count.
     */
    private void transfereItems() {
        if (childFiles.size() > 0) {
            copyFile = new CopyFile(this, childFiles, targetFolder, topSensitiveidentityID, downloadIsCanceled, numberOfFilesToBeTransferred, numberOfFilesThatAreTransferred);
            copyFile.setCallback(new CopyFile.CopyFileInterface() {
                @Override
                public void onFinish(ArrayList<CloudFile> notTransferredFiles, int _numberOfFilesThatAreTransferred) {
                    numberOfFilesThatAreTransferred = _numberOfFilesThatAreTransferred;
                    if(notTransferredFiles != null)
                        notTransferredItems.addAll(notTransferredFiles);
                    if (childFolders.size() > 0)
                        transferFolders();
                    else {
                        transferIsFinished();
                    }
                }

                // On cancellation, code 8 is sent and the service stops without the final list of
                // failures.
                @Override
                public void onCancel(int _numberOfFilesThatAreTransferred) {
                    numberOfFilesThatAreTransferred = _numberOfFilesThatAreTransferred;
                    downloadIsCanceled = true;
                    sendMessage(8, null);
                    stopSelf();
                }
            });
        } else {
            if (childFolders.size() > 0)
                transferFolders();
        }
    }

    /**
     * Creates one CopyFolder for all top-level folders. Its constructor starts the work, and its
     * finish ends the whole transfer.
     */
    private void transferFolders() {
        if(!downloadIsCanceled) {
            copyFolder = new CopyFolder(this, childFolders, targetFolder, topSensitiveidentityID, downloadIsCanceled, numberOfFilesToBeTransferred, numberOfFilesThatAreTransferred);
            copyFolder.setCallback(new CopyFolder.CopyFolderInterface() {
                @Override
                public void onFinish(ArrayList<CloudFile> notTransferredFiles, int _numberOfFilesThatAreTransferred) {
                    numberOfFilesThatAreTransferred = _numberOfFilesThatAreTransferred;
                    if (notTransferredFiles != null)
                        notTransferredItems.addAll(notTransferredFiles);

                    transferIsFinished();
                }

                @Override
                public void onCancel(int _numberOfFilesThatAreTransferred) {
                    numberOfFilesThatAreTransferred = _numberOfFilesThatAreTransferred;
                    downloadIsCanceled = true;
                    sendMessage(8, null);
                    stopSelf();
                }
            });
        }else{
            transferIsFinished();
        }
    }

    /**
     * Joins the names of failed items with ", ": with items A and B the text is A's name, ", ",
     * then B's name. An empty string is sent when nothing failed.
     */
    protected void transferIsFinished() {
        StringBuilder files = new StringBuilder();
        for (CloudFile cloudFile : notTransferredItems) {
            if (files.length() > 0)
                files.append(", ");
            files.append(FileUtil.modifyFileName(cloudFile));
        }
        sendMessage(5, files.toString());
        stopSelf();

    }

    /**
     * Each step lists the head folder on a worker thread, then searchNextFolder removes it on the
     * main looper and recurses, until the queue is empty and the copy starts.
     */
    private void getFilesInFolders() {
        if (searchFolders.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CloudFile searchingFolder = searchFolders.get(0);
                        CloudProvider cloudProvider = CloudProviderFactory.
                                getCloudProvider(searchingFolder.getProviderType(), searchingFolder.getAccountId());
                        CloudFile cloudFile = cloudProvider.getFiles(searchingFolder);
                        cloudFileService.save(cloudFile);
                        // Files only increase the total. Folders are queued so their contents are
                        // listed in later steps. Every child is saved to the local store.
                        for(CloudFile cf : cloudFile.getChildren()) {
                            if (!cf.isDirectory()) {
                                numberOfFilesToBeTransferred++;
                            }else{
                                searchFolders.add(cf);
                            }
                            cloudFileService.save(cf);
                        }
                        // A listing error skips that folder and still advances the queue, so the
                        // scan always moves on.
                        searchNextFolder();
                    } catch (CloudStorageException | ConnectionException e) {
                        searchNextFolder();
                    }
                }
            }).start();
        } else {
            transfereItems();
        }
    }

    /**
     * The head is removed on the main looper, so the queue changes only there between worker
     * steps.
     */
    private void searchNextFolder() {
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                searchFolders.remove(0);
                getFilesInFolders();
            }
        });
    }

    /**
     * Code 1 registers the client Messenger that sendMessage replies to; code 7 cancels, and the
     * message then also reaches the base handleMessage.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    clientMessenger = (Messenger)msg.obj;
                    break;
                case 7:
                    serviceIsCanceled();
                default:
                    super.handleMessage(msg);

            }
        }
    }

    private Messenger mMessenger;

    /**
     * Each bind creates a new Messenger around a new IncomingHandler.
     */
    public IBinder onBind(Intent intent) {
        mMessenger = new Messenger(new IncomingHandler());
        return mMessenger.getBinder();
    }

    public void onRebind(Intent intent) {
        Log.v("CopyService", "in onRebind");
        super.onRebind(intent);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again.
     */
    public boolean onUnbind(Intent intent) {
        Log.v("CopyService", "in onUnbind");
        return true;
    }

    /**
     * Messages are dropped while no client has registered. A null obj sends only the code, and a
     * RemoteException is printed and ignored.
     */
    public void sendMessage(int code, String obj) {
        if (clientMessenger != null) {
            Message message = null;
            if(obj == null){
                message = Message.obtain(null, code);
            }else {
                message = Message.obtain(null, code, obj);
            }
            try {
                clientMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();


            }
        }
    }
}
