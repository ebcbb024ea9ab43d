/*
 * Checks how files from a linked Box account open. A text file and a PNG open in the internal
 * viewer. A file encrypted by another user opens only once its folder key is granted, and an mp3
 * opens either through the no-app message or, after an audio app is installed, through that app
 * via the file provider. encryptedByBob runs first on the same Device: it signs in as Bob, makes a
 * securely shared folder policy, sends its folder key to the server, encrypts a file and unlinks,
 * leaving folderKey for the later grant. dueWithinASecond checks the main looper for work about to
 * run.
 */
package com.vallavio.ui.activity;

import static com.vallavio.Requests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.OtherApp;
import com.vallavio.R;
import com.vallavio.SignIn;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.NccKey;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.export.InternalViewerActivity;
import com.vallavio.ui.export.dialogs.NoAvailAppDialog;
import com.vallavio.util.AccountUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {

    /**
     * Returns the text of the file the viewer was handed in EXTRA_STREAM, read as UTF-8.
     */
    private static String shown(Activity viewer) throws Exception {
        Uri file = viewer.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        return new String(java.nio.file.Files.readAllBytes(new File(file.getPath()).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Set by encryptedByBob from the policy; this String is what Server.grantKey later receives to
     * give the second user access.
     */
    private String folderKey;

    /** A file Bob encrypts to his company's securely shared folder, sending its folder key to the server; returns it. */
    private File encryptedByBob(Device device, Context context) throws Exception {
        String acme = Server.addOrganization("Acme", null);
        SignIn.as(device, "bob.open@example.com", "Secret-456", "Acme");
        FolderPolicy policy = FolderPolicy.create(context, IdentityService.from(context).getIdentityByCorporateID(acme));
        policy.makeSharedSecurely();
        // The key request's Bundle holds the folder key under "target key" and the recovery keys
        // under "active recovery keys"; both are passed to the encrypt request below.
        Bundle keys = run(device, CloudProviderRequestFactory.getKeysFromPolicy(policy));
        NccKey folderKey = keys.getParcelable("target key");
        ArrayList<NccKey> recoveryKeys = keys.getParcelableArrayList("active recovery keys");
        // The folder key is registered with the server under the policy's folder id and Bob's
        // identity id, so it can be granted to someone else later.
        run(device, CloudProviderRequestFactory.sendShareFolderKey(folderKey, policy.folderID, "box:/plans", "plans",
                policy.identity.getIdentityId()));
        File plain = new File(context.getCacheDir(), "plan.txt");
        java.nio.file.Files.write(plain.toPath(), "the plan".getBytes(StandardCharsets.UTF_8));
        Bundle encrypted = run(device, CloudProviderRequestFactory.getEncrypt(plain.getPath(), policy, folderKey, recoveryKeys));
        // Bob is unlinked so that the second account can link on the same Device.
        AccountUtil.unlink(context, true);
        this.folderKey = policy.folderKey;
        // resultPath names the encrypted output; its file name is later uploaded and opened as
        // plan.txt.zip.
        return new File(encrypted.getString("resultPath"));
    }

    @Test
    public void plainAndEncryptedFilesOpenInTheViewerOnceTheKeyIsGrantedAndOthersInAnApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device device = new Device();
        File encrypted = encryptedByBob(device, context);
        Files.boxAccount("cid.open@example.com", "box-pw", "notes.txt", "hello", "song.mp3", "la la");
        Server.addCloudFile("box", "cid.open@example.com", encrypted.getName(), java.nio.file.Files.readAllBytes(encrypted.toPath()));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x24 bitmap compressed to PNG gives a known aspect ratio for the fit check below.
        Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Server.addCloudFile("box", "cid.open@example.com", "dot.png", png.toByteArray());
        Activity main = Files.linkBox(device, "cid.open@example.com", "Secret-789", "box-pw");

        Activity viewer = Files.open(device, main, "notes.txt");
        assertTrue(String.valueOf(viewer), viewer instanceof InternalViewerActivity);
        assertEquals("hello", shown(viewer));
        // "go to the bottom" on a page that can scroll no further ends there, and retries nothing
        viewer.findViewById(R.id.layout_bottom).performClick();
        device.settle();
        // No task due within a second means the tap at the bottom left no retry pending.
        assertFalse(dueWithinASecond());
        Files.back(device, viewer, main);

        // a picture: the image view shows it, fitted to the view
        viewer = Files.open(device, main, "dot.png");
        ImageView image = viewer.findViewById(R.id.image_view);
        Files.until(device, () -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
        Bitmap shown = ((GlideBitmapDrawable) image.getDrawable()).getBitmap();
        // Cross-multiplying checks the 40:24 ratio without division, e.g. a bitmap shown at 80x48
        // gives 40*48 = 1920 = 24*80.
        assertEquals(40 * shown.getHeight(), 24 * shown.getWidth());
        // The picture is not shown smaller than its own 40 pixels of width.
        assertTrue(shown.getWidth() >= 40);
        Files.back(device, viewer, main);

        // Bob's file: no key yet, so the app offers to request it from its owner
        assertSame(main, Files.open(device, main, "plan.txt.zip"));
        assertTrue(Device.texts(main).contains(main.getString(R.string.request_key_file_fmt, "Acme")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        device.settle();
        Server.grantKey(folderKey, "cid.open@example.com");
        viewer = Files.open(device, main, "plan.txt.zip");
        assertTrue(String.valueOf(viewer), viewer instanceof InternalViewerActivity);
        assertEquals("the plan", shown(viewer));
        Files.back(device, viewer, main);

        // with no app of the device for the type, the app says so, and OK closes the message
        Files.open(device, main, "song.mp3");
        // The tap goes to the open entry of the options dialog shown for a type the viewer does
        // not take.
        ShadowDialog.getLatestDialog().findViewById(R.id.item_open).performClick();
        device.settle();
        Dialog noApp = ShadowDialog.getLatestDialog();
        noApp.findViewById(R.id.close_button).performClick();
        device.settle();
        assertFalse(noApp.isShowing());

        // another type: the user opens it with an app of the device, which gets it from the app's file provider
        IntentFilter audio = new IntentFilter(Intent.ACTION_VIEW);
        audio.addDataType("audio/*");
        OtherApp.install(main, "org.example.player", audio);
        Files.open(device, main, "song.mp3");
        ShadowDialog.getLatestDialog().findViewById(R.id.item_open).performClick();
        device.settle();
        ListView apps = ((MainActivity) main).intentChooserDialog.getListView();
        assertEquals(1, apps.getAdapter().getCount());
        apps.performItemClick(null, 0, 0);
        Activity player = device.settle();
        assertTrue(String.valueOf(player), player instanceof OtherApp);
        Uri song = player.getIntent().getData();
        // The other app receives a content Uri from the app's file provider, not a direct file
        // path.
        assertEquals("com.vallavio.pro.fileprovider", song.getAuthority());
        assertEquals("audio/mpeg", player.getIntent().getType());
        // (read, not closed: closing a provider's stream needs --add-opens java.base/java.io on this JVM)
        assertEquals("la la", new String(player.getContentResolver().openInputStream(song).readAllBytes(), StandardCharsets.UTF_8));

        // a message put off while the main screen is behind the player is dropped once that screen is gone
        NoAvailAppDialog.newInstance("song.mp3", "Open").show(main, "put off");
        main.finish();
        device.settle();
        // Five idle seconds run any delayed work the dialog posted after its screen was finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(dueWithinASecond());
    }

    private static boolean dueWithinASecond() {
        // Robolectric gives this as uptime, so it is compared with SystemClock.uptimeMillis.
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        // next > 0 treats a zero time as nothing scheduled. For example, next 5300 with uptime
        // 5000 leaves 300, which is true; an overdue task gives a negative gap and is also true.
        return next > 0 && next - SystemClock.uptimeMillis() <= 1000;
    }
}
