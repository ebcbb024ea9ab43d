/*
 * Puts a Box account with four files, two of them in nested folders, on the test server, then
 * signs its owner in and opens the add-cloud-account screen. A redirect whose state does not match
 * is refused. Then the real Box login runs through a Browser, and its redirect is handed to the
 * web view's client, which links the account and makes it active. The test then sorts the file
 * list by name both ways, walks into two folders and goes back up one.
 */
package com.vallavio.cloudprovider.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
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
import com.vallavio.cloudprovider.box.auth.BoxAuthActivity;
import com.vallavio.ui.activity.AddCloudProviderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class BoxLinkAndBrowseTest {

    private final Device device = new Device();

    @Test
    public void linkBoxAccountThenBrowseItsFolders() throws Exception {
        // The id the server returns is the account id the linked provider must report later.
        String boxId = Server.addCloudAccount("box", "bo@example.com", "box-pw", "Bo Box", false);
        // Files are added out of name order, so the sorted lists below come from the app's
        // ordering and not from insertion order.
        Server.addCloudFile("box", "bo@example.com", "beta.txt", bytes("b"));
        Server.addCloudFile("box", "bo@example.com", "Reports/2023.txt", bytes("report"));
        Server.addCloudFile("box", "bo@example.com", "Reports/Old/deep.txt", bytes("d"));
        Server.addCloudFile("box", "bo@example.com", "alpha.txt", bytes("a"));
        Activity main = SignIn.as(device, "bo@example.com", "secret1");
        Activity add = addCloudAccount(main);

        // A redirect whose state is not the one the app sent is refused: nothing is linked.
        BoxAuthActivity auth = (BoxAuthActivity) chooseBox(add);
        WebView web = auth.findViewById(R.id.auth_web_view);
        // True means the client handles the redirect itself rather than letting the web view load
        // it; the state "other" is not one the app sent.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost?code=forged&state=other"));
        assertSame(add, Browser.back(device, auth));
        // Still only the two providers a new account has, so the refused redirect linked nothing.
        assertEquals(2, CloudProviderFactory.myCloudProvidersSize());

        auth = (BoxAuthActivity) chooseBox(add);
        web = auth.findViewById(R.id.auth_web_view);
        Browser browser = new Browser();
        // Loads the authorization URL that the app gave the web view in a separate Browser, which
        // can fill in the Box login form.
        browser.open(shadowOf(web).getLastLoadedUrl());
        // Submitting the login form yields the redirect that carries a code and the app's own
        // state.
        String redirect = browser.submit(Map.of("login", "bo@example.com", "password", "box-pw"));
        assertTrue(redirect, redirect.startsWith("https://localhost?code="));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        // Backing out of the auth screen returns to the add screen, and backing out of that
        // returns to the same main screen.
        Browser.back(device, auth);
        assertSame(main, Browser.back(device, add));
        assertEquals(CloudProviderType.BOX, CloudProviderFactory.getActiveCloudProvider().getCloudProviderType());
        assertEquals(boxId, CloudProviderFactory.getActiveCloudProvider().getAccountId());
        assertTrue(Device.texts(main).contains("Bo Box"));

        // the drawer, open since the first start, is swiped shut
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The first tap sorts names ascending without regard to case, so "Reports" comes after
        // "beta"; the same action tapped again reverses the order.
        toolbar.getMenu().performIdentifierAction(R.id.order_by_name_action, 0);
        device.settle();
        assertEquals(Arrays.asList("alpha.txt", "beta.txt", "Reports"), Files.names(device, main));
        toolbar.getMenu().performIdentifierAction(R.id.order_by_name_action, 0);
        device.settle();
        assertEquals(Arrays.asList("Reports", "beta.txt", "alpha.txt"), Files.names(device, main));

        Files.open(device, main, "Reports");
        // The descending order chosen on the toolbar carries into the subfolder: "Old" comes
        // before "2023.txt".
        assertEquals(Arrays.asList("Old", "2023.txt"), Files.names(device, main));
        Files.open(device, main, "Old");
        assertEquals(Arrays.asList("deep.txt"), Files.names(device, main));
        // Back climbs one folder within the same screen, showing Reports' contents again instead
        // of leaving the main screen.
        main.onBackPressed();
        device.settle();
        assertEquals(Arrays.asList("Old", "2023.txt"), Files.names(device, main));
    }

    /** Taps the drawer's "add cloud account" entry; returns the screen it opens. */
    private Activity addCloudAccount(Activity main) {
        ListView drawer = main.findViewById(R.id.navigation_list);
        // The add entry is the row at the position just past the wrapped adapter's items.
        int addEntry = ((HeaderViewListAdapter) drawer.getAdapter()).getWrappedAdapter().getCount();
        drawer.performItemClick(null, addEntry, addEntry);
        Activity add = device.settle();
        assertTrue(String.valueOf(add), add instanceof AddCloudProviderActivity);
        return add;
    }

    private Activity chooseBox(Activity add) {
        GridView grid = add.findViewById(R.id.cloudproviders_gridview);
        // The grid's cells follow the order of getAvailProviders, so Box's index there is the cell
        // to tap.
        int box = Arrays.asList(CloudProviderType.getAvailProviders()).indexOf(CloudProviderType.BOX);
        grid.performItemClick(grid.getChildAt(box), box, box);
        return device.settle();
    }



    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
