/*
 * Uploads files into a Box account held by the test server and judges each case by the bytes the
 * server then stores. The one test covers a plain upload, a photo taken by a camera app installed
 * for the test, a name conflict answered with Keep both and then Replace, an encrypted folder, an
 * empty file, and a folder deleted on the server while it is shown. upload() feeds a picked file
 * to the app as the picker's result, conflict() waits for the name dialog, local() writes a temp
 * file and text() reads the server's copy. Uploads finish after the UI returns, so checks wait
 * with Files.until.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.OtherApp;
import com.vallavio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class UploadFilesTest {

    private final Device device = new Device();

    @Test
    public void uploadFilesIntoPlainAndEncryptedFolders() throws Exception {
        // Arguments after the password come in path and content pairs; Gone/x.txt is what makes a
        // Gone folder exist for the last case.
        Files.boxAccount("up@example.com", "box-pw", "notes.txt", "old notes", "Gone/x.txt", "x");
        Activity main = Files.linkBox(device, "up@example.com", "secret1", "box-pw");

        // a new file into the plain root: stored as it is, and listed
        upload(main, local("report.txt", "quarterly numbers"));
        Files.until(device, () -> "quarterly numbers".equals(text("report.txt")));
        assertTrue(Files.names(device, main).contains("report.txt"));

        // "Take a Photo": the camera app writes the picture where the app asked, and it is uploaded here
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        IntentFilter camera = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // An implicit intent started as an activity only resolves to filters that carry
        // CATEGORY_DEFAULT, so without it the camera app would not be found.
        camera.addCategory(Intent.CATEGORY_DEFAULT);
        OtherApp.install(main, "org.example.camera", camera);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.upload_photo_menu_action, 0);
        device.settle();
        Files.choose(device, (AlertDialog) ShadowDialog.getLatestDialog(), "Take a Photo");
        // Choosing Take a Photo opens a second dialog asking for the picture's file name.
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.edit_box_text)).setText("shot.jpg");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity cameraApp = device.settle();
        assertTrue(String.valueOf(cameraApp), cameraApp instanceof OtherApp);
        // EXTRA_OUTPUT holds the Uri the app asked the camera to write to; writing there plays the
        // camera's part.
        try (OutputStream out = cameraApp.getContentResolver().openOutputStream(cameraApp.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write("JFIF picture".getBytes(StandardCharsets.UTF_8));
        }
        // RESULT_OK is set before going back, so the main screen receives a successful capture and
        // uploads the written file.
        cameraApp.setResult(Activity.RESULT_OK);
        Files.back(device, cameraApp, main);
        Files.until(device, () -> "JFIF picture".equals(text("shot.jpg")));

        // a name already there: the app asks; "Keep both" stores it under the next free name
        upload(main, local("notes.txt", "new notes"));
        AlertDialog conflict = conflict(main);
        // The offered name adds the first free counter before the extension: notes.txt becomes
        // notes (1).txt.
        assertTrue(Device.texts(main).contains("notes.txt already exists. Save as notes (1).txt?"));
        // The positive button is Keep both; the neutral button at the next conflict is Replace.
        conflict.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Files.until(device, () -> "new notes".equals(text("notes (1).txt")));
        // Keep both must leave the original file's content untouched.
        assertEquals("old notes", text("notes.txt"));
        // "Replace" uploads a new version of the file there
        upload(main, local("notes.txt", "newest notes"));
        conflict(main).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Files.until(device, () -> "newest notes".equals(text("notes.txt")));

        // into an encrypted folder: the server holds only the encrypted container
        Files.newFolder(device, main, "Vault", true);
        upload(main, local("plan.txt", "secret plan"));
        Files.until(device, () -> text("Vault/plan.txt.zip") != null);
        String stored = text("Vault/plan.txt.zip");
        // The stored container starts with the ZIP signature PK and carries a <zipcipher marker,
        // while the plain text must not appear.
        assertTrue(stored.startsWith("PK") && stored.contains("<zipcipher"));
        assertFalse(stored.contains("secret plan"));
        // The listing shows the encrypted file under its .zip name, and nothing else.
        assertEquals("[plan.txt.zip]", Files.names(device, main).toString());

        // an empty file is refused
        upload(main, local("empty.txt", ""));
        Files.until(device, () -> "We can not access this file".equals(ShadowToast.getTextOfLatestToast()));

        // the folder shown was removed on the server meanwhile: the upload fails and the app offers a retry
        main.onBackPressed();
        device.settle();
        Files.open(device, main, "Gone");
        // The folder is removed after the app has shown it, so the app's listing is out of date
        // when the upload starts.
        Server.removeCloudItem("box", "up@example.com", "Gone");
        upload(main, local("late.txt", "late"));
        Files.until(device, () -> Device.texts(main).contains(main.getString(R.string.upload_failed)));
        assertTrue(Device.texts(main).contains("Retry file"));
    }

    /** Taps the toolbar's upload entry and hands the app the picked file, as the document picker does. */
    private void upload(Activity main, File file) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.upload_existing_file_menu_action, 0);
        device.settle();
        // This chooser intent is rebuilt to match the one the app started for a result, so
        // receiveResult can pair the answer with the app's request.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(main).receiveResult(Intent.createChooser(pick, "Select File"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        device.settle();
    }

    private AlertDialog conflict(Activity main) throws InterruptedException {
        // The conflict dialog appears only after the app has checked the server, so its text is
        // awaited before the dialog is taken.
        Files.until(device, () -> Device.texts(main).toString().contains(" already exists. Save as "));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static File local(String name, String text) throws Exception {
        // A fresh temp directory per call lets the file carry exactly the given name, and repeated
        // names such as notes.txt never clash between calls.
        File file = new File(java.nio.file.Files.createTempDirectory("picked").toFile(), name);
        java.nio.file.Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String text(String path) {
        byte[] content = Server.cloudContent("box", "up@example.com", path);
        // Null means the server has no such path, which the waits for a file to appear rely on;
        // ISO_8859_1 maps each byte to one char, so binary zip content keeps its PK prefix.
        return content == null ? null : new String(content, StandardCharsets.ISO_8859_1);
    }
}
