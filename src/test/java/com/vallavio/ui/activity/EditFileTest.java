/*
 * Checks that a file edited in another app is uploaded again, and that an edit made with no
 * network waits as a pending item. The test registers Editor, an empty activity, as a handler for
 * file: views of any type, so the app's edit chooser has a target. The edited local file's path
 * comes from the intent the editor receives, and save() rewrites it as the editor would.
 * Files.until polls the device until the upload toast shows; the Server content is then compared.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class EditFileTest {

    /** The device's editor app for documents. */
    public static class Editor extends Activity {
    }

    private final Device device = new Device();

    @Test
    public void editAFileInAnotherAppAndItIsUploadedAgain() throws Exception {
        Files.boxAccount("ed@example.com", "box-pw", "draft.odt", "first draft");
        Activity main = Files.linkBox(device, "ed@example.com", "secret1", "box-pw");
        // The component's package differs from the app's, so the editor is resolved as another app
        // on the device.
        ComponentName editor = new ComponentName("org.example.editor", Editor.class.getName());
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("file");
        filter.addDataType("*/*");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(editor);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(editor, filter);

        // the file opens with a choice: Edit, then the editor app
        Files.open(device, main, "draft.odt");
        ShadowDialog.getLatestDialog().findViewById(R.id.item_edit).performClick();
        device.settle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Device.texts(main).contains("Select application to edit file draft.odt"));
        // Picks the first row of the chooser, and the next check confirms that the editor opened.
        chooser.getListView().performItemClick(null, 0, 0);
        Activity app = device.settle();
        assertTrue(app instanceof Editor);
        // The app hands the editor a local copy; writing to this path is what the app watches for.
        File edited = new File(app.getIntent().getData().getPath());

        // the editor saves a new text: the app uploads the new version
        save(edited, "second draft");
        Files.until(device, () -> "File is uploaded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("second draft", text("draft.odt"));

        // saved again with no network: the upload waits; back in the app the file is listed as pending
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app treats the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        save(edited, "third draft");
        Files.until(device, () -> "No network, upload is postponed".equals(ShadowToast.getTextOfLatestToast()));
        // The server still holds the previous version while the upload waits.
        assertEquals("second draft", text("draft.odt"));
        app.finish();
        assertEquals(main, Browser.back(device, app));
        Dialog pending = ShadowDialog.getLatestDialog();
        // The pending dialog lists the file by its path under ncc_edit.
        assertTrue(Device.texts(main).contains("ncc_edit/draft.odt"));

        // the user drops the pending file from the list: its local copy goes
        ((ListView) pending.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        pending.findViewById(R.id.accept_button).performClick();
        device.settle();
        assertFalse(edited.exists());
        assertEquals("second draft", text("draft.odt"));
    }

    /** The editor app writes the file, a moment after it was opened. */
    private static void save(File file, String text) throws Exception {
        java.nio.file.Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The modification time is set one second ahead, so it is later than when the file was
        // handed over even if the write happens within the same second.
        file.setLastModified(System.currentTimeMillis() + 1000);
    }

    private static String text(String path) {
        // Decodes the stored bytes as UTF-8, matching how save() wrote them.
        return new String(Server.cloudContent("box", "ed@example.com", path), StandardCharsets.UTF_8);
    }
}
