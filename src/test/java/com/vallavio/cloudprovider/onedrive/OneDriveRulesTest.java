/*
 * Links a OneDrive account through OneDriveLinkAndBrowseTest's screens, then calls the active
 * provider's file operations directly and checks each result against the content the server
 * stores. The operations form a chain: the folder from mkdir receives the copy, the copy is then
 * searched for and deleted, and deleting the folder comes last. There is no move here; the rename
 * alone is checked to empty the file's old path.
 */
package com.vallavio.cloudprovider.onedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.SignIn;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.SearchCloudFile;
import com.vallavio.cloudprovider.onedrive.auth.OneDriveAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.Server;

/** The file calls the jobs make (mkdir, copy, rename, search, delete) on a linked OneDrive account. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveRulesTest {

    @Test
    public void fileCallsChangeTheDrive() throws Exception {
        Device device = new Device();
        Server.addCloudAccount("onedrive", "or@example.com", "od-pw", "Or Drive", false);
        // The returned id of the seeded file is what copy, getFile and rename take.
        String notes = Server.addCloudFile("onedrive", "or@example.com", "notes.txt", "n".getBytes());
        Activity main = SignIn.as(device, "or@example.com", "secret1");
        Activity add = OneDriveLinkAndBrowseTest.addCloudAccount(device, main);
        OneDriveAuthActivity auth = OneDriveLinkAndBrowseTest.signInPage(device, add, "or@example.com");
        WebView web = auth.findViewById(R.id.authWebView);
        Browser browser = new Browser();
        browser.open(shadowOf(web).getLastLoadedUrl());
        // The form takes the drive password, and the redirect it yields goes to the sign-in
        // WebView's client.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, browser.submit(Map.of("login", "or@example.com", "password", "od-pw")));
        Browser.back(device, auth);
        // Back on the main screen, the newly linked OneDrive is the active provider, so no lookup
        // by type is needed.
        Browser.back(device, add);
        CloudProvider drive = CloudProviderFactory.getActiveCloudProvider();
        String root = drive.getRootFileId();

        CloudFile reports = drive.mkdir(root, "Reports");
        assertEquals("Reports", reports.getName());
        // A copy is made by the drive in the background: the call waits for it and returns the new item's id.
        CloudFile copy = drive.copy(notes, reports.getFileId(), "copy.txt");
        // The name is read back through getFile on the returned id, which checks that the id
        // points at the finished copy.
        assertEquals("copy.txt", drive.getFile(copy.getFileId()).getName());
        assertEquals("n", new String(Server.cloudContent("onedrive", "or@example.com", "Reports/copy.txt")));
        assertEquals("memo.txt", drive.rename(drive.getFile(notes), "memo.txt").getName());
        // After the rename, nothing is left at the old path on the server.
        assertNull(Server.cloudContent("onedrive", "or@example.com", "notes.txt"));

        List<String> found = new ArrayList<>();
        // The upper-case query still finds copy.txt, and memo.txt does not match, leaving a single
        // result that carries its parent folder's name.
        for (SearchCloudFile file : drive.search(root, root, "COPY")) {
            found.add(file.getName() + " in " + file.parentFolderName);
        }
        assertEquals(List.of("copy.txt in Reports"), found);

        drive.delete(copy.getFileId());
        assertNull(Server.cloudContent("onedrive", "or@example.com", "Reports/copy.txt"));
        // The folder delete is checked by searching for the folder's name from the root and
        // expecting no hits.
        drive.deleteFolder(reports.getFileId());
        assertTrue(drive.search(root, root, "Reports").isEmpty());
    }
}
