/*
 * Checks what app start does once an identity's offline time-out has run out: a corporate identity
 * is disabled and the main screen reports it, while a personal identity sends the user back to
 * sign-in. Each test resets the process, signs in, sets a one-second time-out, sleeps just past it
 * and restarts the app, so the start-up path meets the expired time-out. The corporate case gets
 * its time-out from the server, while the personal case writes it into local storage.
 */
package com.vallavio.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.Restart;
import com.vallavio.SignIn;
import com.vallavio.config.WSConfig;
import com.vallavio.model.Identity;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.login.LoginActivity2;
import com.vallavio.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class IdentityServiceTest {

    @Test
    public void corporateIdentityPastItsOfflineTimeOutIsDisabledAndReported() throws InterruptedException {
        Restart.process();
        Device device = new Device();
        SignIn.as(device, "dana@initech.example", "secret");
        Server.addOrganization("Initech", null);
        // addMember returns the corporate identity's id, which is used later to look the identity
        // up.
        String corporate = Server.addMember("Initech", "dana@initech.example");
        // One second, against the 1.1 s sleep that follows, so the time-out has passed by the
        // restart.
        Server.setOrganization("Initech", "offline-timeout-seconds", "1");
        Thread.sleep(1100); // the time-out counts from the sign-in; the next start's validate-token brings it

        Restart.app(device);
        Activity main = device.launch();
        assertTrue(main instanceof MainActivity);
        Identity identity = IdentityService.from(main).getIdentityByID(corporate);
        assertFalse(identity.isEnable());
        // The identity stays in storage but disabled, with -1 as its disable reason.
        assertEquals(-1, identity.getDisableReason());
        // The message is built from the same string resources the app uses, with the organization
        // name in quotes.
        assertTrue(Device.texts(main).contains(main.getString(R.string.ncc_main_view_disconnect,
                main.getString(R.string.identity_activity), "\"Initech\"")));
    }

    @Test
    public void personalIdentityPastItsOfflineTimeOutUnlinksTheDeviceAtStart() throws InterruptedException {
        Restart.process();
        Device device = new Device();
        SignIn.as(device, "eve@example.com", "secret");
        LocalStorage storage = LocalStorage.getInstance();
        // Kept the way validate-token keeps an offline-timeout-seconds (in ms); the stand-in server
        // sends one only for corporate identities, so the personal one's is set here.
        storage.setIdentityTimeOut(storage.getPersonalIdentity(), 1000);
        // The map is saved so the time-out survives Restart.app.
        storage.saveSecureMap();
        Thread.sleep(1100);

        Restart.app(device);
        // The base address points at a host that can never resolve, so start-up cannot reach the
        // server and has only the stored time-out to act on.
        WSConfig.BASE = "https://offline.invalid/"; // no network: the server cannot be reached
        Activity screen = device.launch();
        // The switch to sign-in may follow background work, so the screen is polled up to 50
        // times, 100 ms apart, which is about five seconds.
        for (int i = 0; i < 50 && !(screen instanceof LoginActivity2); i++) {
            Thread.sleep(100);
            screen = device.settle();
        }
        assertTrue(screen instanceof LoginActivity2);
        // An empty stored account name shows that the device was unlinked.
        assertTrue(CommonUtil.isEmpty(LocalStorage.getInstance().getAccountName()));
    }
}
