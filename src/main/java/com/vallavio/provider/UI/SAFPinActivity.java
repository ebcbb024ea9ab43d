/*
 * PIN entry screen built on CentralizedPinActivity that tells a listener the outcome through local
 * broadcasts, but only on API 19 and above.
 */
package com.vallavio.provider.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.vallavio.ui.activity.CentralizedPinActivity;
import com.vallavio.util.CommonUtil;

public class SAFPinActivity extends CentralizedPinActivity{

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * The success hook funnels into the same path as a successful PIN entry.
     */
    protected void success(){
        pinWasEnteredSuccessfuly();
    }

    protected void pinWasEnteredSuccessfuly(){
        // Below API 19, no broadcast is sent and the screen simply closes.
        if (CommonUtil.getOSVersion() >= 19) {
            Intent validPinIntent = new Intent("provider_valid_pin");
            LocalBroadcastManager.getInstance(SAFPinActivity.this).sendBroadcast(validPinIntent);
        }
        finish();
    }

    /**
     * This back-press hook only broadcasts the failure; it does not call finish itself.
     */
    protected void extraForBackPressed(){
        if (CommonUtil.getOSVersion() >= 19) {
            Intent validPinIntent = new Intent("provider_not_valid_pin");
            LocalBroadcastManager.getInstance(SAFPinActivity.this).sendBroadcast(validPinIntent);
        }
    }

}
