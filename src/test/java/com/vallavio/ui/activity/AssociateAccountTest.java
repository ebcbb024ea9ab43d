/*
 * Opens a PDF in Box with a settings choice that needs the account linked on the web portal, then
 * walks the portal page three ways. Linking the wrong Box account leaves the prompt, cancelling
 * shows a toast and returns, and linking the right account lets the PDF viewer open.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.Screens;
import com.vallavio.ui.export.PDFViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The Box account is linked to the web portal through the portal's page when an action needs it. */
@RunWith(RobolectricTestRunner.class)
public class AssociateAccountTest {
    private final Device device = new Device();

    @Test
    public void secureViewAsksToLinkTheBoxAccountOnThePortalFirst() throws Exception {
        Files.boxAccount("vera@example.com", "box-pw", "brief.pdf", SecureViewTest.PDF);
        Files.boxAccount("vera.home@example.com", "home-pw");
        Activity main = Files.linkBox(device, "vera@example.com", "Secret-1", "box-pw");
        Activity settings = Screens.tapDrawer(device, main, main.getString(R.string.nav_settings));
        // The radioAlways setting is what makes opening brief.pdf ask for the portal link below.
        settings.findViewById(R.id.radioAlways).performClick();
        settings.finish();
        Browser.back(device, settings);

        // Linking another Box account on the portal than the one the file is in: the app asks again.
        Files.open(device, main, "brief.pdf");
        // The prompt is matched by its formatted text, with Box as the service and an empty second
        // argument.
        assertTrue(Device.texts(main).contains(main.getString(R.string.link_account_secure_view_fmt, "Box", "")));
        Activity page = Files.portal(device, main, "link", Map.of("login", "vera.home@example.com", "password", "home-pw"));
        assertTrue(Browser.back(device, page) == main);
        // vera.home is a different Box account from the one holding brief.pdf, so the prompt is
        // still shown.
        assertTrue(Device.texts(main).contains(main.getString(R.string.link_account_secure_view_fmt, "Box", "")));

        // Cancelling on the portal's page ends the action.
        page = Files.portal(device, main, "cancel", null);
        assertEquals("Request cancel", ShadowToast.getTextOfLatestToast());
        assertTrue(Browser.back(device, page) == main);

        Files.open(device, main, "brief.pdf");
        page = Files.portal(device, main, "link", Map.of("login", "vera@example.com", "password", "box-pw"));
        Browser.back(device, page);
        Activity viewer = Screens.settleTasks(device);
        assertTrue(viewer instanceof PDFViewActivity);
        // The viewer's url extra carries the file's path, showing it opened brief.pdf and not
        // another file.
        assertTrue(viewer.getIntent().getStringExtra("url").contains("/brief.pdf"));
    }
}
