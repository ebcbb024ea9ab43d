/*
 * Compares two pairs of stored revision strings, one for the user's own shares and one for shares
 * with the user, and refreshes the root listing of each list whose pair differs. For each refresh
 * it resolves the provider and turns the root file id into the stored CloudFile record. It then
 * submits a list request through the app-wide request manager. A START broadcast goes out before
 * submission, and the request callbacks send an END broadcast marked SUCCESS or FAIL. The two
 * checks are independent, so one intent can refresh both lists, and onHandleIntent returns without
 * waiting for either request.
 */
package com.vallavio.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.dao.CloudFileService;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;

/**
 * Runs in background and refreshes trusted share listings whose stored revisions have changed
 */
public class TrustedShareOfflineService extends NCCIntentService {

    public TrustedShareOfflineService(String name) {
        super(name);
    }

    public TrustedShareOfflineService() {
        super("TrustedShareOfflineService");
    }

    /**
     * The broadcast stays inside this app's process through LocalBroadcastManager. Receivers
     * register for TRUSTED_SHARE_INTENT and read the provider title, the START or END action and
     * the status from the extras.
     */
    private void informUI(String type, String action, String status) {
        Intent intent = new Intent("TRUSTED_SHARE_INTENT");
        intent.putExtra("TRUSTED_SHARE_TYPE",type);
        intent.putExtra("TRUSTED_SHARE_ACTION",action);
        intent.putExtra("TRUSTED_SHARE_STATUS",status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        // This method only reads the revision keys and never updates them, so a pair that still
        // differs triggers the refresh again on every intent.
        String old_myshare_rev = LocalStorage.getInstance().getString("my_shares_old");
        String new_myshare_rev = LocalStorage.getInstance().getString("my_shares_new");

        String old_sharedwithme_rev = LocalStorage.getInstance().getString("shares_with_me_old");
        String new_sharedwithme_rev = LocalStorage.getInstance().getString("shares_with_me_new");

        // This is a plain string comparison, so any difference triggers the refresh, not only a
        // newer value.
        if (!old_myshare_rev.equals(new_myshare_rev)) {

            CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(CloudProviderType.MYSHARES.getTitle(), CloudProviderType.MYSHARES.getTitle());
            // The provider is used only if its own type title matches MYSHARES; a null or
            // different provider skips this refresh, and no broadcast is sent.
            if (cloudProvider != null && cloudProvider.getCloudProviderType().getTitle().equals(CloudProviderType.MYSHARES.getTitle())) {
                // This fresh instance only carries the root file id into the lookup below; the
                // request is built from the stored record that the lookup returns.
                CloudFile cloudFile = cloudProvider.getInstanceCloudFile("");
                if (cloudFile != null) {
                    cloudFile.setFileId(cloudProvider.getRootFileId());
                    Request request = CloudProviderRequestFactory.getFileListRequest(CloudFileService.from(this).findFileByFileId(cloudFile.getFileId(), cloudProvider));
                    // START is sent just before execute, and each of the four callbacks below
                    // sends END, so a receiver can pair the two for each type.
                    informUI(CloudProviderType.MYSHARES.getTitle(), "TRUSTED_SHARE_ACTION_START", "TRUSTED_SHARE_STATUS_SUCCESS");

                    // execute does not block here; the callbacks arrive later, possibly after
                    // onHandleIntent has returned.
                    NccApplication.getRequestManager().execute(request, new RequestManager.RequestListener() {
                        @Override
                        public void onRequestFinished(Request request, Bundle resultData) {
                            informUI(CloudProviderType.MYSHARES.getTitle(), "TRUSTED_SHARE_ACTION_END", "TRUSTED_SHARE_STATUS_SUCCESS");
                        }

                        // Connection, data and custom errors all map to the same FAIL status;
                        // neither the status code nor the result bundle is passed on.
                        @Override
                        public void onRequestConnectionError(Request request, int statusCode) {
                            informUI(CloudProviderType.MYSHARES.getTitle(), "TRUSTED_SHARE_ACTION_END", "TRUSTED_SHARE_STATUS_FAIL");
                        }

                        @Override
                        public void onRequestDataError(Request request) {
                            informUI(CloudProviderType.MYSHARES.getTitle(), "TRUSTED_SHARE_ACTION_END", "TRUSTED_SHARE_STATUS_FAIL");
                        }

                        @Override
                        public void onRequestCustomError(Request request, Bundle resultData) {
                            informUI(CloudProviderType.MYSHARES.getTitle(), "TRUSTED_SHARE_ACTION_END", "TRUSTED_SHARE_STATUS_FAIL");
                        }
                    });

                }
            }
        }

        if (!old_sharedwithme_rev.equals(new_sharedwithme_rev)) {

            // The flow is the same as the MYSHARES block but uses the SHAREDWITHME title. Here the
            // looked-up record replaces cloudFile before START is sent, and the request is built
            // after the broadcast.
            CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(CloudProviderType.SHAREDWITHME.getTitle(), CloudProviderType.SHAREDWITHME.getTitle());
            if (cloudProvider != null && cloudProvider.getCloudProviderType().getTitle().equals(CloudProviderType.SHAREDWITHME.getTitle())) {
                CloudFile cloudFile = cloudProvider.getInstanceCloudFile("");
                if (cloudFile != null) {
                    cloudFile.setFileId(cloudProvider.getRootFileId());
                    cloudFile = CloudFileService.from(this).findFileByFileId(cloudFile.getFileId(), cloudProvider);
                    informUI(CloudProviderType.SHAREDWITHME.getTitle(), "TRUSTED_SHARE_ACTION_START", "TRUSTED_SHARE_STATUS_SUCCESS");
                    Request request = CloudProviderRequestFactory.getFileListRequest(cloudFile);
                    // This runs without waiting for the MYSHARES request above, so the two END
                    // broadcasts are told apart only by their type extra.
                    NccApplication.getRequestManager().execute(request, new RequestManager.RequestListener() {
                        @Override
                        public void onRequestFinished(Request request, Bundle resultData) {
                            informUI(CloudProviderType.SHAREDWITHME.getTitle(), "TRUSTED_SHARE_ACTION_END", "TRUSTED_SHARE_STATUS_SUCCESS");
                        }

                        @Override
                        public void onRequestConnectionError(Request request, int statusCode) {
                            informUI(CloudProviderType.SHAREDWITHME.getTitle(), "TRUSTED_SHARE_ACTION_END", "TRUSTED_SHARE_STATUS_FAIL");
                        }

                        @Override
                        public void onRequestDataError(Request request) {
                            informUI(CloudProviderType.SHAREDWITHME.getTitle(), "TRUSTED_SHARE_ACTION_END", "TRUSTED_SHARE_STATUS_FAIL");
                        }

                        @Override
                        public void onRequestCustomError(Request request, Bundle resultData) {
                            informUI(CloudProviderType.SHAREDWITHME.getTitle(), "TRUSTED_SHARE_ACTION_END", "TRUSTED_SHARE_STATUS_FAIL");
                        }
                    });
                }
            }
        }
    }
}
