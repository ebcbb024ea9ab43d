/*
 * Makes a file available offline, adds a launcher shortcut to it from the row menu, and opens that
 * shortcut as a launcher would. The shortcut's ID joins the offline copy's account ID and file ID
 * with an underscore. Its intent is launched in a cleared new task after every screen has been
 * finished. That must open the viewer on the offline copy and report the shortcut as used.
 * Removing the shortcut from the menu, and later removing the offline copy, each leave no dynamic
 * shortcuts, and starting the stale intent then only shows a toast. The menu helper waits for a
 * new dialog to show, because the row menu appears only after a background read.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.ui.export.InternalViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** A launcher shortcut to an offline file, added and removed from the row menu, and opened through the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    private final Device device = new Device();

    @Test
    public void shortcutToOfflineFileOpensItsCopyAndIsRemoved() throws Exception {
        Files.boxAccount("sc@example.com", "box-pw", "plan.txt", "step one");
        Activity main = Files.linkBox(device, "sc@example.com", "secret1", "box-pw");
        // The shortcut manager is read back to see what the app added, removed and reported as
        // used.
        ShortcutManager shortcuts = main.getSystemService(ShortcutManager.class);

        Files.choose(device, menu(main, "plan.txt"), main.getString(R.string.menu_make_offline));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Used only as a wait: it returns once the offline copy exists, and the names are ignored.
        Files.namesWhen(device, main, names -> offlineCopy("plan.txt"));
        CloudFile plan = Files.offline("plan.txt");

        Files.choose(device, menu(main, "plan.txt"), main.getString(R.string.menu_add_shortcut));
        List<ShortcutInfo> added = shortcuts.getDynamicShortcuts();
        assertEquals(1, added.size());
        // Account ID and file ID joined by an underscore; an account "a1" with file "f9" would
        // give "a1_f9".
        assertEquals(plan.getAccountId() + "_" + plan.getFileId(), added.get(0).getId());
        assertEquals("plan.txt", added.get(0).getShortLabel().toString());

        // The launcher starts the shortcut in a new task: the offline copy opens in the viewer
        Intent launch = added.get(0).getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Finishes every screen in turn until none is left, so the launch below starts with no app
        // screen open, as from the launcher.
        for (Activity screen = device.front(); screen != null; screen = device.front()) {
            screen.finish();
            device.settle();
        }
        Activity viewer = device.start(launch);
        assertTrue(String.valueOf(viewer), viewer instanceof InternalViewerActivity);
        WebView web = viewer.findViewById(R.id.web_view);
        // The loaded URL is a file URL, and its path is the offline copy on the device.
        File shown = new File(Uri.parse(shadowOf(web).getLastLoadedUrl()).getPath());
        assertEquals("step one", new String(java.nio.file.Files.readAllBytes(shown.toPath()), StandardCharsets.UTF_8));
        // Opening through the shortcut must report it to the system as used, once and by its ID.
        assertEquals(List.of(added.get(0).getId()), shadowOf(shortcuts).getReportedShortcutsUsed());
        viewer.finish();
        // Browser.back hands back the main activity, which replaces the finished stack's old one
        // for the menus below.
        main = Browser.back(device, viewer);

        Files.choose(device, menu(main, "plan.txt"), main.getString(R.string.menu_remove_shortcut));
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());

        // Added again, then the offline copy removed: the shortcut goes with it, and a stale one only explains
        Files.choose(device, menu(main, "plan.txt"), main.getString(R.string.menu_add_shortcut));
        assertEquals(1, shortcuts.getDynamicShortcuts().size());
        // Removing the offline copy needs the confirmation below; the settle after it lets the
        // removal drop the shortcut as well.
        Files.choose(device, menu(main, "plan.txt"), main.getString(R.string.menu_remove_offline));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
        device.start(launch);
        // The toast text is passed as the assertion's message so a different toast shows up in the
        // failure.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("plan.txt is no longer available"));
    }

    /** The row's menu, once the app has shown it (it first reads the file's comment). */
    private AlertDialog menu(Activity main, String name) throws InterruptedException {
        // The dialog shown before is remembered so an old menu is not taken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        Dialog menu = Files.shownMenu(device, main, name);
        // Polls up to 100 rounds of 100 ms, about ten seconds, for a different dialog that is
        // showing; if none comes, the latest dialog is returned anyway and the cast or the menu
        // choice fails later.
        for (int i = 0; i < 100 && (menu == before || !menu.isShowing()); i++) {
            Thread.sleep(100);
            device.settle();
            menu = ShadowDialog.getLatestDialog();
        }
        return (AlertDialog) menu;
    }

    /**
     * Files.offline reports a missing copy by throwing AssertionError; turning that into false
     * lets it serve as a wait condition.
     */
    private static boolean offlineCopy(String name) {
        try {
            return Files.offline(name) != null;
        } catch (AssertionError e) {
            return false;
        }
    }
}
