/*
 * Base service for offline folder work. onCreate sets up shared state for the helper methods: a
 * writable database, an authorization header, one notification ID and an organization policy
 * manager. downloadFile is the main path: it creates folders directly, and for files it checks
 * free space, fetches the content in 8 MiB ranged chunks with retry, and optionally stages it in a
 * temp file before swapping it into the offline location. It then saves the synced state and
 * checks the file's embedded policy, requesting a key when needed. Progress goes to a local
 * notification that each update replaces, and other helpers fetch the provider list and announce
 * unassociated accounts once per account.
 */
package com.vallavio.service.OfflineFolders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.dao.OrganizationPolicyDao;
import com.vallavio.dao.OrganizationPolicyManagerImpl;
import com.vallavio.dao.OrganizationPolicyParser;
import com.vallavio.dao.OrganizationPolicyParserImpl;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.provider.DatabaseHelper;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.NCCIntentService;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericFolderIntentService extends NCCIntentService {
    protected SQLiteDatabase db;
    protected Map<String, String> headers;
    /**
     * Picked once per service instance in onCreate, between 1 and 1000. Every create and update
     * call posts under this ID, so each notification replaces the previous one instead of
     * stacking.
     */
    protected int globalNotifyID;
    protected boolean syncWasSuccessful;
    /**
     * Starts true and is cleared in this class only by getMountID, when the provider request fails
     * to connect.
     */
    protected boolean isNetworkAvail;
    private OrganizationPolicyManagerImpl organizationPolicyManager;

    public GenericFolderIntentService() {
        super(GenericFolderIntentService.class.getSimpleName());
        syncWasSuccessful = false;
        isNetworkAvail = true;
    }

    public GenericFolderIntentService(String name) {
        super(name);
        syncWasSuccessful = false;
        isNetworkAvail = true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    /**
     * On API 26+ both notification helpers register or refresh this single channel before
     * building.
     */
    private String channelID = "e-share.version.channel";

    /**
     * On API 26+ the channel is created only when missing; an existing one gets the new message as
     * its description and is registered again, which updates it. With isProgress the bar starts at
     * 0 of 100, because updates report a percentage rather than bytes.
     */
    protected void createLocalNotification(String _notificationMessage, String _notificationTitle, boolean isProgress, long pMaxValue) {
        checkNotificationManager();
        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(channelID);
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = mNotificationManager.getNotificationChannel(channelID);
                if (mChannel == null) {
                    mChannel = new NotificationChannel(channelID, "Version View", importance);
                    mChannel.setDescription(_notificationMessage);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            } else {
                notificationChannel.setDescription(_notificationMessage);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            mBuilder = new NotificationCompat.Builder(this, channelID);
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }
        mBuilder.setSmallIcon(R.drawable.s_roundecncv1)
                .setContentTitle(_notificationTitle)
                .setContentText(_notificationMessage)
                .setPriority(Notification.PRIORITY_DEFAULT);
        if (isProgress){
            mBuilder.setProgress(100, 0, false);
        }
        mNotificationManager.notify(globalNotifyID, mBuilder.build());
    }

    /**
     * The percentage uses integer division after multiplying by 100: 8,388,609 of 20,000,000 bytes
     * gives 838,860,900 / 20,000,000 = 41. Unlike createLocalNotification, this method does not
     * call checkNotificationManager, so the manager must already be set, as onCreate does.
     */
    protected void updateLocalNotification(String _notificationMessage, String _notificationTitle, long pMaxValue, long pProgress){
        // an empty file has no size to divide by; show it as complete
        int mileStone = pMaxValue > 0 ? (int) ((100 * pProgress) / pMaxValue) : 100;
        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(channelID);
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = mNotificationManager.getNotificationChannel(channelID);
                if (mChannel == null) {
                    mChannel = new NotificationChannel(channelID, "Versioned View", importance);
                    mChannel.setDescription(_notificationMessage);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            } else {
                notificationChannel.setDescription(_notificationMessage);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            mBuilder = new NotificationCompat.Builder(this, channelID);
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }
        mBuilder.setSmallIcon(R.drawable.s_roundecncv1)
                .setContentTitle(_notificationTitle)
                .setContentText(_notificationMessage)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setProgress(100, mileStone, false);
        mNotificationManager.notify(globalNotifyID, mBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The database is opened writable once per service instance and kept in the protected db
        // field.
        DatabaseHelper dbHelper = new DatabaseHelper(this, "NccProvider.db");
        db = dbHelper.getWritableDatabase();
        checkNotificationManager();
        globalNotifyID = new Random().nextInt(1000) + 1;
        headers = new HashMap<>(1);
        // The header is built once here from the token stored at that moment, and getMountID sends
        // this map with its request.
        headers.put("Authorization", "NCC token=" + LocalStorage.getInstance().getAuthToken());
        // organization policy sync manager
        OrganizationPolicyDao policyDao = DaoPolicyService.getInstance(this);
        OrganizationPolicyParser organizationPolicyParser = new OrganizationPolicyParserImpl();
        organizationPolicyManager = new OrganizationPolicyManagerImpl(policyDao, organizationPolicyParser);
        // Initialized here so that downloadFile can pass a ready manager to onGetFileComment.
        organizationPolicyManager.initialize();
    }

    /**
     * URLEncoder encodes spaces as plus signs and literal pluses as %2B, so the remaining pluses
     * are turned into %20: "My File.txt" becomes "My%20File.txt". If encoding fails, the input
     * comes back unchanged.
     */
    protected String encodeItemID(String uri) {
        try {
            uri = URLEncoder.encode(uri, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Requests the provider list and returns its "providers" array, or null on failure. Only a
     * connection failure also clears isNetworkAvail, so callers can tell a missing network apart
     * from an unreadable response by that flag.
     */
    protected JSONArray getMountID() {
        String providersURL = WSConfig.BASE + "cloudwebportal/api/v1/providers/";
        JSONArray providers = null;
        try {
            ConnectionResult result = NccNetworkConnection.executeGet(providersURL, null, headers);
            providers = (new JSONObject(result.body)).getJSONArray("providers");
        } catch (ConnectionException e) {
            e.printStackTrace();
            isNetworkAvail = false;
            providers = null;
        } catch (JSONException e1) {
            e1.printStackTrace();
            providers = null;
        }
        return providers;
    }

    /**
     * Reads the old flag stored under the account ID and then sets it true, so the
     * associate-account broadcast goes out only the first time for each account ID. A null folder
     * or account ID does nothing.
     */
    protected void accountIsNotAssociated(CloudFile folder, String reason_offline) {
        if (folder == null || folder.getAccountId() == null) {
            return;
        }
        boolean isAssociationShown = LocalStorage.getInstance().getBool(folder.getAccountId(), false);
        LocalStorage.getInstance().setBool(folder.getAccountId(), true);
        if (!isAssociationShown) {
            Intent intent = new Intent("ACTION_ASSOCIATE_ACCOUNT_SYNC_FOLDER");
            intent.putExtra("param file", folder);
            intent.putExtra("reason_offline_folder", reason_offline);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    protected boolean downloadFile(CloudFile file, CloudProvider mProvider, boolean syncFolder, String notificationTitle) {
        boolean isDownloaded = true;
        CloudFileService cloudFileService = CloudFileService.from(this);
        try {
            // Folders need no download: the local directory is created (forceMkdir also makes
            // missing parents and accepts an existing directory) and the entry is saved as offline
            // and synced.
            if (file.isDirectory()) {
                File mFile = FileUtil.getOfflineFolderFile(file);
                createLocalNotification("Create folder " + file.getName(), notificationTitle, false, 0);
                FileUtils.forceMkdir(mFile);
                file.isFolderOffline = true;
                file.fileSyncStatus = MainActivity.SyncState.Synced;
                cloudFileService.saveAllProperties(file);
            } else {
                getTotalSpace();
                long freeSpace = getFreeSpace();
                // A file is downloaded only if its size is at most a tenth of the free external
                // space. With 500 MB free, a 50 MB file passes and a 60 MB one does not. Zero free
                // space, which is also returned when storage can't be read, always fails.
                if (freeSpace > 0 && ((float) ((float) file.getSize() / freeSpace) <= 0.1)) {
                    File mFile;
                    // Without syncFolder the chunks go straight into the offline location; with it
                    // they go to a temp file, so the existing offline copy is replaced only after
                    // a complete download.
                    if (!syncFolder) {
                        mFile = FileUtil.getOfflineFolderFile(file);
                    } else
                        mFile = FileUtil.getTempOfflineFolderFile(file);
                    createLocalNotification("Downloading file " + file.getName(), notificationTitle, true, file.getSize());
                    // The chunk writer appends, so any leftover file at the target is removed
                    // first to keep old bytes from ending up in front of the new ones.
                    FileUtil.delete(mFile);
                    // 8388608 bytes is 8 MiB per chunk, starting at offset 0 with a retry counter
                    // of 1.
                    if (!downloadFileInChunks(notificationTitle, file, mProvider, 0, 8388608L, file.getSize(), 1, mFile)) {
                        isDownloaded = false;
                        if (syncFolder)
                            FileUtil.delete(mFile);
                    } else {
                        // Copies the temp file in 8 KB blocks next to the offline copy, swaps it in,
                        // then removes the temp file.
                        if (syncFolder) {
                            File destinationFile = FileUtil.getOfflineFolderFile(file);
                            File partFile = new File(destinationFile.getPath() + ".part");
                            FileUtil.delete(partFile);
                            FileOutputStream os = new FileOutputStream(partFile);
                            try {
                                FileInputStream is = new FileInputStream(mFile);
                                try {
                                    byte[] buffer = new byte[8192];
                                    while (true) {
                                        int count = is.read(buffer, 0, buffer.length);
                                        if (count == -1) {
                                            break;
                                        }
                                        os.write(buffer, 0, count);
                                    }
                                } finally {
                                    is.close();
                                }
                            } finally {
                                os.close();
                            }
                            // The old copy is removed only after the .part file is fully written.
                            // A failed rename throws, and the catch below turns it into a false
                            // result.
                            FileUtil.delete(destinationFile);
                            if (!partFile.renameTo(destinationFile)) {
                                throw new IOException("Could not move " + partFile.getPath());
                            }
                            FileUtil.delete(mFile);
                        }
                        file.isFolderOffline = true;
                        file.fileSyncStatus = MainActivity.SyncState.Synced;
                        cloudFileService.saveAllProperties(file);
                        // After the swap the offline path holds the final file in both modes, so
                        // the policy check reads it from there.
                        mFile = FileUtil.getOfflineFolderFile(file);
                        if (mFile.exists()) {
                            // The native library reads the comment stored with the file. A
                            // non-empty comment is treated as the policy and passed to
                            // onGetFileComment, with the file hash as the revision.
                            String policyString = NccClientAndroid.getFileComment(mFile.getAbsolutePath());
                            if (!CommonUtil.isEmpty(policyString)) {
                                Bundle extras = new Bundle();
                                extras.putString("IsFileEncryptedOperation/file comment", policyString);
                                extras.putString("IsFileEncryptedOperation/file revision", file.getHash());
                                file.onGetFileComment(this, "android.intent.action.VIEW", policyString, true, organizationPolicyManager, null, extras, new CloudFile.CloudFileInformViewRequestListener() {
                                    @Override
                                    public void prepareFileOnView(boolean isEncrypted, String policyOrTokenString, Bundle extras) {
                                        if (isEncrypted) {
                                            List<NccKey> recoveryKeys = new ArrayList<>(3);
                                            String targetKeyID = FolderPolicy.getTargetKeyID(policyOrTokenString, recoveryKeys);
                                            // A key is requested only for an encrypted file that
                                            // the user does not own and whose security level is
                                            // PRIVATE_SHARED. The request carries the view action,
                                            // policy and file, and its listener ignores every
                                            // outcome.
                                            if (!CloudFile.isUserFileOwner(GenericFolderIntentService.this, policyOrTokenString) && file.getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE_SHARED) {
                                                Request getKeyRequest = CloudProviderRequestFactory.getKey(targetKeyID, file.getFileId(), false);
                                                getKeyRequest.put("param action", "android.intent.action.VIEW");
                                                getKeyRequest.put("param policy", policyOrTokenString);
                                                getKeyRequest.put("param file", file);
                                                NccApplication.getRequestManager().execute(getKeyRequest, new RequestManager.RequestListener() {
                                                    @Override
                                                    public void onRequestFinished(Request request, Bundle resultData) {
                                                    }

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
                                    public void executeOnView(Bundle intent, Bundle extras) {

                                    }

                                    @Override
                                    public void onRequestFinished(Request request, Bundle resultData, String onInformFileSourceRequest, int uploadAction) {

                                    }

                                    @Override
                                    public void onRequestConnectionError(Request request, int statusCode, String errorErrorMessage, int uploadAction) {

                                    }

                                    @Override
                                    public void onRequestDataError(Request request, String errorErrorMessage, int uploadAction) {

                                    }

                                    @Override
                                    public void onRequestCustomError(Request request, Bundle resultData, String customErrorMessage, int uploadAction) {

                                    }
                                });
                            }
                        }
                    }
                } else {
                    isDownloaded = false;
                    // Toasts need a thread with a looper, so the message is posted to the main
                    // looper rather than shown from the calling thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NccApplication.getAppContext(), "There is not enough space to download the file " + file.getName(), Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        } catch (FileNotFoundException e) {
            isDownloaded = false;
            e.printStackTrace();
        } catch (IOException e) {
            isDownloaded = false;
            e.printStackTrace();
        }

        return isDownloaded;
    }

    /**
     * Each call writes one range, given as the string "start-end", and recurses for the next,
     * advancing by chunkSize + 1. With 20,000,000 bytes and 8 MiB chunks the ranges are
     * "0-8388608", "8388609-16777217" and "16777218-20000000"; start then becomes 25,165,827 and
     * recursion stops. The stream opens in append mode, so the chunks land in request order.
     */
    private boolean downloadFileInChunks(String notificationTitle, CloudFile file, CloudProvider mProvider, long startPosition, long chunkSize, long totalLength, int countError, File destinationFile) {
        boolean isDownloaded = true;
        try {
            OutputStream mOutputStream = new FileOutputStream(destinationFile, true);
            long endPosition = startPosition + chunkSize;
            if (endPosition > totalLength) {
                endPosition = totalLength;
            }
            mProvider.downloadFileInChunks(file.getFileId(), file.offlineFolderRevision, mOutputStream, startPosition + "-" + endPosition);
            startPosition = startPosition + chunkSize + 1;
            updateLocalNotification("Downloading file " + file.getName(), notificationTitle, totalLength, startPosition);

            if (startPosition < totalLength) {
                return downloadFileInChunks(notificationTitle, file, mProvider, startPosition, chunkSize, totalLength, countError, destinationFile);
            }
        } catch (NccRequestException e) {
            e.printStackTrace();
            // retry with a doubling delay on this error code
            if (e.getErrorCode() == 1042) {
                if (countError < 128) {
                    countError = countError * 2;
                    long currentTime = countError * 1000;
                    try {
                        Thread.sleep(currentTime);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    return downloadFileInChunks(notificationTitle, file, mProvider, startPosition, chunkSize, totalLength, countError, destinationFile);
                }
            }
            isDownloaded = false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            isDownloaded = false;
        }
        return isDownloaded;
    }

    /**
     * Multiplies the block size by the block count of the external storage root. Casting to long
     * before multiplying keeps the int product from overflowing on large volumes, and any failure
     * or a missing directory gives 0.
     */
    private long getTotalSpace() {
        long space = 0;
        if (Environment.getExternalStorageDirectory() != null) {
            try {
                StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                if (fs != null) {
                    space = (long) fs.getBlockSize() * fs.getBlockCount();
                }
            } catch (Exception e) {
            }
        }
        return space;
    }

    /**
     * Same calculation with free blocks; downloadFile treats the resulting 0 as no space.
     */
    private long getFreeSpace() {
        long space = 0;
        if (Environment.getExternalStorageDirectory() != null) {
            try {
                StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                if (fs != null) {
                    space = (long) fs.getBlockSize() * fs.getFreeBlocks();
                }
            } catch (Exception e) {
            }
        }
        return space;
    }
}
