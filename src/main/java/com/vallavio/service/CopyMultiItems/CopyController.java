/*
 * Runs a CopyService copy of the selected items into a target folder and mirrors its progress in a
 * dialog that is shown as soon as the controller is built. start() passes the items, target and
 * identifier as intent extras, starts the service and binds to it. On connect, a Messenger pair is
 * set up and the client registers with message code 1. Service messages then update the dialog
 * until code 5 or 8 ends the run through shareIsFinished, which reports either a finish or a
 * cancel.
 */
package com.vallavio.service.CopyMultiItems;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.ui.dialog.ProgressDialogWithSubtitle;

import java.util.ArrayList;

public class CopyController {
    public interface CopyControllerInterface{
        public void onFinish(String errorMessage);
        public void onCancel();
    }

    protected CopyControllerInterface callback;

    public void setCallback(CopyControllerInterface callback) {
        this.callback = callback;
    }

    protected ArrayList<CloudFile> selectedFiles = new ArrayList<CloudFile>();
    private Messenger mService = null;
    private Messenger clientService = null;
    protected CopyService boundService = null;
    protected CloudFile targetFolder = null;

    /**
     * Set by the dialog's cancel button, by service code 7 or by code 8. At the end it decides
     * whether onCancel or onFinish is called.
     */
    protected boolean downloadIsCanceled = false;

    protected BaseDataDroidActivity parentActivity;

    protected String topSensitiveidentityID;

    protected ProgressDialogWithSubtitle fileProgressDialog;


    public CopyController(BaseDataDroidActivity parentActivity, ArrayList<CloudFile> selectedFiles, CloudFile targetFolder, String topSensitiveidentityID) {
        this.parentActivity = parentActivity;
        this.selectedFiles.addAll(selectedFiles);
        this.topSensitiveidentityID = topSensitiveidentityID;

        // The dialog is shown here, before start() is called, so it is already visible while the
        // service is still starting.
        fileProgressDialog = ProgressDialogWithSubtitle.newInstance(progressDialogTitle(), progressDialogMessage(), true, true);
        fileProgressDialog.setCancelable(false);
        fileProgressDialog.show(parentActivity);
        fileProgressDialog.setCallback(new ProgressDialogWithSubtitle.ProgressDialogWithSubtitleCallback() {
            @Override
            public void onCancel() {
                // ask the service to cancel the copy
                Message msg = Message.obtain(null, 7, null);
                // Before the connection exists, mService is null and nothing is sent here; the
                // flag set below is sent as code 7 once the connection completes.
                if (mService != null) {
                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                downloadIsCanceled = true;
            }
        });

        this.targetFolder = targetFolder;
    }

    /**
     * Called from the constructor, so an override in a subclass runs before that subclass's own
     * fields are initialised.
     */
    protected String progressDialogTitle() {
        return "Copying...";
    }

    protected String progressDialogMessage() {
        return "Preparing copy...";
    }


    public void start() {
        Intent intent = new Intent(parentActivity, CopyService.class);
        intent.putExtra(CopyService.TRANSFER_CLOUD_FILES, selectedFiles);
        intent.putExtra(CopyService.TRANSFER_TO_FOLDER, targetFolder);
        intent.putExtra(CopyService.TRANSFER_TOP_SENSITIVE_ID, topSensitiveidentityID);
        // On API 26 and above the service is started as a foreground service, which requires it to
        // call startForeground shortly after starting.
        if (Build.VERSION.SDK_INT >= 26) {
            parentActivity.startForegroundService(intent);
        } else {
            parentActivity.startService(intent);
        }
        // Starting and binding are separate, so the started service is not tied to this binding
        // and keeps running after unbindService in shareIsFinished.
        parentActivity.bindService(intent, boundServiceConnection, Context.BIND_AUTO_CREATE); // Only binding here
    }

    //onServiceConnected
    public ServiceConnection boundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {

            mService = new Messenger(binder);
            serviceIsBinded = true;

            // Service connection callbacks run on the main thread, so this Handler is attached to
            // the main looper, and messages from the service can update the dialog.
            clientService = new Messenger(new IncomingHandler());
            // register this client with the service
            Message msg = Message.obtain(null, 1, clientService);
            try {
                mService.send(msg);
                // Forwards a cancel that was pressed before the connection existed.
                if (downloadIsCanceled) {
                    mService.send(Message.obtain(null, 7, null));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            boundService = null;
            // After an unexpected disconnect, this flag keeps shareIsFinished from calling
            // unbindService.
            serviceIsBinded = false;
        }
    };

    private boolean serviceIsBinded = false;

    /**
     * Handle incoming messages from CopyService
     */
    private class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Each case updates the dialog only while it is visible. Code 5 carries an optional
            // error string, and code 8 is treated as a cancellation.
            switch (msg.what)
            {
                case 4:{ // progress value
                    String progress = (String) msg.obj;
                    if (fileProgressDialog.dialogIsVisible) {
                        // The service sends progress as a decimal string, so "42" sets the
                        // progress to 42.
                        fileProgressDialog.setProgress(Integer.parseInt(progress));
                    }
                    break;
                }
                case 3:{ // subtitle text
                    String message = (String) msg.obj;
                    if (fileProgressDialog.dialogIsVisible) {
                        fileProgressDialog.setSubTitle(message);
                    }
                    break;
                }
                case 5: { // copy finished
                    shareIsFinished((String) msg.obj);
                    break;
                }
                case 2:{ // message text
                    String title = (String) msg.obj;
                    if (fileProgressDialog.dialogIsVisible) {
                        fileProgressDialog.setMessage(title);
                    }
                    break;
                }
                case 7: { // cancel in progress
                    downloadIsCanceled = true;
                    if (fileProgressDialog.dialogIsVisible) {
                        fileProgressDialog.setMessage("Canceling...");
                    }
                    break;
                }
                case 8: { // not enough space
                    // The run is marked as canceled first, so shareIsFinished reports onCancel
                    // rather than onFinish.
                    downloadIsCanceled = true;
                    shareIsFinished(null);
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Ends a run by closing the dialog, unbinding if still bound, and then calling one of the two
     * callbacks. For example, code 5 with "x" and no cancel leads to onFinish("x"), and code 8
     * leads to onCancel().
     */
    protected void shareIsFinished(String errorMessage) {
        if (fileProgressDialog != null) {
            fileProgressDialog.dismiss();
            fileProgressDialog = null;
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound, so it
        // is called only while the flag shows a live binding.
        if (serviceIsBinded) {
            parentActivity.unbindService(boundServiceConnection);
        }

        serviceIsBinded = false;

        if (!downloadIsCanceled) {
            if (callback != null) {
                callback.onFinish(errorMessage);
            }
        } else {
            if (callback != null) {
                callback.onCancel();
            }
        }
    }
}
