/*
 * Starts the Dropbox OAuth2 flow with the app key from the EXTRA_APP_KEY extra, or closes at once
 * when the intent has no extras at all; the layout stays on screen while the library handles
 * authentication.
 */
package com.vallavio.ui.activity;

import android.os.Bundle;

import com.dropbox.core.android.Auth;
import com.vallavio.R;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;

public class DropBoxAuthActivity extends BaseCheckPinDDActivity {

    public static final String TAG = DropBoxAuthActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dropbox_auth);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
        } else {
            String appKey = extras.getString("EXTRA_APP_KEY");
            Auth.startOAuth2Authentication(this, appKey);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
