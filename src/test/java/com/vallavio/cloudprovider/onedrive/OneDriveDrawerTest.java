/*
 * Links a OneDrive account through the sign-in screens shared with OneDriveLinkAndBrowseTest, then
 * works the main screen's drawer. Tapping rows switches the active provider, and each row's menu
 * renames or unlinks it. rowOf finds a provider's row by account id, so the checks keep working
 * after the display name changes. The steps depend on one another: rename needs OneDrive active
 * again, and unlink comes last because it removes the row the earlier steps use.
 */
package com.vallavio.cloudprovider.onedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.SignIn;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.onedrive.auth.OneDriveAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.server.Server;

/** Switch to another provider, rename and unlink a linked OneDrive account from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveDrawerTest {

    private final Device device = new Device();

    @Test
    public void switchRenameAndUnlinkTheProviderFromTheDrawer() throws Exception {
        Server.addCloudAccount("onedrive", "sw@example.com", "sw-pw", "Sw Drive", false);
        Activity main = SignIn.as(device, "sw@example.com", "secret1");
        Activity add = OneDriveLinkAndBrowseTest.addCloudAccount(device, main);
        OneDriveAuthActivity auth = OneDriveLinkAndBrowseTest.signInPage(device, add, "sw@example.com");
        WebView web = auth.findViewById(R.id.authWebView);
        Browser browser = new Browser();
        browser.open(shadowOf(web).getLastLoadedUrl());
        // The page the form redirects to is handed to the sign-in WebView's client, as the WebView
        // would do on a navigation, so the client receives the redirect that carries the code.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, browser.submit(Map.of("login", "sw@example.com", "password", "sw-pw")));
        Browser.back(device, auth);
        // Backing out of the sign-in screen and then the add screen must land on the same main
        // activity the drawer is read from.
        assertSame(main, Browser.back(device, add));
        ListView drawer = main.findViewById(R.id.navigation_list);
        CloudProvider oneDrive = CloudProviderFactory.getActiveCloudProvider();

        // switch to "My Shares" and back
        drawer.performItemClick(null, 0, 0);
        device.settle();
        // Row 0 is My Shares, and tapping it changes the factory's active provider to that type.
        assertEquals(CloudProviderType.MYSHARES, CloudProviderFactory.getActiveCloudProvider().getCloudProviderType());
        // OneDrive's row is looked up by account id rather than taken from a fixed position.
        int row = rowOf(drawer, oneDrive);
        drawer.performItemClick(null, row, row);
        device.settle();
        assertEquals(oneDrive, CloudProviderFactory.getActiveCloudProvider());

        // rename through the row's menu
        Files.providerMenu(device, drawer, oneDrive, 0);
        // With item 0, providerMenu leaves the rename dialog as the latest dialog, and its
        // positive button saves whatever is typed into the name field.
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.providerNameField)).setText("Work files");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        // The new name shows both on the active provider object and among the main screen's texts.
        assertEquals("Work files", CloudProviderFactory.getActiveCloudProvider().getDisplayName());
        assertTrue(Device.texts(main).contains("Work files"));

        // unlink through the row's menu, once confirmed: the share providers stay
        Files.providerMenu(device, drawer, oneDrive, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The unlink happens only once the confirm dialog's positive button is clicked.
        device.settle();
        // After the unlink only two providers are left, and no drawer row carries OneDrive's
        // account id.
        assertEquals(2, CloudProviderFactory.myCloudProvidersSize());
        assertTrue(rowOf(drawer, oneDrive) < 0);
    }

    /**
     * Scans the rows of the wrapped adapter, not the header-wrapping one, and returns the first
     * index whose provider has the same account id, or -1 when none does. The index is used
     * directly as the position for performItemClick.
     */
    private static int rowOf(ListView drawer, CloudProvider provider) {
        android.widget.ListAdapter rows = ((HeaderViewListAdapter) drawer.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((CloudProvider) rows.getItem(i)).getAccountId().equals(provider.getAccountId())) {
                return i;
            }
        }
        return -1;
    }

}
