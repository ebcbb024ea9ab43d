package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.vallavio.Browser;
import com.vallavio.BrowserApp;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.Screens;
import com.vallavio.ui.export.PDFViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 19: the Box account is linked to the web portal through the portal's page when an action needs it. */
@RunWith(RobolectricTestRunner.class)
public class AssociateAccountTest {
    private final Device device = new Device();

    @Test
    public void secureViewAsksToLinkTheBoxAccountOnThePortalFirst() throws Exception {
        Files.boxAccount("vera@example.com", "box-pw", "brief.pdf", SecureViewTest.PDF);
        Files.boxAccount("vera.home@example.com", "home-pw");
        Activity main = Files.linkBox(device, "vera@example.com", "Secret-1", "box-pw");
        Activity settings = Screens.tapDrawer(device, main, main.getString(R.string.nav_settings));
        settings.findViewById(R.id.radioAlways).performClick();
        settings.finish();
        Browser.back(device, settings);

        // Linking another Box account on the portal than the one the file is in: the app asks again.
        Files.open(device, main, "brief.pdf");
        assertTrue(Device.texts(main).contains(main.getString(R.string.link_account_secure_view_fmt, "Box", "")));
        Activity page = portal(main, "link", Map.of("login", "vera.home@example.com", "password", "home-pw"));
        assertTrue(Browser.back(device, page) == main);
        assertTrue(Device.texts(main).contains(main.getString(R.string.link_account_secure_view_fmt, "Box", "")));

        // Cancelling on the portal's page ends the action.
        page = portal(main, "cancel", null);
        assertEquals("Request cancel", ShadowToast.getTextOfLatestToast());
        assertTrue(Browser.back(device, page) == main);

        Files.open(device, main, "brief.pdf");
        page = portal(main, "link", Map.of("login", "vera@example.com", "password", "box-pw"));
        Browser.back(device, page);
        Activity viewer = Screens.settleTasks(device);
        assertTrue(viewer instanceof PDFViewActivity);
        assertTrue(viewer.getIntent().getStringExtra("url").contains("/brief.pdf"));
    }

    /**
     * Accepts the prompt, then does the browser's part on the portal page the app shows: follows
     * its link (through the Box sign-in with the login, when given) and plays the script of the
     * page the portal returns, which reports to the app's bridge. Returns the page's screen.
     */
    private Activity portal(Activity main, String link, Map<String, String> login) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity page = device.settle();
        assertTrue(String.valueOf(page), page instanceof DropBoxRequestTokenActivity);
        WebView web = page.findViewById(R.id.webView);
        Matcher href = Pattern.compile("id=\"" + link + "\" href=\"([^\"]+)\"").matcher(shadowOf(web).getLastLoadData().data);
        assertTrue(href.find());
        Browser browser = new Browser();
        String url = href.group(1).replace("&amp;", "&");
        if (login != null) {
            browser.open(url);
            url = browser.submit(login);
        }
        Matcher script = Pattern.compile("vallaVioSSOLogin\\.result\\('([^']*)'\\)").matcher(browser.open(url));
        assertTrue(script.find());
        ((DropBoxRequestTokenActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("vallaVioSSOLogin"))
                .result(script.group(1));
        // the system brings the main screen back as the page closes, before the app's next request is answered
        BrowserApp.resume(main);
        return page;
    }
}
