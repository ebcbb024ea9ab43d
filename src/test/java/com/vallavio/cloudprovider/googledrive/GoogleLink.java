package com.vallavio.cloudprovider.googledrive;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.vallavio.BrowserApp;
import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.ui.activity.AddCloudProviderActivity;
import com.vallavio.ui.activity.GoogleDriveOAuthActivity;

import net.openid.appauth.AuthorizationManagementActivity;

import java.util.Arrays;

/**
 * Linking a Google Drive or Team Drive account from the main screen: "Add cloud account" in the
 * drawer, the tile, Google's consent page in the browser (opened through AppAuth), the redirect
 * back to AppAuth and the app's GoogleDriveOAuthActivity.
 */
final class GoogleLink {
    final Device device;
    final Activity main;
    Activity add;

    GoogleLink(Device device, Activity main) {
        this.device = device;
        this.main = main;
    }

    /** Taps "Add cloud account" (unless its screen is still up) and the tile; returns the page the browser was opened with. */
    String start(CloudProviderType type) {
        BrowserApp.install();
        if (add == null || add.isFinishing()) {
            ListView drawer = main.findViewById(R.id.navigation_list);
            int addItem = ((HeaderViewListAdapter) drawer.getAdapter()).getWrappedAdapter().getCount();
            drawer.performItemClick(drawer.getChildAt(addItem), addItem, addItem);
            add = device.settle();
        }
        assertTrue(String.valueOf(add), add instanceof AddCloudProviderActivity);
        GridView grid = add.findViewById(R.id.cloudproviders_gridview);
        int tile = Arrays.asList(CloudProviderType.getAvailProviders()).indexOf(type);
        grid.performItemClick(grid.getChildAt(tile), tile, tile);
        assertTrue(String.valueOf(device.front()), device.settle() instanceof BrowserApp);
        return BrowserApp.url();
    }

    /**
     * Leaves the browser; the redirect (null when the user left without one) goes to AppAuth as
     * its redirect receiver hands it on, AppAuth starts GoogleDriveOAuthActivity, which redeems the
     * code; then the add screen comes back, and the main screen once it is done.
     */
    void finish(String redirect) {
        Activity appAuth = BrowserApp.leave(device);
        assertTrue(String.valueOf(appAuth), appAuth instanceof AuthorizationManagementActivity);
        if (redirect != null) {
            BrowserApp.deliver(appAuth, AuthorizationManagementActivity.createResponseHandlingIntent(appAuth, Uri.parse(redirect)));
        } else {
            BrowserApp.resume(appAuth);
        }
        device.settle();
        for (int i = 0; i < 20 && device.front() instanceof GoogleDriveOAuthActivity; i++) {
            device.settle();
        }
        BrowserApp.resume(add);
        for (int i = 0; i < 20 && !add.isFinishing(); i++) {
            device.settle();
        }
        if (add.isFinishing()) {
            device.settle();
            BrowserApp.resume(main);
            device.settle();
        }
    }

    static CloudProvider linked(CloudProviderType type) {
        for (CloudProvider provider : CloudProviderFactory.getMyCloudProviders()) {
            if (provider.getCloudProviderType() == type) {
                return provider;
            }
        }
        return null;
    }
}
