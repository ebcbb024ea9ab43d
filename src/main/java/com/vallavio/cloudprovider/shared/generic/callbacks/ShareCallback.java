/*
 * Reports a share's link, password, expiry and request flag, or a failure with its file id.
 */
package com.vallavio.cloudprovider.shared.generic.callbacks;

public interface ShareCallback {

    void onSuccess(String fileId, String link, String password, String expirationDate, boolean isFileRequest);

    void onFailed(String errorMsg, String fileId);

}
