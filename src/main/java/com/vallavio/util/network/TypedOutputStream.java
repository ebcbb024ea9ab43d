package com.vallavio.util.network;

import com.vallavio.cloudprovider.CloudProvider;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A request body that streams an InputStream of known length with a content type, reporting the
 * bytes sent to an optional listener. cancelUpload sets isCanceled: progress reports stop, and the
 * uploader undoes the upload once its request returns.
 */
public class TypedOutputStream extends RequestBody {

    private static final int BUFFER_SIZE = 8192;

    private final InputStream mInputStream;
    private final MediaType mContentType;
    private final long mLength;
    private final CloudProvider.OnFileProgressListener mListener;

    public volatile boolean isCanceled = false;

    public TypedOutputStream(InputStream inputStream, String contentType, long length) {
        this(inputStream, contentType, length, null);
    }

    public TypedOutputStream(InputStream inputStream, String contentType, long length,
                             CloudProvider.OnFileProgressListener listener) {
        mInputStream = inputStream;
        mContentType = contentType == null ? null : MediaType.parse(contentType);
        mLength = length;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mContentType;
    }

    /** The length given, or -1 (unknown, sent chunked) when it is negative. */
    @Override
    public long contentLength() {
        return mLength >= 0 ? mLength : -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        while ((read = mInputStream.read(buffer)) != -1) {
            sink.write(buffer, 0, read);
            total += read;
            if (mListener != null && !isCanceled) {
                mListener.onProgress(total, mLength);
            }
        }
        sink.flush();
    }
}
