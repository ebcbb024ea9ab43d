/*
 * Turns an incoming broadcast into a local "provider_cancel_upload" broadcast carrying the
 * notification id taken from that broadcast. Code inside the app listens for it to cancel the
 * upload tied to that notification.
 */
package com.vallavio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.vallavio.service.MonitorFileService;
import com.vallavio.util.CommonUtil;

public class SAFReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        /*
            cancel File upload
         */
        if (CommonUtil.getOSVersion() >= Build.VERSION_CODES.KITKAT) {
            // Sent only on KitKat or later; on older versions this receiver does nothing.
            Intent localIntent = new Intent("provider_cancel_upload");
            // When the incoming intent lacks the id extra, -1 is forwarded, so listeners must
            // tolerate an id that matches no notification.
            localIntent.putExtra(MonitorFileService.MFS_NOTIFY_ID, intent.getIntExtra(MonitorFileService.MFS_NOTIFY_ID, -1));
            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
        }
    }

}
