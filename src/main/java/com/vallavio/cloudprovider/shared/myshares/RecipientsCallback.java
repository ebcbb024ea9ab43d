/*
 * Receives results of the recipient lookup and the recipient update for a share.
 */
package com.vallavio.cloudprovider.shared.myshares;

import java.util.ArrayList;

public interface RecipientsCallback {
    void onGetSuccessful(ArrayList<String> emails, String identityID);
    void onPatchSuccessful(boolean status, String reason);
}
