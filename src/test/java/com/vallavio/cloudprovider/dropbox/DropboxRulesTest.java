/*
 * Calls a linked Dropbox provider's file methods directly and checks each against the Server's
 * stored content. After linking through DropboxLink, the test creates a folder, copies, renames
 * and moves the one file, searches, and deletes. Each step builds on the state the previous one
 * left. Provider calls take paths with a leading slash, while Server.cloudContent is asked for the
 * same paths without it.
 */
package com.vallavio.cloudprovider.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.SignIn;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.SearchCloudFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.Server;

/** The file calls the jobs make (mkdir, copy, rename, move, search, delete) on a linked Dropbox account. */
@RunWith(RobolectricTestRunner.class)
public class DropboxRulesTest {

    @Test
    public void fileCallsChangeTheDropbox() throws Exception {
        Device device = new Device();
        Server.addCloudAccount("dropbox", "dr@example.com", "dbx-pw", "Dr Drop", false);
        Server.addCloudFile("dropbox", "dr@example.com", "/notes.txt", "n".getBytes());
        DropboxLink link = new DropboxLink(device, SignIn.as(device, "dr@example.com", "secret1"));
        Browser browser = new Browser();
        browser.open(link.start());
        link.finish(browser.submit(Map.of("login", "dr@example.com", "password", "dbx-pw")));
        CloudProvider dropbox = DropboxLink.linked();
        // The root id is the parent for mkdir and the scope of both searches.
        String root = dropbox.getRootFileId();

        // Items are addressed by path.
        assertEquals("Reports", dropbox.mkdir(root, "Reports").getName());
        assertEquals("copy.txt", dropbox.copy("/notes.txt", "/Reports", "copy.txt").getName());
        // The copy leaves the source in place and gives the new file the same bytes.
        assertEquals("n", new String(Server.cloudContent("dropbox", "dr@example.com", "Reports/copy.txt")));
        // The rename keeps the file at the root, so the move below starts from /memo.txt.
        assertEquals("memo.txt", dropbox.rename(dropbox.getFile("/notes.txt"), "memo.txt").getName());
        assertEquals("memo.txt", dropbox.move("/memo.txt", "/Reports/memo.txt").getName());
        // A null from cloudContent means no file at that path: the move left nothing at the root.
        assertNull(Server.cloudContent("dropbox", "dr@example.com", "memo.txt"));
        assertEquals("n", new String(Server.cloudContent("dropbox", "dr@example.com", "Reports/memo.txt")));

        List<String> found = new ArrayList<>();
        // The term is upper case while the names are lower case; only copy.txt matches, since
        // memo.txt does not contain the term.
        for (SearchCloudFile file : dropbox.search(root, root, "COPY")) {
            // Each hit carries its parent folder's name, so a result reads as name in folder.
            found.add(file.getName() + " in " + file.parentFolderName);
        }
        assertEquals(List.of("copy.txt in Reports"), found);

        dropbox.delete("/Reports/copy.txt");
        assertNull(Server.cloudContent("dropbox", "dr@example.com", "Reports/copy.txt"));
        // Deleting the folder also removes memo.txt inside it, which the empty search then shows.
        dropbox.deleteFolder("/Reports");
        assertTrue(dropbox.search(root, root, "memo").isEmpty());
    }
}
