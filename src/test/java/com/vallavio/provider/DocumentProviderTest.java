package com.vallavio.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.support.v7.app.AlertDialog;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.Picker;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.os.ShadowDevicePipe;
import standin.server.Server;

import static com.vallavio.Picker.idOf;

/** The linked storage as other apps see it through the system's document picker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDevicePipe.class)
public class DocumentProviderTest {

    private final Device device = new Device();
    private final Picker picker = new Picker(device);

    @Test
    public void pickerListsReadsWritesAndCreatesOnBoxBehindThePin() throws Exception {
        // Before any account: one root that says so
        Map<String, String> roots = picker.roots();
        assertEquals(Map.of("none", "Not connected"), roots);

        Files.boxAccount("saf@example.com", "box-pw", "Docs/plain.txt", "as it is");
        Activity main = Files.linkBox(device, "saf@example.com", "secret1", "box-pw");
        Files.newFolder(device, main, "Vault", true);
        Server.addCloudFile("box", "saf@example.com", "Docs/memo.txt.zip", java.nio.file.Files.readAllBytes(Files.encrypted(device, "memo.txt", "secret memo").toPath()));
        String box = CloudProviderFactory.getActiveCloudProvider().getAccountId();
        assertEquals(CloudProviderType.BOX, CloudProviderFactory.getActiveCloudProvider().getCloudProviderType());
        assertEquals("saf@example.com", picker.roots().get(box));

        Map<String, String> top = picker.children(box);
        assertTrue(top.toString(), top.containsValue("Docs"));
        Map<String, String> docs = picker.children(idOf(top, "Docs"));
        assertTrue(docs.toString(), docs.containsValue("plain.txt") && docs.containsValue("memo.txt"));

        assertEquals("as it is", picker.read(idOf(docs, "plain.txt")));
        assertEquals("secret memo", picker.read(idOf(docs, "memo.txt")));

        // A client saves over plain.txt; then saves a new file into Vault, encrypted by the folder's policy
        picker.write(DocumentsContract.buildDocumentUri(Picker.AUTHORITY, idOf(docs, "plain.txt")), "changed");
        Files.until(device, () -> "changed".equals(onBox("Docs/plain.txt")));
        String vault = idOf(top, "Vault");
        picker.write(picker.create(vault, "text/plain", "new.txt"), "new secret");
        Files.until(device, () -> onBox("Vault/new.txt.zip") != null);
        assertTrue(onBox("Vault/new.txt.zip").startsWith("PK") && !onBox("Vault/new.txt.zip").contains("new secret"));

        // A client makes a folder: it is made on Box, and its document id names the Box folder
        Uri folder = picker.create(vault, Document.MIME_TYPE_DIR, "Made");
        assertTrue(folder.toString(), DocumentsContract.getDocumentId(folder).endsWith("___" + Server.addCloudFolder("box", "saf@example.com", "Vault/Made")));
        // the new file stands once, in the client's view of Vault and in the app's list of it (the main screen shows Vault)
        assertEquals(1, java.util.Collections.frequency(picker.children(vault).values(), "new.txt"));
        assertEquals(1, java.util.Collections.frequency(Files.names(device, main), "new.txt.zip"));
        // ... and directly under the root (whose document id is the account id): a folder, and a new file saved there
        Uri atRoot = picker.create(box, Document.MIME_TYPE_DIR, "Top");
        assertTrue(atRoot.toString(), DocumentsContract.getDocumentId(atRoot).endsWith("___" + Server.addCloudFolder("box", "saf@example.com", "Top")));
        picker.write(picker.create(box, "text/plain", "root.txt"), "at the root");
        Files.until(device, () -> "at the root".equals(onBox("root.txt")));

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
        assertEquals(Map.of(box, "Enter your pin"), picker.children(box));
        assertEquals("Enter your pin", picker.roots().get(box));
        Notification prompt = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(101);
        pin = device.start(shadowOf(prompt.fullScreenIntent).getSavedIntent());
        assertTrue(String.valueOf(pin), pin instanceof SAFPinActivity);
        enter(pin, "1234");
        assertTrue(pin.isFinishing());
        assertEquals("saf@example.com", picker.roots().get(box));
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
}
