/*
 * Follows files out of the app to two other apps that the test installs with intent filters. One
 * is a mail app for ACTION_SEND of message/rfc822 and one a documents app for
 * ACTION_CREATE_DOCUMENT. The internal viewer's export offers the documents app in its chooser.
 * The test plays that app by registering an output stream for a content URI and returning the URI
 * as its result, then checks the file's bytes were written there. The row menu's Email entry
 * starts the mail app with an EXTRA_STREAM URI on the app's file provider. For an encrypted .zip
 * placed in the cloud, that stream reads as the decrypted text.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.webkit.WebView;
import android.widget.ListView;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.OtherApp;
import com.vallavio.R;
import com.vallavio.ui.adapter.IntentObj;
import com.vallavio.ui.export.InternalViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class SendFileTest {

    @Test
    public void aFileIsExportedToANewDocumentAndMailedAsAnAttachmentDecryptedFirst() throws Exception {
        Device device = new Device();
        Files.boxAccount("sam@example.com", "box-pw", "letter.txt", "Dear Ann");
        // The folder exists before the box is linked; the encrypted file is added to it later,
        // after the first two sends.
        Server.addCloudFolder("box", "sam@example.com", "Vault");
        Activity main = Files.linkBox(device, "sam@example.com", "Send-pw1", "box-pw");
        IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataType("message/rfc822");
        // Registers the mail app for ACTION_SEND with the message/rfc822 type that the Email entry
        // sends.
        OtherApp.install(main, "org.example.mail", mail);
        IntentFilter save = new IntentFilter(Intent.ACTION_CREATE_DOCUMENT);
        save.addCategory(Intent.CATEGORY_OPENABLE);
        save.addDataType("*/*");
        // Registers the documents app for ACTION_CREATE_DOCUMENT of any openable type, so it can
        // appear in the viewer's export chooser.
        OtherApp.install(main, "org.example.documents", save);

        // the viewer's export: the chooser offers the documents app, which hands back the new document
        InternalViewerActivity viewer = (InternalViewerActivity) Files.open(device, main, "letter.txt");
        WebView page = viewer.findViewById(R.id.web_view);
        // Robolectric never completes a page load, so the client's onPageFinished is called by
        // hand with the URL the viewer loaded before its menu is used.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        ((PopupMenu) ReflectionHelpers.getField(viewer, "popup")).getMenu().performIdentifierAction(R.id.export_item, 0);
        // Lets the export action show its chooser dialog.
        device.settle();
        ListView apps = viewer.intentChooserDialog.getListView();
        // Finds the chooser row whose intent targets the documents app; if that app were not
        // listed, the loop would run past the adapter's end and fail there.
        int documents = 0;
        while (!((IntentObj) apps.getAdapter().getItem(documents)).intent.getComponent().getPackageName().equals("org.example.documents")) {
            documents++;
        }
        // Choosing the row starts the documents app with the create-document intent.
        apps.performItemClick(null, documents, documents);
        Activity documentsApp = device.settle();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, documentsApp.getIntent().getAction());
        // The new document is suggested under the file's own name.
        assertEquals("letter.txt", documentsApp.getIntent().getStringExtra(Intent.EXTRA_TITLE));
        Uri created = Uri.parse("content://org.example.documents/document/letter.txt");
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // Anything the app writes to the created URI lands in this buffer, so the export can be
        // read back.
        shadowOf(documentsApp.getContentResolver()).registerOutputStream(created, document);
        // Returning RESULT_OK with the new URI is what lets the viewer write the file; the settle
        // after finish runs that write.
        documentsApp.setResult(Activity.RESULT_OK, new Intent().setData(created));
        documentsApp.finish();
        device.settle();
        // The document holds the file's plain bytes.
        assertEquals("Dear Ann", document.toString("UTF-8"));
        // Back out of the viewer to the file list before using the row menu.
        Files.back(device, viewer, main);

        // the menu's Email: the mail app gets the file from the app's file provider
        Activity mailApp = Files.choose(device, Files.awaitMenu(device, main, "letter.txt"), main.getString(R.string.menu_email));
        assertTrue(String.valueOf(mailApp), mailApp instanceof OtherApp);
        Intent message = mailApp.getIntent();
        assertEquals("message/rfc822", message.getType());
        Uri attachment = message.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is served by the app's file provider rather than as a raw file path.
        assertEquals("com.vallavio.pro.fileprovider", attachment.getAuthority());
        // (read, not closed: closing a provider's stream needs --add-opens java.base/java.io on this JVM)
        assertEquals("Dear Ann", new String(mailApp.getContentResolver().openInputStream(attachment).readAllBytes(), StandardCharsets.UTF_8));

        // an encrypted file: the app decrypts it first and the mail app gets the plain text
        Server.addCloudFile("box", "sam@example.com", "Vault/memo.txt.zip",
                java.nio.file.Files.readAllBytes(Files.encrypted(device, "memo.txt", "secret memo").toPath()));
        // (the user comes back to the app from the launcher: the mail app was not started for a result)
        main = device.launch();
        // Opens the folder that holds the encrypted file.
        Files.open(device, main, "Vault");
        // The file is listed under its .zip name and is mailed from its row menu in the same way.
        mailApp = Files.choose(device, Files.awaitMenu(device, main, "memo.txt.zip"), main.getString(R.string.menu_email));
        assertTrue(String.valueOf(mailApp), mailApp instanceof OtherApp);
        attachment = mailApp.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // The mail app reads plain text, so the app decrypted the file before sharing it.
        assertEquals("secret memo", new String(mailApp.getContentResolver().openInputStream(attachment).readAllBytes(), StandardCharsets.UTF_8));
    }
}
