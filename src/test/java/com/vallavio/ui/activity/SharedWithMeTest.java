/*
 * Checks the Shared with me provider for an account that receives shares from another account.
 * Five shares are created on the server: three for the signed-in reader, one of them without
 * download rights and one expired, and one for another address. The list must hold exactly the
 * reader's three names, in any order. The expired share shows a message and does not open, and a
 * downloadable file opens in the internal viewer from a copy on the device. The file without
 * download rights is offered online and ends in ShareWebActivity, which the test waits for.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.SignIn;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.ui.export.InternalViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import standin.server.Server;

/** The shares another account sent, in "Shared with me": listed, opened, viewed online, locked once expired. */
@RunWith(RobolectricTestRunner.class)
public class SharedWithMeTest {

    private final Device device = new Device();

    @Test
    public void openTheSharesSentToTheAccount() throws Exception {
        Server.addAccount("olga.owner@example.com", "Owner-1");
        // The boolean picks whether the share's files may be downloaded; the share created with
        // false is the one later offered online.
        Server.addShare("olga.owner@example.com", "Budget", "rita.reader@example.com", true, "budget.txt", "total 42");
        Server.addShare("olga.owner@example.com", "Read only", "rita.reader@example.com", false, "secret.txt", "eyes only");
        Server.addShare("olga.owner@example.com", "Old plans", "rita.reader@example.com", true, "old.txt", "old");
        // Expired after creation, so it is still listed but refused when opened.
        Server.expireShare("olga.owner@example.com", "Old plans");
        // Addressed to another account, so it must not appear in the reader's list.
        Server.addShare("olga.owner@example.com", "Not for Rita", "tom@example.com", true, "tom.txt", "t");
        Activity main = SignIn.as(device, "rita.reader@example.com", "Reader-1");

        Files.provider(device, main, CloudProviderType.SHAREDWITHME);
        // Compared as sets, since the order of the listed shares is not checked.
        assertEquals(new HashSet<>(Arrays.asList("Old plans", "Read only", "Budget")), new HashSet<>(Files.names(device, main)));

        // an expired share stays listed but does not open
        Files.open(device, main, "Old plans");
        assertTrue(Device.texts(main).contains("This share, \"Old plans\" has expired. Please go to vallaVio website and request an extension"));
        // The message must be dismissed before the next open, which shows dialogs of its own.
        ShadowDialog.getLatestDialog().dismiss();

        Files.open(device, main, "Budget");
        assertEquals(Arrays.asList("budget.txt"), Files.names(device, main));
        Activity viewer = Files.open(device, main, "budget.txt");
        // downloaded through a server task, then shown from the device's copy
        assertTrue(String.valueOf(viewer), viewer instanceof InternalViewerActivity);
        // The viewer loads a file URL; reading that path proves the shown page is the device's
        // downloaded copy.
        String shown = shadowOf((WebView) viewer.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals("total 42", new String(java.nio.file.Files.readAllBytes(Paths.get(Uri.parse(shown).getPath())), StandardCharsets.UTF_8));
        viewer.onBackPressed();
        // Browser.back must return the same main activity the test has been using.
        assertEquals(main, Browser.back(device, viewer));
        // A second back leaves the Budget share for the share list, where Read only is listed.
        main.onBackPressed();
        device.settle();

        Files.open(device, main, "Read only");
        Files.open(device, main, "secret.txt");
        // a share that may not be downloaded is offered online instead
        assertTrue(Device.texts(main).contains("According to share options you are not allowed to download this file. Would you like to view it online?"));
        // the device has no Chrome: the app falls back to its own web view
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity web = device.settle();
        // Waits up to 50 rounds of 100 ms, about five seconds, because the web activity comes up
        // only after background work; the loop ends as soon as it is in front.
        for (int i = 0; i < 50 && !(web instanceof ShareWebActivity); i++) {
            Thread.sleep(100);
            web = device.settle();
        }
        assertTrue(String.valueOf(web), web instanceof ShareWebActivity);
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The page is shown through loadData, and its HTML must carry the file's text.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("eyes only"));
    }
}
