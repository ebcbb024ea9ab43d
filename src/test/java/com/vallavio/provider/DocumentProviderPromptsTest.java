package com.vallavio.provider;

import static com.vallavio.Picker.idOf;
import static com.vallavio.Requests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.Picker;
import com.vallavio.R;
import com.vallavio.Restart;
import com.vallavio.SignIn;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.provider.UI.SAFRequestAccessActivity;
import com.vallavio.provider.UI.SAFTopSecretValidActivity;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.Hash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import standin.os.ShadowDevicePipe;
import standin.server.Server;

/**
 * The prompts the provider shows other apps' users: a top-secret file wants the account's
 * password first, and a file whose key the user lacks offers to request the key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDevicePipe.class)
public class DocumentProviderPromptsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    private final Picker picker = new Picker(device);
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
    private Notification shown;

    @Test
    public void topSecretFileWantsThePasswordAndAMissingKeyCanBeRequested() throws Exception {
        // Bob of Prompt Org encrypts a file to a securely shared folder of his corporate identity; its key goes to the server
        String org = Server.addOrganization("Prompt Org", null);
        SignIn.as(device, "sp.bob@example.com", "Secret-456", "Prompt Org");
        FolderPolicy shared = FolderPolicy.create(context, IdentityService.from(context).getIdentityByCorporateID(org));
        shared.makeSharedSecurely();
        Bundle sharedKeys = run(device, CloudProviderRequestFactory.getKeysFromPolicy(shared));
        run(device, CloudProviderRequestFactory.sendShareFolderKey(sharedKeys.getParcelable("target key"), shared.folderID,
                "box:/plans", "plans", shared.identity.getIdentityId()));
        byte[] plan = encrypted(shared, sharedKeys, "plan.txt", "the plan");
        AccountUtil.unlink(context, true);

        // Cid has it in his Box, next to a file of his own that he encrypted as top secret
        Files.boxAccount("sp.cid@example.com", "box-pw");
        Server.addCloudFile("box", "sp.cid@example.com", "Inbox/plan.txt.zip", plan);
        Files.linkBox(device, "sp.cid@example.com", "Secret-789", "box-pw");
        FolderPolicy topSecret = FolderPolicy.create(context);
        topSecret.sensivity = 4;
        Server.addCloudFile("box", "sp.cid@example.com", "Inbox/top.txt.zip",
                encrypted(topSecret, run(device, CloudProviderRequestFactory.getKeysFromPolicy(topSecret)), "top.txt", "eyes only"));
        Map<String, String> inbox = picker.children(idOf(picker.children(CloudProviderFactory.getActiveCloudProvider().getAccountId()), "Inbox"));

        // Another app opens the top-secret file: the password prompt comes through a full-screen
        // notification; Cancel closes the pipe with nothing in it
        String top = idOf(inbox, "top.txt");
        ParcelFileDescriptor pipe = picker.open(top);
        Activity prompt = prompt("File: top.txt");
        assertTrue(String.valueOf(prompt), prompt instanceof SAFTopSecretValidActivity);
        assertEquals("sp.cid@example.com", ((EditText) prompt.findViewById(R.id.login_use_name)).getText().toString());
        prompt.findViewById(R.id.btn_cancel).performClick();
        assertEquals("", picker.read(pipe));
        // A wrong password (the server says so) does the same
        pipe = picker.open(top);
        prompt = prompt("File: top.txt");
        ((EditText) prompt.findViewById(R.id.et_password)).setText("not-the-password");
        prompt.findViewById(R.id.btn_login).performClick();
        assertEquals("", picker.read(pipe));
        assertTrue(prompt.isFinishing());
        // Opened again, the account's password lets it through decrypted
        pipe = picker.open(top);
        prompt = prompt("File: top.txt");
        ((EditText) prompt.findViewById(R.id.et_password)).setText("Secret-789");
        prompt.findViewById(R.id.btn_login).performClick();
        assertEquals("eyes only", picker.read(pipe));
        assertTrue(prompt.isFinishing());
        // ... and for a while after, it opens without asking again
        assertEquals("eyes only", picker.read(top));
        assertNull(notifications.getNotification(101));

        // Bob's file: Cid has no key for it; the prompt offers to ask Prompt Org, and Yes sends the request
        pipe = picker.open(idOf(inbox, "plan.txt"));
        prompt = prompt("Secured file");
        assertTrue(String.valueOf(prompt), prompt instanceof SAFRequestAccessActivity);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You have no key for this file. Request it from Prompt Org?",
                String.valueOf(((TextView) ask.findViewById(android.R.id.message)).getText()));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("", picker.read(pipe));
        assertEquals("The request was sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("sp.cid@example.com"), Server.keyRequests(shared.folderKey));
        assertTrue(prompt.isFinishing());

        // Prompt Org enforces a PIN that Cid has not set yet: the PIN prompt sets a new one, entered twice
        Server.addMember("Prompt Org", "sp.cid@example.com");
        Server.setPolicyRule("Prompt Org", "corporate", "enforce-pin-mobile", "true", false);
        Restart.app(device);
        device.launch(); // the app asks for it too; Cid leaves that for later
        String box = CloudProviderFactory.getActiveCloudProvider().getAccountId();
        assertEquals(Map.of(box, "Enter your pin"), picker.children(box));
        prompt = prompt("Enter PIN");
        for (int i = 0; i < 8; i++) {
            prompt.findViewById(R.id.button_7).performClick();
            device.settle();
        }
        assertTrue(prompt.isFinishing());
        assertEquals(Hash.sha256("7777"), LocalStorage.getInstance().getPin());
        assertEquals("sp.cid@example.com", picker.roots().get(box));
    }

    /** The next prompt the provider posts as a full-screen notification, opened as the device does. */
    private Activity prompt(String text) throws InterruptedException {
        for (int i = 0; i < 100 && (notifications.getNotification(101) == null || notifications.getNotification(101) == shown); i++) {
            device.settle();
            Thread.sleep(100);
        }
        shown = notifications.getNotification(101);
        assertEquals(text, String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return device.start(shadowOf(shown.fullScreenIntent).getSavedIntent());
    }

    /** The file as the app encrypts it with the policy and its keys; returns the .zip. */
    private byte[] encrypted(FolderPolicy policy, Bundle keys, String name, String text) throws Exception {
        File plain = new File(context.getCacheDir(), name);
        java.nio.file.Files.write(plain.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Bundle encrypted = run(device, CloudProviderRequestFactory.getEncrypt(plain.getPath(), policy,
                keys.getParcelable("target key"), keys.getParcelableArrayList("active recovery keys")));
        return java.nio.file.Files.readAllBytes(new File(encrypted.getString("resultPath")).toPath());
    }
}
