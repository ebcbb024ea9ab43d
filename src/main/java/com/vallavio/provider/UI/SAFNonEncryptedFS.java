/*
 * Asks whether to continue without encryption and reports the answer through local broadcasts. Yes
 * re-sends the launching intent's provider_file and provider_comment extras in an "auth_success"
 * broadcast. No, or Back, sends "auth_fail". Each path ends with the activity finishing.
 */
package com.vallavio.provider.UI;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.vallavio.pro.R;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;

public class SAFNonEncryptedFS extends BaseDataDroidActivity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout only sits behind the dialog; all interaction goes through the dialog buttons.
        setContentView(R.layout.layout_valid_pin_activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.do_you_wish_to_continue_nonecnrypted_message));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                Intent validPinIntent = new Intent("auth_success");
                // The cast selects the Parcelable overload of putExtra; the file object is
                // forwarded exactly as it was received.
                validPinIntent.putExtra("provider_file", (Parcelable)SAFNonEncryptedFS.this.getIntent().getParcelableExtra("provider_file"));
                validPinIntent.putExtra("provider_comment", SAFNonEncryptedFS.this.getIntent().getStringExtra("provider_comment"));
                LocalBroadcastManager.getInstance(SAFNonEncryptedFS.this).sendBroadcast(validPinIntent);
                finish();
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
        // Because the dialog is not cancelable, tapping outside it cannot dismiss it without an
        // answer being given.
        builder.setCancelable(false);
        builder.create().show();
    }

    public void onBackPressed()
    {
        super.onBackPressed();
        // super finishes the activity, so this broadcast is what tells the listener the answer was
        // negative.
        sendFailedMessage();
    }

    private void sendFailedMessage()
    {
        Intent validPinIntent = new Intent("auth_fail");
        LocalBroadcastManager.getInstance(SAFNonEncryptedFS.this).sendBroadcast(validPinIntent);
    }
}
