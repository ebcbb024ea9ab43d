/*
 * Reports an upload's new file id and revision, or a failure message.
 */
package com.vallavio.cloudprovider.shared.generic.callbacks;

public interface UploadCallback {

    void onSuccess(String fileId, String revision);
    void onFailed(String errorMsg);

}
