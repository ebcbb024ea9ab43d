package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.tokenautocomplete.ContactsCompletionView;
import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.ui.export.InternalViewerActivity;
import com.vallavio.ui.externalfiles.TSForExternalFilesActivity;

import com.vallavio.util.FileUtil;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.server.Server;

/**
 * A trusted share of several selected items, and of an external file from the viewer,
 * uploaded into a share the server initializes, then sent to the recipients.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiShareTest {

    private final Device device = new Device();

    @Test
    public void selectedItemsAndAnExternalFileAreUploadedAndSentToTheRecipients() throws Exception {
        Server.addOrganization("Sharers", null);
        Server.setPolicyRule("Sharers", "features", "secure-email", "true", false);
        Files.boxAccount("multi.sam@example.com", "box-pw", "a.txt", "first", "b.txt", "second", "c.txt", "third");
        Activity main = Files.linkBox(device, "multi.sam@example.com", "Secret-123", "box-pw", "Sharers");

        // Long press a.txt, tick b.txt, share them: the corporate identity is offered
        ListView list = ((StickyListHeadersListView) main.findViewById(android.R.id.list)).getWrappedList();
        int a = Files.names(device, main).indexOf("a.txt");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(a - list.getFirstVisiblePosition()), a, a);
        device.settle();
        int b = Files.names(device, main).indexOf("b.txt");
        list.getChildAt(b - list.getFirstVisiblePosition()).findViewById(R.id.checkbox).performClick();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.multi_sharing_menu, 0);
        device.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity options = device.settle();
        assertTrue(String.valueOf(options), options instanceof TrustedSharingMultiItemsActivity);
        share(options, "rita.recipient@example.com", null);
        Files.until(device, options::isFinishing);
        // each item is encrypted under the folder policy and uploaded into the share, which is sent
        List<String> files = Server.shareFiles("multi.sam@example.com", "Files");
        assertEquals(files.toString(), new HashSet<>(Arrays.asList(".nCryptedBox", "policy.ncc", "a.txt.zip", "b.txt.zip")), new HashSet<>(files));
        assertEquals(Arrays.asList("rita.recipient@example.com"), Server.shareRecipients("multi.sam@example.com", "Files"));

        // An external file opened in the viewer is shared with an access code
        File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "minutes.txt.zip");
        zip.getParentFile().mkdirs();
        java.nio.file.Files.move(Files.encrypted(device, "minutes.txt", "meeting at ten").toPath(), zip.toPath());
        Activity screen = device.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip"));
        Files.awaitShown(device, screen, R.id.open_save_layout);
        screen.findViewById(R.id.btn_open).performClick();
        Activity viewer = device.settle();
        assertTrue(String.valueOf(viewer), viewer instanceof InternalViewerActivity);
        WebView web = viewer.findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        options = shareFrom(viewer);
        // the user names the share
        ((TrustedSharingActivity) options).fileInfoFirst.name.performClick();
        device.settle();
        AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.edit_box_text)).setText("Ledger unopened");
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        share(options, "rita.recipient@example.com", "4321");
        Files.until(device, options::isFinishing);
        assertEquals(viewer, Browser.back(device, options));
        files = Server.shareFiles("multi.sam@example.com", "Ledger unopened");
        // (the file goes under its received name, encrypted again: minutes.txt.zip.zip)
        assertEquals(files.toString(), 3, files.size());
        assertTrue(files.toString(), files.containsAll(Arrays.asList(".nCryptedBox", "policy.ncc")));
        assertEquals(Arrays.asList("rita.recipient@example.com"), Server.shareRecipients("multi.sam@example.com", "Ledger unopened"));
        assertEquals("4321", Server.shareOption("multi.sam@example.com", "Ledger unopened", "pin"));
        // its audit record names the file's own policy, that of its location, as the source policy
        Files.until(device, () -> shareAudit() != null);
        JSONObject audit = shareAudit();
        assertEquals(audit.getJSONArray("Locations").getJSONObject(0).getString("PolicyID"),
                audit.getJSONArray("Items").getJSONObject(0).getString("SrcPolicyID"));

        // once the device is removed on the portal, the server refuses the share and the user is told why
        Server.removeDevices("multi.sam@example.com");
        options = shareFrom(viewer);
        share(options, "rita.recipient@example.com", null);
        Files.until(device, () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Authentication credentials were not provided."));
    }

    /** The saved audit record of a trusted share, or null while there is none. */
    private static JSONObject shareAudit() {
        try {
            for (File saved : FileUtil.getAuditDirectory().listFiles()) {
                JSONObject record = new JSONObject(new String(java.nio.file.Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
                if ("Trusted Sharing".equals(record.getJSONObject("Action").getString("Name"))) {
                    return record;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the viewer's share button; returns the trusted share screen, once the corporate identity is confirmed. */
    private Activity shareFrom(Activity viewer) {
        viewer.findViewById(R.id.btn_share).performClick();
        device.settle();
        if (!(device.front() instanceof TSForExternalFilesActivity)) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Activity options = device.settle();
        assertTrue(String.valueOf(options), options instanceof TSForExternalFilesActivity);
        return options;
    }

    /** Adds the recipient, sets the access code (if any) and taps Share. */
    private void share(Activity options, String to, String accessCode) {
        ContactsCompletionView field = options.findViewById(R.id.searchView);
        field.setText(to);
        field.setSelection(field.length());
        field.onEditorAction(field, EditorInfo.IME_ACTION_DONE, null);
        if (accessCode != null) {
            ((CompoundButton) options.findViewById(R.id.requireAccessCode)).setChecked(true);
            ((EditText) options.findViewById(R.id.accessCodeEditText)).setText(accessCode);
        }
        shadowOf(options).clickMenuItem(Menu.FIRST);
        device.settle();
    }
}
