package com.vallavio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Another app using the document provider through the system's document picker, while the device
 * runs what the provider starts. Its tests give the device's pipes (standin.os.ShadowDevicePipe in
 * their @Config): a read ends when the app closes its end, a save when the client closes its own.
 */
public final class Picker {
    public static final String AUTHORITY = "com.vallavio.provider.NCCDocumentProvider";

    private final Device device;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    public Picker(Device device) {
        this.device = device;
    }

    /** Root id to summary, as the roots query returns them. */
    public Map<String, String> roots() {
        Map<String, String> roots = new LinkedHashMap<>();
        try (Cursor cursor = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null)) {
            while (cursor.moveToNext()) {
                roots.put(cursor.getString(cursor.getColumnIndex(Root.COLUMN_DOCUMENT_ID)),
                        cursor.getString(cursor.getColumnIndex(Root.COLUMN_SUMMARY)));
            }
        }
        return roots;
    }

    /** Document id to display name of the folder's children, once the provider has fetched them. */
    public Map<String, String> children(String folder) throws InterruptedException {
        Map<String, String> children = new LinkedHashMap<>();
        for (int i = 0; i < 50 && children.isEmpty(); i++) {
            try (Cursor cursor = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, folder), null, (Bundle) null, null)) {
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

    public static String idOf(Map<String, String> documents, String name) {
        for (Map.Entry<String, String> document : documents.entrySet()) {
            if (name.equals(document.getValue())) {
                return document.getKey();
            }
        }
        throw new AssertionError("No document " + name + " in " + documents);
    }

    /** Creates a document as a client does (the provider waits for the app's answer); returns its URI. */
    public Uri create(String parent, String mimeType, String name) throws Exception {
        Uri created = whileAppRuns(() -> DocumentsContract.createDocument(resolver,
                DocumentsContract.buildDocumentUri(AUTHORITY, parent), mimeType, name));
        assertNotNull(name, created);
        return created;
    }

    /** Saves the text into the document as a client does; the app reads it from the pipe on a thread of its own. */
    public void write(Uri document, String text) throws Exception {
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(resolver.openFileDescriptor(document, "w"))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Opens the document for reading as a client does; the app fills the pipe in its own time. */
    public ParcelFileDescriptor open(String documentId) throws Exception {
        return resolver.openFileDescriptor(DocumentsContract.buildDocumentUri(AUTHORITY, documentId), "r");
    }

    /** What the app writes into the pipe, read until the app closes its end ("" when it closes it unwritten). */
    public String read(ParcelFileDescriptor pipe) throws Exception {
        return whileAppRuns(() -> {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pipe)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {  // readAllBytes would seek, which a pipe can't
                    text.write(buffer, 0, n);
                }
            }
            return text.toString(StandardCharsets.UTF_8);
        });
    }

    public String read(String documentId) throws Exception {
        return read(open(documentId));
    }

    /** Runs the client's blocking call on a thread of its own while the device runs the app. */
    private <T> T whileAppRuns(Callable<T> call) throws Exception {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        Thread client = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        client.setDaemon(true);
        client.start();
        for (int i = 0; i < 600 && client.isAlive(); i++) {
            device.settle();
            client.join(100);
        }
        assertFalse("the client still waits for the app", client.isAlive());
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }
}
