/*
 * Encrypts a file into a securely shared folder of one account, then tries to open it as a second
 * account, first without the folder key and then with it. The first account sends its folder key
 * to the server through sendShareFolderKey and is unlinked before the second account signs in.
 * decrypt's bundle either names the key to request or gives the path of the decrypted file, and
 * Server.grantKey is what turns the first answer into the second.
 */
package com.vallavio.operation.vallavio;

import static com.vallavio.Requests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import com.vallavio.Device;
import com.vallavio.SignIn;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.NccKey;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.AccountUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ForeignFileKeyTest {

    @Test
    public void fileOfAnotherAccountOpensOnlyWithItsFolderKeyFromTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device device = new Device();
        SignIn.as(device, "enc.bob@example.com", "Secret-456");
        // Bob's securely shared folder: its folder key goes to the server as MakeFolderSecureShareOperation sends it
        FolderPolicy policy = FolderPolicy.create(context);
        // The policy is marked shared securely before its keys are fetched, and the target key it
        // yields is the one sent to the server below.
        policy.makeSharedSecurely();
        Bundle keys = run(device, CloudProviderRequestFactory.getKeysFromPolicy(policy));
        NccKey folderKey = keys.getParcelable("target key");
        ArrayList<NccKey> recoveryKeys = keys.getParcelableArrayList("active recovery keys");
        // The folder key is sent along with the policy's folder id, a provider path, the folder
        // name and the policy identity's id.
        run(device, CloudProviderRequestFactory.sendShareFolderKey(folderKey, policy.folderID, "dropbox:/plans",
                "plans", policy.identity.getIdentityId()));
        File plain = new File(context.getCacheDir(), "plan.txt");
        Files.write(plain.toPath(), "the plan".getBytes(StandardCharsets.UTF_8));
        Bundle encrypted = run(device, CloudProviderRequestFactory.getEncrypt(plain.getPath(), policy, folderKey, recoveryKeys));
        File file = new File(encrypted.getString("resultPath"));
        // After this unlink, the second sign-in starts on its own account.
        AccountUtil.unlink(context, true);

        // Cid's own keys don't open it: the answer asks for the folder key (the request-key dialog)
        SignIn.as(device, "enc.cid@example.com", "Secret-789");
        Bundle refused = run(device, CloudProviderRequestFactory.decrypt(file.getPath(), new CloudFile(file)));
        // No path comes back. Instead the bundle names the policy's folderKey under the request
        // key id entry, whose key string ends in a space.
        assertNull(refused.getString("local path to decrypt file"));
        assertEquals(policy.folderKey, refused.getString("request key id "));

        // Once the server grants the key to the second account, the same decrypt call returns the
        // decrypted file.
        Server.grantKey(policy.folderKey, "enc.cid@example.com");
        Bundle opened = run(device, CloudProviderRequestFactory.decrypt(file.getPath(), new CloudFile(file)));
        File decrypted = new File(opened.getString("local path to decrypt file"));
        assertEquals("the plan", new String(Files.readAllBytes(decrypted.toPath()), StandardCharsets.UTF_8));
    }
}
