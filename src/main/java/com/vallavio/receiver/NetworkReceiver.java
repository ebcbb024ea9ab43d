/*
 * Reacts to a broadcast by checking connectivity, and when a network is available starts
 * MonitorFileService with the network action extra. Whether or not it is available, it then
 * broadcasts the current availability inside the app under "ACTION_NETWORK", so local listeners
 * learn of both gains and losses.
 */
package com.vallavio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.vallavio.service.MonitorFileService;
import com.vallavio.util.CommonUtil;

public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (CommonUtil.isNetworkAvailable(context)) {
            Intent intentMonitorService = new Intent(context, MonitorFileService.class);
            intentMonitorService.putExtra(MonitorFileService.MFS_ACTION, MonitorFileService.MFS_ACTION_NETWORK);

            // From Android O on, an app in the background may not start a plain service, so the
            // foreground variant is used; the started service is then expected to call
            // startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentMonitorService);
            } else {
                context.startService(intentMonitorService);
            }
        }

        Intent localIntent = new Intent("ACTION_NETWORK");
        // Availability is queried again here rather than reused from the check above, so the
        // broadcast reflects the state at the moment it is sent.
        localIntent.putExtra("NETWORK_STATUS", CommonUtil.isNetworkAvailable(context));
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }
}
