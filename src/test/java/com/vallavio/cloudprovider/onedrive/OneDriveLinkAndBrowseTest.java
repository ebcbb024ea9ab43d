/*
 * Links a OneDrive account from the main screen and then browses its folders, after first checking
 * that a redirect with a code the server never issued links nothing. addCloudAccount and
 * signInPage take the user from the drawer's add entry through the provider grid and the account
 * chooser to the sign-in activity, and the other OneDrive tests call them too. webView digs the
 * chooser dialog's WebView out of its view tree. Each sign-in round ends by backing out of the
 * auth screen and the add screen, so the next step starts where a user would be.
 */
package com.vallavio.cloudprovider.onedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.SignIn;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.onedrive.auth.OneDriveAuthActivity;
import com.vallavio.ui.activity.AddCloudProviderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class OneDriveLinkAndBrowseTest {

    private final Device device = new Device();

    @Test
    public void linkOneDriveAccountThenBrowseItsFolders() throws Exception {
        // The account holds one file at the top and a folder two levels deep, so browsing can go
        // down into Music and then Live, and back up once.
        Server.addCloudAccount("onedrive", "od@example.com", "od-pw", "Od Drive", false);
        Server.addCloudFile("onedrive", "od@example.com", "notes.txt", "n".getBytes(StandardCharsets.UTF_8));
        Server.addCloudFile("onedrive", "od@example.com", "Music/song.mp3", "la".getBytes(StandardCharsets.UTF_8));
        Server.addCloudFile("onedrive", "od@example.com", "Music/Live/gig.txt", "g".getBytes(StandardCharsets.UTF_8));
        Activity main = SignIn.as(device, "od@example.com", "secret1");
        Activity add = addCloudAccount(device, main);

        // A code the sign-in server did not issue is refused: nothing is linked.
        OneDriveAuthActivity auth = signInPage(device, add, "od@example.com");
        WebView web = auth.findViewById(R.id.authWebView);
        // The client claims the forged redirect too, returning true. What shows nothing was linked
        // is that the provider count stays at the two already there.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.vaultapp.example?code=forged"));
        assertSame(add, Browser.back(device, auth));
        assertEquals(2, CloudProviderFactory.myCloudProvidersSize());

        // A fresh chooser round is needed because the first auth screen was left.
        auth = signInPage(device, add, "od@example.com");
        web = auth.findViewById(R.id.authWebView);
        Browser browser = new Browser();
        // The sign-in page comes prefilled with the email picked on the chooser page.
        assertTrue(browser.open(shadowOf(web).getLastLoadedUrl()).contains("value=\"od@example.com\""));
        String redirect = browser.submit(Map.of("login", "od@example.com", "password", "od-pw"));
        // A real login redirects to the app's redirect address with an issued code, which the
        // WebView client then receives.
        assertTrue(redirect, redirect.startsWith("https://www.vaultapp.example?code="));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        Browser.back(device, auth);
        assertSame(main, Browser.back(device, add));
        // After the link the new provider becomes the active one, and its display name from the
        // server shows on the main screen.
        assertEquals(CloudProviderType.ONEDRIVE, CloudProviderFactory.getActiveCloudProvider().getCloudProviderType());
        assertTrue(Device.texts(main).contains("Od Drive"));

        // the drawer, open since the first start, is swiped shut
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        // With the drawer shut, Files.names reads the root listing. The names are compared as
        // sets, so their order is not checked.
        assertEquals(new HashSet<>(Arrays.asList("Music", "notes.txt")), new HashSet<>(Files.names(device, main)));
        Files.open(device, main, "Music");
        assertEquals(new HashSet<>(Arrays.asList("Live", "song.mp3")), new HashSet<>(Files.names(device, main)));
        Files.open(device, main, "Live");
        // Only one item is listed here, so comparing plain lists is enough.
        assertEquals(Arrays.asList("gig.txt"), Files.names(device, main));
        // Back goes up one folder rather than leaving the screen, so the Music listing returns.
        main.onBackPressed();
        device.settle();
        assertEquals(new HashSet<>(Arrays.asList("Live", "song.mp3")), new HashSet<>(Files.names(device, main)));
    }


    /** Taps the drawer's "add cloud account" entry; returns the screen it opens. */
    static Activity addCloudAccount(Device device, Activity main) {
        ListView drawer = main.findViewById(R.id.navigation_list);
        // The add entry sits right after the wrapped adapter's last row, so its position equals
        // the row count: with two providers listed, it is position 2.
        int addEntry = ((HeaderViewListAdapter) drawer.getAdapter()).getWrappedAdapter().getCount();
        drawer.performItemClick(null, addEntry, addEntry);
        Activity add = device.settle();
        assertTrue(String.valueOf(add), add instanceof AddCloudProviderActivity);
        return add;
    }

    /** Taps OneDrive and picks the account on the account chooser page; returns the sign-in screen. */
    static OneDriveAuthActivity signInPage(Device device, Activity add, String email) throws Exception {
        GridView grid = add.findViewById(R.id.cloudproviders_gridview);
        // The grid shows getAvailProviders in order, so OneDrive's tile index is its index in that
        // array.
        int oneDrive = Arrays.asList(CloudProviderType.getAvailProviders()).indexOf(CloudProviderType.ONEDRIVE);
        grid.performItemClick(grid.getChildAt(oneDrive), oneDrive, oneDrive);
        device.settle();
        // The account chooser is a dialog holding a WebView. Its page is loaded into the Browser
        // helper and the email form is submitted there.
        Dialog chooser = ShadowDialog.getLatestDialog();
        WebView web = webView(chooser.getWindow().getDecorView());
        Browser browser = new Browser();
        browser.open(shadowOf(web).getLastLoadedUrl());
        String redirect = browser.submit(Map.of("user_email", email));
        // The chooser answers with a local redirect naming the account type. Passing it to
        // onPageStarted is what leads the app to start the sign-in activity that settle then
        // returns.
        assertTrue(redirect, redirect.startsWith("https://localhost:777?account_type=MSA"));
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
        Activity auth = device.settle();
        assertTrue(String.valueOf(auth), auth instanceof OneDriveAuthActivity);
        return (OneDriveAuthActivity) auth;
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found, or null if there is
     * none. For a view that is not a ViewGroup, the loop ends at once.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

}
