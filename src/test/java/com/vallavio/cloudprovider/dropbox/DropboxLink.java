package com.vallavio.cloudprovider.dropbox;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.dropbox.core.android.AuthActivity;
import com.vallavio.BrowserApp;
import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.ui.activity.AddCloudProviderActivity;

import java.util.Arrays;

/**
 * Linking a Dropbox account from the main screen: "Add cloud account" in the drawer, the Dropbox
 * tile, Dropbox's sign-in page in the browser, its redirect to the SDK's AuthActivity.
 */
final class DropboxLink {
    final Device device;
    final Activity main;
    Activity add;

    DropboxLink(Device device, Activity main) {
        this.device = device;
        this.main = main;
    }

    /** Taps "Add cloud account" (unless its screen is still up) and then Dropbox; returns the page the browser was opened with. */
    String start() {
        BrowserApp.install();
        if (add == null) {
            ListView drawer = main.findViewById(R.id.navigation_list);
            int addItem = ((HeaderViewListAdapter) drawer.getAdapter()).getWrappedAdapter().getCount();
            drawer.performItemClick(drawer.getChildAt(addItem), addItem, addItem);
            add = device.settle();
        }
        assertTrue(String.valueOf(add), add instanceof AddCloudProviderActivity);
        GridView grid = add.findViewById(R.id.cloudproviders_gridview);
        int dropbox = Arrays.asList(CloudProviderType.getAvailProviders()).indexOf(CloudProviderType.DROPBOX);
        grid.performItemClick(grid.getChildAt(dropbox), dropbox, dropbox);
        assertTrue(String.valueOf(device.front()), device.settle() instanceof BrowserApp);
        return BrowserApp.url();
    }

    /**
     * Leaves the browser; the redirect (null when the sign-in did not end in one) goes to the
     * SDK's AuthActivity, then the add screen comes back, and the main screen once it is done.
     */
    void finish(String redirect) {
        Activity auth = BrowserApp.leave(device);
        assertTrue(String.valueOf(auth), auth instanceof AuthActivity);
        if (redirect != null) {
            BrowserApp.deliver(auth, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        } else {
            BrowserApp.resume(auth);
        }
        device.settle();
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

    static CloudProvider linked() {
        for (CloudProvider provider : CloudProviderFactory.getMyCloudProviders()) {
            if (provider.getCloudProviderType() == CloudProviderType.DROPBOX) {
                return provider;
            }
        }
        return null;
    }
}
