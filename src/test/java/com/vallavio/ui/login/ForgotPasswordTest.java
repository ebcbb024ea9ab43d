/*
 * Checks that the forgot-password control on the login screen leaves the app: clicking it must
 * start an ACTION_VIEW intent for the password-reset page instead of opening a screen of the app's
 * own.
 */
package com.vallavio.ui.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.vallavio.Device;
import com.vallavio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Test
    public void forgotPasswordOpensTheResetPageInTheBrowser() {
        Device device = new Device();
        Activity login = device.launch();
        login.findViewById(R.id.forgot_password).performClick();
        // Robolectric records started activities instead of running them; getNextStartedActivity
        // takes the earliest recorded one, which here is the intent the click produced.
        Intent browser = shadowOf(login.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.vaultapp.example/account/password/reset/", browser.getDataString());
    }
}
