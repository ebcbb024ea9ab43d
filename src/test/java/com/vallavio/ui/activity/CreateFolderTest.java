package com.vallavio.ui.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.vallavio.Device;
import com.vallavio.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class CreateFolderTest {

    private final Device device = new Device();

    @Test
    public void createPlainAndEncryptedFoldersFromTheToolbar() throws Exception {
        Files.boxAccount("fo@example.com", "box-pw", "Taken/a.txt", "a");
        Activity main = Files.linkBox(device, "fo@example.com", "secret1", "box-pw");

        // a plain folder (box unticked): the app opens it, empty
        Files.newFolder(device, main, "Plain", false);
        assertTrue(Files.names(device, main).isEmpty());
        main.onBackPressed();
        device.settle();
        assertTrue(Files.names(device, main).contains("Plain"));
        assertNull(Server.cloudContent("box", "fo@example.com", "Plain/.vallaVio/policy.ncc"));

        // an encrypted folder: its policy (on Box .vallaVio/policy.ncc) and the readme are written into it
        Files.newFolder(device, main, "Secret", true);
        byte[] policy = Server.cloudContent("box", "fo@example.com", "Secret/.vallaVio/policy.ncc");
        assertNotNull(policy);
        assertTrue(new String(policy, StandardCharsets.UTF_8).contains("<"));
        assertNotNull(Server.cloudContent("box", "fo@example.com", "Secret/- vallaVio Readme -.htm"));
        main.onBackPressed();
        device.settle();

        // a name already taken on the server is refused with a message
        Files.newFolder(device, main, "Taken", false);
        assertTrue(Device.texts(main).contains(main.getString(com.vallavio.R.string.folder_already_exists)));
        ShadowDialog.getLatestDialog().dismiss();

        // a slash in the name is refused before anything is sent
        Files.newFolder(device, main, "a/b", false);
        assertTrue(Device.texts(main).contains("It is not allowed to use \\ or / in the name of a folder"));
    }
}
