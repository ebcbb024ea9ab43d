/*
 * Registers through the second tab of the login screen against the test server, using the same
 * form twice. With an address the server already holds, the app must stay on the login screen and
 * show emailAlreadyExists under the email field. After only the email is changed to a new address,
 * registration must reach the main screen and store that address as the account name.
 */
package com.vallavio.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void registeringATakenAddressIsRefusedAndANewAccountIsSignedIn() {
        // The address is seeded on the server before the device starts, so the first attempt hits
        // an existing account.
        Server.addAccount("taken@example.com", "other-pw-1");
        Device device = new Device();
        Activity login = device.launch();
        ((TabLayout) login.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        // Tab index 1 holds the registration form; settling lets the tab switch finish before its
        // fields are looked up.
        device.settle();

        ((EditText) login.findViewById(R.id.et_first_name)).setText("Nora");
        ((EditText) login.findViewById(R.id.et_last_name)).setText("Lind");
        EditText email = (EditText) login.findViewById(R.id.et_email);
        email.setText("taken@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("nora-pw-123");
        // Settling after typing lets text-change handling run before the register click.
        device.settle();
        login.findViewById(R.id.btn_register).performClick();
        // A refused registration leaves the login activity in front.
        assertTrue(device.settle() instanceof LoginActivity2);
        assertEquals(login.getString(R.string.emailAlreadyExists),
                ((TextView) login.findViewById(R.id.tv_email_error)).getText().toString());

        // Only the email changes; the names and the password typed above stay in their fields.
        email.setText("nora@example.com");
        device.settle();
        login.findViewById(R.id.btn_register).performClick();
        assertTrue(device.settle() instanceof MainActivity);
        // The stored account name proves the new account is the one signed in.
        assertEquals("nora@example.com", LocalStorage.getInstance().getAccountName());
    }
}
