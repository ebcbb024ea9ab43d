/*
 * Runs one folder policy change per intent on the IntentService worker thread. It reads the
 * request bundle, works out the source and target policies for the chosen action, saves the
 * operation record, runs a policy request and sends a result code back through the caller's
 * Messenger. Progress arrives on a separate HandlerThread through ProgressHandler, which turns
 * per-file steps into a 0 to 100 percentage. That percentage goes to the caller or, once the
 * caller asks, to a foreground notification. The two threads share mCurrentOperation, the progress
 * fields and mBackground, so those fields are volatile or atomic. onCreate must run first, because
 * it starts the progress thread that the Messengers and requests use.
 */
package com.vallavio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.R;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.app.di.GlobalComponent;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoFolderOperation;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.CloudFolderOperation;
import com.vallavio.model.FileModel;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.operation.vallavio.FolderPolicyOperation;
import com.vallavio.operation.vallavio.PrepareUploadOperation;
import com.vallavio.privacypolicy.OwnershipEngine;
import com.vallavio.privacypolicy.UserCancellationException;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.util.L;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

public class FolderPolicyService extends NCCIntentService{
    @Inject
    OwnershipEngine ownershipEngine;
    @Inject
    IdentityService identityService;
    /**
     * True while progress goes to the caller's Messenger, and false while the service is in the
     * foreground and progress goes to the notification; both the worker thread and the progress
     * thread write it.
     */
    public volatile boolean mBackground = true;
    /**
     * A string resource ID: it selects the case in prepareOperationPolicies, is echoed in arg1 of
     * outgoing messages and gives the notification title.
     */
    private int mAction;
    private Bundle mIntentBundle;
    private Messenger mMessengerOut;
    private volatile ProgressHandler mProgressHandler;
    private volatile Looper mProgressLooper;
    /**
     * Shared with the progress thread, which reads its file list to size each step.
     */
    private volatile CloudFolderOperation mCurrentOperation;
    /**
     * Index of the file most recently announced by a step-100 message; set back to 0 before each
     * request runs.
     */
    private AtomicInteger mCurrentFile = new AtomicInteger(0);

    /**
     * Start and share of the current file, both in percent of the whole run, computed on each
     * step-100 message.
     */
    private float fileStart, fileWeight;
    /**
     * Sum of the file sizes, used as the denominator for every percentage.
     */
    private volatile long mTotalSize;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    /**
     * Set by prepareOperationPolicies for secure sharing, or for an identity change on a shared
     * folder; it picks the shared-folder request.
     */
    private boolean mShared = false;

    public FolderPolicyService() {
        super("FolderPolicyService");
    }

