/*
 * Keeps checking the login token while the service is running. Each start schedules a
 * validate-token request right away and then every five minutes on one background thread. Requests
 * go through the app-wide request manager, and the listener only logs each outcome and the thread
 * it arrived on. Destroying the service stops the schedule.
 */
package com.vallavio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.requestmanager.CloudProviderRequestManager;
import com.vallavio.util.L;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ValidateService extends Service {


    private ScheduledThreadPoolExecutor mExecutor;
    private ScheduledFuture<?> mValidateFuture;
    protected CloudProviderRequestManager mRequestManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mRequestManager = NccApplication.getRequestManager();
        // With a single thread, runs never overlap; each run only submits a request and returns.
        mExecutor = new ScheduledThreadPoolExecutor(1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startTimer();
        // Each start command reschedules the timer. Because of START_NOT_STICKY, the system does
        // not recreate the service after killing it, so the checks stop until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops the pending scheduled run, so no validation starts after the service
        // is destroyed.
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    private void startTimer() {
        if (mValidateFuture != null) {
            // cancel(false) lets a run already in progress finish. Together with remove, this
            // leaves one schedule however many times the service is started.
            mValidateFuture.cancel(false);
        }
        mExecutor.remove(mValidateTokenTask);
        System.currentTimeMillis();
        // The fixed delay of 5 * 60 * 1000 = 300000 ms counts from the end of one run to the start
        // of the next, and the zero initial delay runs the first check at once.
        mValidateFuture = mExecutor.scheduleWithFixedDelay(mValidateTokenTask, 0, 5 * 60 * 1000, TimeUnit.MILLISECONDS);
    }

    private void onTimer() {
        L.d("ValidateService", "run validation ");
        Request validateTokenRequest = CloudProviderRequestFactory.validateToken();
        mRequestManager.execute(validateTokenRequest, requestListener);

    }

    Runnable mValidateTokenTask = new Runnable() {
        @Override
        public void run() {
            onTimer();
        }
    };

    /**
     * Every callback only logs, so a failed validation triggers nothing further in this service.
     */
    RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

        @Override
        public void onRequestFinished(Request request, Bundle resultData) {
            L.d("ValidateService", "onRequestFinished " + Thread.currentThread().getName());
        }

        @Override
        public void onRequestConnectionError(Request request, int statusCode) {
            L.d("ValidateService", "onRequestConnectionError " + Thread.currentThread().getName());
        }

        @Override
        public void onRequestDataError(Request request) {
            L.d("ValidateService", "onRequestDataError " + Thread.currentThread().getName());
        }

        @Override
        public void onRequestCustomError(Request request, Bundle resultData) {
            L.d("ValidateService", "onRequestCustomError " + Thread.currentThread().getName());
        }
    };
}
