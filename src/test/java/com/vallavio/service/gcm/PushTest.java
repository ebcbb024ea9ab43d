package com.vallavio.service.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.Screens;
import com.vallavio.dao.CloudFileService;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.server.Server;

/** The device registers for push; a message about an offline folder's new version syncs it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aPushAboutANewFolderVersionSyncsTheOfflineCopy() throws Exception {
        Device device = new Device();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
        Files.boxAccount("pia@example.com", "box-pw", "Plans/a.txt", "first");
        Server.linkOnPortal("pia@example.com", "box", "pia@example.com");
        Activity main = Files.linkBox(device, "pia@example.com", "Secret-1", "box-pw");
        Screens.leaveAndReturn(device, main);
        // The server has lost the device's push token: the folder's first subscribe is refused
        // (push_token_not_found), so the app sends the token again and subscribes the folder anew.
        Server.forgetPushTokens("pia@example.com");
        String topic = Server.setOfflineFolder("pia@example.com", "box", "pia@example.com", "Plans", true);
        ((SwipeRefreshLayout.OnRefreshListener) main).onRefresh();
        Files.names(device, main);
        device.settle();
        String fileId = Server.addCloudFile("box", "pia@example.com", "Plans/a.txt", "second".getBytes(StandardCharsets.UTF_8));
        File copy = FileUtil.getOfflineFolderFile(CloudFileService.from(main).findFileByFileId(fileId));
        assertEquals("first", read(copy));

        // The portal's new version goes to the push token the app registered.
        List<String> tokens = Server.bumpFolderVersion("pia@example.com", "box", "pia@example.com", "Plans");
        assertEquals(List.of(LocalStorage.getInstance().getString("tokenValue")), tokens);

        // A message for a topic the device has no folder for is reported.
        push(main, "topic-unknown");
        for (int i = 0; i < 50 && !ShadowToast.showedToast("Could not find a Folder matching the topic_id = topic-unknown"); i++) {
            Thread.sleep(100);
            device.settle();
        }
        assertTrue(ShadowToast.showedToast("Could not find a Folder matching the topic_id = topic-unknown"));

        push(main, topic);
        for (int i = 0; i < 100 && !"second".equals(read(copy)); i++) {
            Thread.sleep(100);
            device.settle();
        }
        assertEquals("second", read(copy));
    }

    /** The push service's part: the message broadcast the device hands to the app. */
    private static void push(Activity main, String topic) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.setPackage(main.getPackageName());
        message.putExtra("from", "/topics/" + topic);
        message.putExtra("topic_id", topic);
        main.sendBroadcast(message);
    }

    private static String read(File file) throws java.io.IOException {
        return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }
}
