/*
 * Signs in a new user through single sign-on. An email whose domain belongs to an organization
 * with an SSO provider makes the SSO button appear, labeled with that provider. The button opens
 * SSOLoginActivity, whose WebView page posts a token to the identity provider and then reports
 * back through a JavaScript bridge. The test plays the page's part itself. It first calls the
 * bridge before any post, which must fail. It then pulls the form action and token out of the
 * loaded HTML, posts them over HTTPS and calls the bridge again, which must sign the user in.
 */
package com.vallavio.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.dao.IdentityService;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.login.sso.SSOLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class SsoLoginTest {

    @Test
    public void singleSignOnThroughTheOrganizationsPageSignsANewUserIn() throws Exception {
        String organization = Server.addOrganization("Oakline", "oakline.example");
        Server.setOrganization("Oakline", "sso-provider", "microsoft");

        Device device = new Device();
        Activity login = device.launch();
        Button sso = (Button) login.findViewById(R.id.ssologin);
        ((EditText) login.findViewById(R.id.email)).setText("ida@oakline.example");
        // the user pauses after typing: the debounced check runs on the checker's thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Every looper is idled, not just the main one, so the check queued on the checker's
        // thread runs and posts its result back.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // Settling lets the main thread apply that result to the button's visibility and label.
        device.settle();
        assertEquals(View.VISIBLE, sso.getVisibility());
        assertEquals("Login with Microsoft", sso.getText().toString());

        // a page reporting back before the identity provider signed the user in is refused
        sso.performClick();
        WebView web = (WebView) device.settle().findViewById(R.id.login_webview);
        // submit(0) stands in for the page's script reporting back; nothing has been posted to the
        // provider yet.
        bridge(web).submit(0);
        Activity page = device.settle();
        assertTrue(Device.texts(page).contains("AUTHORIZATION FAILED"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the failure dialog returns to the login screen.
        assertTrue(device.settle() instanceof LoginActivity2);

        sso.performClick();
        page = device.settle();
        assertTrue(page instanceof SSOLoginActivity);
        web = (WebView) page.findViewById(R.id.login_webview);
        // The shadow keeps the HTML last given to the WebView through loadData, which holds the
        // sign-in form.
        String html = shadowOf(web).getLastLoadData().data;
        assertTrue(html.contains("Sign in as ida@oakline.example"));
        // the page's part: its form posts the sso-token to the identity provider, whose answer
        // then calls the app's bridge
        Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"sso-token\" value=\"([^\"]+)\"", Pattern.DOTALL)
                .matcher(html);
        // DOTALL lets ".*" cross line breaks between the form's action attribute and the hidden
        // sso-token input; group 1 is the post URL and group 2 the token.
        assertTrue(form.find());
        // Posts the token as a form-encoded body, as the page's form would on submit; a 200
        // response means the provider accepted it.
        HttpsURLConnection post = (HttpsURLConnection) new URL(form.group(1)).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("sso-token=" + form.group(2)).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        // The same bridge call as before, now made after the provider has recorded the sign-in.
        bridge(web).submit(0);

        Activity main = device.settle();
        assertTrue(main instanceof MainActivity);
        assertEquals("ida@oakline.example", LocalStorage.getInstance().getAccountName());
        // The provider named in the organization's settings is stored locally along with the
        // account.
        assertEquals("microsoft", LocalStorage.getInstance().getSSOProvider());
        // The sign-in also created the organization's corporate identity on the device.
        assertNotNull(IdentityService.from(main).getIdentityByCorporateID(organization));
    }

    /** The JavaScript object the activity hands to its page. */
    private static SSOLoginActivity.JavaScriptInterface bridge(WebView web) {
        // Robolectric's WebView shadow keeps interfaces added with addJavascriptInterface by name,
        // so this name must match the one the activity registers or the lookup finds nothing.
        return (SSOLoginActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("vallaVioSSOLogin");
    }
}
