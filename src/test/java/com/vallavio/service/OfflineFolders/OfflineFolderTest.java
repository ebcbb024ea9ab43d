/*
 * Drives the app through three portal changes to a Box account's offline folders: Plans made
 * offline, Plans made online again, and Media made offline with almost no free space. Each change
 * is followed by a pull-to-refresh and a settle. Then the test checks the stored folder record,
 * the local copy, the toasts and which push tokens the server reports for a folder version bump.
 */
package com.vallavio.service.OfflineFolders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.Screens;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.dao.CloudFileService;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.server.Server;

/** Folders the web portal offers offline are downloaded, subscribed to and given up again. */
@RunWith(RobolectricTestRunner.class)
public class OfflineFolderTest {

    @Test
    public void foldersThePortalKeepsOfflineAreDownloadedInChunksAndDroppedAgain() throws Exception {
        Device device = new Device();
        // the device's storage: 400 MB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
        // About 8.4 MB of 'x' with a different last byte, so assertArrayEquals below fails if the
        // assembled copy is short, padded or has its end misplaced.
        byte[] big = new byte[8400000];
        Arrays.fill(big, (byte) 'x');
        big[big.length - 1] = 'z';
        Files.boxAccount("olga@example.com", "box-pw", "Plans/a.txt", "alpha");
        // The id is kept to find the stored record of big.bin, and from it the path of its offline
        // copy.
        String bigId = Server.addCloudFile("box", "olga@example.com", "Plans/big.bin", big);
        Server.addCloudFile("box", "olga@example.com", "Media/clip.bin", new byte[2000]);
        Server.linkOnPortal("olga@example.com", "box", "olga@example.com");
        Activity main = Files.linkBox(device, "olga@example.com", "Secret-1", "box-pw");
        // back in the app later (its push token is with the server by then), the portal has made Plans offline
        Screens.leaveAndReturn(device, main);
        // The returned topic is what the app must store as the folder's subscribeID.
        String topic = Server.setOfflineFolder("olga@example.com", "box", "olga@example.com", "Plans", true);
        ((SwipeRefreshLayout.OnRefreshListener) main).onRefresh();
        Files.names(device, main);
        device.settle();
        CloudFileService files = CloudFileService.from(main);
        // addCloudFolder is used here to get the server id of Plans, which looks up the app's
        // stored record of that folder.
        CloudFile plans = files.findFileByFileId(Server.addCloudFolder("box", "olga@example.com", "Plans"));
        assertTrue(plans.isFolderOffline);
        assertEquals(topic, plans.subscribeID);
        assertTrue(ShadowToast.showedToast("Folder Plans is now offline"));
        // The path is kept so that the check after going online can show the copy was deleted.
        java.io.File copy = FileUtil.getOfflineFolderFile(files.findFileByFileId(bigId));
        assertArrayEquals(big, java.nio.file.Files.readAllBytes(copy.toPath()));
        String pushToken = LocalStorage.getInstance().getString("tokenValue");
        // bumpFolderVersion returns the push tokens the server would notify; a list of exactly
        // this device's token shows the subscription reached the server.
        assertEquals(List.of(pushToken), Server.bumpFolderVersion("olga@example.com", "box", "olga@example.com", "Plans"));

        // The portal no longer keeps the folder offline: the next listing drops the copies and the subscription.
        Server.setOfflineFolder("olga@example.com", "box", "olga@example.com", "Plans", false);
        ((SwipeRefreshLayout.OnRefreshListener) main).onRefresh();
        Files.names(device, main);
        device.settle();
        assertTrue(ShadowToast.showedToast("Folder Plans is now online"));
        assertFalse(copy.exists());
        assertFalse(files.findFileByFileId(plans.getFileId()).isFolderOffline);
        // An empty list shows the topic was given up on the server as well as in the app's record.
        assertEquals(List.of(), Server.bumpFolderVersion("olga@example.com", "box", "olga@example.com", "Plans"));

        // A file over a tenth of the free space is not downloaded.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 1, 1);
        // With one free block registered, clip.bin's 2000 bytes are over a tenth of the free
        // space, so the download is refused and the folder is reported as not offline.
        Server.setOfflineFolder("olga@example.com", "box", "olga@example.com", "Media", true);
        ((SwipeRefreshLayout.OnRefreshListener) main).onRefresh();
        Files.names(device, main);
        device.settle();
        assertTrue(ShadowToast.showedToast("There is not enough space to download the file clip.bin"));
        assertTrue(ShadowToast.showedToast("Folder Media is not offline"));
    }
}
