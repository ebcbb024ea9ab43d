/*
 * Drives deletion in the main file list and checks the list, the Server's cloud store and the
 * local audit records. The test goes through three cases in order: one item through its menu and a
 * confirm dialog, an item removed on the server between the menu choice and the confirm, and
 * several items ticked in selection mode after a long press. The helpers tick, confirm and audits
 * work on the same Device as the test, and each device.settle() lets queued UI work run before the
 * next check.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.server.Server;

/** Delete one item from its menu, and several after a long press. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    private final Device device = new Device();

    @Test
    public void deleteOneItemThenSeveralSelected() throws Exception {
        // After the user and password the arguments read as path and content pairs; "Trash/c.txt"
        // makes a folder named Trash appear in the root next to the plain files.
        Files.boxAccount("dl@example.com", "box-pw", "old.txt", "o", "a.txt", "a", "b.txt", "b", "Trash/c.txt", "c", "gone.txt", "g");
        Activity main = Files.linkBox(device, "dl@example.com", "secret1", "box-pw");

        // One file from its menu, once confirmed: gone from the list and the server, and audited.
        Files.choose(device, Files.shownMenu(device, main, "old.txt"), "Delete");
        confirm();
        // namesWhen is given the condition that old.txt is gone, and the assertion checks the list
        // it hands back.
        assertTrue(!Files.namesWhen(device, main, names -> !names.contains("old.txt")).contains("old.txt"));
        assertNull(Server.cloudContent("box", "dl@example.com", "old.txt"));
        // audits() is read once for the failure message and once for the check, so a failure
        // prints every record that was found.
        assertTrue(audits().toString(), audits().stream().anyMatch(a -> a.contains("FileDelete") && a.contains("old.txt")));

        // A file another device has deleted meanwhile: the server refuses, the user is told.
        Files.choose(device, Files.shownMenu(device, main, "gone.txt"), "Delete");
        // The item is removed after the menu choice but before the confirm, so the app's delete
        // request reaches a server that no longer has it.
        Server.removeCloudItem("box", "dl@example.com", "gone.txt");
        confirm();
        assertEquals("The item was not deleted", ShadowToast.getTextOfLatestToast());

        // Long press selects a.txt; unticking it and deleting selects nothing.
        ListView list = ((StickyListHeadersListView) main.findViewById(android.R.id.list)).getWrappedList();
        int a = Files.names(device, main).indexOf("a.txt");
        // getChildAt counts only the rows on screen, so the adapter position is shifted by the
        // first visible position; for example, a.txt at position 5 with position 3 at the top is
        // child 2.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(a - list.getFirstVisiblePosition()), a, a);
        device.settle();
        // The long press has already selected a.txt, so this tap clears it and the delete action
        // finds nothing selected.
        tick(main, "a.txt");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.multi_delete_menu, 0);
        assertEquals("No files are selected", ShadowToast.getTextOfLatestToast());

        tick(main, "a.txt");
        tick(main, "Trash");
        tick(main, "b.txt");
        toolbar.getMenu().performIdentifierAction(R.id.multi_delete_menu, 0);
        device.settle();
        confirm();
        List<String> names = Files.namesWhen(device, main, shown -> !shown.contains("a.txt") && !shown.contains("Trash") && !shown.contains("b.txt"));
        assertTrue(names.toString(), !names.contains("a.txt") && !names.contains("Trash") && !names.contains("b.txt"));
        assertNull(Server.cloudContent("box", "dl@example.com", "Trash/c.txt"));
        assertNull(Server.cloudContent("box", "dl@example.com", "b.txt"));
    }

    /** Taps the check box of the row in selection mode. */
    private void tick(Activity main, String name) throws InterruptedException {
        // Uses the same position-to-child shift as the long press, so the row has to be on screen
        // when it is tapped.
        ListView list = ((StickyListHeadersListView) main.findViewById(android.R.id.list)).getWrappedList();
        int position = Files.names(device, main).indexOf(name);
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.checkbox).performClick();
        device.settle();
    }

    /**
     * Always presses the positive button of the most recent dialog, then settles so the deletion
     * it starts can run.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
    }

    /** The audit records saved on the device, not yet sent. */
    private static List<String> audits() throws Exception {
        List<String> audits = new ArrayList<>();
        // Each file in the audit directory becomes one entry, decoded with the platform default
        // charset.
        for (File file : FileUtil.getAuditDirectory().listFiles()) {
            audits.add(new String(java.nio.file.Files.readAllBytes(file.toPath())));
        }
        return audits;
    }
}
