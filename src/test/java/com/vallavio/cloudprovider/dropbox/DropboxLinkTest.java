/*
 * Checks that a failed Dropbox sign-in links nothing and that a later one links the account. The
 * first attempt submits a wrong password, so submit returns no redirect and the page shows the
 * error. finish with null then ends with a failure toast. Reusing the same DropboxLink, which
 * keeps the add screen, the second attempt taps Dropbox again, submits the right password and
 * finishes with the redirect. After that the provider is active and shown.
 */
package com.vallavio.cloudprovider.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.SignIn;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class DropboxLinkTest {

    @Test
    public void linkDropboxAccountAfterAWrongPassword() throws Exception {
        Device device = new Device();
        Server.addCloudAccount("dropbox", "dee@example.com", "dbx-pw", "Dee Drop", false);
        DropboxLink link = new DropboxLink(device, SignIn.as(device, "dee@example.com", "secret1"));

        // A wrong password keeps the sign-in page up; the user gives up and nothing is linked.
        Browser browser = new Browser();
        browser.open(link.start());
        // submit returns null when the page does not redirect, which is how the wrong password
        // shows up.
        assertNull(browser.submit(Map.of("login", "dee@example.com", "password", "wrong")));
        assertTrue(browser.page(), browser.page().contains("Invalid email or password"));
        // With null, finish resumes the auth screen without delivering a redirect, as when the
        // user gives up.
        link.finish(null);
        assertEquals("Failed to link provider", ShadowToast.getTextOfLatestToast());
        assertNull(DropboxLink.linked());

        // Tapping Dropbox again and signing in links the account, shown in the drawer.
        browser.open(link.start());
        // start reuses the add screen kept from the first attempt instead of tapping the drawer
        // again.
        String redirect = browser.submit(Map.of("login", "dee@example.com", "password", "dbx-pw"));
        assertNotNull(browser.page(), redirect);
        link.finish(redirect);
        CloudProvider dropbox = DropboxLink.linked();
        assertNotNull(dropbox);
        assertEquals(dropbox, CloudProviderFactory.getActiveCloudProvider());
        assertEquals("Dee Drop", dropbox.getDisplayName());
        assertEquals("dee@example.com", dropbox.getEmail());
        // The account's display name appears among the texts of the front screen.
        assertTrue(Device.texts(device.front()).contains("Dee Drop"));
    }
}
