/*
 * Gets a GCM registration token, stores it in LocalStorage with an availability flag, sends a
 * token-validation request and subscribes the token to each topic in TOPICS. If no token was
 * obtained, the service waits five seconds and starts itself again, repeating until a token
 * arrives. Once the token is stored, a later failure in subscription is only logged and is not
 * retried.
 */
package com.vallavio.service.gcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.vallavio.NccApplication;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.NCCIntentService;
import com.vallavio.storage.LocalStorage;

import java.io.IOException;

public class RegistrationIntentService extends NCCIntentService {

    /**
     * Topic names are subscribed under the /topics/ prefix, so the single entry becomes
     * /topics/global.
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        getToken();
    }
    private void getToken() {
        Log.d("RegIntentService", "getting token");
        LocalStorage ls = LocalStorage.getInstance();
        // Set only after a token is returned; the finally block uses it to decide whether to
        // retry.
        boolean tokenIsAvail = false;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    "GCM", null);
            Log.i("RegIntentService", "GCM Registration Token received");

            tokenIsAvail = true;
            ls.setString("tokenValue", token);
            ls.setBool("tokenIsAvailable", true);

            //send a validate
            Request validate = CloudProviderRequestFactory.validateToken();
            // The validation result is ignored, since all four listener callbacks are empty.
            NccApplication.getRequestManager().execute(validate,
                    new RequestManager.RequestListener() {
                        @Override
                        public void onRequestFinished(Request request, Bundle resultData) {

                        }

                        @Override
                        public void onRequestConnectionError(Request request, int statusCode) {

                        }

                        @Override
                        public void onRequestDataError(Request request) {

                        }

                        @Override
                        public void onRequestCustomError(Request request, Bundle resultData) {

                        }
                    });

            // Throws IOException when the PubSub service cannot be reached. The catch below logs
            // it, but no retry follows because a token is already stored.
            subscribeTopics(token);
        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);
        } finally {
            // Retry after a delay until a token has been obtained
            if (!tokenIsAvail) {
                try {
                    // Blocks this service's worker thread for five seconds before the restart.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Repeats the whole registration as a new start of this service, until a token
                // is obtained.
                startService(new Intent(this, RegistrationIntentService.class));
            }
        }

    }
    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // Topics are subscribed one by one; an IOException on any one ends the loop and skips
            // the rest.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
