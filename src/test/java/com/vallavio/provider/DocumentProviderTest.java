package com.vallavio.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import android.support.v7.app.AlertDialog;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.R;
import com.vallavio.Restart;
import com.vallavio.provider.UI.SAFPinActivity;
import com.vallavio.storage.LocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.server.Server;

/** Job 45: the linked storage as other apps see it through the system's document picker. */
@RunWith(RobolectricTestRunner.class)
public class DocumentProviderTest {

    private static final String AUTHORITY = "com.vallavio.provider.NCCDocumentProvider";

    private final Device device = new Device();
    private final ContentResolver picker = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void pickerListsReadsWritesAndCreatesOnBoxBehindThePin() throws Exception {
        // Before any account: one root that says so
        Map<String, String> roots = roots();
        assertEquals(Map.of("none", "Not connected"), roots);

        Files.boxAccount("saf@example.com", "box-pw", "Docs/plain.txt", "as it is");
        Activity main = Files.linkBox(device, "saf@example.com", "secret1", "box-pw");
        Files.newFolder(device, main, "Vault", true);
        Server.addCloudFile("box", "saf@example.com", "Docs/memo.txt.zip", java.nio.file.Files.readAllBytes(Files.encrypted(device, "memo.txt", "secret memo").toPath()));
        String box = CloudProviderFactory.getActiveCloudProvider().getAccountId();
        assertEquals(CloudProviderType.BOX, CloudProviderFactory.getActiveCloudProvider().getCloudProviderType());
        assertEquals("saf@example.com", roots().get(box));

        Map<String, String> top = children(box);
        assertTrue(top.toString(), top.containsValue("Docs"));
        Map<String, String> docs = children(idOf(top, "Docs"));
        assertTrue(docs.toString(), docs.containsValue("plain.txt") && docs.containsValue("memo.txt"));

        assertEquals("as it is", read(idOf(docs, "plain.txt")));
        assertEquals("secret memo", read(idOf(docs, "memo.txt")));

        // A client saves over plain.txt; then saves a new file into Vault, encrypted by the folder's policy
        write(DocumentsContract.buildDocumentUri(AUTHORITY, idOf(docs, "plain.txt")), "changed");
        Files.until(device, () -> "changed".equals(onBox("Docs/plain.txt")));
        String vault = idOf(top, "Vault");
        write(create(vault, "text/plain", "new.txt"), "new secret");
        Files.until(device, () -> onBox("Vault/new.txt.zip") != null);
        assertTrue(onBox("Vault/new.txt.zip").startsWith("PK") && !onBox("Vault/new.txt.zip").contains("new secret"));

        // A client makes a folder: it is made on Box, and its document id names the Box folder
        Uri folder = create(vault, Document.MIME_TYPE_DIR, "Made");
        assertTrue(folder.toString(), DocumentsContract.getDocumentId(folder).endsWith("___" + Server.addCloudFolder("box", "saf@example.com", "Vault/Made")));

        // The company enforces a PIN and the app's next start sets it: the picker is locked until the
        // PIN screen that the provider's full-screen notification opens takes it
        Server.addOrganization("Acme", null);
        Server.addMember("Acme", "saf@example.com");
        Server.setPolicyRule("Acme", "corporate", "enforce-pin-mobile", "true", false);
        Restart.app(device);
        device.launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity pin = device.settle();
        enter(pin, "1234");
        enter(pin, "1234");
        assertTrue(LocalStorage.getInstance().isPinEnabled());
        assertEquals(Map.of(box, "Enter your pin"), children(box));
        assertEquals("Enter your pin", roots().get(box));
        Notification prompt = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(101);
        pin = device.start(shadowOf(prompt.fullScreenIntent).getSavedIntent());
        assertTrue(String.valueOf(pin), pin instanceof SAFPinActivity);
        enter(pin, "1234");
        assertTrue(pin.isFinishing());
        assertEquals("saf@example.com", roots().get(box));
    }

    private static String onBox(String path) {
        byte[] content = Server.cloudContent("box", "saf@example.com", path);
        return content == null ? null : new String(content, StandardCharsets.ISO_8859_1);
    }

    private void enter(Activity pinScreen, String pin) {
        int[] digits = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
                R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};
        for (char c : pin.toCharArray()) {
            pinScreen.findViewById(digits[c - '0']).performClick();
        }
        device.settle();
    }

    /** Creates a document as a client does, while the app runs what the provider waits for. */
    private Uri create(String parent, String mimeType, String name) throws Exception {
        Uri[] created = new Uri[1];
        Thread client = new Thread(() -> {
            try {
                created[0] = DocumentsContract.createDocument(picker, DocumentsContract.buildDocumentUri(AUTHORITY, parent), mimeType, name);
            } catch (java.io.FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        client.start();
        while (client.isAlive()) {
            device.settle();
            Thread.sleep(100);
        }
        assertNotNull(name, created[0]);
        return created[0];
    }

    /** Saves the text into the document as a client does; the app reads it on a thread of its own. */
    private void write(Uri document, String text) throws Exception {
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(picker.openFileDescriptor(document, "w"))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Root id to summary, as the picker's roots query returns them. */
    private Map<String, String> roots() {
        Map<String, String> roots = new LinkedHashMap<>();
        try (Cursor cursor = picker.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null)) {
            while (cursor.moveToNext()) {
                roots.put(cursor.getString(cursor.getColumnIndex(Root.COLUMN_DOCUMENT_ID)),
                        cursor.getString(cursor.getColumnIndex(Root.COLUMN_SUMMARY)));
            }
        }
        return roots;
    }

    /** Document id to display name of the folder's children, once the provider has fetched them. */
    private Map<String, String> children(String folder) throws InterruptedException {
        Map<String, String> children = new LinkedHashMap<>();
        for (int i = 0; i < 50 && children.isEmpty(); i++) {
            try (Cursor cursor = picker.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, folder), null, (Bundle) null, null)) {
                boolean loading = cursor.getExtras() != null && cursor.getExtras().getBoolean(DocumentsContract.EXTRA_LOADING);
                while (!loading && cursor.moveToNext()) {
                    children.put(cursor.getString(cursor.getColumnIndex(Document.COLUMN_DOCUMENT_ID)),
                            cursor.getString(cursor.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
                }
            }
            device.settle();
            Thread.sleep(100);
        }
        return children;
    }

    private static String idOf(Map<String, String> documents, String name) {
        for (Map.Entry<String, String> document : documents.entrySet()) {
            if (name.equals(document.getValue())) {
                return document.getKey();
            }
        }
        throw new AssertionError("No document " + name + " in " + documents);
    }

    /**
     * Opens the document for reading as a client app does, while the app runs what the provider
     * starts. Robolectric's pipe is a plain file, so the client reads it once the app has written
     * it (a device's reader blocks until then).
     */
    private String read(String documentId) throws Exception {
        ParcelFileDescriptor descriptor = picker.openFileDescriptor(DocumentsContract.buildDocumentUri(AUTHORITY, documentId), "r");
        for (int i = 0; i < 300 && descriptor.getStatSize() <= 0; i++) {
            device.settle();
            Thread.sleep(100);
        }
        Thread.sleep(500);
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