    public FolderPolicyService(String name) {
        super(name);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Progress callbacks are handled on this thread rather than the intent worker thread, so
        // they are processed while onHandleIntent blocks in operation.execute.
        HandlerThread thread = new HandlerThread("FolderOperation Service Progress " );
        thread.start();

        // Injection fills ownershipEngine and identityService, which prepareOperationPolicies and
        // rebuildPolicy need.
        GlobalComponent injector = ApplicationGraphHolder.getInstance(this).getApplicationGraph();
        injector.inject(this);

        mProgressLooper = thread.getLooper();
        mProgressHandler = new ProgressHandler(mProgressLooper);

        mBuilder = new NotificationCompat.Builder(this);
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A killed service is not restarted to redeliver the intent, so an interrupted operation
        // is not run again.
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent starts unshared and in background mode; a foreground notification left by
        // the previous intent is removed here.
        mShared = false;
        if (!mBackground) {
            mBackground = true;
            stopForeground(true);
        }
        // On Android O and later the base class starts its own foreground notification here.
        super.onHandleIntent(intent);
        // The intent must carry the "op data" bundle, which every step below reads from.
        mIntentBundle = intent.getBundleExtra("op data");
        mMessengerOut = intent.getParcelableExtra("callback");
        String cloudProviderType = mIntentBundle.getString("param cloud provider type");
        String cloudProviderAccountId = mIntentBundle.getString("param cloud provider account id");
        CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(cloudProviderType, cloudProviderAccountId);
        mCurrentOperation = new CloudFolderOperation();
        mCurrentOperation.folderPath = mIntentBundle.getString("param path");
        mCurrentOperation.identityID = mIntentBundle.getString("param identity_id");
        mCurrentOperation.cloudProviderType = cloudProviderType;
        mCurrentOperation.cloudProviderAccountId = cloudProviderAccountId;
        // Without an explicit identity, the current identity from LocalStorage is used.
        if(mCurrentOperation.identityID == null){
            mCurrentOperation.identityID = LocalStorage.getInstance().getCurrentIdentityID();
        }
        FolderPolicy targetPolicy = mIntentBundle.getParcelable("param policy");
        if (targetPolicy != null) {
            // policyFrom starts as the caller's policy; some actions in prepareOperationPolicies
            // overwrite it.
            mCurrentOperation.policyFrom = targetPolicy.toXml();
        }
        mAction = mIntentBundle.getInt("param action");
        // Sent before preparation so the caller gets the reply Messenger before any progress or
        // result arrives.
        sendOperationStart();
        boolean needSecurityUpdate;

        try {
            // A failure here ends the run with a result code before anything is saved: 0 for user
            // cancellation, 2 for a connection error, 5 for a request error.
            needSecurityUpdate = prepareOperationPolicies(cloudProvider, targetPolicy);
        } catch (UserCancellationException e) {
            L.d("FolderPolicyService", "operation canceled by user");
            sendFinishResult(0, null);
            return;
        } catch (ConnectionException e) {
            sendFinishResult(2, null);
            L.e("FolderPolicyService", e);
            return;
        } catch (NccRequestException e) {
            sendFinishResult(5, null);
            L.e("FolderPolicyService", e);
            return;
        }
        // Reset per intent because the service instance and its fields are reused across queued
        // intents.
        mCurrentFile.set(0);
        mCurrentOperation.content = mIntentBundle.getParcelableArrayList("files");

        // Taken after content is set, because progressUpdate divides by it.
        mTotalSize = mCurrentOperation.getTotalSize();
        // The record is saved before the request runs and removed in the finally block below,
        // whatever the outcome.
        DaoFolderOperation.getInstance().save(this, mCurrentOperation);
        Request request=null;

        if(mShared){
            //unique policy for shared folder
            request = CloudProviderRequestFactory.shareSecurityFolder(mCurrentOperation.folderPath, mProgressHandler);
        }else {
            // policy for private folders
            boolean replaceConflicts = mIntentBundle.getBoolean("FolderPolicyOperation/replace conflicts", false);
            request =CloudProviderRequestFactory.changeFolderPolicy(mCurrentOperation.folderPath, needSecurityUpdate, replaceConflicts, mProgressHandler);
        }
        // Both conflict flags default to false and are copied onto the request, whichever branch
        // built it.
        request.put("FolderPolicyOperation/replace conflicts", mIntentBundle.getBoolean("FolderPolicyOperation/replace conflicts", false));
        request.put("FolderPolicyOperation/rename conflicts", mIntentBundle.getBoolean("FolderPolicyOperation/rename conflicts", false));
        FolderPolicyOperation operation = new FolderPolicyOperation();



        // Result codes: 1 for success with the result bundle, 2 for connection errors, 3 for data
        // errors and 4 for other request errors. Request error code 1032 is reported as 0, the
        // same code as a user cancellation.
        try {
            Bundle result = operation.execute(this, request);
            sendFinishResult(1, result);
        } catch (ConnectionException e) {
            L.e("FolderPolicyService", e);
            sendFinishResult(2, null);
        } catch (DataException e) {
            L.e("FolderPolicyService", e);
            sendFinishResult(3, null);
        } catch (CustomRequestException e) {
            L.e("FolderPolicyService", e);
            if (e instanceof NccRequestException) {
                if (((NccRequestException) e).getErrorCode() == 1032) {
                    sendFinishResult(0, null);
                    // The finally block still runs on this return, so the record is deleted.
                    return;
                }
                sendFinishResult(4, null);
            } else {
                sendFinishResult(4, null);
            }

        } finally {
            DaoFolderOperation daoFolderOperation = DaoFolderOperation.getInstance();
            daoFolderOperation.deleteOperationsByPath(this, mCurrentOperation.folderPath);
        }
    }


