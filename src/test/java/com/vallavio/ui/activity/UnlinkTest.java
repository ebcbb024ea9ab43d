/*
 * Checks two ways a signed-in device loses its link to the server: an unlink chosen in settings,
 * and a token the server no longer accepts. The first test confirms the unlink dialog, then
 * inspects local storage, the keystore file and the identity list, and finally sends the old token
 * straight to the validate-token endpoint. The second removes the account's devices on the server
 * and expects the app to fall back to the login screen with a reason. Each test first calls
 * Restart.process() and builds its own Device before signing in.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.Restart;
import com.vallavio.Screens;
import com.vallavio.SignIn;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.IdentityService;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.login.LoginActivity2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class UnlinkTest {

    @Test
    public void unlinkInSettingsWipesTheDeviceAndTheServerRefusesItsOldToken() throws Exception {
        Restart.process();
        Device device = new Device();
        Activity main = SignIn.as(device, "uma.unlink@example.com", "Unlink-1");
        LocalStorage storage = LocalStorage.getInstance();
        // The token is read before unlinking because storage no longer holds one afterwards, and
        // the request at the end needs it.
        String token = storage.getAuthToken();
        File keystore = new File(storage.getKeystorePath());
        // Asserting the keystore file exists first is what lets the later assertFalse show that
        // the unlink deleted it.
        assertTrue(keystore.exists());

        Activity settings = Screens.tapDrawer(device, main, main.getString(R.string.nav_settings));
        settings.findViewById(R.id.unlink).performClick();
        // Settling lets the confirmation dialog appear, so getLatestDialog returns it rather than
        // an older one.
        device.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity screen = Screens.settleTasks(device);

        assertTrue(screen instanceof LoginActivity2);
        assertTrue(ShadowToast.showedToast("Unlinked"));
        assertFalse(storage.hasAuthToken());
        assertEquals("", storage.getAccountName());
        assertFalse(keystore.exists());
        assertTrue(IdentityService.from(screen).getAllForSelect().isEmpty());
        // The request body is built by hand with the saved token under auth-info; the same token
        // is also passed to execute.
        String request = "{\"auth-info\":{\"authtoken\":\"" + token + "\"},\"message-type\":\"ValidateToken\",\"message\":{}}";
        JSONObject answer = new JSONObject(NccNetworkConnection.execute(screen,
                WSConfig.BASE + "api/2.0/device/validate-token/", request, token).body);
        // The test expects error code 11 in the server's JSON answer for a token issued before the
        // unlink.
        assertEquals(11, answer.getInt("error-code"));
    }

    @Test
    public void aTokenTheServerRefusesUnlinksTheDeviceAndTheLoginSaysWhy() {
        Restart.process();
        Device device = new Device();
        Activity main = SignIn.as(device, "rex.removed@example.com", "Removed-1");

        // Only the server forgets the device here; the app still holds its token.
        Server.removeDevices("rex.removed@example.com");
        // Leaving the app and returning to it is what makes the app use its token again and meet
        // the refusal.
        Activity screen = Screens.leaveAndReturn(device, main);

        assertTrue(ShadowToast.showedToast("Auth token expired"));
        assertTrue(screen instanceof LoginActivity2);
        assertTrue(Device.texts(screen).contains("Your account is unlinked because this device was removed from CWP"));
        assertFalse(LocalStorage.getInstance().hasAuthToken());
    }
}
