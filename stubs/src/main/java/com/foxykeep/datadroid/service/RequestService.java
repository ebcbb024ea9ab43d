// Stand-in for DataDroid's com.foxykeep.datadroid.service.RequestService (library not served by any
// registry): only the members the app calls, written from its callers.
package com.foxykeep.datadroid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each Request it is started with on one of getMaximumNumberOfThreads() worker threads, using
 * the Operation that getOperationForType gives for the request's type, and sends the outcome to the
 * RequestReceiver found in the start Intent, if there is one. Stops itself when no work is left.
 */
public abstract class RequestService extends Service {

    private static final String TAG = "RequestService";

    /** One unit of work, chosen by request type. */
    public interface Operation {
        Bundle execute(Context context, Request request) throws ConnectionException, DataException,
                CustomRequestException;
    }

    private ExecutorService mThreadPool;
    private Handler mHandler;
    private int mRunningCount;

    public abstract Operation getOperationForType(int requestType);

    protected int getMaximumNumberOfThreads() {
        return 1;
    }

    /** Builds the Bundle sent to onRequestCustomError for an app-defined failure. */
    protected Bundle onCustomRequestException(Request request, CustomRequestException exception) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
        mThreadPool = Executors.newFixedThreadPool(getMaximumNumberOfThreads());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        intent.setExtrasClassLoader(getClassLoader());
        final Request request = intent.getParcelableExtra(RequestManager.EXTRA_REQUEST);
        final ResultReceiver receiver = intent.getParcelableExtra(RequestManager.EXTRA_RECEIVER);
        if (request == null) {
            return START_NOT_STICKY;
        }
        mRunningCount++;
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleRequest(request, receiver);
                } finally {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mRunningCount--;
                            if (mRunningCount == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void handleRequest(Request request, final ResultReceiver receiver) {
        Bundle result;
        int resultCode = RequestManager.RESULT_ERROR;
        try {
            Operation operation = getOperationForType(request.getRequestType());
            if (operation == null) {
                throw new DataException("No operation for request type " + request.getRequestType());
            }
            result = operation.execute(this, request);
            // As the library does, an operation that returns no bundle reports an empty one.
            if (result == null) {
                result = new Bundle();
            }
            resultCode = RequestManager.RESULT_SUCCESS;
        } catch (ConnectionException e) {
            Log.e(TAG, "Connection error", e);
            result = new Bundle();
            result.putInt(RequestManager.RESULT_ERROR_TYPE, RequestManager.ERROR_TYPE_CONNECTION);
            result.putInt(RequestManager.RESULT_CONNECTION_STATUS_CODE, e.getStatusCode());
        } catch (DataException e) {
            Log.e(TAG, "Data error", e);
            result = dataError();
        } catch (CustomRequestException e) {
            Log.e(TAG, "Custom error", e);
            result = onCustomRequestException(request, e);
            if (result == null) {
                result = new Bundle();
            }
            result.putInt(RequestManager.RESULT_ERROR_TYPE, RequestManager.ERROR_TYPE_CUSTOM);
        } catch (RuntimeException e) {
            Log.e(TAG, "Operation failed", e);
            result = dataError();
        }
        if (receiver != null) {
            // Delivered on the main thread, where the listeners touch their views.
            final int code = resultCode;
            final Bundle data = result;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    receiver.send(code, data);
                }
            });
        }
    }

    private static Bundle dataError() {
        Bundle result = new Bundle();
        result.putInt(RequestManager.RESULT_ERROR_TYPE, RequestManager.ERROR_TYPE_DATA);
        return result;
    }

    @Override
    public void onDestroy() {
        // Work already handed to the pool still runs to its end.
        mThreadPool.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
