package com.vallavio.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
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
    public void pickerListsBoxAndReadsDecryptedFile() throws Exception {
        // Before any account: one root that says so
        Map<String, String> roots = roots();
        assertEquals(Map.of("none", "Not connected"), roots);

        Files.boxAccount("saf@example.com", "box-pw", "Docs/plain.txt", "as it is");
        Files.linkBox(device, "saf@example.com", "secret1", "box-pw");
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
