package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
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
import java.time.Duration;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.server.Server;

/**
 * Copy and move several selected items into a folder; a name already there is copied
 * alongside once the user chooses Keep Both (Cancel copies nothing); copied into an encrypted
 * folder, each is encrypted to its policy. Where no name clashes, the check's answer starts the move.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiCopyMoveTest {

    private final Device device = new Device();

    @Test
    public void copyAndMoveSelectedItems() throws Exception {
        Files.boxAccount("mc@example.com", "box-pw", "a.txt", "alpha", "b.txt", "beta", "c.txt", "gamma",
                "Sub/d.txt", "delta", "Docs/a.txt", "old", "Docs/c.txt", "old c", "e.txt", "epsilon", "Crate/Inner/f.txt", "phi");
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

        // e.txt and the folder Crate (a file in a subfolder) moved into Docs, where neither name is: the check's
        // answer starts the move, here while the device creates another service; each arrives once, with Crate's empty
        // subfolder, and leaves the root
        ShadowToast.reset();
        Server.addCloudFolder("box", "mc@example.com", "Crate/Empty");
        chooser = selectThen(main, R.id.move_all_menu, "e.txt", "Crate");
        Files.selectFolder(device, main, chooser, "Docs");
        chooser.finish();
        device.settle();
        Files.resume(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the move put off while the screen was paused
        main.startService(new Intent(main, CreatedWhileTheCheckAnswers.class));
        Files.until(device, () -> "Completed successfully".equals(ShadowToast.getTextOfLatestToast()));
        device.settle();
        assertEquals("epsilon", text("Docs/e.txt"));
        assertEquals("phi", text("Docs/Crate/Inner/f.txt"));
        assertNull(text("Docs/e (1).txt"));
        assertNull(text("Docs/Crate (1)/Inner/f.txt"));
        assertNull(text("e.txt"));
        assertNull(text("Crate/Inner/f.txt"));
        assertTrue("the empty folder moved along", Server.removeCloudItem("box", "mc@example.com", "Docs/Crate/Empty"));
        List<String> names = Files.namesWhen(device, main, shown -> !shown.contains("c.txt") && !shown.contains("Sub") && !shown.contains("Crate"));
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

    /** A service the device creates while the move's conflict check answers: it is created once that answer is posted. */
    public static class CreatedWhileTheCheckAnswers extends Service {
        @Override
        public void onCreate() {
            for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            stopSelf();
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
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
