package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tokenautocomplete.ContactsCompletionView;
import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.server.Server;

/**
 * Privacy management for a single file (make private, remove privacy) and a folder's "Always share securely"
 * (SharedSubFoldersDialog, FolderPolicyService, MakeFolderSecureShareOperation, SendShareFolderKeyOperation).
 */
@RunWith(RobolectricTestRunner.class)
public class FilePrivacyTest {
    private static final String USER = "fp@example.com";
    private final Device device = new Device();

    @Test
    public void aFileIsMadePrivateAndPlainAgainAndAFolderIsAlwaysSharedSecurely() throws Exception {
        Files.boxAccount(USER, "box-pw", "notes.txt", "plain words", "Team/doc.txt", "team words",
                "Team/Old/o.txt", "old words", "Team/Partners/p.txt", "partner words");
        Server.shareCloudFolder("box", USER, "Team/Partners");
        Activity main = Files.linkBox(device, USER, "Secret-1", "box-pw");

        // the file's protection menu: "Make private" replaces it on the server with a cipher .zip of the user's policy
        Files.protection(device, main, "notes.txt", "Make private");
        assertEquals("Make private operation  finished successfully ", ShadowToast.getTextOfLatestToast());
        assertNull(box("notes.txt"));
        String zip = box("notes.txt.zip");
        assertFalse(zip.contains("plain words"));
        assertTrue(zip.contains("<fn>" + USER + "</fn>"));
        assertTrue(Files.namesWhen(device, main, names -> names.contains("notes.txt.zip")).contains("notes.txt.zip"));

        // a private file's menu offers "Remove privacy": the plain file comes back
        Files.protection(device, main, "notes.txt.zip", "Remove privacy");
        assertEquals("Remove privacy operation  finished successfully ", ShadowToast.getTextOfLatestToast());
        assertEquals("plain words", box("notes.txt"));
        assertNull(box("notes.txt.zip"));

        // "Always share securely": the folder gets a folder key the server holds, and its content, subfolders
        // too, is encrypted to it, except in the subfolder shared with others that the user unticks
        Files.protection(device, main, "Team", "Always share securely");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        Dialog shared = ShadowDialog.getLatestDialog();
        ListView subfolders = shared.findViewById(R.id.list_view);
        assertEquals(1, subfolders.getAdapter().getCount());
        View partners = subfolders.getAdapter().getView(0, null, subfolders);
        assertEquals("Partners", ((TextView) partners.findViewById(R.id.fileName)).getText().toString());
        subfolders.performItemClick(partners, 0, 0);
        shared.findViewById(R.id.accept_btn).performClick();
        device.settle();
        assertEquals("Always share securely operation  finished successfully ", ShadowToast.getTextOfLatestToast());
        String policy = box("Team/.vallaVio/policy.ncc");
        String folderId = tag(policy, "folderid");
        String folderKeyId = tag(policy, "folderkeyid");
        assertNotNull(folderId);
        // (the server refuses to grant an unknown key)
        Server.addAccount("friend@example.com", "Friend-1");
        Server.grantKey(folderKeyId, "friend@example.com");
        assertNull(box("Team/doc.txt"));
        assertTrue(box("Team/doc.txt.zip").contains("<v2:rk>" + folderKeyId + "</v2:rk>"));
        assertNotNull(box("Team/Old/o.txt.zip"));
        assertEquals("partner words", box("Team/Partners/p.txt"));
        // a securely shared folder is not offered sharing again; its privacy can still be removed or re-applied
        Files.choose(device, Files.shownMenu(device, main, "Team"), "Change protection");
        assertEquals(Arrays.asList("Remove folder privacy", "Reapply privacy", "Change identity"), Files.dialogRows());
        ShadowDialog.getLatestDialog().dismiss();

        // a file of that folder shared securely from its menu goes out as its cipher copy
        Server.linkOnPortal(USER, "box", USER);
        Files.open(device, main, "Team");
        Activity options = Files.choose(device, Files.awaitMenu(device, main, "doc.txt.zip"), main.getString(R.string.menu_share_securely));
        ContactsCompletionView to = options.findViewById(R.id.searchView);
        to.setText("rita.recipient@example.com");
        to.setSelection(to.length());
        to.onEditorAction(to, EditorInfo.IME_ACTION_DONE, null);
        shadowOf(options).clickMenuItem(Menu.FIRST);
        Browser.back(device, options);
        assertEquals(Arrays.asList("rita.recipient@example.com"), Server.shareRecipients(USER, "doc.txt"));
        assertEquals(Arrays.asList("doc.txt.zip"), Server.shareFiles(USER, "doc.txt"));
    }

    private static String tag(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        return start < 0 ? null : xml.substring(start + name.length() + 2, xml.indexOf("</" + name + ">", start));
    }

    private static String box(String path) {
        byte[] content = Server.cloudContent("box", USER, path);
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }
}
