/*
 * Keeps local copies of cloud files under watch and uploads a file back to its cloud provider when
 * a save really changes it. Start intents become messages for ServiceHandler on a background
 * HandlerThread, and FileObserver events are debounced and posted to that same looper, so list
 * edits and checkFile runs happen one at a time there; the restore thread in onCreate and the
 * upload callbacks also touch the lists. Each watched file has a FileMonitorObj in monitoringFiles
 * and a HandleObj in handlingFiles, and the code treats the same index in both lists as one entry;
 * only handlingFiles is written to disk, through saveFiles. A detected change flows through
 * checkFile, notifiyPendingChanges, checkNetwork and uploadFile, whose callbacks reset flags,
 * store new ids and baselines and refresh the file's revision. Successful adds, removals and the
 * restore send the list out as a local broadcast with action MFS_ACTION_LIST.
 */
package com.vallavio.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.dao.CloudFileService;
import com.vallavio.provider.DatabaseHelper;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;
import com.vallavio.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class MonitorFileService extends NCCService {
    public static String MFS_NOTIFY_ID = "mfs_notify_id";
    /**
     * Key of the start-intent extra that ServiceHandler reads to pick a branch: MONITOR, CANCEL,
     * GET_LIST, START, DELETE, DELETE_ALL or NETWORK; a missing or other value runs no branch but
     * still counts as a handled start.
     */
    public static String MFS_ACTION = "mfs_action";
    public static String MFS_ACTION_START = "mfs_action_start";
    public static String MFS_ACTION_MONITOR = "mfs_action_monitor";
    public static String MFS_ACTION_CANCEL = "mfs_action_cancel";
    public static String MFS_ACTION_DELETE = "mfs_action_delete";
    public static String MFS_ACTION_DELETE_ALL = "mfs_action_delete_all";
    public static String MFS_ACTION_GET_LIST = "mfs_action_get_list";
    /**
     * Action of the local broadcast sent by informUniverseAboutFilesList; the list itself travels
     * under the MFS_ACTION_FILES extra.
     */
    public static String MFS_ACTION_LIST = "mfs_action_list";
    public static String MFS_ACTION_FILES = "mfs_action_file";
    public static String MFS_ACTION_REFRESH = "mfs_action_refresh";
    public static String MFS_ACTION_NETWORK = "mfs_action_network";
    /**
     * Extras read by the MONITOR branch: the local path, the CloudFile parcelable whose ids and
     * properties are read without a null check, and an optional comment used for the ownership
     * test; DELETE reads only the path.
     */
    public static String MFS_PARAM_PATH = "mfs_param_path";
    public static String MFS_PARAM_CLOUDFILE = "mfs_param_cloudfile";
    public static String MFS_PARAM_COMMENT = "mfs_param_comment";
    /**
     * Extra key that carries workingFileIdx inside the notification's cancel intent and is read
     * back by the CANCEL branch; getInt gives 0 when it is absent.
     */
    private String MFS_WORKING_FILE_IDX = "mfs_working_file_idx";
    private ServiceHandler mServiceHandler;
    /** Service thread only: the persisted list is restored, and how many start commands were handled. */
    private boolean mRestored;
    private int mStartsHandled;
    private Looper mServiceLooper;
    /**
     * Holds at most one observer, since startMonitoringFile creates one only when the list is
     * empty and every caller uses index 0; it watches the parent folder of the first file added
     * after the list was empty, and later files join it by name only.
     */
    ArrayList<MyFileObserver> mObservers;
    /**
     * Created in onCreate, so it posts to the main thread; its runnable re-runs
     * isRunningAppClosed, and onDestroy removes any pending run.
     */
    private Handler mRunningAppHandler;
    private Runnable mRunningAppRunnable;
    /**
     * Milliseconds between two checks of whether the app editing the file is still in front.
     */
    private int delayAppClose = 2000;
    /**
     * Index into monitoringFiles of the file checkFile last found changed, and the index
     * notifiyPendingChanges, checkNetwork and the cancel notification act on; -1 means none yet.
     */
    private int workingFileIdx = -1;
    /**
     * Persisted half of each entry, written by saveFiles and read back in onCreate; index i here
     * belongs to index i of monitoringFiles.
     */
    private ArrayList<HandleObj> handlingFiles;
    /**
     * In-memory half of each entry with the MD5 and modification-date baseline, the pending and
     * toBeUploaded flags and the CloudFile; this list is what gets broadcast.
     */
    private ArrayList<FileMonitorObj> monitoringFiles;
    /**
     * Name handed to FileUtil.getFilePath for the serialized handlingFiles, read in onCreate and
     * rewritten by saveFiles.
     */
    private String MonitorFilePath = "monitor_files";
    /**
     * Set on the service thread and read when postResults runs on the main thread, so a toast
     * shows whatever message was set last before it ran.
     */
    private String toastMessage = null;
    /**
     * Static, so saves from any instance run one after another on one worker thread in submission
     * order.
     */
    private static final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    /**
     * Built while the service object is constructed, which happens on the main thread, so
     * postResults shows its toast there.
     */
    Handler postHandler = new Handler();
    Runnable postResults = new Runnable() {
        public void run() {
            if (toastMessage != null){
                Toast.makeText(MonitorFileService.this, toastMessage, Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Watches one folder for MODIFY, CLOSE_WRITE and MOVED_TO and acts only on names listed in
     * monitoringFilePaths; events arrive on the FileObserver's own thread and are handed to the
     * service looper.
     */
    public class MyFileObserver extends FileObserver {
        public String filePath;
        public String parentPath;
        /**
         * Bare file names, not paths, compared with the names the events report; remove drops one
         * occurrence, so each startMonitoringFile add is paired with one stopMonitoringFile
         * remove.
         */
        public ArrayList<String> monitoringFilePaths = new ArrayList<>();
        /**
         * Bound to the service looper, so checkFile runs on the same thread as the service
         * messages, whatever thread delivered the FileObserver event.
         */
        public Handler checkFileHandler = new Handler(mServiceLooper);
        public Runnable checkFileRunnable = new Runnable() {
            @Override
            public void run() {
                checkFile(parentPath + "/" + filePath, parentPath);
            }
        };

        public MyFileObserver(String _parentPath) {
            // The watch is set on the folder, not the file, so saves that write a temporary file
            // and rename it over the original still report the name through MOVED_TO.
            super(_parentPath, FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
            parentPath = _parentPath;
        }

        /**
         * Debounces bursts of events. Each matching event cancels the pending check for that name
         * and schedules a new one 2000 ms later, so a save that fires MODIFY, CLOSE_WRITE and
         * MOVED_TO leads to one check.
         */
        private void fireEvent(String _filePath) {
            if (monitoringFilePaths.contains(_filePath)) {
                // This field holds only the latest matching name. Each name has its own delayed
                // check, keyed by the interned name.
                filePath = _filePath;
                // Handler tokens are matched by identity, so interning makes two events for
                // "report.docx", which carry different String objects, share one token; the second
                // event then cancels the check the first scheduled.
                final String name = _filePath.intern();
                checkFileHandler.removeCallbacksAndMessages(name);
                checkFileHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        // The full path built here must equal the stored fmo.filePath for
                        // checkFile to find the entry.
                        checkFile(parentPath + "/" + name, parentPath);
                    }
                }, name, SystemClock.uptimeMillis() + 2000);
            }
        }

        @Override
        public void onEvent(int event, String _filePath) {
            if (_filePath != null) {
                if ((event & FileObserver.MODIFY) == FileObserver.MODIFY) {
                    fireEvent(_filePath);
                }
                if ((event & FileObserver.MOVED_TO) == FileObserver.MOVED_TO) {
                    fireEvent(_filePath);
                }
                if ((event & FileObserver.CLOSE_WRITE) == FileObserver.CLOSE_WRITE) {
                    fireEvent(_filePath);
                }
            }
        }

    }


    /**
     * Uses id 81, the same id createLocalNotification posts under, so it removes whichever upload
     * notification is showing.
     */
    private void cancelNotification() {
        checkNotificationManager();
        mNotificationManager.cancel(81);
    }

    private void informUniverseAboutFilesList(){
        Intent mfsListInet = new Intent(MFS_ACTION_LIST);
        // ArrayList resolves to the Serializable overload of putExtra.
        mfsListInet.putExtra(MFS_ACTION_FILES, monitoringFiles);
        LocalBroadcastManager.getInstance(MonitorFileService.this).sendBroadcast(mfsListInet);
    }

    /**
     * Expects an observer in mObservers; get(0) throws on an empty list.
     */
    private void stopMonitoringFile(File file) {
        MyFileObserver myFileObserver = mObservers.get(0);
        myFileObserver.monitoringFilePaths.remove(file.getName());
    }


    /**
     * The first file after an empty list decides which folder is watched; startWatching runs
     * before the observer is stored.
     */
    private void startMonitoringFile(File file) {
        if (mObservers.size() == 0) {
            final MyFileObserver mfo = new MyFileObserver(file.getParent());
            mfo.startWatching();
            mObservers.add(mfo);
        }
        MyFileObserver myFileObserver = mObservers.get(0);
        myFileObserver.monitoringFilePaths.add(file.getName());

    }



    @Override
    public void onDestroy() {
        // Drops the pending running-app check, stops all folder watches, then quits the service
        // looper, which discards queued start messages and scheduled file checks.
        mRunningAppHandler.removeCallbacks(mRunningAppRunnable);
        stopAllFileWatchers();
        mServiceLooper.quit();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        codeForO("File monitoring running in the background", 41);

        handlingFiles = new ArrayList<>();
        monitoringFiles = new ArrayList<>();

        // No looper is passed, so this handler binds to the thread running onCreate, the main
        // thread.
        mRunningAppHandler = new Handler();
        mRunningAppRunnable = new Runnable() {
            @Override
            public void run() {
                isRunningAppClosed();
            }
        };
        mObservers = new ArrayList<>();

        // All start commands, the restore-complete step and the debounced file checks run one at a
        // time on this thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // Restores the persisted list off the main thread so reading the file, MD5 hashing and
        // database access do not block onCreate; it runs alongside the service thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File f = FileUtil.getFilePath(MonitorFilePath, null, false);
                if (f.exists()){
                    FileInputStream fin = null;
                    try {
                        fin = new FileInputStream(f);
                        ObjectInputStream os = new ObjectInputStream(fin);
                        // On a read error the exception is printed and handlingFiles keeps the
                        // list it already held.
                        handlingFiles = (ArrayList<HandleObj>)os.readObject();
                        os.close();
                        fin.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the file stream again even after the normal close above; a second
                        // close is allowed.
                        if (fin != null) {
                            try {
                                fin.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (handlingFiles.size() > 0) {
                        // Same storage loading sequence as in uploadFile, run only when the secure
                        // map is empty.
                        LocalStorage.init(MonitorFileService.this);

                        if (LocalStorage.getInstance().getSecureMapLength() == 0) {

                            KeyStorage.init(MonitorFileService.this);
                            KeyStorage.getInstance().load(MonitorFileService.this);
                            LocalStorage.getInstance().loadSecure();
                        }

                        CloudProviderFactory.setConfig(MonitorFileService.this);

                        // Each HandleObj rebuilds its FileMonitorObj from this database; a null
                        // result drops the entry from the restored lists.
                        DatabaseHelper helper = new DatabaseHelper(MonitorFileService.this, "NccProvider.db");
                        SQLiteDatabase db = helper.getWritableDatabase();

                        // Gives this worker thread a Looper so a Handler created on it by the
                        // calls below has one to bind to; the loop itself is never started.
                        Looper.prepare();

                        // Collects only entries that could be rebuilt, appended in step with
                        // monitoringFiles so both lists keep matching indexes.
                        ArrayList<HandleObj> restoredFiles = new ArrayList<>();
                        for (HandleObj ho : handlingFiles){
                            FileMonitorObj fmo_retrieved = ho.returnFileMonitorObj(db);
                            if (fmo_retrieved != null){

                                // A path already in monitoringFiles, from an earlier restored
                                // entry or a MONITOR command, is removed there and at the same
                                // index in restoredFiles before the restored copy is added, so
                                // each path appears once.
                                if (monitoringFiles.size() > 0) {
                                    for (FileMonitorObj fmo : monitoringFiles) {
                                        if (fmo != null && fmo.filePath.equals(fmo_retrieved.filePath)) {
                                            restoredFiles.remove(monitoringFiles.indexOf(fmo));
                                            monitoringFiles.remove(fmo);
                                            break;
                                        }
                                    }
                                }

                                File ff = new File(fmo_retrieved.filePath);

                                startMonitoringFile(ff);

                                // The baseline is taken now, so an edit saved while the service
                                // was not running becomes the new baseline and is not uploaded
                                // until the file is saved again.
                                String newMD5 = FileUtil.calculateMD5(ff);
                                long openDate = ff.lastModified();
                                fmo_retrieved.openFileDate = openDate;
                                fmo_retrieved.md5 = newMD5;
                                monitoringFiles.add(fmo_retrieved);
                                restoredFiles.add(ho);
                            }
                        }
                        // The filtered list replaces the loaded one; it is not written back to
                        // disk here.
                        handlingFiles = restoredFiles;
                        helper.close();
                        // Sent from this worker thread once all entries are restored.
                        informUniverseAboutFilesList();
                    }

                }

                // The stop decision is made on the service thread once the restore has finished,
                // and again after each start command, so that a file to monitor that the start
                // brings is counted.
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // From here on stopIfNothingMonitored may stop the service.
                        mRestored = true;
                        stopIfNothingMonitored();
                    }
                });
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Repeated on every start command as well as in onCreate.
        codeForO("File monitoring running in the background", 41);


        // obtainMessage leaves what at 0, which is the value stopIfNothingMonitored looks for to
        // see queued start commands.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        if (intent != null) {
            // A sticky restart delivers a null intent; the message then has no data, getData
            // returns an empty Bundle and the action stays empty, so the start is only counted.
            msg.setData(intent.getExtras());
        }

        mServiceHandler.sendMessage(msg);

        // Asks the system to recreate the service after it is killed, with a null intent.
        return START_STICKY;
    }

    /**
     * Runs on mServiceLooper, so its branches never overlap with each other, with checkFile or
     * with the restore-complete step.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String action = "";
            if (bundle != null && bundle.getString(MFS_ACTION) != null)
                action = bundle.getString(MFS_ACTION);

            // Re-monitoring a path replaces the existing entry in both lists and its name in the
            // observer, so the baseline and CloudFile are taken fresh.
            if (action.equals(MFS_ACTION_MONITOR)) {
                String filePath = bundle.getString(MFS_PARAM_PATH);

                if (monitoringFiles.size() > 0) {
                    int k = 0;
                    // k is the position of fmo in monitoringFiles and removes the same position
                    // from handlingFiles; the break right after the removal ends the for-each
                    // before it can touch the changed list.
                    for (FileMonitorObj fmo : monitoringFiles) {
                        if (fmo != null && fmo.filePath.equals(filePath)) {
                            monitoringFiles.remove(fmo);

                            if (k < handlingFiles.size())
                                handlingFiles.remove(k);

                            File file = new File(filePath);
                            stopMonitoringFile(file);
                            break;
                        }
                        k++;
                    }
                }

                File file = new File(filePath);
                if (file != null && file.exists()) {
                    FileMonitorObj fmo = new FileMonitorObj();
                    fmo.filePath = filePath;
                    fmo.cloudFile = (CloudFile) bundle.getParcelable(MFS_PARAM_CLOUDFILE);
                    fmo.comment = bundle.getString(MFS_PARAM_COMMENT);
                    // Baseline for checkFile: a later save counts only if both the hash differs
                    // and the date is later than these values.
                    fmo.openFileDate = file.lastModified();
                    fmo.md5 = FileUtil.calculateMD5(file);

                    // A comment from someone other than the user on a PRIVATE_SHARED file makes
                    // the local copy read-only and sets canEdit to false, so checkFile never marks
                    // it for upload and notifiyPendingChanges does nothing for it.
                    if (CommonUtil.isNotEmpty(fmo.comment)) {
                        boolean myFile = CloudFile.isUserFileOwner(MonitorFileService.this, fmo.comment);
                        if (!myFile && fmo.cloudFile.getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE_SHARED) {///we want to modify somebody else's file
                            Toast.makeText(MonitorFileService.this, "You do not own this files, and any change you make will be lost", Toast.LENGTH_SHORT).show();
                            file.setReadOnly();
                            fmo.canEdit = false;

                        }
                    }

                    // Stores the ids and path that returnFileMonitorObj needs to rebuild the entry
                    // after a restart.
                    HandleObj ho = new HandleObj(fmo.cloudFile.getFileId(), fmo.cloudFile.getAccountId(), fmo.cloudFile.getProviderType(), fmo.comment, fmo.filePath);


                    // Both lists grow together so the new entry sits at the same index in each.
                    handlingFiles.add(ho);
                    monitoringFiles.add(fmo);

                    startMonitoringFile(file);

                    saveFiles();
                    informUniverseAboutFilesList();
                } else {
                    L.d("MFS", "file " + filePath + " does not exists");
                }
            }
            else if (action.equals(MFS_ACTION_CANCEL)) {///cancel the upload
                // Comes from the notification's cancel action; the index is the workingFileIdx
                // captured when that notification was built.
                cancelNotification();
                int fileIdx = bundle.getInt(MFS_WORKING_FILE_IDX);
                if (fileIdx != -1 && fileIdx < monitoringFiles.size()){
                    FileMonitorObj mfo = monitoringFiles.get(fileIdx);
                    // The flag makes the upload success callback skip clearing the flags, taking
                    // the new baseline and saving the entry; pending stays true.
                    monitoringFiles.get(fileIdx).cloudFile.isUploadCanceled = true;
                    monitoringFiles.get(fileIdx).toBeUploaded = false;
                    showMessage("Uploading file " + FileUtil.modifyFileName(mfo.cloudFile) + " was canceled");

                    Intent cancelIntent = new Intent("COM.VALLAVIO.OPERATION.FILEPROCESS.CANCEL");
                    sendBroadcast(cancelIntent);
                }
            }
            else if (action.equals(MFS_ACTION_GET_LIST) || action.equals(MFS_ACTION_START)){
                informUniverseAboutFilesList();
            }
            else if (action.equals(MFS_ACTION_DELETE)){
                String filePath = bundle.getString(MFS_PARAM_PATH);
                removeFile(filePath);
            }
            else if (action.equals(MFS_ACTION_DELETE_ALL)){
                removeAllFiles();
            }
            else if (action.equals(MFS_ACTION_NETWORK)){
                // Retries every entry left pending without an upload running; toBeUploaded is set
                // before uploadFile so a second NETWORK command does not start the same file
                // twice.
                for (int i = 0; i < monitoringFiles.size(); i++){
                    FileMonitorObj fmo = monitoringFiles.get(i);
                    if (fmo.pending && !fmo.toBeUploaded){///upload this file
                        monitoringFiles.get(i).toBeUploaded = true;
                        uploadFile(i);
                    }
                }
            }
            // Every handled command counts, even one with no action, before the stop check.
            mStartsHandled++;
            stopIfNothingMonitored();
        }
    }

    /**
     * Stops the service when nothing is monitored, once the list is restored and a start command
     * has been handled, and while no other start command waits.
     */
    private void stopIfNothingMonitored() {
        // Example: after a sticky restart with nothing persisted, the empty start is handled first
        // while mRestored is false, so nothing stops; the restore step then sets mRestored and
        // stops the service. hasMessages(0) keeps it alive while another start command, possibly a
        // MONITOR, still waits.
        if (mRestored && mStartsHandled > 0 && monitoringFiles.size() == 0 && !mServiceHandler.hasMessages(0)) {
            stopAllFileWatchers();
            stopSelf();
        }
    }


    // Compares the file's MD5 and modification date with the stored ones and starts the upload when it changed
    private void checkFile(String path, String parentFolder) {
        // True when any entry, this one included, has an upload running; this entry's own upload
        // is handled first below, so the flag only matters when another file is uploading.
        boolean isOtherFileUploaded = false;

        for (FileMonitorObj fmo : monitoringFiles){
            if (fmo.toBeUploaded){///we have a file being uploaded
                isOtherFileUploaded = true;
                break;
            }
        }

        int k = 0;
        for (FileMonitorObj fmo : monitoringFiles){
            if (fmo != null && fmo.filePath.equals(path)){
                try{
                    File file = new File(fmo.filePath);
                    String newMD5 = "";
                    long openDate = 0;
                    if (file != null && file.exists()){
                        newMD5 = FileUtil.calculateMD5(file);
                        openDate = file.lastModified();
                        // Example: stored hash A and date 1000; a save giving hash B and date 1500
                        // counts as a change, while a touch that keeps hash A, or a copy that
                        // keeps date 1000, does not.
                        if (!newMD5.equals(fmo.md5) && openDate - fmo.openFileDate > 0){///is file was truly modified
                            if (!monitoringFiles.get(k).toBeUploaded){
                                if (isOtherFileUploaded){
                                    // The baseline is left as it was, so the next event on this
                                    // file detects the same change again.
                                    toastMessage = "Please wait for the upload to finish before you save it again";
                                    postHandler.post(postResults);
                                }
                                else {
                                    L.d("MFS", "Modify");
                                    monitoringFiles.get(k).md5 = newMD5;
                                    monitoringFiles.get(k).openFileDate = openDate;
                                    // Read-only entries get false here and never start uploading.
                                    monitoringFiles.get(k).toBeUploaded = monitoringFiles.get(k).canEdit;
                                    // Must be set before notifiyPendingChanges, which reads and
                                    // acts on this index.
                                    workingFileIdx = k;
                                    notifiyPendingChanges();
                                }
                            }
                            else{///we have an upload in progress so lets ask the user to wait a few seconds before uploading again
                                // While this file uploads, the new save becomes the baseline so a
                                // later check does not upload it again; the success callback
                                // re-reads hash and date from disk anyway.
                                monitoringFiles.get(k).md5 = newMD5;
                                monitoringFiles.get(k).openFileDate = openDate;
                                toastMessage = "Please wait for the upload to finish before you save it again";
                                postHandler.post(postResults);
                            }
                            // Stops at the first changed match; an unchanged match lets the loop
                            // go on.
                            break;
                        }
                    }
                }
                catch(Exception e){
                    // Any exception while checking one entry is reported and the loop moves on to
                    // the next.
                    e.printStackTrace();
                    showMessage("File " + FileUtil.modifyFileName(fmo.cloudFile) + " was not uploaded");
                    // move on to the next entry
                }
            }
            k++;
        }
    }


    /**
     * Clears both lists, writes the empty list, stops watching and the service, then broadcasts
     * the empty list.
     */
    private void removeAllFiles(){
        monitoringFiles.clear();
        handlingFiles.clear();
        stopAllFileWatchers();
        saveFiles();
        stopSelf();
        informUniverseAboutFilesList();
    }


    /**
     * Does nothing when the list is empty; a path not in the list still causes a save and a
     * broadcast, and removing the last entry also stops watching and the service.
     */
    private void removeFile(String path){
        if (monitoringFiles.size() > 0) {
            int k = 0;
            for (FileMonitorObj fmo : monitoringFiles) {
                if (fmo != null && fmo.filePath.equals(path)) {
                    monitoringFiles.remove(fmo);

                    if (k < handlingFiles.size())
                        handlingFiles.remove(k);

                    File file = new File(path);
                    stopMonitoringFile(file);
                    break;
                }
                k++;
            }

            saveFiles();

            if (monitoringFiles.size() == 0) {
                stopAllFileWatchers();
                stopSelf();
            }

            informUniverseAboutFilesList();

        }
    }

    private void stopAllFileWatchers(){
        for (int i = 0; i < mObservers.size(); i++) {
            mObservers.get(i).stopWatching();
        }
        // Clearing the list lets the next startMonitoringFile create a fresh observer for its own
        // folder.
        mObservers.clear();
    }

    ////checks if the app handling the file is still running, and re-checks after delayAppClose while it is
    private void isRunningAppClosed(){
        if (workingFileIdx != -1 && workingFileIdx < monitoringFiles.size()){
            FileMonitorObj mfo = monitoringFiles.get(workingFileIdx);
            // Tries the /proc scan first and falls back to the first foreground process whose name
            // has none of the four filtered words.
            String runningApp = getForegroundApp();

            if (runningApp == null) {
                ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningServices = am.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo appInpo : runningServices) {
                    if (appInpo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        if (appInpo.pkgList.length > 0) {
                            String processName = appInpo.processName;
                            if (!processName.contains("process") && !processName.contains("service") && !processName.contains("android") && !processName.contains("system")) {
                                runningApp = processName;
                                break;
                            }
                        }
                    }
                }
            }
            if (runningApp != null){
                // True when the foreground app is not the one recorded as handling the file,
                // meaning the editor has left the front; a null packageHandlingFile never matches,
                // so this also counts as left.
                boolean foundPackage = true;

                if (runningApp.equals(mfo.packageHandlingFile)){
                    foundPackage = false;
                }
                // Once the editor has left, a change that is pending but not uploading is
                // announced again; while it stays in front the check repeats every delayAppClose
                // ms.
                if (foundPackage) {
                    if (!mfo.toBeUploaded && mfo.pending){
                        notifiyPendingChanges();
                    }
                } else {
                    mRunningAppHandler.postDelayed(mRunningAppRunnable, delayAppClose);
                }
            }
            else{
                // With no app detected and no handling package recorded the checks stop after one
                // toast; with a package recorded they keep repeating.
                if (mfo.packageHandlingFile == null){
                    Toast.makeText(MonitorFileService.this, "We could not detect the running app", Toast.LENGTH_LONG).show();
                }
                else {
                    mRunningAppHandler.postDelayed(mRunningAppRunnable, delayAppClose);
                }
            }
        }
    }

    /**
     * Expects workingFileIdx to be a valid index, which checkFile sets just before calling;
     * pending is saved to disk so the change survives a restart and a NETWORK command can upload
     * it later.
     */
    private void notifiyPendingChanges(){
        if (monitoringFiles.get(workingFileIdx).canEdit){
            monitoringFiles.get(workingFileIdx).pending = true;

            // Only persists when the matching HandleObj exists at the same index.
            if (workingFileIdx < handlingFiles.size()){
                handlingFiles.get(workingFileIdx).pending = true;
                saveFiles();
            }

            createLocalNotification(FileUtil.modifyFileName(monitoringFiles.get(workingFileIdx).cloudFile), "Will be uploaded");

            checkNetwork();
        }

    }

    /**
     * Without network the entry stays pending but toBeUploaded is cleared, which is the state the
     * NETWORK branch looks for to retry it.
     */
    private void checkNetwork(){
        if (CommonUtil.isNetworkAvailable(MonitorFileService.this)){
            uploadFile(workingFileIdx);
        }
        else{
            if (workingFileIdx != -1 && workingFileIdx < monitoringFiles.size()){
                FileMonitorObj obj = monitoringFiles.get(workingFileIdx);
                toastMessage = "No network, upload is postponed";
                postHandler.post(postResults);
                cancelNotification();
                monitoringFiles.get(workingFileIdx).toBeUploaded = false;
                saveFiles();
            }
        }
    }

    private void uploadFile(int fileIndex) {
        // Returns quietly for -1 or an index past the end.
        if (fileIndex == -1 || fileIndex >= monitoringFiles.size()){
            return;
        }

        final FileMonitorObj mfo = monitoringFiles.get(fileIndex);
        createLocalNotification(FileUtil.modifyFileName(mfo.cloudFile),"Start uploading file");

        LocalStorage.init(MonitorFileService.this);

        if (LocalStorage.getInstance().getSecureMapLength() == 0) {

            KeyStorage.init(MonitorFileService.this);
            KeyStorage.getInstance().load(MonitorFileService.this);
            LocalStorage.getInstance().loadSecure();
        }

        CloudProvider provider = CloudProviderFactory.getCloudProvider(mfo.cloudFile);
        // The database copy supplies the favourite and offline path values, which the callback
        // uses to refresh offline copies and favourites.
        CloudFile tempFile = CloudFileService.from(this).findFileByFileId(mfo.cloudFile.getFileId(), provider);

        mfo.cloudFile.isFavouriteFile = tempFile.isFavouriteFile;
        mfo.cloudFile.offlineFilePath = tempFile.offlineFilePath;
        final CloudFile cloudFile = mfo.cloudFile;
        // The callbacks get this index back but recompute it with indexOf(mfo), since entries may
        // have been added or removed while the upload ran.
        cloudFile.uploadIdx = fileIndex;
        CloudFile parentFolder = cloudFile.getParent(this);
        cloudFile.startUploadingFile(this, parentFolder, new File(mfo.filePath), null, new CloudFile.CloudFileRequestListener()
        {
            @Override
            public void onRequestFinished(Request request, Bundle resultData, String errorMessage, int upIdx){
                L.d("MFS", "success");
                upIdx = monitoringFiles.indexOf(mfo);


                // The entry may have been removed while the upload ran. A missing entry skips all
                // bookkeeping.
                if (upIdx != -1){

                    // The result Bundle carries the uploaded CloudFile under "uploaded file" and
                    // the path of the file that was sent under "local path".
                    final CloudFile uploadFile = resultData.getParcelable("uploaded file");

                    final String localFilePath =  resultData.getString("local path");

                    cancelNotification();

                    if (!monitoringFiles.get(upIdx).cloudFile.isUploadCanceled) {
                        Toast.makeText(MonitorFileService.this, "File is uploaded", Toast.LENGTH_SHORT).show();
                        monitoringFiles.get(upIdx).pending = false;
                        monitoringFiles.get(upIdx).toBeUploaded = false;///inform UI to unlock UI

                        File file = new File(monitoringFiles.get(upIdx).filePath);

                        // The hash and date are re-read after the upload, so the upload's own
                        // state does not look like a fresh change to checkFile.
                        String newMD5 = FileUtil.calculateMD5(file);
                        long openDate = file.lastModified();

                        monitoringFiles.get(upIdx).md5 = newMD5;
                        monitoringFiles.get(upIdx).openFileDate = openDate;

                        if (upIdx < handlingFiles.size()) {
                            handlingFiles.get(upIdx).pending = false;

                            if (uploadFile != null) {
                                // A different id means the provider stored the upload as a new
                                // file; the stored record is swapped for the new one under the
                                // same parent, and handlingFiles remembers the new id for
                                // restores.
                                if (!handlingFiles.get(upIdx).fileID.equals(uploadFile.getFileId())) {///we have a new file
                                    handlingFiles.get(upIdx).fileID = uploadFile.getFileId();///now we delete previous file with previous fildId
                                    CloudFileService.from(MonitorFileService.this).deleteByID(cloudFile);
                                    uploadFile.setParentId(cloudFile.getParentId());
                                    CloudFileService.from(MonitorFileService.this).save(uploadFile);
                                }
                            }

                            saveFiles();
                        }
                    }

                    // This part runs even when the upload was canceled, as long as a file came
                    // back.
                    if (uploadFile != null){

                        // An offline copy is replaced by the uploaded local file; if the id
                        // changed, the favourite record is moved to the new id first.
                        if (CommonUtil.isOffline(cloudFile.offlineFilePath)) {///the fie is offlne, so we want to update it
                            if (!cloudFile.getFileId().equals(uploadFile.getFileId())) {///the favourite file id is different than previous one
                                CloudFileService.from(MonitorFileService.this).updateFavoriteByFileID(uploadFile.getFileId(), cloudFile.getFileId());///we first update the file id
                            }
                            File favFilePath = new File(cloudFile.offlineFilePath);
                            favFilePath.delete();
                            FileUtil.copyFile(new File(localFilePath), favFilePath);
                        }
                        else if (cloudFile.isFolderOffline){///folder is offline, we need to update that file
                            try {
                                File favFilePath = FileUtil.getOfflineFolderFile(cloudFile);
                                favFilePath.delete();
                                FileUtil.copyFile(new File(localFilePath), favFilePath);
                            }
                            catch(IOException e){
                                e.printStackTrace();
                            }
                        }

                        if (cloudFile != null){
                            CloudFileService.from(MonitorFileService.this).deleteFromRecent(cloudFile);
                        }

                        if (uploadFile != null){
                            CloudFileService.from(MonitorFileService.this).addToRecent(uploadFile);
                        }

                        // For a new id, a favourite entry under the old id is removed and re-added
                        // under the uploaded file.
                        if (!cloudFile.getFileId().equals(uploadFile.getFileId())){///it was a conflict and we created new file, so we need to update the fav file id
                            if (CommonUtil.isFavourite(cloudFile.isFavouriteFile)) {///the previous file was favourite
                                CloudFileService.from(MonitorFileService.this).deleteFromFavourite(cloudFile);
                                uploadFile.isFavouriteFile = uploadFile.getFileId();
                                CloudFileService.from(MonitorFileService.this).updateByID(uploadFile);
                                CloudFileService.from(MonitorFileService.this).addToFavourite(uploadFile);
                            }
                        }

                        // The in-memory id changes only after every comparison above, which need
                        // the old id.
                        monitoringFiles.get(upIdx).cloudFile.setFileId(uploadFile.getFileId());

                        final int fUpIdx = upIdx;

                        // Fetches the file's current cloud revision; the callback checks
                        // contains(mfo) because the entry may have been removed meanwhile.
                        Request refUpload = CloudProviderRequestFactory.refreshFileRevision(monitoringFiles.get(upIdx).cloudFile);
                        NccApplication.getRequestManager().execute(refUpload, new RequestManager.RequestListener() {
                            @Override
                            public void onRequestFinished(Request request, Bundle resultData) {
                                String revInCloud = resultData.getString("GetRevisionOperation/result revision");

                                if (monitoringFiles.contains(mfo)){
                                    if (revInCloud != null){
                                        mfo.cloudFile.setHash(revInCloud);
                                    }
                                    long fileDate = mfo.openFileDate;
                                    // The stored modification time is the openFileDate read after
                                    // the upload, in UTC.
                                    mfo.cloudFile.setLastModified(new DateTime(fileDate, DateTimeZone.UTC));

                                    // A local path ending in .zip is deleted once the record is
                                    // updated.
                                    if (localFilePath != null && localFilePath.endsWith(".zip")) {
                                        File zipFile = new File(localFilePath);
                                        zipFile.delete();
                                    }

                                    CloudFileService.from(MonitorFileService.this).updateByID(mfo.cloudFile);
                                }
                            }

                            // Errors of the revision refresh leave the stored record as it was.
                            @Override
                            public void onRequestConnectionError(Request request, int statusCode) {

                            }

                            @Override
                            public void onRequestDataError(Request request) {

                            }

                            @Override
                            public void onRequestCustomError(Request request, Bundle resultData) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode, String errorMessage, int upIdx){
                L.d("MFS", "fail");
                upIdx = monitoringFiles.indexOf(mfo);
                if (upIdx != -1) {
                    final FileMonitorObj mfo = monitoringFiles.get(upIdx);
                    showMessage("File " + FileUtil.modifyFileName(mfo.cloudFile) + " was not uploaded");
                    cancelNotification();
                    monitoringFiles.get(upIdx).toBeUploaded = false;
                    saveFiles();
                }
            }

            @Override
            public void onRequestDataError(Request request, String errorMessage, int upIdx){
                L.d("MFS", "fail");
                upIdx = monitoringFiles.indexOf(mfo);
                if (upIdx != -1) {
                    final FileMonitorObj mfo = monitoringFiles.get(upIdx);
                    showMessage("File " + FileUtil.modifyFileName(mfo.cloudFile) + " was not uploaded");
                    cancelNotification();
                    monitoringFiles.get(upIdx).toBeUploaded = false;
                    saveFiles();
                }
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData, String errorMessage, int upIdx){
                L.d("MFS", "fail");
                upIdx = monitoringFiles.indexOf(mfo);
                if (upIdx != -1) {
                    final FileMonitorObj mfo = monitoringFiles.get(upIdx);
                    showMessage("File " + FileUtil.modifyFileName(mfo.cloudFile) + " was not uploaded");
                    cancelNotification();
                    monitoringFiles.get(upIdx).toBeUploaded = false;
                    saveFiles();
                }
            }
            });

    }

    private void showMessage(final String message){
        // Posts to the main looper, so it can be called from the service thread or from the upload
        // callbacks.
        final Handler handler2 = new Handler(Looper.getMainLooper());
        handler2.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MonitorFileService.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void createLocalNotification(String title, String description) {

        checkNotificationManager();

        NotificationCompat.Builder builder;
        // From Android O a channel is needed; each call sets the channel's description to the
        // current text, and createNotificationChannel on an existing channel updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "e-share.channel";

            NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(id);
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                //Check if notification channel exists and if not create one
                android.app.NotificationChannel mChannel = mNotificationManager.getNotificationChannel(id);
                if (mChannel == null) {
                    mChannel = new android.app.NotificationChannel(id, "Monitoring Files", importance);
                    mChannel.setDescription(description);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            } else {
                notificationChannel.setDescription(description);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(this, id);

        } else {
            builder = new NotificationCompat.Builder(this);
        }

        builder.setSmallIcon(R.drawable.logo_ic).setContentTitle(title)
                .setContentText(description)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);



        // The cancel action sends MFS_ACTION_CANCEL back to this service with the workingFileIdx
        // current when the notification is built.
        Intent intent = new Intent(this, MonitorFileService.class);
        intent.putExtra(MFS_WORKING_FILE_IDX, workingFileIdx);
        intent.putExtra(MFS_ACTION, MFS_ACTION_CANCEL);

        // Fixed request code 579 with FLAG_UPDATE_CURRENT, so one PendingIntent exists and each
        // new notification overwrites its extras.
        PendingIntent i = PendingIntent.getService(this, 579, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setAutoCancel(true)
                .addAction(R.mipmap.cancel, getString(R.string.cancel), i);

        // Fixed id 81, so each call replaces the notification shown before.
        mNotificationManager.notify(81, builder.build());
    }

    /**
     * Scans /proc for app processes in the foreground cgroup with oom_score_adj 0 and returns the
     * command line of the one with the lowest oom_score, or null when none qualifies.
     */
    public String getForegroundApp() {
        File[] files = new File("/proc").listFiles();
        int lowestOomScore = Integer.MAX_VALUE;
        String foregroundProcess = null;

        for (File file : files) {
            if (!file.isDirectory()) {
                continue;
            }

            int pid;
            try {
                pid = Integer.parseInt(file.getName());
            } catch (NumberFormatException e) {
                continue;
            }

            try {
                String cgroup = read(String.format("/proc/%d/cgroup", pid));
                String[] lines = cgroup.split("\n");
                // Only processes with exactly two cgroup lines are considered: the cpu line first,
                // the cpuacct line second.
                if (lines.length != 2) {
                    continue;
                }

                String cpuSubsystem = lines[0];
                String cpuaccctSubsystem = lines[1];
                if (!cpuaccctSubsystem.endsWith(Integer.toString(pid))) {
                    continue;
                }
                // Processes in the bg_non_interactive cpu group are background and skipped.
                if (cpuSubsystem.endsWith("bg_non_interactive")) {
                    continue;
                }
                String cmdline = read(String.format("/proc/%d/cmdline", pid));
                if (cmdline.contains("com.android.systemui"))
                    continue;
                // Example: a cpuacct line "2:cpuacct:/uid_10123/pid_4567" gives
                // "/uid_10123/pid_4567" as the third field, then "uid_10123", then uid 10123.
                int uid = Integer.parseInt(
                        cpuaccctSubsystem.split(":")[2].split("/")[1].replace("uid_", ""));

                // System uids from 1000 to 1038 are skipped.
                if (uid >= 1000 && uid <= 1038) {
                    continue;
                }

                // Example: uid 1010123 gives appId 1000123, and ten subtractions of 100000 leave
                // appId 123 with userId 10; a uid below 10000 gives a negative appId and is
                // skipped.
                int appId = uid - 10000;
                int userId = 0;
                while (appId > 100000) {
                    appId -= 100000;
                    userId++;
                }
                if (appId < 0) {
                    continue;
                }

                File oomScoreAdj = new File(String.format("/proc/%d/oom_score_adj", pid));
                // When readable, only oom_score_adj 0 is kept; when unreadable the process is not
                // filtered on it.
                if (oomScoreAdj.canRead()) {
                    int oomAdj = Integer.parseInt(read(oomScoreAdj.getAbsolutePath()));
                    if (oomAdj != 0) {
                        continue;
                    }
                }

                int oomscore = Integer.parseInt(read(String.format("/proc/%d/oom_score", pid)));
                if (oomscore < lowestOomScore) {
                    lowestOomScore = oomscore;
                    foregroundProcess = cmdline;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return foregroundProcess;
    }

    /**
     * Joins the lines with '\n' and no trailing newline; an empty file yields the text "null",
     * because the first readLine result is appended as is.
     */
    private static String read(String path) throws IOException {
        StringBuilder output = new StringBuilder();
        BufferedReader reader = new BufferedReader(new FileReader(path));
        output.append(reader.readLine());
        for(String line = reader.readLine(); line != null; line = reader.readLine()) {
            output.append('\n').append(line);
        }
        reader.close();
        return output.toString();
    }


    /**
     * Each call writes a copy of handlingFiles on a single background thread, one save at a time
     * and in call order. The file is deleted and rewritten whole, not appended to.
     */
    private void saveFiles(){
        // The list is copied on the calling thread, so entries added or removed later do not
        // change what this save writes; the HandleObj elements are the same objects.
        final ArrayList<HandleObj> filesToSave = new ArrayList<>(handlingFiles);
        saveExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File f = FileUtil.getFilePath(MonitorFilePath, null, false);
                // The old file is deleted and the whole list written again.
                if (f.exists()){
                    f.delete();
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(f);
                    ObjectOutputStream os = new ObjectOutputStream(fos);
                    os.writeObject(filesToSave);
                    os.close();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
