// Stand-in for OpenCV's Android loader org.opencv.android.OpenCVLoader (the served org.opencv AAR
// carries Android natives only): only the members the app calls. It loads the native library that
// the served org.openpnp:opencv jar carries for this machine.
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {

    private static final String TAG = "OpenCVLoader";

    private static boolean sLoaded;

    /** Loads OpenCV's native library into this process; false when it cannot be loaded. */
    public static synchronized boolean initDebug() {
        if (!sLoaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                sLoaded = true;
            } catch (Throwable t) {
                Log.e(TAG, "OpenCV native library not loaded", t);
            }
        }
        return sLoaded;
    }
}
