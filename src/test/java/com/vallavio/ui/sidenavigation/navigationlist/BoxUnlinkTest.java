/*
 * Links Box with one file, then uses the drawer's menu for that provider twice. The rename dialog
 * must refuse an empty name. Unlinking must make Box itself reject the old access token. The test
 * talks to Box's API directly with the token it read before unlinking, and retries, because
 * revocation completes in the background.
 */
package com.vallavio.ui.sidenavigation.navigationlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.Screens;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.box.BoxCloudProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Unlinking Box, whose unlink differs from OneDrive's: Box is told to revoke the tokens. With no
 * storage account left, the drawer falls back to the share entries (they always count as linked,
 * so the add-account screen does not open).
 */
@RunWith(RobolectricTestRunner.class)
public class BoxUnlinkTest {

    /**
     * One device for the test; the helpers link, open the drawer and read the front screen through
     * it.
     */
    private final Device device = new Device();

    @Test
    public void unlinkingBoxRevokesItsTokens() throws Exception {
        // The Box account is created holding one file, a.txt, with the content "a".
        Files.boxAccount("bu@example.com", "box-pw", "a.txt", "a");
        Activity main = Files.linkBox(device, "bu@example.com", "secret1", "box-pw");
        BoxCloudProvider box = (BoxCloudProvider) CloudProviderFactory.getActiveCloudProvider();
        // The access token is read before unlinking, because the provider object drops it
        // afterwards and the test needs it to probe Box.
        String token = box.getAccessToken();
        // A 200 before unlinking shows the token works, so a later 401 comes from the revocation.
        assertEquals(200, boxStatus(token));
        ListView drawer = Screens.openDrawer(device, main);

        // A cleared name can't be submitted: the dialog says why.
        Files.providerMenu(device, drawer, box, 0);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.providerNameField)).setText("");
        // Clearing the field disables the positive button at once, with no submit needed.
        assertFalse(rename.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals("The name cannot be empty.", ((TextView) rename.findViewById(R.id.providerNameFieldError)).getText().toString());
        // Cancelling leaves the name unchanged, before the unlink below.
        rename.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        device.settle();

        // Menu item 1 asks to unlink; the dialog's positive button confirms it.
        Files.providerMenu(device, drawer, box, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        int status = boxStatus(token);
        // Revocation completes in the background, so the test polls up to 50 times at 100 ms,
        // about five seconds, for a 401.
        for (int i = 0; i < 50 && status != 401; i++) {
            Thread.sleep(100);
            status = boxStatus(token);
        }
        assertEquals(401, status);
        // After the unlink, two entries remain, both share entries.
        assertEquals(2, CloudProviderFactory.myCloudProvidersSize());
        // The share entry becomes the active provider, and the main screen stays in front.
        assertEquals(CloudProviderType.MYSHARES, CloudProviderFactory.getActiveCloudProvider().getCloudProviderType());
        assertSame(main, device.front());
        assertTrue(Device.texts(main).contains("My Shares"));
    }

    /** Box's answer to the token (what another client holding it would get). */
    private static int boxStatus(String token) throws Exception {
        // This is Box's own endpoint for the current user; it answers 200 for a valid token and
        // 401 for a revoked one.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.box.com/2.0/users/me").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection.getResponseCode();
    }
}
