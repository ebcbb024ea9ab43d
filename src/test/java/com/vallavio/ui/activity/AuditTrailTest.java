/*
 * Opens a file to leave one audit record on disk, then restarts the app so the next start posts it
 * to the audit server. Checks that the server got the same bytes and that the audit folder ends
 * empty.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.Restart;
import com.vallavio.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class AuditTrailTest {
    private final Device device = new Device();

    @Test
    public void openingAFileIsAuditedAndTheRecordPostedToTheAuditServer() throws Exception {
        Files.boxAccount("au@example.com", "box-pw", "notes.txt", "hello");
        Activity main = Files.linkBox(device, "au@example.com", "Secret-1", "box-pw");
        // Counted first so that only files received after this point are checked.
        int before = Server.receivedFiles().size();

        Files.open(device, main, "notes.txt");
        File[] saved = FileUtil.getAuditDirectory().listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("{"));
        // a file of another kind in the audit folder is dropped unsent
        new File(FileUtil.getAuditDirectory(), "stray.tmp").createNewFile();
        String record = new String(java.nio.file.Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);

        // the next start's token check posts it to the auditing-server-url
        Restart.app(device);
        device.launch();
        List<String> received = Server.receivedFiles();
        assertEquals(before + 1, received.size());
        assertEquals(record, new String(java.nio.file.Files.readAllBytes(new File(received.get(before)).toPath()), StandardCharsets.UTF_8));
        assertEquals(0, FileUtil.getAuditDirectory().listFiles().length);
    }
}
