package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.ui.targetselector.ChooseMultiItemsCopyDestinationActivity;
import com.vallavio.ui.targetselector.ChooseMultiItemsMoveDestinationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.server.Server;

/**
 * Job 31: copy and move several selected items into a folder; a name already there is copied
 * alongside once the user chooses Keep Both (Cancel copies nothing); copied into an encrypted
 * folder, each is encrypted to its policy. Each transfer here starts from the Keep Both button: a
 * service the app starts from the main looper's own work may be run twice by the device loop.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiCopyMoveTest {

    private final Device device = new Device();

    @Test
    public void copyAndMoveSelectedItems() throws Exception {
        Files.boxAccount("mc@example.com", "box-pw", "a.txt", "alpha", "b.txt", "beta", "c.txt", "gamma",
                "Sub/d.txt", "delta", "Docs/a.txt", "old", "Docs/c.txt", "old c");
        Activity main = Files.linkBox(device, "mc@example.com", "secret1", "box-pw");

        // a.txt and b.txt into Docs, which has an a.txt: the user is asked; Cancel copies nothing
        Activity chooser = selectThen(main, R.id.copy_all_menu, "a.txt", "b.txt");
        assertTrue(String.valueOf(chooser), chooser instanceof ChooseMultiItemsCopyDestinationActivity);
        Files.chooseFolder(device, main, chooser, "Docs");
        answer(main, DialogInterface.BUTTON_NEGATIVE);
        assertNull(text("Docs/b.txt"));

        // the selection is kept: again, and Keep Both copies both, a.txt as "a (1).txt"
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.copy_all_menu, 0);
        Files.chooseFolder(device, main, device.settle(), "Docs");
        answer(main, DialogInterface.BUTTON_POSITIVE);
        Files.until(device, () -> "Items are successfully uploaded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("alpha", text("Docs/a (1).txt"));
        assertEquals("old", text("Docs/a.txt"));
        assertEquals("beta", text("Docs/b.txt"));
        assertEquals("alpha", text("a.txt"));

        // c.txt and the folder Sub moved into Docs, which has a c.txt (Keep Both): they arrive there, the folder
        // with its file, and leave the root
        chooser = selectThen(main, R.id.move_all_menu, "c.txt", "Sub");
        assertTrue(String.valueOf(chooser), chooser instanceof ChooseMultiItemsMoveDestinationActivity);
        Files.chooseFolder(device, main, chooser, "Docs");
        answer(main, DialogInterface.BUTTON_POSITIVE);
        Files.until(device, () -> "Completed successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("gamma", text("Docs/c (1).txt"));
        assertEquals("old c", text("Docs/c.txt"));
        assertEquals("delta", text("Docs/Sub/d.txt"));
        assertNull(text("c.txt"));
        assertNull(text("Sub/d.txt"));
        List<String> names = Files.namesWhen(device, main, shown -> !shown.contains("c.txt") && !shown.contains("Sub"));
        assertEquals("[a.txt, b.txt, Docs]", names.toString());

        // a.txt and b.txt into an encrypted folder that has a b.txt.zip (Keep Both): each is stored there as its cipher .zip
        Files.newFolder(device, main, "Vault", true);
        main.onBackPressed();
        device.settle();
        Server.addCloudFile("box", "mc@example.com", "Vault/b.txt.zip", "earlier".getBytes(StandardCharsets.UTF_8));
        Files.chooseFolder(device, main, selectThen(main, R.id.copy_all_menu, "a.txt", "b.txt"), "Vault");
        answer(main, DialogInterface.BUTTON_POSITIVE);
        Files.until(device, () -> text("Vault/a.txt.zip") != null && text("Vault/b (1).txt.zip") != null);
        for (String stored : new String[] {text("Vault/a.txt.zip"), text("Vault/b (1).txt.zip")}) {
            assertTrue(stored, stored.startsWith("PK") && stored.contains("<zipcipher") && !stored.contains("alpha") && !stored.contains("beta"));
        }
        assertEquals("earlier", text("Vault/b.txt.zip"));
    }

    /** Long press on the first row, tick the others, then the selection toolbar's action; returns the screen in front. */
    private Activity selectThen(Activity main, int action, String first, String... others) throws InterruptedException {
        ListView list = ((StickyListHeadersListView) main.findViewById(android.R.id.list)).getWrappedList();
        int at = Files.names(device, main).indexOf(first);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(at - list.getFirstVisiblePosition()), at, at);
        device.settle();
        for (String other : others) {
            at = Files.names(device, main).indexOf(other);
            list.setSelection(at);
            device.settle();
            list.getChildAt(at - list.getFirstVisiblePosition()).findViewById(R.id.checkbox).performClick();
            device.settle();
        }
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(action, 0);
        return device.settle();
    }

    /** Waits for the prompt that a name is already in the folder, then taps the button. */
    private void answer(Activity main, int button) throws InterruptedException {
        Files.until(device, () -> Device.texts(main).contains("File or folder with the same name already exists. Do you want to keep both?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        device.settle();
    }

    private static String text(String path) {
        byte[] content = Server.cloudContent("box", "mc@example.com", path);
        return content == null ? null : new String(content, StandardCharsets.ISO_8859_1);
    }
}
