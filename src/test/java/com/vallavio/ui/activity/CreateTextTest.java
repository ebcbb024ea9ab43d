package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class CreateTextTest {

    private final Device device = new Device();

    @Test
    public void createTextFilesInPlainAndEncryptedFolders() throws Exception {
        Files.boxAccount("tx@example.com", "box-pw");
        Activity main = Files.linkBox(device, "tx@example.com", "secret1", "box-pw");

        // "todo" becomes todo.txt, stored as typed
        createText(main, "todo", "buy milk");
        Files.until(device, () -> "buy milk".equals(text("todo.txt")));
        assertTrue(Files.names(device, main).contains("todo.txt"));

        // no name at all: the app names it myfile.txt
        createText(main, "", "anything");
        Files.until(device, () -> "anything".equals(text("myfile.txt")));

        // leaving the editor with unsaved text asks first; "Discard" drops the text
        Activity editor = editor(main, "draft", "unsaved");
        editor.onBackPressed();
        device.settle();
        assertTrue(Device.texts(editor).contains("Do you want to save the changes?"));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        int discard = "Discard".contentEquals(prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText())
                ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE;
        prompt.getButton(discard).performClick();
        assertEquals(main, Browser.back(device, editor));
        assertNull(text("draft.txt"));

        // inside an encrypted folder the text is stored encrypted
        Files.newFolder(device, main, "Vault", true);
        createText(main, "memo.txt", "meet at noon");
        Files.until(device, () -> text("Vault/memo.txt.zip") != null);
        String stored = text("Vault/memo.txt.zip");
        assertTrue(stored.startsWith("PK") && stored.contains("<zipcipher"));
        assertFalse(stored.contains("meet at noon"));
        // the discarded draft was never uploaded
        assertNull(text("draft.txt"));
    }

    /** Toolbar "create text", the name dialog, then the editor: types the text and accepts it. */
    private void createText(Activity main, String name, String body) throws InterruptedException {
        Activity editor = editor(main, name, body);
        editor.findViewById(R.id.accept_button).performClick();
        // back in front, the main screen starts the queued upload about 2 s later
        assertEquals(main, Browser.back(device, editor));
    }

    /** Toolbar "create text", the name dialog, then the editor with the text typed. */
    private Activity editor(Activity main, String name, String body) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.text_create_menu_action, 0);
        device.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_box_text)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity editor = device.settle();
        assertTrue(String.valueOf(editor), editor instanceof CreateTextActivity);
        ((EditText) editor.findViewById(R.id.edit_text_view)).setText(body);
        return editor;
    }

    private static String text(String path) {
        byte[] content = Server.cloudContent("box", "tx@example.com", path);
        return content == null ? null : new String(content, StandardCharsets.ISO_8859_1);
    }
}
