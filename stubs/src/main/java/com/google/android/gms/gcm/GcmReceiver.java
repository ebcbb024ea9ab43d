// Stand-in for Google Play services' com.google.android.gms.gcm.GcmReceiver (named in the manifest;
// play-services-gcm is not served by any registry, and play-services-base/basement 8.4.0 lack it).
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Hands a received message broadcast to the app's own service that handles
 * "com.google.android.c2dm.intent.RECEIVE" (its GcmListenerService), with the message extras.
 */
public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!GcmListenerService.ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        Intent service = new Intent(GcmListenerService.ACTION_RECEIVE);
        service.setPackage(context.getPackageName());
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        List<ResolveInfo> handlers = context.getPackageManager().queryIntentServices(service, 0);
        if (handlers != null && !handlers.isEmpty()) {
            service.setComponent(new ComponentName(context.getPackageName(), handlers.get(0).serviceInfo.name));
        }
        context.startService(service);
    }
}
