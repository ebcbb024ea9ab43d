/*
 * Base for cancellable file operations. A subclass registers a CancelBroadcastReceiver for a fixed
 * cancel action. When that broadcast arrives, the shared mCancel flag is set and the subclass's
 * onCancelOperation hook runs. The subclass must pair registration and unregistration using the
 * same Context.
 */
package com.vallavio.operation.cloudprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.util.L;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseFileOperation implements RequestService.Operation {

    /**
     * Nothing shown here resets this flag, so once a cancel arrives it stays true for the life of
     * this operation object.
     */
    protected AtomicBoolean mCancel = new AtomicBoolean(false);

    protected CancelBroadcastReceiver mReceiver;

    public abstract void onCancelOperation();

    protected void registerCancelReceiver(Context context){
		IntentFilter filter = new IntentFilter();
		filter.addAction("COM.VALLAVIO.OPERATION.FILEPROCESS.CANCEL");
		mReceiver = new CancelBroadcastReceiver();
		context.registerReceiver(mReceiver, filter);
    }

    protected void unregisterCancelReceiver(Context context){
		try {
			// Unregistering a receiver that was never registered throws, so such failures are only
			// logged.
			context.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			L.e("BaseFileOperation", e);
		}
    }

    public class CancelBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            // The flag is set before the hook runs, so code inside onCancelOperation already sees
            // the cancelled state.
            mCancel.set(true);
            onCancelOperation();
        }

    };

}
