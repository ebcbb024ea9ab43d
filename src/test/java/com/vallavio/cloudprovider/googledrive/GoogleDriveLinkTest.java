/*
 * Checks linking Google Drive and then a Team Drive for one Google account. A first attempt leaves
 * the consent page without signing in, and finish with null links nothing. The second attempt
 * signs in and finishes with the redirect, giving an active My Drive provider with the account's
 * name and email. A third start with the Team Drive type signs in as the same account. The
 * resulting provider shares the account id, becomes active, and shows the shared drive on the
 * front screen.
 */
package com.vallavio.cloudprovider.googledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.SignIn;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveLinkTest {

    @Test
    public void linkGoogleDriveAndTeamDriveAfterLeavingTheConsentPage() throws Exception {
        Device device = new Device();
        Server.addCloudAccount("google", "gail@example.com", "g-pw", "Gail Green", false);
        // A shared drive for the Team Drive link to list at its root.
        Server.addGoogleSharedDrive("gail@example.com", "Team Alpha");
        GoogleLink link = new GoogleLink(device, SignIn.as(device, "gail@example.com", "secret1"));

        // Leaving the consent page without signing in links nothing.
        Browser browser = new Browser();
        // open returns the page, which still asks to sign in since nothing was submitted.
        assertTrue(browser.open(link.start(CloudProviderType.GOOGLE_DRIVE)).contains("Sign in"));
        // Without a redirect, finish only returns from the auth step and nothing is stored.
        link.finish(null);
        assertNull(GoogleLink.linked(CloudProviderType.GOOGLE_DRIVE));

        // Signing in links My Drive; the account is the Drive user.
        browser.open(link.start(CloudProviderType.GOOGLE_DRIVE));
        String redirect = browser.submit(Map.of("login", "gail@example.com", "password", "g-pw"));
        // The page text is the failure message, so a missing redirect shows what the sign-in page
        // said.
        assertNotNull(browser.page(), redirect);
        link.finish(redirect);
        CloudProvider drive = GoogleLink.linked(CloudProviderType.GOOGLE_DRIVE);
        assertNotNull(drive);
        assertEquals("Gail Green", drive.getDisplayName());
        assertEquals("gail@example.com", drive.getEmail());
        // The newly linked provider becomes the active one.
        assertEquals(drive, CloudProviderFactory.getActiveCloudProvider());

        // The same Google account linked as Team Drive lists its shared drives at the top.
        browser.open(link.start(CloudProviderType.GOOGLE_TEAMDRIVE));
        link.finish(browser.submit(Map.of("login", "gail@example.com", "password", "g-pw")));
        CloudProvider team = GoogleLink.linked(CloudProviderType.GOOGLE_TEAMDRIVE);
        assertNotNull(team);
        // Both providers come from the one Google account, so their account ids match.
        assertEquals(drive.getAccountId(), team.getAccountId());
        // The latest link is made active in place of My Drive.
        assertEquals(team, CloudProviderFactory.getActiveCloudProvider());
        // The screen texts double as the failure message, so a miss shows what the screen did
        // display.
        assertTrue(Device.texts(device.front()).toString(), Device.texts(device.front()).contains("Team Alpha"));
    }
}
