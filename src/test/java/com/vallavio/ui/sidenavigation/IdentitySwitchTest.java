/*
 * Switches the current identity through the drawer's identity dialog. After sign-in as a member of
 * an organization, the personal identity is current. Choosing the organization's row makes the
 * corporate identity current and shows it in the header. After the server removes the membership
 * and the app is left and reopened, the personal identity is current again, and the organization's
 * row is disabled. openSwitcher and rowOf find the dialog and the row by shown text.
 */
package com.vallavio.ui.sidenavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.Screens;
import com.vallavio.SignIn;
import com.vallavio.dao.IdentityService;
import com.vallavio.storage.LocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class IdentitySwitchTest {

    @Test
    public void theSwitcherMakesTheChosenIdentityCurrentUntilItIsDisabled() {
        Device device = new Device();
        String organization = Server.addOrganization("Switch Corp", null);
        // Signing in with the organization's name makes the account a member, so a corporate
        // identity exists.
        Activity main = SignIn.as(device, "ivy.switch@example.com", "Switch-pass1", "Switch Corp");
        LocalStorage storage = LocalStorage.getInstance();
        String personal = storage.getPersonalIdentity();
        String corporate = IdentityService.from(main).getIdentityByCorporateID(organization).getIdentityId();
        // Right after sign-in the corporate identity is not the current one.
        assertNotEquals(corporate, storage.getCurrentIdentityID());

        ListView rows = openSwitcher(device, main);
        int row = rowOf(rows, "Switch Corp");
        // performItemClick needs the row's view, position and ID, as a real tap would supply them.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getItemIdAtPosition(row));
        device.settle();
        assertEquals(corporate, storage.getCurrentIdentityID());
        assertTrue(((TextView) main.findViewById(R.id.current_identity)).getText().toString().contains("Switch Corp"));

        // Removed from the organization: the sync makes the personal identity current again, and
        // the corporate one can no longer be chosen.
        Server.removeMember("Switch Corp", "ivy.switch@example.com");
        // Leaving and returning to the main screen triggers the sync that picks up the removed
        // membership.
        Screens.leaveAndReturn(device, main);
        assertEquals(personal, storage.getCurrentIdentityID());
        rows = openSwitcher(device, main);
        // The row is still listed but disabled in the adapter, so it cannot be chosen.
        assertFalse(rows.getAdapter().isEnabled(rowOf(rows, "Switch Corp")));
    }

    private static ListView openSwitcher(Device device, Activity main) {
        main.findViewById(R.id.change_identity_overflow).performClick();
        device.settle();
        // The switcher is an AlertDialog whose list view holds one row per identity.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static int rowOf(ListView rows, String text) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row's view is built fresh through the adapter so its label can be read without
            // the list being laid out.
            TextView row = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.identity_item_holder);
            if (row.getText().toString().contains(text)) {
                return i;
            }
        }
        // A missing row fails the test instead of returning an index.
        throw new AssertionError("No identity row " + text);
    }
}
