/*
 * Links a Google Drive account through the same browser sign-in the app uses, then calls the
 * linked CloudProvider directly and checks each call against the files the server holds. The
 * server is seeded first with one account and one file. GoogleLink walks the link screens, and
 * GoogleLink.linked picks the provider out of the factory's list. The calls form a chain: the
 * folder made first receives both the copy and the moved file, and the search and the deletes only
 * see what those earlier calls left.
 */
package com.vallavio.cloudprovider.googledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.SignIn;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.SearchCloudFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.Server;

/** The file calls the jobs make (mkdir, copy, rename, move, search, delete) on a linked Google Drive. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveRulesTest {

    @Test
    public void fileCallsChangeTheDrive() throws Exception {
        Device device = new Device();
        Server.addCloudAccount("google", "gr@example.com", "g-pw", "Gr Green", false);
        // addCloudFile returns the seeded file's id, and copy, getFile and move all take that id
        // rather than a path.
        String notes = Server.addCloudFile("google", "gr@example.com", "/notes.txt", "n".getBytes());
        GoogleLink link = new GoogleLink(device, SignIn.as(device, "gr@example.com", "secret1"));
        Browser browser = new Browser();
        browser.open(link.start(CloudProviderType.GOOGLE_DRIVE));
        // The form takes the drive password, not the app password given to SignIn, and the page it
        // redirects to goes to finish, which completes the link.
        link.finish(browser.submit(Map.of("login", "gr@example.com", "password", "g-pw")));
        CloudProvider drive = GoogleLink.linked(CloudProviderType.GOOGLE_DRIVE);
        String root = drive.getRootFileId();

        CloudFile reports = drive.mkdir(root, "Reports");
        assertEquals("Reports", reports.getName());
        CloudFile copy = drive.copy(notes, reports.getFileId(), "copy.txt");
        assertEquals("copy.txt", copy.getName());
        assertEquals("n", new String(Server.cloudContent("google", "gr@example.com", "Reports/copy.txt")));
        // The rename keeps the id, so the later move of notes moves the file now named memo.txt,
        // and the server is then checked under that name.
        assertEquals("memo.txt", drive.rename(drive.getFile(notes), "memo.txt").getName());
        drive.move(notes, reports.getFileId());
        assertNull(Server.cloudContent("google", "gr@example.com", "memo.txt"));
        assertEquals("n", new String(Server.cloudContent("google", "gr@example.com", "Reports/memo.txt")));

        List<String> found = new ArrayList<>();
        // The upper-case query still matches copy.txt, so matching ignores case, and memo.txt does
        // not match. Each result carries its parent folder's name.
        for (SearchCloudFile file : drive.search(root, root, "COPY")) {
            found.add(file.getName() + " in " + file.parentFolderName);
        }
        assertEquals(List.of("copy.txt in Reports"), found);

        drive.delete(copy.getFileId());
        assertNull(Server.cloudContent("google", "gr@example.com", "Reports/copy.txt"));
        drive.deleteFolder(reports.getFileId());
        // Deleting the folder also takes memo.txt, which was moved into it, so a search for it
        // from the root comes back empty.
        assertTrue(drive.search(root, root, "memo").isEmpty());
    }
}
