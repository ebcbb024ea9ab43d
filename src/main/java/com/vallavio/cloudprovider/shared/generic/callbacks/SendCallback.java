/*
 * Reports whether a send finished or failed with a message.
 */
package com.vallavio.cloudprovider.shared.generic.callbacks;

public interface SendCallback {

    void onSuccess();

    void onFailed(String errorMsg);

}
