/*
 * Offers to request an access key and reports back through a local broadcast. The prompt text and
 * key identifier arrive as intent extras. Yes sends a key request through the shared DataDroid
 * request manager while a progress dialog is shown; No or Back closes the screen at once. Every
 * path broadcasts "auth_fail", so a caller never gains access from this screen; only the toast
 * text differs.
 */
package com.vallavio.provider.UI;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.pro.R;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;

public class SAFRequestAccessActivity extends BaseDataDroidActivity
{
    /**
     * Intent extra key for the text shown in the dialog.
     */
    public static String SAFREQUESTMESSAGE = "saf_request_message";
    /**
     * Intent extra key for the identifier passed to CloudProviderRequestFactory.requestKey.
     */
    public static String SAFREQUESTKEY = "saf_request_key";

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_valid_pin_activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getIntent().getStringExtra(SAFREQUESTMESSAGE));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogShowContactingServer(getString(R.string.contacting_server), false);
                String key = SAFRequestAccessActivity.this.getIntent().getStringExtra(SAFREQUESTKEY);
                Request requestKey = CloudProviderRequestFactory.requestKey(key);
                // Each of the four callbacks below dismisses the progress dialog, shows a toast,
                // broadcasts "auth_fail" and finishes the activity.
                NccApplication.getRequestManager().execute(requestKey, new RequestManager.RequestListener()
                {
                    public void onRequestFinished(Request request, Bundle resultData)
                    {
                        dialogDismissContactingServer();
                        // A missing key reads as false. For example, true shows
                        // request_was_successfully_sent, and false or absent shows
                        // key_request_resend.
                        boolean status = resultData.getBoolean("result success");
                        Toast.makeText(SAFRequestAccessActivity.this, status ? R.string.request_was_successfully_sent : R.string.key_request_resend, Toast.LENGTH_SHORT).show();
                        // The failure broadcast is sent even after a successful request, because
                        // this screen only asks for a key and never unlocks anything.
                        sendFailedMessage();
                        finish();
                    }

                    public void onRequestConnectionError(Request request, int statusCode)
                    {
                        dialogDismissContactingServer();
                        // Connection, data and custom errors all share the same resend toast.
                        Toast.makeText(SAFRequestAccessActivity.this, R.string.key_request_resend, Toast.LENGTH_SHORT).show();
                        sendFailedMessage();
                        finish();
                    }

                    public void onRequestDataError(Request request)
                    {
                        dialogDismissContactingServer();
                        Toast.makeText(SAFRequestAccessActivity.this, R.string.key_request_resend, Toast.LENGTH_SHORT).show();
                        sendFailedMessage();
                        finish();
                    }

                    public void onRequestCustomError(Request request, Bundle resultData)
                    {
                        dialogDismissContactingServer();
                        Toast.makeText(SAFRequestAccessActivity.this, R.string.key_request_resend, Toast.LENGTH_SHORT).show();
                        sendFailedMessage();
                        finish();
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                sendFailedMessage();
                finish();
            }
        });
        // A non-cancelable dialog leaves only the buttons or Back as ways out.
        builder.setCancelable(false);
        builder.create().show();
    }

    public void onBackPressed()
    {
        super.onBackPressed();
        // super finishes the activity; the broadcast tells the listener that nothing was unlocked.
        sendFailedMessage();
    }

    private void sendFailedMessage()
    {
        Intent validPinIntent = new Intent("auth_fail");
        LocalBroadcastManager.getInstance(SAFRequestAccessActivity.this).sendBroadcast(validPinIntent);
    }
}
