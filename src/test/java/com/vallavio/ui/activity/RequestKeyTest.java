package com.vallavio.ui.activity;

import static com.vallavio.Requests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.dao.CloudFileService;
import com.vallavio.SignIn;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.NccKey;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.export.InternalViewerActivity;
import com.vallavio.util.AccountUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import standin.server.Server;

/** A key owned by another account is requested from its owner, who refuses, then grants it. */
@RunWith(RobolectricTestRunner.class)
public class RequestKeyTest {

    @Test
    public void keyOfAnotherAccountIsRequestedFromItsOwner() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device device = new Device();
        String org = Server.addOrganization("Key Org", null);
        // Bob encrypts a file to a securely shared folder of his corporate identity; its key goes to the server
        SignIn.as(device, "rk.bob@example.com", "Secret-456", "Key Org");
        FolderPolicy policy = FolderPolicy.create(context, IdentityService.from(context).getIdentityByCorporateID(org));
        policy.makeSharedSecurely();
        Bundle keys = run(device, CloudProviderRequestFactory.getKeysFromPolicy(policy));
        NccKey folderKey = keys.getParcelable("target key");
        run(device, CloudProviderRequestFactory.sendShareFolderKey(folderKey, policy.folderID, "dropbox:/plans",
                "plans", policy.identity.getIdentityId()));
        File plain = new File(context.getCacheDir(), "plan.txt");
        java.nio.file.Files.write(plain.toPath(), "the plan".getBytes(StandardCharsets.UTF_8));
        Bundle encrypted = run(device, CloudProviderRequestFactory.getEncrypt(plain.getPath(), policy, folderKey,
                keys.getParcelableArrayList("active recovery keys")));
        AccountUtil.unlink(context, true);

        // Cid finds it in his Box account, opens it and is offered to ask for the key
        Files.boxAccount("rk.cid@example.com", "box-pw");
        Server.addCloudFile("box", "rk.cid@example.com", "plan.txt.zip",
                java.nio.file.Files.readAllBytes(new File(encrypted.getString("resultPath")).toPath()));
        Activity main = Files.linkBox(device, "rk.cid@example.com", "Secret-789", "box-pw");
        Files.open(device, main, "plan.txt.zip");
        assertTrue(Device.texts(main).contains("You have no key for this file. Request it from Key Org?"));
        // the server gives no rights for the key, so the file is kept as private
        CloudProvider box = CloudProviderFactory.getActiveCloudProvider();
        assertEquals(Properties.SecurityLevel.PRIVATE, CloudFileService.from(context)
                .findFileByParentFileId(box.getRootFileId(), "plan.txt.zip", box).getProperties().getSecurityLevel());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("rk.cid@example.com"), Server.keyRequests(policy.folderKey));

        // Bob turns it down on the web portal: nothing reaches the device, the file still asks for its key
        Server.refuseKey(policy.folderKey, "rk.cid@example.com");
        Files.open(device, main, "plan.txt.zip");
        assertTrue(Device.texts(main).contains("You have no key for this file. Request it from Key Org?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.settle();
        assertTrue(Server.keyRequests(policy.folderKey).isEmpty());

        // Bob grants it after all: the next open decrypts the file into the viewer
        Server.grantKey(policy.folderKey, "rk.cid@example.com");
        Activity viewer = Files.open(device, main, "plan.txt.zip");
        assertTrue(String.valueOf(viewer), viewer instanceof InternalViewerActivity);
        Uri shown = viewer.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("the plan", new String(java.nio.file.Files.readAllBytes(new File(shown.getPath()).toPath()), StandardCharsets.UTF_8));
    }
}
