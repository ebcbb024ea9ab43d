/*
 * Recursively collects the files under a path from the active cloud provider, forwarding progress
 * to the caller's Messenger and honouring the inherited cancel flag. The progress listener records
 * the latest totals in fields, and execute returns them with the file list. A cancel, which may
 * arrive as a storage error, ends with code 1031 once the receiver has been unregistered.
 */
package com.vallavio.operation.cloudprovider;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FileModel;
import com.vallavio.util.L;

import java.util.ArrayList;

public class GetNestedFilesOperation extends BaseFileOperation {
    Messenger mMessenger;

    /**
     * The provider's size argument is treated as a file count and bytesRead as total bytes;
     * message 15 carries kilobytes in arg1 (e.g. 5120 bytes gives 5) and the count in arg2.
     */
    CloudProvider.OnFileProgressListener onProgress = new CloudProvider.OnFileProgressListener() {
        @Override
        public void onProgress(final long bytesRead, final long size) {
            mTotalFiles = size;
            mTotalBytes = bytesRead;
            Message message = Message.obtain();
            message.what = 15;
            message.arg1 = (int) (bytesRead / 1024);
            message.arg2 =(int)mTotalFiles;
            L.d("GetNestedFilesOperation", "bytes " +bytesRead + "  kbytes " + message.arg1);
            try {
                mMessenger.send(message);
            } catch (RemoteException e) {
                L.e("GetNestedFilesOperation", e);
            }
        }
    };
    /**
     * Last values reported by the listener, returned in the result; both stay 0 if no progress is
     * reported.
     */
    private long mTotalFiles;
    private long mTotalBytes;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        ArrayList<FileModel> files = null;
        mMessenger = (Messenger) request.getParcelable("messenger");
        String path = request.getString("path");
        CloudProvider cloudProvider = CloudProviderFactory.getActiveCloudProvider();
        super.registerCancelReceiver(context);
        try {
            files = cloudProvider.getRecursiveFiles(path, mCancel, onProgress, context);
        } catch (CloudStorageException e) {
            L.e("GetNestedFilesOperation", e);
            // Code 1041 is always reported as-is, even when the operation was cancelled.
            if(e.getErrorCode() == 1041) {
                throw new NccRequestException(1041);
            }
            // Other storage errors become DataException unless cancelled; a cancel falls through
            // to the 1031 check below.
            if(!mCancel.get()) {
                throw new DataException(e);
            }
        } finally {
            super.unregisterCancelReceiver(context);
        }
        if(mCancel.get()) {
            throw new NccRequestException(1031);
        }
        Bundle result = new Bundle();
        result.putParcelableArrayList("files", files);
        // The totals are those from the last progress callback, not counts taken from the returned
        // list.
        result.putLong("count files", mTotalFiles);
        result.putLong("files size", mTotalBytes);
        return result;
    }

    @Override
    public void onCancelOperation() {
        L.d("GetNestedFilesOperation", "CANCEL");
    }

}