    /**
     * Sends message 21 with the action in arg1 and the result code in arg2. It does nothing
     * without a caller Messenger, and a failed delivery is caught so the worker thread still
     * reaches the cleanup.
     */
    void sendFinishResult(int result, Bundle bundle) {
        if (mMessengerOut == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 21;
        msg.arg1 = mAction;
        msg.arg2 = result;
        msg.setData(bundle);

        try {
            mMessengerOut.send(msg);
        } catch (RemoteException e) {
            //for log
            L.e("FolderPolicyService", e);
        }
    }

    /**
     * Sets policyTo on mCurrentOperation for mAction, and for some actions also policyFrom and
     * mShared, then returns whether the request should update the key. The flag starts as true, so
     * the always-share-securely, folder-private, change-identity, remove-folder-privacy and
     * unlisted actions return true.
     */
    private boolean prepareOperationPolicies(CloudProvider cloudProvider, FolderPolicy targetPolicy) throws ConnectionException, UserCancellationException, NccRequestException {
        boolean needUpdateKey = true;
        switch (mAction){
            // Reapply updates the key only when updateRecoveryKey swapped in a newer recovery key;
            // both ends of the operation get the updated policy XML.
            case R.string.action_reapply_privacy:
                if (targetPolicy != null) {
                    needUpdateKey = updateRecoveryKey(targetPolicy);
                    mCurrentOperation.policyTo = mCurrentOperation.policyFrom = targetPolicy.toXml();
                } else {
                    needUpdateKey = false;
                }
                break;
            case R.string.action_always_share_securely:
                mShared = true;
                mCurrentOperation.policyTo = prepareSharedSecurelyTargetPolicy(cloudProvider, targetPolicy);
                break;
            case R.string.action_make_private:
                needUpdateKey = false;
                // Reads the policy in force for the folder; an absent or public policy is replaced
                // by a newly chosen one, otherwise it is kept.
                String policyXml = PrepareUploadOperation.getPolicyFromFolders(this, mCurrentOperation.folderPath, cloudProvider);
                FolderPolicy currentPolicy = FolderPolicy.fromXML(policyXml);
                if (currentPolicy == null || currentPolicy.isPublicPolicy()) {
                    //choose new policy
                    mCurrentOperation.policyTo = ownershipEngine.chooseTargetPolicy(cloudProvider).toXml();
                } else {
                    //reuse parent policy
                    mCurrentOperation.policyTo = policyXml;
                }
                break;
            case R.string.action_make_folder_private:
                mCurrentOperation.policyTo = ownershipEngine.chooseTargetPolicy(cloudProvider).toXml();
                break;
            case R.string.action_change_identity:
                // With no policy given, sharing comes from the stored folder; otherwise it depends
                // on whether the policy names a folder ID.
                if (targetPolicy == null) {
                    CloudFile folder = CloudFileService.from(this).findFileByFileId(mCurrentOperation.folderPath);
                    mShared = folder.shared;
                } else {
                    mShared = !TextUtils.isEmpty(targetPolicy.folderID);
                }
                Identity identity = IdentityService.from(this).getIdentityByID(mCurrentOperation.identityID);
                FolderPolicy newPolicy = ownershipEngine.chooseTargetPolicy(targetPolicy, null, identity, -1, false);
                mCurrentOperation.policyTo = newPolicy.toXml();
                needUpdateKey = true;
                break;
            case R.string.action_remove_privacy:
                // No target policy is set for this action, so policyTo is left unset.
                needUpdateKey = false;
                break;
            case R.string.action_remove_folder_privacy:
                // Requires a non-null targetPolicy.
                mCurrentOperation.policyFrom = targetPolicy.toXml();
                break;
            default:
        }
        return needUpdateKey;
    }

    /**
     * A chosen policy with neither fmk nor folderEntropy is replaced by a new one for the same
     * identity, keeping only its sensivity.
     */
    private String prepareSharedSecurelyTargetPolicy(CloudProvider cloudProvider, FolderPolicy currentPolicy) throws UserCancellationException, NccRequestException {
        FolderPolicy targetPolicy = ownershipEngine.chooseTargetPolicy(cloudProvider, currentPolicy);
        if (TextUtils.isEmpty(targetPolicy.fmk) && TextUtils.isEmpty(targetPolicy.folderEntropy)) {
            targetPolicy = rebuildPolicy(targetPolicy);
        }
        return targetPolicy.toXml();
    }

    private FolderPolicy rebuildPolicy(FolderPolicy targetPolicy) {
        Identity identity = identityService.getIdentityByID(targetPolicy.identity.getIdentityId());
        FolderPolicy folderPolicy = FolderPolicy.create(this, identity);
        folderPolicy.sensivity = targetPolicy.sensivity;
        return folderPolicy;
    }

    /**
     * Looks up the identity that owns the policy's recovery key. If that identity exists and its
     * active key differs (policy key k1, active key k2), the policy is changed to k2 and true is
     * returned. No identity, or an unchanged key, returns false.
     */
    private boolean updateRecoveryKey(FolderPolicy targetPolicy) {
        boolean isRecoveryOn = false;
        IdentityService service = IdentityService.from(this);
        Identity identity = service.getIdentityByRecoveryKey(targetPolicy.recoveryKeyID);
        if (identity != null && !targetPolicy.recoveryKeyID.equals(identity.getActiveRecoveryKeyId())) {
            targetPolicy.recoveryKeyID = identity.getActiveRecoveryKeyId();
            isRecoveryOn = true;
        }
        return isRecoveryOn;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the progress thread started in onCreate.
        mProgressLooper.quit();
    }

    /**
     * Called on the progress thread when the caller sends message 110; it moves the service to the
     * foreground with an indeterminate bar. Tapping or dismissing the notification opens
     * MainActivity with the same op data and a new Messenger to the progress handler.
     */
    public void onRunBackgroundCommand(){
        Intent intentMainActivity = new Intent(this, MainActivity.class);
        intentMainActivity.putExtra("op data", mIntentBundle);
        intentMainActivity.putExtra("callback", new Messenger(mProgressHandler));
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, intentMainActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder.setContentTitle(getString(mAction))
                .setContentText(mCurrentOperation.folderPath)
                .setSmallIcon(R.drawable.ic_menu_white)
                .setProgress(100, 0, true)
                .setDeleteIntent(pendingIntent)
                .setContentIntent(pendingIntent);

        Notification notification = mBuilder.build();
        // Issues the notification
        startForeground(1, notification);
    }

    /**
     * Runs on the progress thread; the message's int fields are passed on as floats.
     */
    private final class ProgressHandler extends Handler {

        public ProgressHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            progressUpdate(msg.what, msg.arg1, msg.arg2);
        }
    }

