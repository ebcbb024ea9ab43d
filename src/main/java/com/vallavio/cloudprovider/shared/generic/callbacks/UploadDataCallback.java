/*
 * Reports upload progress, the resulting revision, or a failure message.
 */
package com.vallavio.cloudprovider.shared.generic.callbacks;

public interface UploadDataCallback {
    void onSuccess(String revision);

    void onProgress(long progress);

    void onFailed(String errorMsg);
}
