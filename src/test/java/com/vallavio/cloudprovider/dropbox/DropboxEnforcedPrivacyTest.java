/*
 * Checks that when an organization's policy enforces privacy on its corporate Dropbox, folders
 * made private there carry the organization's identity. The Server is seeded with the
 * organization, a policy rule, a corporate provider rule for the account's domain, and a team
 * account holding one report file. The user signs in under the organization and links Dropbox. The
 * test makes an existing folder private and creates a new folder without encryption. It then reads
 * the written files back from the Server through the dropbox helper and looks for the
 * organization's name in them.
 */
package com.vallavio.cloudprovider.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.SignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.server.Server;

/**
 * Privacy management under an organization whose policy enforces privacy on its company's Dropbox (a corporate
 * provider rule): folders there become private to the organization's identity.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxEnforcedPrivacyTest {
    /**
     * One account serves both the sign-in and the Server lookups in the dropbox helper.
     */
    private static final String USER = "di@acme.example";

    @Test
    public void theCompanyDropboxKeepsNewAndMadePrivateFoldersUnderTheOrganization() throws Exception {
        Device device = new Device();
        Server.addOrganization("Acme", null);
        Server.setPolicyRule("Acme", "corporate", "enforce-privacy", "true", false);
        // The corporate provider rule is keyed to the domain that the user's account belongs to.
        Server.addCorporateProvider("Acme", "dropbox", "acme.example", "enforce-privacy", "true", false);
        Server.addCloudAccount("dropbox", USER, "dbx-pw", "Di Drop", true);
        Server.addCloudFile("dropbox", USER, "/Reports/q1.txt", "first quarter".getBytes(StandardCharsets.UTF_8));
        // The fourth argument signs the user in under the organization seeded above.
        DropboxLink link = new DropboxLink(device, SignIn.as(device, USER, "Secret-1", "Acme"));
        Browser browser = new Browser();
        browser.open(link.start());
        link.finish(browser.submit(Map.of("login", USER, "password", "dbx-pw")));
        Activity main = link.main;
        // Waits until the root, loaded in the background, shows Reports before acting on it; the
        // returned names are not needed.
        Files.namesWhen(device, main, names -> names.contains("Reports"));

        // "Make private" on a plain folder makes it the organization's, not the user's
        Files.protection(device, main, "Reports", "Make private");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        // The toast text is compared exactly, including its doubled and trailing spaces.
        assertEquals("Make private operation  finished successfully ", ShadowToast.getTextOfLatestToast());
        // The folder's policy file names the organization as its friendly name.
        assertTrue(dropbox("/Reports/.vallaVio/policy.ncc").contains("<friendly-name>Acme</friendly-name>"));
        // The file inside is stored zipped, and the zip names the organization as well.
        assertTrue(dropbox("/Reports/q1.txt.zip").contains("<fn>Acme</fn>"));

        // a new folder, "Encrypt folder" left unticked, is made private to the organization all the same
        Files.newFolder(device, main, "Minutes", false);
        assertTrue(dropbox("/Minutes/.vallaVio/policy.ncc").contains("<friendly-name>Acme</friendly-name>"));
    }

    private static String dropbox(String path) {
        // Returns null when the Server holds nothing at the path; otherwise decodes the bytes as
        // UTF-8.
        byte[] content = Server.cloudContent("dropbox", USER, path);
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }
}
