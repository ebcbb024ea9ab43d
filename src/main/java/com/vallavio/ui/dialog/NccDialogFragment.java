package com.vallavio.ui.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.vallavio.ui.activity.base.BaseDataDroidActivity;

/**
 * Base dialog fragment that defers show, dismiss and onDismiss while the host
 * BaseDataDroidActivity is paused.
 */
public class NccDialogFragment extends DialogFragment {
    private Context mContext;

    private long delayTimer;
    private Handler activityStatusHandler = new Handler();
    private Runnable activityStatusRunnable = new Runnable() {

        @Override
        public void run() {
            activityIsRunning();
        }
    };

    private String localTag = "NccDialogFragment";
    public boolean dialogIsVisible = false;

    public NccDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, mContext is null, so later dismiss and onDismiss calls go to their null
        // branches.
        mContext = null;
    }

    /**
     * Only a BaseDataDroidActivity host shows anything; other contexts are ignored. When paused,
     * retries start at 1000 ms and grow by 500 ms each time. An "Activity is Running" broadcast
     * triggers a retry at once. Once the host is finishing or gone, the retries end.
     */
    public void show(Context context, String tag) {
        mContext = context;
        this.localTag = tag;
        if(mContext instanceof BaseDataDroidActivity) {
            BaseDataDroidActivity baseDataDroidActivity = (BaseDataDroidActivity) mContext;
            if (!baseDataDroidActivity.appIsPaused()) {
                showDialog(baseDataDroidActivity.getSupportFragmentManager(), tag);
            } else {
                delayTimer = 1000;
                addListener();
                activityStatusHandler.postDelayed(activityStatusRunnable, delayTimer);
            }
        }
    }

    private void showWithDelay() {
        if(mContext instanceof BaseDataDroidActivity) {
            BaseDataDroidActivity baseDataDroidActivity = (BaseDataDroidActivity) mContext;
            if (baseDataDroidActivity.isFinishing() || baseDataDroidActivity.isDestroyed() || baseDataDroidActivity.isChangingConfigurations()) {
                removeListener();
            } else if (!baseDataDroidActivity.appIsPaused()) {
                removeListener();
                showDialog(baseDataDroidActivity.getSupportFragmentManager(), localTag);
            } else {
                delayTimer = delayTimer + 500;
                activityStatusHandler.postDelayed(activityStatusRunnable, delayTimer);
            }
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if(mContext != null) {
            // Any non-null mContext is assumed to be a BaseDataDroidActivity. Another context type
            // makes this cast throw ClassCastException.
            BaseDataDroidActivity baseDataDroidActivity = (BaseDataDroidActivity) mContext;
            if (!baseDataDroidActivity.appIsPaused()) {
                super.dismissAllowingStateLoss();
            } else {
                // Dismiss retries use a fixed 1000 ms interval, unlike the growing delay used for
                // show.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissAllowingStateLoss();
                    }
                }, 1000);
            }
        } else if (isAdded()) {
            // Without the context that show(Context, String) keeps (a fragment shown by the
            // standard show, or recreated) there is no paused host to wait for.
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public void dismiss() {
        if(mContext != null) {
            BaseDataDroidActivity baseDataDroidActivity = (BaseDataDroidActivity) mContext;
            if (!baseDataDroidActivity.appIsPaused()) {
                super.dismiss();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 1000);
            }
        } else if (isAdded()) {
            // Without the context that show(Context, String) keeps (a fragment shown by the
            // standard show, or recreated) there is no paused host to wait for.
            super.dismiss();
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        if(mContext != null) {
            BaseDataDroidActivity baseDataDroidActivity = (BaseDataDroidActivity) mContext;
            if (!baseDataDroidActivity.appIsPaused()) {
                super.onDismiss(dialog);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onDismiss(dialog);
                    }
                }, 1000);
            }
        } else {
            // After detach there is no host to wait for.
            super.onDismiss(dialog);
        }

    }

    private void showDialog(FragmentManager manager, String tag) {
        // The flag is set when the add is queued, not when the dialog appears, and nothing here
        // clears it.
        dialogIsVisible = true;
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // Allowing state loss lets the add happen after onSaveInstanceState without an
        // IllegalStateException. The add may then be lost if the activity state is restored.
        ft.commitAllowingStateLoss();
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
