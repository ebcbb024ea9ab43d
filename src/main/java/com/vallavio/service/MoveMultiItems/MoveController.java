/*
 * Starts a move of the selected cloud files into a target folder, reusing the copy controller's
 * setup and progress dialog but launching the move service instead. The selection, target folder
 * and identity ID go to the service as intent extras, and the controller then binds to the running
 * service through the inherited connection.
 */
package com.vallavio.service.MoveMultiItems;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.service.CopyMultiItems.CopyController;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;

import java.util.ArrayList;

public class MoveController extends CopyController {
    public MoveController(BaseDataDroidActivity activity, ArrayList<CloudFile> selectedFiles, CloudFile toFolder, String _topSensitiveidentityID) {
        super(activity, selectedFiles, toFolder, _topSensitiveidentityID);
    }

    @Override
    protected String progressDialogTitle() {
        return "Moving...";
    }

    @Override
    protected String progressDialogMessage() {
        return "Preparing move...";
    }

    @Override
    public void start() {
        Intent intent = new Intent(parentActivity, MoveService.class);
        intent.putExtra(MoveService.TRANSFER_CLOUD_FILES, selectedFiles);
        intent.putExtra(MoveService.TRANSFER_TO_FOLDER, targetFolder);
        intent.putExtra(MoveService.TRANSFER_TOP_SENSITIVE_ID, topSensitiveidentityID);
        // From API 26 a service started this way must be started as a foreground service, so
        // startForegroundService is used there and startService on older releases.
        if (Build.VERSION.SDK_INT >= 26) {
            parentActivity.startForegroundService(intent);
        } else {
            parentActivity.startService(intent);
        }
        parentActivity.bindService(intent, boundServiceConnection, Context.BIND_AUTO_CREATE);
    }
}
