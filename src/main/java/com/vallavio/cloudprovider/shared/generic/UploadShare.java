/*
 * Uploads a file to a web service in two phases. getUploadID, or getUploadIDForFolder for a folder
 * path, posts a JSON request that opens an upload and reports the returned upload and parent IDs
 * through UploadCallback. uploadStream then sends an InputStream as numbered multipart chunks, one
 * POST per chunk, where each response callback reads and sends the next chunk; progress, the final
 * task ID or a failure go to UploadDataCallback. The chunk number, byte counts and connection are
 * instance fields shared by the whole chain, so a new uploadStream call resets the counts of any
 * upload still running.
 */
package com.vallavio.cloudprovider.shared.generic;

import android.util.Log;

import com.vallavio.cloudprovider.shared.generic.callbacks.UploadCallback;
import com.vallavio.cloudprovider.shared.generic.callbacks.UploadDataCallback;
import com.vallavio.cloudprovider.shared.generic.network.SMNetworkConnection;
import com.vallavio.cloudprovider.shared.generic.network.SMNetworkConnectionCallback;
import com.vallavio.config.WSConfig;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadShare {

    private SMNetworkConnection smConnection;
    private UploadCallback uploadCallback;
    private UploadDataCallback uploadDataCallback;
    private int currentChunk;
    private int bufferSizeMax = 1024 * 1024;
    /**
     * Read length for each chunk, set by uploadStream to 1024 * 1024 = 1,048,576 bytes; a single
     * read may return fewer.
     */
    private int bufferSize;
    private String authToken;
    /**
     * Byte count the caller expects; uploadChunk lowers it to totalBytesRead when the stream ends
     * first, so the last-chunk test can still be met.
     */
    private long fileSize;
    /**
     * Bytes placed in chunks so far, including the one being sent; compared with fileSize to
     * decide whether the current chunk is the last.
     */
    private long totalBytesRead;

    public UploadShare() {
        // The token is read once here and reused in the Authorization header of every request this
        // instance makes.
        authToken = LocalStorage.getInstance().getAuthToken();
    }

    public void setUploadCallback(UploadCallback callback) {
        this.uploadCallback = callback;
    }

    public void setUploadDataCallback(UploadDataCallback callback) {
        this.uploadDataCallback = callback;
    }

    /**
     * Opens a file upload: the body sends size as the expected byte count and always asks to
     * overwrite, with parent_id added only when path is non-empty. A response holding upload_id
     * and parent_id goes to onSuccess; a missing upload_id, unparseable JSON or a connection
     * failure goes to onFailed, and nothing is reported when uploadCallback is null.
     */
    public void getUploadID(String mID, long fs, String fileName, String path) {
        JSONObject json = new JSONObject();
        try {
            json.put("mount_id", mID);
            json.put("file_name", fileName);
            json.put("size", fs);
            json.put("overwrite", true);
            if (!CommonUtil.isEmpty(path)) {
                json.put("parent_id", path);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        URL url = CommonUtil.convertStringToUrl(WSConfig.BASE + "api/3.0/uploads/");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "NCC token=" + authToken);
        headers.put("Content-Type", "application/json");

        smConnection = new SMNetworkConnection(url, json.toString(), headers, "POST");

        smConnection.setmCallback(new SMNetworkConnectionCallback() {
            @Override
            public void connectionFinished(int tag, byte[] data) {
                try {
                    JSONObject res = new JSONObject(new String(data));
                    if (res.has("upload_id")) {
                        String uID = res.getString("upload_id");
                        // A response with upload_id but no parent_id makes getString throw, so it
                        // ends in onFailed with the exception message instead of onSuccess.
                        String pID = res.getString("parent_id");
                        if (uploadCallback != null)
                            uploadCallback.onSuccess(uID, pID);
                    } else {
                        if (uploadCallback != null)
                            uploadCallback.onFailed("upload_id field is missing from response");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (uploadCallback != null)
                        uploadCallback.onFailed(e.getMessage());
                }
            }

            @Override
            public void connectionFailed(int tag, int statusCode, String errorMessage) {
                if (uploadCallback != null)
                    uploadCallback.onFailed("Status code = " + statusCode + " msg=" + errorMessage);
            }
        });
    }

    /**
     * Same request and response handling as getUploadID, but the body sends path instead of file
     * name and size, and parent_id is added whenever parentID is non-null, even when it is empty.
     */
    public void getUploadIDForFolder(String mID, String path, String parentID) {
        JSONObject json = new JSONObject();
        try {
            json.put("mount_id", mID);
            json.put("overwrite", true);
            json.put("path", path);
            if (parentID != null) {
                json.put("parent_id", parentID);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        URL url = CommonUtil.convertStringToUrl(WSConfig.BASE + "api/3.0/uploads/");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "NCC token=" + authToken);
        headers.put("Content-Type", "application/json");

        smConnection = new SMNetworkConnection(url, json.toString(), headers, "POST");

        smConnection.setmCallback(new SMNetworkConnectionCallback() {
            @Override
            public void connectionFinished(int tag, byte[] data) {
                try {
                    JSONObject res = new JSONObject(new String(data));
                    if (res.has("upload_id")) {
                        String uID = res.getString("upload_id");
                        String pID = res.getString("parent_id");
                        if (uploadCallback != null)
                            uploadCallback.onSuccess(uID, pID);
                    } else {
                        if (uploadCallback != null)
                            uploadCallback.onFailed("upload_id field is missing from response");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (uploadCallback != null)
                        uploadCallback.onFailed(e.getMessage());
                }
            }

            @Override
            public void connectionFailed(int tag, int statusCode, String errorMessage) {
                if (uploadCallback != null)
                    uploadCallback.onFailed("Status code = " + statusCode + " msg=" + errorMessage);
            }
        });
    }

    /**
     * Resets the chunk number and byte counts before the first chunk; size is the expected total
     * used to mark the last chunk, and the chain reads the stream but never closes it.
     */
    public void uploadStream(final String uID, final String mID, final String pID, final InputStream inputStream, String fileName, long size) {
        bufferSize = 1024 * 1024;
        currentChunk = 0;
        totalBytesRead = 0;
        fileSize = size;
        uploadChunk(uID, mID, pID, inputStream, fileName);
    }

    /**
     * Reads up to bufferSize bytes, wraps them in a multipart body with the upload's form fields
     * and posts it to the upload's own URL; the response either ends the upload or triggers this
     * method again for the following chunk.
     */
    private void uploadChunk(final String uID, final String mID, final String pID, final InputStream inputStream, final String fileName) {

        try {
            final String stringBoundary = "sm_boundary";
            String contentType = String.format("multipart/form-data;boundary=%s", stringBoundary);
            StringBuffer mString = new StringBuffer();

            // Piece reading from available bytes.
            byte[] data = new byte[bufferSize];
            int nRead;
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // One read may return fewer than bufferSize bytes even before the end of the stream,
            // and the chunk is whatever that read returned. At end of stream the chunk is empty
            // and is sent as the last one.
            nRead = inputStream.read(data, 0, data.length);
            if (nRead != -1) {
                bs.write(data, 0, nRead);
            } else {
                // When the stream ends before size bytes, the expected total becomes the bytes
                // already sent, so this empty chunk is marked last. Example: size 3,000,000 with
                // only 2,097,152 bytes available sends chunks 0 and 1 full, then an empty chunk 2
                // marked last.
                fileSize = totalBytesRead;
            }
            bs.flush();
            byte[] bytes = bs.toByteArray();

            totalBytesRead += bytes.length;
            Log.d("read", "size = " + bytes.length);
            mString.append(String.format("\r\n--%s\r\n", stringBoundary));

            mString.append(String.format("Content-Disposition:form-data;name=\"parent_id\"\r\n\r\n%s\r\n--%s\r\n", pID, stringBoundary));
            mString.append(String.format("Content-Disposition:form-data;name=\"mount_id\"\r\n\r\n%s\r\n--%s\r\n", mID, stringBoundary));
            mString.append(String.format("Content-Disposition:form-data;name=\"file_name\"\r\n\r\n%s\r\n--%s\r\n", fileName, stringBoundary));
            // The checksum covers only this chunk's bytes, not the whole file.
            mString.append(String.format("Content-Disposition:form-data;name=\"checksum\"\r\n\r\n%s\r\n--%s\r\n", CommonUtil.calculateMD5(bytes), stringBoundary));
            mString.append(String.format("Content-Disposition:form-data;name=\"overwrite\"\r\n\r\n%s\r\n--%s\r\n", true, stringBoundary));
            // chunk_order is the plain number while more bytes are expected and gets a trailing
            // dash on the last chunk. Example: 1,500,000 bytes read in full pieces send 0 with
            // 1,048,576 bytes, then 1- with 451,424 bytes.
            if (fileSize > totalBytesRead) {
                mString.append(String.format("Content-Disposition:form-data;name=\"chunk_order\"\r\n\r\n%s\r\n--%s\r\n", currentChunk, stringBoundary));
            } else {
                mString.append(String.format("Content-Disposition:form-data;name=\"chunk_order\"\r\n\r\n%s-\r\n--%s\r\n", currentChunk, stringBoundary));
            }
            // The chunk part comes last so the raw bytes placed after this header in the buffer
            // form its body, followed by the closing boundary.
            mString.append(String.format("Content-Disposition:form-data;name=\"chunk\";filename=\"%s\"\r\n", fileName));
            mString.append("Content-Transfer-Encoding: binary\r\n\r\n");

            String end = String.format("\r\n--%s--\r\n", stringBoundary);

            URL url = CommonUtil.convertStringToUrl(WSConfig.BASE + "api/3.0/uploads/" + uID + "/");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "NCC token=" + authToken);
            headers.put("Content-Type", contentType);

            // Each piece is sized with the same getBytes conversion that is then put, so the three
            // puts fill the buffer exactly and array() returns the whole body.
            ByteBuffer bbuf = ByteBuffer.allocate(mString.toString().getBytes().length + bytes.length + end.getBytes().length);
            bbuf.put(mString.toString().getBytes());
            bbuf.put(bytes);
            bbuf.put(end.getBytes());

            smConnection = new SMNetworkConnection(url, bbuf.array(), headers, "POST");
            smConnection.setmCallback(new SMNetworkConnectionCallback() {
                @Override
                public void connectionFinished(int tag, byte[] data) {
                    try {
                        JSONObject res = new JSONObject(new String(data));
                        // Uses the same test as chunk_order: the reply to the last chunk must
                        // carry task_id, and any other reply must carry size before progress is
                        // reported as the cumulative byte count and the next chunk is read.
                        if (totalBytesRead >= fileSize) {
                            if (res.has("task_id")) {
                                String tID = res.getString("task_id");
                                if (uploadDataCallback != null)
                                    uploadDataCallback.onSuccess(tID);
                            } else {
                                if (uploadDataCallback != null)
                                    uploadDataCallback.onFailed("task_id field is missing from response");
                            }
                        } else {
                            if (res.has("size")) {
                                if (uploadDataCallback != null)
                                    uploadDataCallback.onProgress(totalBytesRead);
                                currentChunk++;
                                // The next chunk is read only from this callback, so chunks go out
                                // one at a time and in order; currentChunk is incremented first so
                                // the next request carries the following number.
                                uploadChunk(uID,mID, pID, inputStream, fileName);
                            } else {
                                if (uploadDataCallback != null)
                                    uploadDataCallback.onFailed("size field is missing from response");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (uploadDataCallback != null)
                            uploadDataCallback.onFailed(e.getMessage());
                    }
                }

                @Override
                public void connectionFailed(int tag, int statusCode, String errorMessage) {
                    if (uploadDataCallback != null)
                        uploadDataCallback.onFailed("Status code = " + statusCode + " msg=" + errorMessage);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            if (uploadDataCallback != null) {
                uploadDataCallback.onFailed(e.getMessage());
            }
        }
    }


}
