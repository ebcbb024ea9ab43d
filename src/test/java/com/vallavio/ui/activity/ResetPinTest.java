/*
 * Drives the forgotten-PIN path on a simulated device for a user signed in with a company PIN who
 * comes back later to the PIN screen. A first visit to the reset page is left through the
 * toolbar's home item, which must fail and leave the same PIN screen in front. A second visit
 * hands the page's URL to the Browser helper, which submits the reset form. The redirect it
 * returns is then passed to the web view's client as if the page had navigated. Both activities
 * must end with RESULT_OK, the main screen must be in front, and storage must hold the hash of the
 * new PIN.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.Hash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResetPinTest {

    /**
     * Confirms the latest dialog through its positive button, then settles the device so whatever
     * the dialog triggers has run before the next assertion; both the failure and the success end
     * in such a dialog.
     */
    private static void ok(Device device) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
    }

    @Test
    public void forgottenPinIsResetOnTheWebPageAndUnlocksTheApp() throws Exception {
        Device device = new Device();
        PinTest.signInWithCompanyPin(device, "forgot@example.com", false);
        Activity pin = PinTest.comeBackLater(device);

        // Leaving the reset page early fails the reset: the app stays locked.
        pin.findViewById(R.id.forgotpintext).performClick();
        Activity reset = device.settle();
        assertTrue(reset instanceof ResetPinActivity);
        // The home item is the user leaving the reset page without finishing the form.
        shadowOf(reset).clickMenuItem(android.R.id.home);
        device.settle();
        assertTrue(Device.texts(reset).contains("Resetting PIN failed."));
        ok(device);
        // Compared by identity: the original PIN activity must still be in front, not a new one.
        assertTrue(device.front() == pin);

        // The page (the browser's part) sets a new PIN and redirects to the account page.
        pin.findViewById(R.id.forgotpintext).performClick();
        reset = device.settle();
        WebView page = (WebView) reset.findViewById(R.id.reset_pin_web_view);
        Browser browser = new Browser();
        browser.open(shadowOf(page).getLastLoadedUrl());
        // A wrong password yields no redirect (null), so this attempt must not change the PIN;
        // only the next submit gives the URL used below.
        assertNull(browser.submit(Map.of("password", "wrong", "pin", "5678", "pin-again", "5678")));
        String redirect = browser.submit(Map.of("password", "Secret-1", "pin", "5678", "pin-again", "5678"));
        // The WebView does not navigate under Robolectric, so the redirect goes straight to its
        // client, which is how the reset screen learns the page finished.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        device.settle();
        assertTrue(Device.texts(reset).contains("PIN was reseted successfully."));
        ok(device);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertTrue(device.front() instanceof MainActivity);
        // The stored PIN is its SHA-256 hash, so the comparison hashes the new digits the same
        // way.
        assertEquals(Hash.sha256("5678"), LocalStorage.getInstance().getPin());
    }
}
