package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.ui.targetselector.ChooseCopyDestinationActivity;
import com.vallavio.ui.targetselector.ChooseMoveDestinationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import standin.server.Server;

/**
 * Copy and move a file into a folder through the destination chooser (a name already there
 * is kept beside or replaced, as the user answers); a plain file copied into an encrypted folder is
 * encrypted to that folder's policy, and one moved out of it into a plain folder is decrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyMoveTest {

    private final Device device = new Device();

    @Test
    public void copyAndMoveIntoPlainAndEncryptedFolders() throws Exception {
        Files.boxAccount("cp@example.com", "box-pw", "a.txt", "alpha", "b.txt", "beta", "c.txt", "gamma", "Docs/a.txt", "old");
        Activity main = Files.linkBox(device, "cp@example.com", "secret1", "box-pw");

        // copy into Docs, which has an a.txt: the user is asked, and Keep both saves the copy beside it
        Activity chooser = Files.choose(device, Files.shownMenu(device, main, "a.txt"), "Copy");
        assertTrue(String.valueOf(chooser), chooser instanceof ChooseCopyDestinationActivity);
        Files.chooseFolder(device, main, chooser, "Docs");
        answer(main, "a.txt already exists. Save as a (1).txt?", DialogInterface.BUTTON_POSITIVE);
        Files.until(device, () -> "Completed successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("alpha", text("Docs/a (1).txt"));
        assertEquals("old", text("Docs/a.txt"));
        assertEquals("alpha", text("a.txt"));

        // again, with Replace: the copy takes the place of the file in Docs
        Files.chooseFolder(device, main, Files.choose(device, Files.awaitMenu(device, main, "a.txt"), "Copy"), "Docs");
        answer(main, "a.txt already exists. Save as a (2).txt?", DialogInterface.BUTTON_NEUTRAL);
        Files.until(device, () -> "alpha".equals(text("Docs/a.txt")));
        assertNull(text("Docs/a (2).txt"));

        // move: the file arrives in Docs and leaves the folder it was in
        Activity mover = Files.choose(device, Files.awaitMenu(device, main, "b.txt"), "Move");
        assertTrue(String.valueOf(mover), mover instanceof ChooseMoveDestinationActivity);
        Files.chooseFolder(device, main, mover, "Docs");
        Files.until(device, () -> "File moved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("beta", text("Docs/b.txt"));
        assertNull(text("b.txt"));
        assertFalse(Files.namesWhen(device, main, names -> !names.contains("b.txt")).contains("b.txt"));

        // a plain file copied into an encrypted folder is stored there as its cipher .zip
        Files.newFolder(device, main, "Secret", true);
        main.onBackPressed();
        device.settle();
        Files.chooseFolder(device, main, Files.choose(device, Files.awaitMenu(device, main, "c.txt"), "Copy"), "Secret");
        Files.until(device, () -> text("Secret/c.txt.zip") != null);
        String stored = text("Secret/c.txt.zip");
        assertTrue(stored, stored.startsWith("PK") && stored.contains("<zipcipher") && !stored.contains("gamma"));
        assertNull(text("Secret/c.txt"));

        // and moved from there into a plain folder, it is stored decrypted under its own name
        Files.open(device, main, "Secret");
        Files.chooseFolder(device, main, Files.choose(device, Files.awaitMenu(device, main, "c.txt.zip"), "Move"), "Docs");
        Files.until(device, () -> text("Secret/c.txt.zip") == null);
        assertEquals("gamma", text("Docs/c.txt"));
    }

    /** Waits for the name conflict prompt with that message, then taps the button. */
    private void answer(Activity main, String message, int button) throws InterruptedException {
        Files.until(device, () -> Device.texts(main).contains(message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        device.settle();
    }

    private static String text(String path) {
        byte[] content = Server.cloudContent("box", "cp@example.com", path);
        return content == null ? null : new String(content, StandardCharsets.ISO_8859_1);
    }
}
