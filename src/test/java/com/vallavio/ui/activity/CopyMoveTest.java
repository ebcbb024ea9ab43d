package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.box.BoxCloudProvider;
import com.vallavio.ui.targetselector.ChooseCopyDestinationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.server.Server;

/** Job 31: copy a file into a folder through the destination chooser. */
@RunWith(RobolectricTestRunner.class)
public class CopyMoveTest {

    private final Device device = new Device();

    @Test
    public void copyAFileIntoAFolder() throws Exception {
        Files.boxAccount("cp@example.com", "box-pw", "a.txt", "alpha", "Docs/x.txt", "x");
        Activity main = Files.linkBox(device, "cp@example.com", "secret1", "box-pw");

        Activity chooser = Files.choose(device, Files.shownMenu(device, main, "a.txt"), "Copy");
        assertTrue(String.valueOf(chooser), chooser instanceof ChooseCopyDestinationActivity);
        chooseDocs(main, chooser);
        assertEquals("alpha", new String(waitFor("Docs/a.txt")));
        assertEquals("Completed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("alpha", new String(Server.cloudContent("box", "cp@example.com", "a.txt")));
    }

    /** In the chooser: Box, then its folder Docs, then Select. */
    private void chooseDocs(Activity main, Activity chooser) throws InterruptedException {
        ListView providers = chooser.findViewById(R.id.cloud_providers);
        for (int i = 0; i < providers.getAdapter().getCount(); i++) {
            if (providers.getAdapter().getItem(i) instanceof BoxCloudProvider) {
                providers.performItemClick(providers.getChildAt(i), i, i);
            }
        }
        device.settle();
        StickyListHeadersListView folders = chooser.findViewById(R.id.folder_list);
        for (int i = 0; i < 50 && (folders.getAdapter() == null || folders.getAdapter().getCount() == 0); i++) {
            Thread.sleep(100);
            device.settle();
        }
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if ("Docs".equals(((CloudFile) folders.getAdapter().getItem(i)).getName())) {
                int row = i + folders.getWrappedList().getHeaderViewsCount();
                folders.getWrappedList().performItemClick(null, row, row);
            }
        }
        Files.namesWhen(device, main, names -> true);
        device.settle();
        chooser.findViewById(R.id.select_folder_select).performClick();
        device.settle();
    }

    private byte[] waitFor(String path) throws InterruptedException {
        byte[] content = null;
        for (int i = 0; i < 100 && content == null; i++) {
            Thread.sleep(100);
            device.settle();
            content = Server.cloudContent("box", "cp@example.com", path);
        }
        return content;
    }
}
