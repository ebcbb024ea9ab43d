/*
 * Restarts the app on a device that is already signed in and checks what the launch does with the
 * stored link. A membership added on the server since the last start must appear in the identity
 * service once the launch reaches the main screen without a login. After the key store file is
 * deleted, the next launch must show the login screen and the stored account name must be empty.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.TextUtils;

import com.vallavio.Device;
import com.vallavio.Restart;
import com.vallavio.SignIn;
import com.vallavio.dao.IdentityService;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.login.LoginActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void aLinkedDeviceResumesWithoutLoginAndADamagedLinkGoesBackToLogin() {
        Device device = new Device();
        assertTrue(SignIn.as(device, "rita@example.com", "rita-pw-1") instanceof MainActivity);

        // joined on the server since: the next start's validate-token brings the new identity
        Server.addOrganization("Ritaco", null);
        // Returns the ID of the new corporate identity, which must be found after the restart.
        String corporate = Server.addMember("Ritaco", "rita@example.com");
        Restart.app(device);
        Activity screen = device.launch();
        assertTrue(screen instanceof MainActivity);
        assertNotNull(IdentityService.from(screen).getIdentityByID(corporate));

        // the key store is gone: the start unlinks the account and asks for a login
        assertTrue(new File(LocalStorage.getInstance().getKeystorePath()).delete());
        Restart.app(device);
        assertTrue(device.launch() instanceof LoginActivity2);
        assertTrue(TextUtils.isEmpty(LocalStorage.getInstance().getAccountName()));
    }
}
