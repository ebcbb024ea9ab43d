/*
 * Drives MonitorFileService through intents. start sends the start action. saveToDisk sends the
 * monitor action with a cloud file, a local path and a comment. deleteFile removes the local file
 * that FileUtil resolves for the name "openedfile". Both intent methods pick the start call by API
 * level.
 */
package com.vallavio;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.service.MonitorFileService;
import com.vallavio.util.FileUtil;

import java.io.File;
import java.io.Serializable;

public class HandleOpenFile implements Serializable {

    public void start(final Context ctx){
        Intent serviceIntent= new Intent(ctx, MonitorFileService.class);
        serviceIntent.putExtra(MonitorFileService.MFS_ACTION,MonitorFileService.MFS_ACTION_START);

        // From API 26 a plain startService from the background can be refused, so
        // startForegroundService is used there, and the service must then call startForeground
        // promptly.
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.startForegroundService(serviceIntent);
        } else {
            ctx.startService(serviceIntent);
        }
    }

    public void saveToDisk(CloudFile _cloudFile, String _comment, String _filePath,final Context ctx){

        Intent serviceIntent= new Intent(ctx, MonitorFileService.class);
        serviceIntent.putExtra(MonitorFileService.MFS_ACTION,MonitorFileService.MFS_ACTION_MONITOR);
        // The CloudFile extra compiles only because it matches a putExtra overload, so it travels
        // inside the intent to the service.
        serviceIntent.putExtra(MonitorFileService.MFS_PARAM_CLOUDFILE,_cloudFile);
        serviceIntent.putExtra(MonitorFileService.MFS_PARAM_PATH,_filePath);
        serviceIntent.putExtra(MonitorFileService.MFS_PARAM_COMMENT,_comment);
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.startForegroundService(serviceIntent);
        } else {
            ctx.startService(serviceIntent);
        }
    }

    public static void deleteFile(){
        // The path comes from FileUtil; a missing file is skipped, and the result of delete is
        // ignored.
        File distFile = FileUtil.getFilePath("openedfile", null, false);
        if (distFile.exists())
            distFile.delete();
    }
}
