package com.vallavio.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a list of files into one zip file, each under its own name at the top level.
 */
public class Compress {

    private static final String TAG = Compress.class.getSimpleName();
    private static final int BUFFER = 8192;

    private final String[] mFiles;
    private final String mZipFile;

    public Compress(String[] files, String zipFile) {
        mFiles = files;
        mZipFile = zipFile;
    }

    /**
     * Writes the zip file, replacing an existing one. A file that is missing is skipped; any I/O
     * error is logged and leaves the zip incomplete.
     */
    public void zip() {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(mZipFile));
            byte[] data = new byte[BUFFER];
            for (String path : mFiles) {
                File file = new File(path);
                if (!file.isFile()) {
                    L.w(TAG, "skipping " + path);
                    continue;
                }
                BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file), BUFFER);
                try {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                } finally {
                    origin.close();
                }
            }
        } catch (IOException e) {
            L.e(TAG, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    L.e(TAG, e);
                }
            }
        }
    }
}
