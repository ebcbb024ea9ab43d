/*
 * Encrypts a file the way an upload into a private folder does, then decrypts it again, with every
 * step run through the request factory's operations on the device. A new FolderPolicy feeds
 * getKeysFromPolicy, whose bundle supplies the target key, the recovery keys and the parsed policy
 * to getEncrypt. decrypt then reads the policy back out of the encrypted file. A plain file with
 * no policy also goes through decrypt, to show it comes back unchanged.
 */
package com.vallavio.operation.vallavio;

import static com.vallavio.Requests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.vallavio.Device;
import com.vallavio.SignIn;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.NccKey;
import com.vallavio.requestmanager.CloudProviderRequestFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EncryptDecryptTest {

    @Test
    public void fileEncryptedUnderNewPrivateFolderPolicyOpensAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device device = new Device();
        SignIn.as(device, "enc.ann@example.com", "Secret-123");
        File plain = new File(context.getCacheDir(), "report.txt");
        Files.write(plain.toPath(), "quarterly numbers".getBytes(StandardCharsets.UTF_8));

        // As an upload into a private folder: the keys for the folder's policy, then the encryption
        FolderPolicy folderPolicy = FolderPolicy.create(context);
        // Each operation returns a Bundle, read with the same string keys the operation writes.
        Bundle keys = run(device, CloudProviderRequestFactory.getKeysFromPolicy(folderPolicy));
        NccKey targetKey = keys.getParcelable("target key");
        ArrayList<NccKey> recoveryKeys = keys.getParcelableArrayList("active recovery keys");
        // Encryption uses the parsed policy returned here, not the one created above.
        FolderPolicy policy = keys.getParcelable("parsed policy");
        Bundle encrypted = run(device, CloudProviderRequestFactory.getEncrypt(plain.getPath(), policy, targetKey, recoveryKeys));
        File file = new File(encrypted.getString("resultPath"));

        // A file without a policy comment is opened as it is
        Bundle asIs = run(device, CloudProviderRequestFactory.decrypt(plain.getPath(), new CloudFile(plain)));
        // Without a policy, decrypt hands back the input path itself rather than a new file.
        assertEquals(plain.getPath(), asIs.getString("local path to decrypt file"));
        // The plain file is deleted before the real decrypt, so the later result cannot simply be
        // the original file.
        assertTrue(plain.delete());

        // ISO-8859-1 maps each byte to one char, so the binary file can be searched as text and
        // its policy comment taken from the zipcipher tag to the end.
        String tail = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        FolderPolicy written = FolderPolicy.fromComment(tail.substring(tail.indexOf("<zipcipher")), context);
        // The fmk, folderKey and folderEntropy read from the file match those of the policy that
        // was created.
        assertEquals(folderPolicy.fmk, written.fmk);
        assertEquals(folderPolicy.folderKey, written.folderKey);
        assertEquals(folderPolicy.folderEntropy, written.folderEntropy);

        Bundle opened = run(device, CloudProviderRequestFactory.decrypt(file.getPath(), new CloudFile(file)));
        File decrypted = new File(opened.getString("local path to decrypt file"));
        // The decrypted file gets the original name and the original text back.
        assertEquals("report.txt", decrypted.getName());
        assertEquals("quarterly numbers", new String(Files.readAllBytes(decrypted.toPath()), StandardCharsets.UTF_8));
    }
}
