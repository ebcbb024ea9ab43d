/*
 * Receives a request's tag with its body bytes, or its status and error message.
 */
package com.vallavio.cloudprovider.shared.generic.network;

public interface SMNetworkConnectionCallback {

    void connectionFinished(int tag, byte[] result);
    void connectionFailed(int tag, int statusCode, String errorMessage);

}
