// Stand-in for the Radaee PDF SDK's com.radaee.util.PDFHttpStream (commercial SDK, not served by any
// registry): only the members the app calls, written from its callers.
package com.radaee.util;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Random-access read stream over a URL. Blocks are fetched with HTTP range requests when first
 * read and kept in a temporary file in Global's temporary directory. An HTTP error status is kept
 * and reported by Document.OpenStream as the negated status.
 */
public class PDFHttpStream implements Document.PDFStream {

    private static final int BLOCK = 64 * 1024;

    /** Extra request headers (for instance an authorization token), set before open. */
    public HashMap<String, String> extaHeaders;

    private String mUrl;
    private long mSize;
    private long mPos;
    private int mStatus;
    private boolean[] mFetched;
    private File mCacheFile;
    private RandomAccessFile mCache;

    /** Returns false when the URL cannot be reached at all. */
    public boolean open(String url) {
        close();
        mUrl = url;
        mPos = 0;
        mStatus = 0;
        HttpURLConnection conn = null;
        try {
            conn = connect(0, BLOCK - 1);
            int code = conn.getResponseCode();
            if (code >= 400) {
                mStatus = code;
                return true;
            }
            mCacheFile = File.createTempFile("http", ".blk", Global.tmpDir());
            mCache = new RandomAccessFile(mCacheFile, "rw");
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                // "Content-Range: bytes 0-65535/123456"
                String range = conn.getHeaderField("Content-Range");
                mSize = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
                mFetched = new boolean[(int) ((mSize + BLOCK - 1) / BLOCK)];
                store(0, conn);
                if (mFetched.length > 0) {
                    mFetched[0] = true;
                }
            } else {
                // The server ignores ranges and sends the whole file: keep all of it.
                mSize = store(0, conn);
                mFetched = new boolean[(int) ((mSize + BLOCK - 1) / BLOCK)];
                Arrays.fill(mFetched, true);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            close();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public void close() {
        if (mCache != null) {
            try {
                mCache.close();
            } catch (IOException ignored) {
            }
            mCache = null;
        }
        if (mCacheFile != null) {
            mCacheFile.delete();
            mCacheFile = null;
        }
        mFetched = null;
        mSize = 0;
    }

    private HttpURLConnection connect(long from, long to) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
        if (extaHeaders != null) {
            for (Map.Entry<String, String> header : extaHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        conn.setRequestProperty("Range", "bytes=" + from + "-" + to);
        return conn;
    }

    /** Copies the response body into the cache from offset. */
    private long store(long offset, HttpURLConnection conn) throws IOException {
        long written = 0;
        byte[] buf = new byte[8192];
        InputStream in = conn.getInputStream();
        try {
            mCache.seek(offset);
            int n;
            while ((n = in.read(buf)) > 0) {
                mCache.write(buf, 0, n);
                written += n;
            }
        } finally {
            in.close();
        }
        return written;
    }

    private boolean fetch(int block) {
        if (mFetched[block]) {
            return true;
        }
        long from = (long) block * BLOCK;
        long to = Math.min(mSize, from + BLOCK) - 1;
        HttpURLConnection conn = null;
        try {
            conn = connect(from, to);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                mStatus = code >= 400 ? code : 500;
                return false;
            }
            store(from, conn);
            mFetched[block] = true;
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public int get_error() {
        if (mStatus != 0) {
            return -mStatus;
        }
        return mCache == null ? -10 : 0;
    }

    @Override
    public long get_size() {
        return mSize;
    }

    @Override
    public boolean seek(long pos) {
        if (pos < 0 || pos > mSize) {
            return false;
        }
        mPos = pos;
        return true;
    }

    @Override
    public int read(byte[] data) {
        if (mCache == null) {
            return -1;
        }
        int len = (int) Math.min(data.length, mSize - mPos);
        if (len <= 0) {
            return -1;
        }
        for (int b = (int) (mPos / BLOCK); b <= (mPos + len - 1) / BLOCK; b++) {
            if (!fetch(b)) {
                return -1;
            }
        }
        try {
            mCache.seek(mPos);
            mCache.readFully(data, 0, len);
        } catch (IOException e) {
            return -1;
        }
        mPos += len;
        return len;
    }
}
