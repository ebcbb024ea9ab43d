/*
 * Drives the PIN preferences through the UI under Robolectric: it turns a PIN on, changes it and
 * turns it off, then checks that a company policy enforcing a PIN stops it from being turned off.
 * openPinSettings and click find screens and rows by their visible text. Each step calls
 * device.settle() so that the screen it starts is in front before the next step. Digits go in
 * through PinTest.enter, and the LocalStorage singleton holds the enabled flag and the PIN hash
 * checked after each step.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.SignIn;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.Hash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class PinSettingsTest {

    /** Opens Settings from the navigation drawer, then its PIN settings. */
    private static PreferenceActivity openPinSettings(Device device, Activity main) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_list);
        click(drawer, main.getString(2131362169));
        // The Settings screen started by the drawer click is in front only after settling, so its
        // pinSettings view can be found.
        Activity settings = device.settle();
        settings.findViewById(R.id.pinSettings).performClick();
        return (PreferenceActivity) device.settle();
    }

    /** Clicks the list row showing text, as a tap on it would. */
    private static void click(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // A row is either a TextView itself or a layout holding one under android.R.id.title.
            // A row with neither gives null and is skipped.
            TextView label = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(android.R.id.title);
            if (label != null && text.equals(label.getText().toString())) {
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        // No row's text matched exactly, so the test fails here instead of going on without a
        // click.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void pinTurnedOnChangedAndOffButNotOffWhileTheCompanyEnforcesIt() {
        Device device = new Device();
        Activity main = SignIn.as(device, "settings@example.com", "Secret-1");
        PreferenceActivity pinSettings = openPinSettings(device, main);

        click(pinSettings.getListView(), "Turn PIN on");
        Activity pin = device.settle();
        // Turning the PIN on asks for it twice, the second entry confirming the first. Afterwards
        // the PIN screen has finished and the settings screen is in front.
        PinTest.enter(device, pin, "2580");
        PinTest.enter(device, pin, "2580");
        assertTrue(device.front() == pinSettings);
        assertTrue(LocalStorage.getInstance().isPinEnabled());
        // Storage keeps the SHA-256 hash of the digits, not the digits themselves.
        assertEquals(Hash.sha256("2580"), LocalStorage.getInstance().getPin());
        // The settings screen is resumed by hand before its list is clicked again.
        PinTest.resume(device, pinSettings);

        click(pinSettings.getListView(), "Change PIN");
        pin = device.settle();
        // Changing takes the current PIN first, then the new one twice.
        PinTest.enter(device, pin, "2580");
        PinTest.enter(device, pin, "1470");
        PinTest.enter(device, pin, "1470");
        assertEquals(Hash.sha256("1470"), LocalStorage.getInstance().getPin());
        PinTest.resume(device, pinSettings);

        click(pinSettings.getListView(), "Turn PIN off");
        pin = device.settle();
        // Turning off takes only the current PIN, once.
        PinTest.enter(device, pin, "1470");
        assertTrue(device.front() == pinSettings);
        assertFalse(LocalStorage.getInstance().isPinEnabled());

        // The company enforces a PIN: the app asks for one at its next start, and it cannot be turned off.
        Server.addOrganization("Acme", null);
        Server.addMember("Acme", "settings@example.com");
        Server.setPolicyRule("Acme", "corporate", "enforce-pin-mobile", "true", false);
        // A relaunch makes the app read the new policy, and its dialog is confirmed on the next
        // line.
        main = device.launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen opened by the dialog's button takes 1470 once here, and the PIN is enabled
        // again afterwards.
        PinTest.enter(device, device.settle(), "1470");
        assertTrue(LocalStorage.getInstance().isPinEnabled());
        pinSettings = openPinSettings(device, main);
        click(pinSettings.getListView(), "Turn PIN off");
        device.settle();
        // Under enforcement, turning the PIN off starts no PIN screen, so settings stays in front.
        assertTrue(pinSettings == device.front());
        // The refusal text is enforce_dlg_pattern formatted with the organization's name.
        assertTrue(Device.texts(pinSettings).contains(pinSettings.getString(R.string.enforce_dlg_pattern, "Acme")));
        assertTrue(LocalStorage.getInstance().isPinEnabled());
    }
}
