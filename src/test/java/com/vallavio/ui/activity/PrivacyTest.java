package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    private static final String USER = "pv@example.com";
    private final Device device = new Device();

    @Test
    public void folderMadePrivateMovedToTheOrganizationReappliedAndMadePublic() throws Exception {
        Server.addOrganization("Privacy Org", null);
        Files.boxAccount(USER, "box-pw", "Plans/a.txt", "alpha");
        Activity main = Files.linkBox(device, USER, "Secret-1", "box-pw", "Privacy Org");

        // the protection menu shows its entries' names; "make private" re-encrypts the content on the server
        protection(main, "Make private");
        ok();
        assertEquals("Make private operation  finished successfully ", ShadowToast.getTextOfLatestToast());
        assertNull(box("Plans/a.txt"));
        assertNotNull(box("Plans/a.txt.zip"));
        assertTrue(box("Plans/.vallaVio/policy.ncc").contains("<friendly-name>" + USER + "</friendly-name>"));

        // the identity the folder already has is refused; the organization's takes it over
        protection(main, "Change identity");
        tapRow(USER + "(" + USER + ")");
        assertEquals("This identity is already selected", ShadowToast.getTextOfLatestToast());
        tapRow("Privacy Org(Privacy Org)");
        ok();
        ok();
        assertEquals("Change identity operation  finished successfully ", ShadowToast.getTextOfLatestToast());
        assertTrue(box("Plans/.vallaVio/policy.ncc").contains("<friendly-name>Privacy Org</friendly-name>"));
        assertNotNull(box("Plans/a.txt.zip"));

        // re-applying encrypts a plain file put into the folder since, and the others again, to the folder's policy
        Server.addCloudFile("box", USER, "Plans/b.txt", "beta".getBytes(StandardCharsets.UTF_8));
        protection(main, "Reapply privacy");
        ok();
        assertEquals("Reapply privacy operation  finished successfully ", ShadowToast.getTextOfLatestToast());
        assertNull(box("Plans/b.txt"));
        assertTrue(box("Plans/b.txt.zip").contains("<fn>Privacy Org</fn>"));
        assertTrue(box("Plans/a.txt.zip").contains("<fn>Privacy Org</fn>"));

        // removing the privacy leaves the files plain and the folder without its policy; a plain name already
        // taken is a conflict: that file stays encrypted
        Server.addCloudFile("box", USER, "Plans/a.txt", "other".getBytes(StandardCharsets.UTF_8));
        protection(main, "Remove folder privacy");
        ok();
        assertEquals("Remove folder privacy operation 2 processed , 1 failed", ShadowToast.getTextOfLatestToast());
        assertEquals("beta", box("Plans/b.txt"));
        assertNull(box("Plans/b.txt.zip"));
        assertNull(box("Plans/.vallaVio/policy.ncc"));
        assertEquals("other", box("Plans/a.txt"));
        assertNotNull(box("Plans/a.txt.zip"));

        // re-applying the public folder's policy decrypts what is left, renaming on conflict when asked to
        protection(main, "Reapply privacy");
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(android.support.design.R.id.checkbox)).setChecked(true);
        ok();
        assertEquals("Reapply privacy operation  finished successfully ", ShadowToast.getTextOfLatestToast());
        assertEquals("alpha", box("Plans/a (1).txt"));
        assertEquals("other", box("Plans/a.txt"));
        assertNull(box("Plans/a.txt.zip"));
    }

    /** The folder's row menu, "Change protection", then the entry of the protection menu. */
    private void protection(Activity main, String entry) throws InterruptedException {
        // the row on screen: its overflow button takes one tap at a time, as on a device
        StickyListHeadersListView list = main.findViewById(android.R.id.list);
        ListView rows = list.getWrappedList();
        View row = rows.getChildAt(Files.names(device, main).indexOf("Plans") - rows.getFirstVisiblePosition());
        row.findViewById(R.id.overflow).performClick();
        device.settle();
        Files.choose(device, (AlertDialog) ShadowDialog.getLatestDialog(), "Change protection");
        tapRow(entry);
    }

    /** Taps the row showing the text in the list of the dialog in front. */
    private void tapRow(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = list(dialog.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.contentEquals(((TextView) row).getText())) {
                list.performItemClick(row, i, i);
                device.settle();
                return;
            }
        }
        throw new AssertionError("No row " + text);
    }

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
    }

    private static String box(String path) {
        byte[] content = Server.cloudContent("box", USER, path);
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }
}
