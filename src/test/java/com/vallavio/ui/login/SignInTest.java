/*
 * Signs in with email and password for an account that also belongs to an organization. A wrong
 * password must keep the login screen, show the error text and store no auth token. The right
 * password must reach the main screen. After that, local storage must hold the account name, a
 * token and a keystore file, a private key must be loaded, and the personal identity must be
 * known. The organization's policy must make the corporate identity the current one.
 */
package com.vallavio.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.dao.IdentityService;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInLinksTheDeviceAndAWrongPasswordIsRefused() {
        // addAccount returns the personal identity ID, and addMember returns the member's
        // corporate identity ID; both are checked at the end.
        String personal = Server.addAccount("sam@example.com", "s3cret-pw");
        Server.addOrganization("Samco", null);
        String corporate = Server.addMember("Samco", "sam@example.com");
        // Turns on use-corporate-identity-as-default for the organization; the last assertion
        // depends on this rule.
        Server.setPolicyRule("Samco", "corporate", "use-corporate-identity-as-default", "true", false);

        Device device = new Device();
        Activity login = device.launch();
        EditText email = (EditText) login.findViewById(R.id.email);
        EditText password = (EditText) login.findViewById(R.id.password);
        email.setText("sam@example.com");
        password.setText("wrong-pw");
        login.findViewById(R.id.login).performClick();
        assertTrue(device.settle() instanceof LoginActivity2);
        assertTrue(Device.texts(login).contains("Email or password is incorrect."));
        // An empty token shows that the failed attempt stored no session.
        assertTrue(LocalStorage.getInstance().getAuthToken().isEmpty());

        // Same screen and same email field; only the password is corrected before the second
        // click.
        password.setText("s3cret-pw");
        login.findViewById(R.id.login).performClick();
        assertTrue(device.settle() instanceof MainActivity);

        LocalStorage storage = LocalStorage.getInstance();
        assertEquals("sam@example.com", storage.getAccountName());
        assertTrue(!storage.getAuthToken().isEmpty());
        // The keystore path must name an existing regular file, not just be set.
        assertTrue(new File(storage.getKeystorePath()).isFile());
        assertNotNull(KeyStorage.getInstance().getPrivateKey());
        // The personal identity returned by the server must be known to the app's identity store.
        assertNotNull(IdentityService.from(login).getIdentityByID(personal));
        // the organization's policy makes its corporate identity the current one
        assertEquals(corporate, storage.getCurrentIdentityID());
    }
}
