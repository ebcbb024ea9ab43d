/*
 * Walks a linked Box account through keeping one file offline. After the file is marked offline,
 * the test clears the shadow ConnectivityManager's active network and broadcasts the change. It
 * then checks that the offline list shows the file, that the viewer reads it from a local path,
 * and that an action needing the network is refused. With the saved connection put back, removing
 * the file from offline leaves the list empty.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.Screens;
import com.vallavio.ui.export.InternalViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /** The device loses or regains its network, and tells the apps listening. */
    private static void network(Device device, Activity main, NetworkInfo info) {
        // A null info means no active network. The shadow only changes what getActiveNetworkInfo
        // returns, so listeners learn nothing until the broadcast below.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // Receivers registered for CONNECTIVITY_ACTION are woken here, and settling lets the app
        // finish handling it before the next step.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.settle();
    }

    /** Taps OK on the prompt in front. */
    private static void ok(Device device) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling lets the app act on the confirmation before the caller looks at the screen or
        // toasts.
        device.settle();
    }

    @Test
    public void aFileKeptOfflineOpensWithoutNetworkAndIsRemovedAgain() throws Exception {
        Device device = new Device();
        Files.boxAccount("otto@example.com", "box-pw", "trip.txt", "trip notes", "other.txt", "x");
        Activity main = Files.linkBox(device, "otto@example.com", "Offline-1", "box-pw");

        Files.choose(device, Files.awaitMenu(device, main, "trip.txt"), main.getString(R.string.menu_make_offline));
        assertTrue(Device.texts(main).contains(main.getString(R.string.make_offline_fmt, "trip.txt")));
        ok(device);

        // The live connection is saved before it is cleared, so the same NetworkInfo can be
        // restored later to bring the network back.
        NetworkInfo connected = ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network(device, main, null);
        Screens.tapDrawer(device, main, main.getString(R.string.title_offline_files));
        assertEquals(List.of("trip.txt"), Files.names(device, main));
        Activity viewer = Files.open(device, main, "trip.txt");
        assertTrue(String.valueOf(viewer), viewer instanceof InternalViewerActivity);
        // The viewer is handed a file Uri in EXTRA_STREAM; reading that path directly shows the
        // content came from device storage while the network is off.
        Uri shown = viewer.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("trip notes", new String(java.nio.file.Files.readAllBytes(new java.io.File(shown.getPath()).toPath()), StandardCharsets.UTF_8));
        Files.back(device, viewer, main);

        // without network, what needs it is refused with a message
        Files.choose(device, Files.awaitMenu(device, main, "trip.txt"), main.getString(R.string.menu_email));
        assertTrue(Device.texts(main).contains(main.getString(R.string.no_internet)));
        // The refusal offers no OK, so it is dismissed by hand before later prompts are looked up.
        ShadowDialog.getLatestDialog().dismiss();

        network(device, main, connected);
        Files.choose(device, Files.awaitMenu(device, main, "trip.txt"), main.getString(R.string.menu_remove_offline));
        ok(device);
        // The format string takes the file name, so the expected toast is built the same way the
        // app builds it.
        assertEquals(main.getString(R.string.removed_offline_fmt, "trip.txt"), ShadowToast.getTextOfLatestToast());
        Screens.tapDrawer(device, main, main.getString(R.string.title_offline_files));
        // An empty list means the offline view has no rows left once the file is removed.
        assertEquals(List.of(), Files.names(device, main));
    }
}
