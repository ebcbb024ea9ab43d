/*
 * Counts the bytes a caller pulls through a wrapped stream. After each read or skip that moved
 * data, it hands the running total and the fixed expected length to an optional listener. Every
 * other call goes straight to the wrapped stream.
 */
package com.vallavio.cloudprovider.dropbox;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an upload source and reports, after every read, how many bytes have been handed on so far
 * out of the expected length. Skipped bytes count as read.
 */
public class ProgressAwareInputStream extends InputStream {

    public interface InputStreamListener {
        void uploadProgress(long written, long length);
    }

    private final InputStream mWrappedInputStream;
    private final long mLength;
    private final InputStreamListener mListener;
    /**
     * Running total shared by the read and skip paths; nothing resets it, so a reused stream keeps
     * counting.
     */
    private long mRead = 0;

    public ProgressAwareInputStream(InputStream in, long length, InputStreamListener listener) {
        mWrappedInputStream = in;
        mLength = length;
        mListener = listener;
    }

    @Override
    public int read() throws IOException {
        int b = mWrappedInputStream.read();
        if (b != -1) {
            advance(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int n = mWrappedInputStream.read(buffer, offset, count);
        // Only positive counts advance; -1 at end of stream and 0 leave the total and the listener
        // untouched.
        if (n > 0) {
            advance(n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = mWrappedInputStream.skip(n);
        if (skipped > 0) {
            advance(skipped);
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return mWrappedInputStream.available();
    }

    @Override
    public void close() throws IOException {
        mWrappedInputStream.close();
    }

    private void advance(long count) {
        mRead += count;
        // A null listener is allowed; the count still advances.
        if (mListener != null) {
            mListener.uploadProgress(mRead, mLength);
        }
    }
}
