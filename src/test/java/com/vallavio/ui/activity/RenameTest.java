package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.server.Server;

/** Rename a file and a folder from their menus. */
@RunWith(RobolectricTestRunner.class)
public class RenameTest {

    private static final String TRACKED = "report{0a1b2c3d-0000-4000-8000-00000000abcd}.txt";

    private final Device device = new Device();

    @Test
    public void renameAFileKeepingItsTrackingIdAndAFolder() throws Exception {
        Files.boxAccount("rn@example.com", "box-pw", TRACKED, "r", "Docs/x.txt", "x", "Archive/y.txt", "y");
        Activity main = Files.linkBox(device, "rn@example.com", "secret1", "box-pw");

        // The same name again is refused before any call, and so is a name another folder has.
        rename(main, "Docs");
        confirm();
        assertEquals("Enter a different name", ShadowToast.getTextOfLatestToast());
        rename(main, "Docs").setText("Archive");
        confirm();
        assertEquals("A folder with that name already exists", ShadowToast.getTextOfLatestToast());

        rename(main, "Docs").setText("Papers");
        confirm();
        List<String> names = Files.namesWhen(device, main, shown -> shown.contains("Papers"));
        assertTrue(names.toString(), names.contains("Papers") && !names.contains("Docs"));
        assertEquals("x", new String(Server.cloudContent("box", "rn@example.com", "Papers/x.txt")));

        // The file's dialog shows the name without its tracking id; the new name keeps the id.
        EditText name = rename(main, TRACKED);
        assertEquals("report.txt", name.getText().toString());
        name.setText("summary.txt");
        confirm();
        String renamed = "summary{0a1b2c3d-0000-4000-8000-00000000abcd}.txt";
        assertTrue(Files.namesWhen(device, main, shown -> shown.contains(renamed)).contains(renamed));
        assertNotNull(Server.cloudContent("box", "rn@example.com", renamed));
        assertNull(Server.cloudContent("box", "rn@example.com", TRACKED));
    }

    /** Chooses "Rename" in the row's menu; returns the name field of the dialog it opens. */
    private EditText rename(Activity main, String row) throws InterruptedException {
        Files.choose(device, Files.shownMenu(device, main, row), "Rename");
        return ShadowDialog.getLatestDialog().findViewById(R.id.edit_box_text);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
    }
}
