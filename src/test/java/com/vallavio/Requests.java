package com.vallavio;

import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

/** Runs a request through the app's request manager (its request service and operations), as the screens start them. */
public final class Requests {
    private Requests() {
    }

    /** The bundle the request finished with, or the error bundle of a custom error. */
    public static Bundle run(Device device, Request request) {
        Bundle[] result = new Bundle[1];
        NccApplication.getRequestManager().execute(request, new RequestManager.RequestListener() {
            @Override
            public void onRequestFinished(Request request, Bundle resultData) {
                result[0] = resultData;
            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode) {
                throw new AssertionError("connection error " + statusCode);
            }

            @Override
            public void onRequestDataError(Request request) {
                throw new AssertionError("data error");
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData) {
                result[0] = resultData;
            }
        });
        device.settle();
        return result[0];
    }
}
