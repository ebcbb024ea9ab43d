/*
 * Alert builder whose show waits until the hosting BaseDataDroidActivity is no longer paused. If
 * the host is paused, show returns null, registers for a local "Activity is Running" broadcast,
 * and checks again after 1000 ms. Later checks come at delays that grow by 500 ms (1000, 1500,
 * 2000 and so on), and the dialog is shown on the first check that finds the host active. The
 * checks and the listener stop once the host is finishing, destroyed or changing configuration. A
 * context that is not a BaseDataDroidActivity shows nothing.
 */
package com.vallavio.ui.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.vallavio.ui.activity.base.BaseDataDroidActivity;

public class NccAlertBuilder extends AlertDialog.Builder {

    private Context mContext;

    /**
     * Current check delay in milliseconds. Each paused show resets it to 1000, and each paused
     * check adds 500.
     */
    private long delayTimer;

    private Handler activityStatusHandler = new Handler();
    private Runnable activityStatusRunnable = new Runnable() {

        @Override
        public void run() {
            activityIsRunning();
        }
    };

    public NccAlertBuilder(Context context) {
        super(context);
        mContext = context; // BaseDataDroidActivity
    }

    @Override
    public AlertDialog show() {
        // Stays null whenever nothing is shown right now, including a deferred show, so callers
        // cannot count on getting a dialog back.
        AlertDialog dialog = null;
        if(mContext != null && mContext instanceof BaseDataDroidActivity) {
            BaseDataDroidActivity baseDataDroidActivity = (BaseDataDroidActivity) mContext;
            if (!baseDataDroidActivity.appIsPaused()) {
                dialog = super.show();
            } else {
                delayTimer = 1000;
                addListener();
                activityStatusHandler.postDelayed(activityStatusRunnable, delayTimer);
            }
        }
        return dialog;
    }

    private void showWithDelay() {
        BaseDataDroidActivity baseDataDroidActivity = (BaseDataDroidActivity) mContext;
        if (baseDataDroidActivity.isFinishing() || baseDataDroidActivity.isDestroyed() || baseDataDroidActivity.isChangingConfigurations()) {
            removeListener();
        } else if (!baseDataDroidActivity.appIsPaused()) {
            removeListener();
            super.show();
        } else {
            delayTimer = delayTimer + 500;
            activityStatusHandler.postDelayed(activityStatusRunnable, delayTimer);
        }
    }


    private void activityIsRunning() {
        // Remove the checks
        activityStatusHandler.removeCallbacks(activityStatusRunnable);
        showWithDelay();
    }

    private void removeListener() {
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mActivityStatusReceiver);
        }
    }

    private BroadcastReceiver mActivityStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            activityIsRunning();
        }
    };

    private void addListener() {
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mActivityStatusReceiver, new IntentFilter("Activity is Running"));
        }
    }
}
