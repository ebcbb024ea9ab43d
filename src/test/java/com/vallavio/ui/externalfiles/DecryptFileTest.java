/*
 * Opens encrypted .zip files handed to the app by an ACTION_VIEW intent, as a mail app would, and
 * follows them through DecryptFileActivity into InternalViewerActivity. The decrypted text is read
 * back from the file URL the viewer's WebView loaded. The first zip is then saved offline from the
 * viewer's menu and into the Box root from the open/save screen, with the server's copy checked. A
 * second zip, encrypted under the Acme organization's FolderPolicy, must open the same way.
 */
package com.vallavio.ui.externalfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.PopupMenu;
import android.webkit.WebView;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.Screens;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.ui.export.InternalViewerActivity;
import com.vallavio.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;

import standin.server.Server;

/** An encrypted .zip opened from another app: decrypted into the viewer, saved offline from the viewer and into Box. */
@RunWith(RobolectricTestRunner.class)
public class DecryptFileTest {

    private final Device device = new Device();

    @Test
    public void encryptedZipFromAnotherAppOpensDecryptedAndIsSavedOfflineAndToBox() throws Exception {
        Files.boxAccount("zip.ann@example.com", "box-pw", "old.txt", "old");
        // The organization id returned here is what later finds Acme's identity in IdentityService
        // to build its folder policy.
        String acme = Server.addOrganization("Acme", null);
        Files.linkBox(device, "zip.ann@example.com", "Secret-123", "box-pw", "Acme");
        File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "minutes.txt.zip");
        zip.getParentFile().mkdirs();
        // The encrypted temp file is moved into Downloads under a .zip name, since the intent
        // hands the app a file Uri with that name.
        java.nio.file.Files.move(Files.encrypted(device, "minutes.txt", "meeting at ten").toPath(), zip.toPath());

        // A mail app hands the attachment over
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip");
        // device.start delivers the intent and returns the activity that took it, which must be
        // the decrypt screen.
        Activity screen = device.start(view);
        assertTrue(String.valueOf(screen), screen instanceof DecryptFileActivity);
        // The buttons are only tapped once the open/save layout is shown.
        Files.awaitShown(device, screen, R.id.open_save_layout);

        screen.findViewById(R.id.btn_open).performClick();
        Activity viewer = device.settle();
        assertTrue(String.valueOf(viewer), viewer instanceof InternalViewerActivity);
        WebView web = viewer.findViewById(R.id.web_view);
        String shown = shadowOf(web).getLastLoadedUrl();
        // The last loaded URL points at the decrypted copy, whose path is read back as UTF-8.
        assertEquals("meeting at ten", read(new File(Uri.parse(shown).getPath())));

        // The viewer's "save": a copy kept offline
        shadowOf(web).getWebViewClient().onPageFinished(web, shown);
        ReflectionHelpers.<PopupMenu>getField(viewer, "popup").getMenu().performIdentifierAction(R.id.save_file_item, 0);
        // The true argument picks the offline destination; once saved, the decrypt screen must be
        // in front again.
        Files.saveTo(device, device.settle(), true);
        assertSame(screen, device.front());
        File offline = FileUtil.getOfflineFile(screen, Files.offline("minutes.txt"));
        assertEquals("meeting at ten", read(offline));

        // "Save" on the open/save screen: into the Box root (a plain folder, so the file goes as it is)
        screen.findViewById(R.id.btn_save).performClick();
        // false picks a Box folder here; after settling, the decrypt screen finishes and the
        // server holds the plain text under the original name without .zip.
        Files.saveTo(device, device.settle(), false);
        Screens.settleTasks(device);
        assertTrue(screen.isFinishing());
        assertEquals("meeting at ten", new String(Server.cloudContent("box", "zip.ann@example.com", "minutes.txt"), StandardCharsets.UTF_8));

        // A .zip encrypted under the organization's policy opens too
        Context context = RuntimeEnvironment.getApplication();
        File orgZip = new File(zip.getParentFile(), "budget.txt.zip");
        // The second zip is encrypted with the policy built from Acme's identity, not the user's
        // default one.
        java.nio.file.Files.move(Files.encrypted(device, FolderPolicy.create(context, IdentityService.from(context)
                .getIdentityByCorporateID(acme)), "budget.txt", "acme budget").toPath(), orgZip.toPath());
        screen = device.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(orgZip), "application/zip"));
        Files.awaitShown(device, screen, R.id.open_save_layout);
        screen.findViewById(R.id.btn_open).performClick();
        viewer = device.settle();
        assertTrue(String.valueOf(viewer), viewer instanceof InternalViewerActivity);
        assertEquals("acme budget", read(new File(Uri.parse(shadowOf((WebView) viewer.findViewById(R.id.web_view)).getLastLoadedUrl()).getPath())));
    }

    private static String read(File file) throws Exception {
        // Files are read as UTF-8, matching how the expected texts are compared.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
