/*
 * Makes a file private, then changes the organization's enforce-privacy rule on the Server and has
 * the app sync it by leaving the screen and returning. With no override allowed, "Remove privacy"
 * is refused and the server keeps the cipher copy; once override is allowed, the same action
 * brings the plain file back. box() reads a path from the user's Box store and returns null when
 * the path is absent.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import standin.server.Server;

/** Privacy under an organization that enforces it: the rule reaches the app when it syncs its policies. */
@RunWith(RobolectricTestRunner.class)
public class EnforcedPrivacyTest {
    private static final String USER = "ep@example.com";
    private final Device device = new Device();

    @Test
    public void anEnforcedPrivacyRuleKeepsPrivateFilesPrivateUnlessItMayBeOverridden() throws Exception {
        // The organization is created first so that linkBox can join the user to it.
        Server.addOrganization("Enforcers", null);
        Files.boxAccount(USER, "box-pw", "memo.txt", "memo words");
        Activity main = Files.linkBox(device, USER, "Secret-1", "box-pw", "Enforcers");
        Files.protection(device, main, "memo.txt", "Make private");
        // The test waits until the cipher .zip is listed, so the later menu actions find it.
        Files.namesWhen(device, main, names -> names.contains("memo.txt.zip"));

        // the organization now enforces privacy, with no override: once synced, privacy can't be removed
        Server.setPolicyRule("Enforcers", "corporate", "enforce-privacy", "true", false);
        Screens.leaveAndReturn(device, main);
        Files.protection(device, main, "memo.txt.zip", "Remove privacy");
        assertEquals("Changing the protection is not allowed by your organization.", ShadowToast.getTextOfLatestToast());
        // The refusal leaves the server as it was: the .zip stays and no plain copy appears.
        assertNotNull(box("memo.txt.zip"));
        assertNull(box("memo.txt"));

        // a rule the user may override leaves it to the user
        Server.setPolicyRule("Enforcers", "corporate", "enforce-privacy", "true", true);
        Screens.leaveAndReturn(device, main);
        Files.protection(device, main, "memo.txt.zip", "Remove privacy");
        // The toast text, double spaces included, is matched exactly.
        assertEquals("Remove privacy operation  finished successfully ", ShadowToast.getTextOfLatestToast());
        assertEquals("memo words", box("memo.txt"));
    }

    private static String box(String path) {
        byte[] content = Server.cloudContent("box", USER, path);
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }
}
