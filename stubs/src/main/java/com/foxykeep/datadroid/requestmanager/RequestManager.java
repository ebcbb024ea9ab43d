// Stand-in for DataDroid's com.foxykeep.datadroid.requestmanager.RequestManager (library not served
// by any registry; the app uses a variant whose mRequestReceiverMap, RequestReceiver and
// getmListenerHolderSet are visible to subclasses): only the members the app calls, written from
// its callers.
package com.foxykeep.datadroid.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Starts a RequestService for each request and hands the result back, on the main thread, to
 * every listener registered for that request. A request equal to one still running is not started
 * again: its listener joins the running one.
 */
public abstract class RequestManager {

    /** Intent extra holding the Request; the service reads it under the same name. */
    public static final String EXTRA_REQUEST = "com.foxykeep.datadroid.extra.request";
    /** Intent extra holding the RequestReceiver; absent when the service is started directly. */
    public static final String EXTRA_RECEIVER = "com.foxykeep.datadroid.extra.receiver";

    /** Result codes and result keys the service sends to a RequestReceiver. */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR = -1;
    public static final String RESULT_ERROR_TYPE = "com.foxykeep.datadroid.extra.error";
    public static final String RESULT_CONNECTION_STATUS_CODE = "com.foxykeep.datadroid.extra.connectionErrorStatusCode";
    public static final int ERROR_TYPE_CONNECTION = 1;
    public static final int ERROR_TYPE_DATA = 2;
    public static final int ERROR_TYPE_CUSTOM = 3;

    /** Called on the main thread when a request ends. */
    public interface RequestListener {

        void onRequestFinished(Request request, Bundle resultData);

        void onRequestConnectionError(Request request, int statusCode);

        void onRequestDataError(Request request);

        void onRequestCustomError(Request request, Bundle resultData);
    }

    private final Context mContext;
    private final Class<? extends RequestService> mRequestService;

    /** Requests started and not finished yet, with the receiver holding their listeners. */
    protected Map<Request, RequestReceiver> mRequestReceiverMap = new HashMap<Request, RequestReceiver>();

    protected RequestManager(Context context, Class<? extends RequestService> requestService) {
        mContext = context.getApplicationContext();
        mRequestService = requestService;
    }

    public void execute(Request request, RequestListener listener) {
        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null.");
        }
        RequestReceiver receiver = mRequestReceiverMap.get(request);
        if (receiver != null) {
            // The same request is already running: the listener waits for its result.
            receiver.addListener(listener);
            return;
        }
        receiver = new RequestReceiver(request);
        receiver.addListener(listener);
        mRequestReceiverMap.put(request, receiver);

        Intent intent = new Intent(mContext, mRequestService);
        intent.putExtra(EXTRA_REQUEST, request);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        mContext.startService(intent);
    }

    /** Attaches the listener to a running request of that type; false when none runs. */
    public void removeRequestListener(RequestListener listener) {
        for (RequestReceiver receiver : mRequestReceiverMap.values()) {
            receiver.mListenerHolderSet.remove(listener);
        }
    }

    public void removeRequestListener(RequestListener listener, Request request) {
        RequestReceiver receiver = mRequestReceiverMap.get(request);
        if (receiver != null) {
            receiver.mListenerHolderSet.remove(listener);
        }
    }

    public boolean isRequestInProgress(Request request) {
        return mRequestReceiverMap.containsKey(request);
    }

    /** Receives one request's result from the service and passes it to its listeners. */
    public final class RequestReceiver extends ResultReceiver {

        private final Request mRequest;
        private final Set<RequestListener> mListenerHolderSet = new LinkedHashSet<RequestListener>();

        RequestReceiver(Request request) {
            super(new Handler(Looper.getMainLooper()));
            mRequest = request;
        }

        public Set<RequestListener> getmListenerHolderSet() {
            return mListenerHolderSet;
        }

        void addListener(RequestListener listener) {
            if (listener != null) {
                mListenerHolderSet.add(listener);
            }
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Forget the request first. The lookup goes by receiver, since a request's
            // parameters (the map key) may have changed while it ran.
            Iterator<RequestReceiver> receivers = mRequestReceiverMap.values().iterator();
            while (receivers.hasNext()) {
                if (receivers.next() == this) {
                    receivers.remove();
                }
            }
            // A listener may remove itself while being called.
            for (RequestListener listener : new ArrayList<RequestListener>(mListenerHolderSet)) {
                if (resultCode == RESULT_SUCCESS) {
                    listener.onRequestFinished(mRequest, resultData);
                    continue;
                }
                switch (resultData.getInt(RESULT_ERROR_TYPE)) {
                    case ERROR_TYPE_CONNECTION:
                        listener.onRequestConnectionError(mRequest, resultData.getInt(RESULT_CONNECTION_STATUS_CODE));
                        break;
                    case ERROR_TYPE_CUSTOM:
                        listener.onRequestCustomError(mRequest, resultData);
                        break;
                    default:
                        listener.onRequestDataError(mRequest);
                        break;
                }
            }
            mListenerHolderSet.clear();
        }
    }
}
