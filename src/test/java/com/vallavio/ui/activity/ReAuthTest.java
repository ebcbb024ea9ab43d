/*
 * Checks that an identity disabled by an organization's offline timeout can be enabled again only
 * with the account password. The test gives the organization a 3 s timeout, adds the user as a
 * member, waits and relaunches. switchTo then picks the corporate identity in the drawer's
 * switcher, and verify fills in and confirms the password dialog that follows. IdentityService
 * shows whether the identity is enabled, and LocalStorage shows which identity is current.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.SignIn;
import com.vallavio.dao.IdentityService;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.sidenavigation.identityswitcher.MiniIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class ReAuthTest {

    /** Picks the identity in the drawer's identity switcher. */
    private static void switchTo(Device device, Activity main, String identityId) {
        main.findViewById(2131820982).performClick();
        // The click above opens the switcher, whose list is the latest dialog's.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on identityId. The loop does not stop at a match, so every matching
            // row is clicked.
            if (((MiniIdentity) list.getAdapter().getItem(i)).identityId.equals(identityId)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        device.settle();
    }

    /** Answers the verify dialog with the password. */
    private static void verify(Device device, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
    }

    @Test
    public void identityDisabledByTheOfflineTimeOutIsEnabledAgainByItsPassword() throws Exception {
        Device device = new Device();
        SignIn.as(device, "away@example.com", "Secret-1");
        Server.addOrganization("Acme", null);
        Server.setOrganization("Acme", "offline-timeout-seconds", "3");
        String corporate = Server.addMember("Acme", "away@example.com");
        // Sleeping the full 3 s lets the offline timeout pass before the next launch.
        Thread.sleep(3000);
        Activity main = device.launch();
        IdentityService identities = IdentityService.from(main);
        // The corporate identity is expected to carry disable reason -1 at this point.
        assertEquals(-1, identities.getIdentityByID(corporate).getDisableReason());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        switchTo(device, main, corporate);
        verify(device, "wrong");
        // A wrong password leaves the identity disabled.
        assertFalse(identities.getIdentityByID(corporate).isEnable());

        switchTo(device, main, corporate);
        verify(device, "Secret-1");
        assertTrue(identities.getIdentityByID(corporate).isEnable());
        // The right password enables the identity and also makes it the current one.
        assertEquals(corporate, LocalStorage.getInstance().getCurrentIdentityID());
    }
}
