/*
 * Changes four settings on the settings screen and checks that each is stored in LocalStorage and
 * shown again. The proxy switch is also mirrored in NccApplication.enableProxy. The secure view
 * choice is set to Ask. The shares switch refuses and explains while the shares are the only
 * provider. A recent-items limit of 0 is set through a number picker dialog. The terms link must
 * start a VIEW intent for the terms page. After settings closes, the drawer must have no Recent
 * entry, and a fresh settings screen must show the stored values.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.vallavio.Device;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.Screens;
import com.vallavio.SignIn;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.settings.SecureViewStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsAreStoredAndShownAgainAndTheTermsOpenInTheBrowser() {
        Device device = new Device();
        Activity main = SignIn.as(device, "sue.settings@example.com", "Settings-1");
        Activity settings = Screens.tapDrawer(device, main, main.getString(R.string.nav_settings));
        assertTrue(settings instanceof SettingsFragmentActivity);
        LocalStorage storage = LocalStorage.getInstance();

        // One click on the proxy row must update the static flag, the stored preference and the
        // switch on screen together.
        settings.findViewById(R.id.proxySettings).performClick();
        device.settle();
        assertTrue(NccApplication.enableProxy);
        assertTrue(storage.getBool("PREF_PROXY", false));
        assertTrue(((CompoundButton) settings.findViewById(R.id.enable_proxy)).isChecked());

        settings.findViewById(R.id.radioAsk).performClick();
        device.settle();
        // The Ask radio button is stored as the matching SecureViewStatus value.
        assertEquals(SecureViewStatus.Ask, storage.getSecureViewStatus());

        // Showing the shares cannot be turned off while they are the only providers.
        settings.findViewById(R.id.shareme).performClick();
        // The refusal leaves the setting on: the dialog explains, and storage still reports the
        // shares as shown.
        device.settle();
        assertTrue(Device.texts(settings).contains("You need to link a provider first"));
        assertTrue(storage.isShowMeEnabled());
        // Closing the message lets the next dialog lookup find the picker, not this one.
        ShadowDialog.getLatestDialog().dismiss();
        device.settle();

        // A limit of 0 turns recent items off, and the drawer drops their entry.
        settings.findViewById(R.id.recentItemsLimitSettings).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) ((ViewGroup) picker.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setValue(0);
        // The picked value is only committed through the positive button.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals(0, storage.getRecentItemsLimit());
        // A limit of 0 also switches recent items off as a whole.
        assertFalse(storage.isRecentItemsEnabled());
        assertEquals("0", ((TextView) settings.findViewById(R.id.recentItemsLimit)).getText().toString());

        settings.findViewById(R.id.terms_of_use).performClick();
        // peekNextStartedActivity reads the intent the click started without removing it, so the
        // settle below can still process it.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.provider.example/terms-of-service", browser.getDataString());
        device.settle();

        // Closing settings returns to main, whose drawer is then opened afresh.
        settings.finish();
        device.settle();
        ListView drawer = Screens.openDrawer(device, main);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Each drawer row is built from the adapter; a row counts as the Recent entry only if
            // it is a TextView showing the title_recent string, and any such row fails the test.
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertFalse(row instanceof TextView && main.getString(R.string.title_recent).contentEquals(((TextView) row).getText()));
        }
        // A new settings screen must read its state back from storage, not from the screen that
        // was closed.
        Activity again = Screens.tapDrawer(device, main, main.getString(R.string.nav_settings));
        assertTrue(((CompoundButton) again.findViewById(R.id.radioAsk)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.enable_proxy)).isChecked());
        assertEquals("0", ((TextView) again.findViewById(R.id.recentItemsLimit)).getText().toString());
    }
}
