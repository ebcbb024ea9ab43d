/*
 * Sends ACTION_SEND intents into the app on one emulated device. The first share arrives while no
 * account is linked. The rest arrive after a Box account is linked under an organization whose
 * policy turns on the secure-email feature. A real text file is written to the public Downloads
 * directory, so the same share intent can be sent twice. Device.start delivers each intent, and
 * device.settle() runs pending work and returns the activity then in front. The steps depend on
 * their order, because linking midway changes where each later share lands.
 */
package com.vallavio.ui.externalfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.Screens;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.ui.login.LoginActivity2;
import com.vallavio.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

import standin.server.Server;

/** Files and text shared into the app (ACTION_SEND), before and after the device is linked. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {

    /**
     * One device for the whole test, so the link made midway is still in place for the shares that
     * follow it.
     */
    private final Device device = new Device();

    @Test
    public void fileSharedIntoTheAppIsKeptOfflineAndTextBecomesAFile() throws Exception {
        // The file goes into the emulated public Downloads directory; mkdirs makes sure the parent
        // exists before the write below.
        File notes = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
        notes.getParentFile().mkdirs();
        java.nio.file.Files.write(notes.toPath(), "shopping list".getBytes(StandardCharsets.UTF_8));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes));

        // Shared before this device is linked: the login screen, over the message; backing out closes both
        Activity login = device.start(share);
        // The activity's string is the failure message, so a wrong screen shows which activity
        // came up instead.
        assertTrue(String.valueOf(login), login instanceof LoginActivity2);
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shown over the login screen must carry the device_not_linked text in its
        // standard message view.
        assertEquals(login.getString(R.string.device_not_linked), ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        login.onBackPressed();
        // A null from settle() means no activity is left in front, so one back press closed both
        // the login screen and the message.
        assertEquals(null, device.settle());

        // A null second argument creates the organization with no domain; the policy rule enables
        // the secure-email feature for its members.
        Server.addOrganization("Sharers", null);
        Server.setPolicyRule("Sharers", "features", "secure-email", "true", false);
        Files.boxAccount("share.ann@example.com", "box-pw");
        Files.linkBox(device, "share.ann@example.com", "Secret-123", "box-pw", "Sharers");

        // A share that carries nothing to save
        Activity screen = device.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "hello"));
        // This intent has only a subject, with no stream and no text; settleTasks lets background
        // work finish before the screen text is read.
        Screens.settleTasks(device);
        assertTrue(Device.texts(screen).contains(screen.getString(R.string.no_file_received)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        // Confirming the no-file dialog ends the share activity.
        assertTrue(screen.isFinishing());

        // A file shared from another app, kept offline
        screen = device.start(share);
        // The save button exists only once the open/save layout is shown, so the test waits for it
        // first.
        Files.awaitShown(device, screen, R.id.open_save_layout);
        screen.findViewById(R.id.btn_save).performClick();
        // The helper finishes choosing the destination on whatever screen settle() brought up
        // after the save.
        Files.saveTo(device, device.settle(), true);
        assertTrue(screen.isFinishing());
        // The offline copy must hold exactly the bytes written at the start.
        assertEquals("shopping list", read(FileUtil.getOfflineFile(screen, Files.offline("notes.txt"))));

        // Shared text is saved as a file and goes to a trusted share with the corporate identity
        screen = device.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "call me back"));
        // A share holding only EXTRA_TEXT leads to a dialog; confirming it opens
        // TSForExternalFilesActivity with the text saved as a file.
        Screens.settleTasks(device);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity trustedShare = device.settle();
        assertTrue(String.valueOf(trustedShare), trustedShare instanceof TSForExternalFilesActivity);
        // The saved text reaches the next screen as a parcelable CloudFile under this extra key.
        CloudFile text = trustedShare.getIntent().getParcelableExtra("TrustedSharingActivity.PARAM_CLOUD_FILE");
        // The generated name is "file_", then eight digits, an underscore, six digits and ".txt".
        assertTrue(text.getName(), text.getName().matches("file_\\d{8}_\\d{6}\\.txt"));
        assertEquals("call me back", read(text.getFile()));
    }

    /**
     * Reads the whole file as UTF-8, the same charset used to write it, so the comparisons are on
     * text.
     */
    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
