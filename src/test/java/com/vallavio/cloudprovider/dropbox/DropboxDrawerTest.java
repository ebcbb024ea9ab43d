/*
 * Drives the drawer for a linked Dropbox account from linking to unlinking. After linking through
 * DropboxLink, the test takes the provider's stored access token and checks it with dropboxStatus,
 * expecting 200 while linked. It then switches to My Shares and back, and renames through the
 * provider's drawer menu. Finally it unlinks through the same menu and waits with Files.until
 * until the token gets 401 and the row leaves the drawer. Every step acts on the one Device, main
 * activity and provider object found right after linking, so the steps must run in this order.
 */
package com.vallavio.cloudprovider.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import standin.server.Server;

/**
 * The drawer for Dropbox: a team account shows its team in the drawer name; switching back lists the
 * Dropbox files again; unlinking revokes the token at Dropbox.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxDrawerTest {

    @Test
    public void switchRenameAndUnlinkDropboxFromTheDrawer() throws Exception {
        Device device = new Device();
        // This account is added with true, and the drawer name asserted below ends with its domain
        // in parentheses.
        Server.addCloudAccount("dropbox", "bo@acme.example", "dbx-pw", "Bo Drop", true);
        Server.addCloudFile("dropbox", "bo@acme.example", "/plan.txt", "p".getBytes());
        DropboxLink link = new DropboxLink(device, SignIn.as(device, "bo@acme.example", "secret1"));
        Browser browser = new Browser();
        browser.open(link.start());
        link.finish(browser.submit(Map.of("login", "bo@acme.example", "password", "dbx-pw")));
        // DropboxLink.finish resumes this activity once the add screen finishes, so it is the main
        // screen used from here on.
        Activity main = link.main;
        CloudProvider dropbox = DropboxLink.linked();
        // The token is read now so it can still be checked at Dropbox after the provider is
        // unlinked.
        String token = dropbox.dump().getString("access_token_key");
        // A 200 shows the token is live before any drawer action.
        assertEquals(200, dropboxStatus(token));
        // The two fixed rows come first, then the linked account.
        assertEquals(List.of("My Shares", "Shared with Me", "Bo Drop (acme.example)"), Files.drawerNames(Screens.openDrawer(device, main)));

        // Away to My Shares and back: the Dropbox root is listed again.
        Files.provider(device, main, CloudProviderType.MYSHARES);
        // Only a negative check: the My Shares listing must not show the Dropbox file, whatever
        // else it lists.
        assertFalse(Files.names(device, main).contains("plan.txt"));
        Files.provider(device, main, CloudProviderType.DROPBOX);
        // Switching back reactivates the same provider object rather than a new link.
        assertEquals(dropbox, CloudProviderFactory.getActiveCloudProvider());
        // namesWhen waits until the predicate holds, because the root reloads in the background;
        // the exact list then shows plan.txt is the only entry.
        assertEquals(List.of("plan.txt"), Files.namesWhen(device, main, names -> names.contains("plan.txt")));

        // The drawer rename replaces the whole name, team part included.
        ListView drawer = Screens.openDrawer(device, main);
        // Menu item 0 renames; item 1, used further down, unlinks.
        Files.providerMenu(device, drawer, dropbox, 0);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.providerNameField)).setText("Sales");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling lets the rename reach the drawer, which is reopened so the names come from a
        // fresh list.
        device.settle();
        drawer = Screens.openDrawer(device, main);
        // The domain part is gone: the text typed replaces the whole drawer name.
        assertEquals(List.of("My Shares", "Shared with Me", "Sales"), Files.drawerNames(drawer));

        // Unlinking asks Dropbox to revoke the token (on a thread of its own).
        Files.providerMenu(device, drawer, dropbox, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        // The revocation runs on its own thread, so settling alone is not enough; the token is
        // polled at Dropbox until it answers 401.
        Files.until(device, () -> dropboxStatus(token) == 401);
        // After unlinking, no Dropbox provider remains among the user's providers.
        assertNull(DropboxLink.linked());
        assertEquals(List.of("My Shares", "Shared with Me"), Files.drawerNames(Screens.openDrawer(device, main)));
    }

    /** Dropbox's answer to the token (what another client holding it would get). */
    private static int dropboxStatus(String token) {
        // Any IOException becomes an AssertionError, so network trouble fails the test instead of
        // yielding a status.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://api.dropboxapi.com/2/users/get_current_account").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // The endpoint is called by POST with the JSON body null, as it takes no arguments;
            // setDoOutput allows writing that body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write("null".getBytes());
            }
            // Only the status code matters: 200 for a live token, 401 once it is revoked.
            return connection.getResponseCode();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
