// Stand-in for the Radaee PDF SDK's com.radaee.pdf.Global (commercial SDK, not served by any
// registry): only the members the app calls, written from its callers. No license, no fonts.
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

/**
 * Library-wide setup: the directory where streams keep their temporary files.
 */
public class Global {

    private static File sTmpDir;

    public static boolean Init(Context context) {
        File dir = new File(context.getCacheDir(), "rdtmp");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        sTmpDir = dir;
        return true;
    }

    /** Directory for temporary files; the JVM's temp directory before Init. */
    public static File tmpDir() {
        return sTmpDir != null ? sTmpDir : new File(System.getProperty("java.io.tmpdir"));
    }

    public static void RemoveTmp() {
        if (sTmpDir == null) {
            return;
        }
        File[] files = sTmpDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
