package com.vallavio.network.ncc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;

/**
 * Shared helpers of the company-server connections.
 */
public abstract class BaseNetworkConnectionImpl {

    private static final String UTF8_CHARSET = "UTF-8";

    /**
     * Reads the whole stream as UTF-8 text and closes it. With gzip the stream is gunzipped first.
     */
    protected static String convertStreamToString(InputStream is, boolean isGzipEnabled) throws IOException {
        InputStream cleanedIs;
        try {
            cleanedIs = isGzipEnabled ? new GZIPInputStream(is) : is;
        } catch (IOException e) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        Reader reader = new InputStreamReader(cleanedIs, UTF8_CHARSET);
        try {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
            return sb.toString();
        } finally {
            reader.close();
        }
    }
}