    /**
     * Turns a step message into overall percent; messages 110 and 111 switch progress output to
     * the notification and back. Message 100 starts file number st. With file sizes 100 and 300
     * (total 400) and st = 1, fileStart = 100/400*98 + 2 = 26.5 and fileWeight = 300/400*98 =
     * 73.5.
     */
    private void progressUpdate(int id, float st, float total) {
        L.d("FolderPolicyService", "what=" + id + " bytes = " + st + " total= " + total);
        if (id == 110) {
            if (mBackground) {
                onRunBackgroundCommand();
                mBackground = false;
            }
            return;
        }
        if (id == 111 && !mBackground) {
            mBackground = true;
            stopForeground(true);
        }
        if (id == 100) {
            int nFile = (int) st;
            mCurrentFile.set(nFile );
            // st must be a valid index into content.
            FileModel file = mCurrentOperation.content.get(nFile);

            // Sum of the sizes of the files before this one.
            long before = 0;
            for (int i = 0; i < nFile; i++) {
                FileModel preFile = mCurrentOperation.content.get(i);
                before += preFile.size;
            }

            // the first 2% are for preparation, the other 98% are shared out by file size
            fileStart = (float)((double)before / (double) mTotalSize) * 98;
            fileStart += 2;
            fileWeight = (float)((double) file.size / (double) mTotalSize) * 98;
        }
        float progress;
        switch (id) {
            // Step 3 maps st from 0 to 100 onto the first 40% of the file, and step 10 maps it
            // onto 60% to 100%. With fileStart 26.5, fileWeight 73.5 and st 50, step 3 gives 41.2
            // and step 10 gives 85.3.
            case 3:
                progress = fileStart + fileWeight * 40 / 100 * st / 100;
                break;
            case 10:
                progress = fileStart + fileWeight * (60 + 40 * st / 100) / 100;
                break;
            // Fixed points: 101 is the end of the 2% preparation, 102 to 104 are 40%, 50% and 60%
            // of the file, and 105 is its end. Any other message, including 100, reports the file
            // start.
            case 101:
                progress = 2;
                break;
            case 102:
                progress = fileStart + (fileWeight * 40 / 100);
                break;
            case 103:
                progress = fileStart + (fileWeight * 50 / 100);
                break;
            case 104:
                progress = fileStart + (fileWeight * 60 / 100);
                break;
            case 105:
                progress = fileStart + fileWeight;
                break;
            default:
                progress = fileStart;
        }
        sendProgressUpdate(20, progress);
        L.d("FolderPolicyService", "st:" + fileStart + " W:" + fileWeight + "progress " + progress);
    }

    /**
     * Message 20 carries the progress truncated to an int, so 41.2 becomes 41; in foreground mode
     * the bar of notification 1 is set instead.
     */
    private void sendProgressUpdate(int message, float progress){
        if(mBackground) {
            if (mMessengerOut != null) {
                Message msg = Message.obtain();
                msg.what = message;
                msg.arg1 = (int) progress;
                try {
                    mMessengerOut.send(msg);
                } catch (RemoteException e) {
                    //for log
                    L.e("FolderPolicyService", e);
                }
            }
        }else if(mBuilder != null){
            // update progress bar data
            mBuilder.setProgress(100, (int)progress, false);
            // issues the notification.
            mNotifyManager.notify(1, mBuilder.build());

        }
    }

    /**
     * Message 19 carries the action, the whole request bundle and a reply Messenger to the
     * progress handler, through which the caller can send messages such as 110 and 111.
     */
    private void sendOperationStart() {
        if (mMessengerOut != null) {
            Message msg = Message.obtain();
            msg.what = 19;
            msg.replyTo = new Messenger(mProgressHandler);
            msg.arg1 = mAction;
            msg.setData(mIntentBundle);
            try {
                mMessengerOut.send(msg);
            } catch (RemoteException e) {
                //for log
                L.e("FolderPolicyService", e);
            }
        }
    }
}
