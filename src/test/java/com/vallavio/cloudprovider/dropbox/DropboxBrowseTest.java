/*
 * Checks that browsing a linked Dropbox account goes into a folder and back. The Server is seeded
 * with a root file, plus a file and a subfolder under a folder. The user then signs in and links
 * Dropbox through DropboxLink and a Browser. The test taps the folder row, waits with
 * rowsAfterReload until the list changes, then presses back and waits again for the root rows.
 * Both helpers read the same StickyListHeadersListView and sort its names, so the comparisons
 * never depend on the list's chosen sort order.
 */
package com.vallavio.cloudprovider.dropbox;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.SignIn;
import com.vallavio.cloudprovider.CloudFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class DropboxBrowseTest {

    @Test
    public void browseIntoAFolderAndBack() throws Exception {
        Device device = new Device();
        // The Dropbox password given here is the one submitted on the browser page below; it
        // differs from the app sign-in password.
        Server.addCloudAccount("dropbox", "bea@example.com", "dbx-pw", "Bea Drop", false);
        Server.addCloudFile("dropbox", "bea@example.com", "/readme.txt", "read me".getBytes());
        Server.addCloudFile("dropbox", "bea@example.com", "/Docs/notes.txt", "notes".getBytes());
        // Gives Docs a subfolder besides its file, so the inner listing checked below has two
        // rows.
        Server.addCloudFolder("dropbox", "bea@example.com", "/Docs/Plans");
        Activity main = SignIn.as(device, "bea@example.com", "secret1");
        DropboxLink link = new DropboxLink(device, main);
        Browser browser = new Browser();
        // start taps Add cloud account and the Dropbox tile and returns the page the browser
        // opens. submit posts the credentials and yields the redirect that finish hands to the
        // SDK's auth screen.
        browser.open(link.start());
        link.finish(browser.submit(Map.of("login", "bea@example.com", "password", "dbx-pw")));

        // The root rows are sorted, so Docs comes before readme.txt: natural String order puts
        // upper case before lower case.
        List<String> root = rows(main);
        assertEquals(Arrays.asList("Docs", "readme.txt"), root);
        // The drawer, open on the first start, is swiped shut.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        StickyListHeadersListView list = main.findViewById(android.R.id.list);
        ListView shown = list.getWrappedList();
        // Adapter index of the Docs row; the loop keeps the last match, and the value stays -1 if
        // there is none.
        int docs = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            docs = "Docs".equals(((CloudFile) list.getAdapter().getItem(i)).getName()) ? i : docs;
        }
        // getChildAt counts only the views on screen, so the adapter position is made relative to
        // the first visible one; with the list at its top, position and child index are equal.
        shown.performItemClick(shown.getChildAt(docs - shown.getFirstVisiblePosition()), docs, shown.getItemIdAtPosition(docs));
        // Passing the root rows as the old value makes the helper wait until the list shows
        // something else, since the folder loads in the background.
        List<String> inside = rowsAfterReload(device, main, root);
        assertEquals(Arrays.asList("Plans", "notes.txt"), inside);
        // Back goes up one folder; the inner rows are now the old value, so the wait ends when the
        // root listing returns.
        main.onBackPressed();
        assertEquals(root, rowsAfterReload(device, main, inside));
    }

    /** The rows once the list has reloaded from the app's database (a loader, in the background). */
    private static List<String> rowsAfterReload(Device device, Activity main, List<String> before) {
        // Starting from before makes the loop settle at least once. It stops on the first read
        // that differs or after 20 tries, returning the last read even if unchanged, so the
        // caller's assertion shows the stale rows.
        List<String> rows = before;
        for (int i = 0; i < 20 && rows.equals(before); i++) {
            device.settle();
            try {
                // The adapter's cursor can be swapped while rows iterates; the exception is
                // swallowed and rows keeps its previous value for the next try.
                rows = rows(main);
            } catch (IllegalStateException cursorReplacedMeanwhile) {
                // read again after the next settle
            }
        }
        return rows;
    }

    /** The names in the file list (sorted, as the list's own order depends on the sort chosen). */
    private static List<String> rows(Activity main) {
        StickyListHeadersListView list = main.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((CloudFile) list.getAdapter().getItem(i)).getName());
        }
        // A null comparator sorts by natural String order, making the result comparable with the
        // expected lists.
        names.sort(null);
        return names;
    }
}
