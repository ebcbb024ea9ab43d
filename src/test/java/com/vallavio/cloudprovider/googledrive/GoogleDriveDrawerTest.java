package com.vallavio.cloudprovider.googledrive;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.Screens;
import com.vallavio.SignIn;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import standin.server.Server;

/**
 * The drawer for Google: My Drive and the Team Drive of one Google account are two drawer rows (the
 * Team one named with a "(Google Team)" suffix) switched between; unlinking My Drive leaves the
 * Team Drive row working, and unlinking that last row revokes the account's grant at Google.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveDrawerTest {

    @Test
    public void switchRenameAndUnlinkGoogleDrivesFromTheDrawer() throws Exception {
        Device device = new Device();
        Server.addCloudAccount("google", "gina@example.com", "g-pw", "Gina Green", false);
        Server.addCloudFile("google", "gina@example.com", "/plan.txt", "p".getBytes());
        Server.addGoogleSharedDrive("gina@example.com", "Team Alpha");
        GoogleLink link = new GoogleLink(device, SignIn.as(device, "gina@example.com", "secret1"));
        Browser browser = new Browser();
        browser.open(link.start(CloudProviderType.GOOGLE_DRIVE));
        link.finish(browser.submit(Map.of("login", "gina@example.com", "password", "g-pw")));
        browser.open(link.start(CloudProviderType.GOOGLE_TEAMDRIVE));
        link.finish(browser.submit(Map.of("login", "gina@example.com", "password", "g-pw")));
        Activity main = link.main;
        CloudProvider drive = GoogleLink.linked(CloudProviderType.GOOGLE_DRIVE);
        CloudProvider team = GoogleLink.linked(CloudProviderType.GOOGLE_TEAMDRIVE);
        String token = drive.dump().getString("access_token");
        assertEquals(200, googleStatus(token));
        assertEquals(List.of("My Shares", "Shared with Me", "Gina Green", "Gina Green (Google Team)"),
                Files.drawerNames(Screens.openDrawer(device, main)));

        // Between the two rows of the one account: each lists its own root.
        Files.provider(device, main, CloudProviderType.GOOGLE_DRIVE);
        assertEquals(drive, CloudProviderFactory.getActiveCloudProvider());
        assertEquals(List.of("plan.txt"), Files.namesWhen(device, main, names -> names.contains("plan.txt")));
        Files.provider(device, main, CloudProviderType.GOOGLE_TEAMDRIVE);
        assertEquals(team, CloudProviderFactory.getActiveCloudProvider());
        assertEquals(List.of("Team Alpha"), Files.namesWhen(device, main, names -> names.contains("Team Alpha")));

        // The renamed Team Drive keeps its suffix.
        ListView drawer = Screens.openDrawer(device, main);
        Files.providerMenu(device, drawer, team, 0);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.providerNameField)).setText("Docs");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        drawer = Screens.openDrawer(device, main);
        assertEquals(List.of("My Shares", "Shared with Me", "Gina Green", "Docs (Google Team)"), Files.drawerNames(drawer));

        // Unlinking My Drive leaves the Team Drive row of the same account working, still active.
        Files.providerMenu(device, drawer, drive, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals(List.of("My Shares", "Shared with Me", "Docs (Google Team)"), Files.drawerNames(Screens.openDrawer(device, main)));
        assertEquals(team, CloudProviderFactory.getActiveCloudProvider());
        Files.provider(device, main, CloudProviderType.GOOGLE_TEAMDRIVE);
        assertEquals(List.of("Team Alpha"), Files.namesWhen(device, main, names -> names.contains("Team Alpha")));
        assertEquals(200, googleStatus(token));

        // Unlinking the account's last row revokes its grant at Google.
        Files.providerMenu(device, Screens.openDrawer(device, main), team, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        Files.until(device, () -> googleStatus(token) == 401);
    }

    /** Drive's answer to the token (what another client holding it would get). */
    private static int googleStatus(String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://www.googleapis.com/drive/v3/about?fields=user").openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + token);
            return connection.getResponseCode();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
