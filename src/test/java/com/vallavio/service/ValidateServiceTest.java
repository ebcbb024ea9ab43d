/*
 * Checks that bringing the app back to the foreground syncs server changes into local state. A new
 * organization membership becomes an enabled identity with its organization link, folder master
 * key and policy rule, and a stored access token appears. A later removal disables that identity
 * and drops its key.
 */
package com.vallavio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.vallavio.Device;
import com.vallavio.Screens;
import com.vallavio.SignIn;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationPolicy;
import com.vallavio.model.Identity;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class ValidateServiceTest {

    @Test
    public void returningToTheAppSyncsIdentitiesKeysPoliciesAndTokensFromTheServer() {
        Device device = new Device();
        Activity main = SignIn.as(device, "sam.sync@example.com", "Sync-pass1");
        assertTrue(main instanceof MainActivity);

        // addOrganization and addMember return the identity ids the app should hold after the
        // sync: the organization's, and the member's corporate one.
        String organization = Server.addOrganization("Sync Corp", null);
        Server.setPolicyRule("Sync Corp", "corporate", "enforce-secure-view-mobile", "true", false);
        String corporate = Server.addMember("Sync Corp", "sam.sync@example.com");
        Server.addAccessToken("sam.sync@example.com", "google_drive", "drive-uid-1", "drive-token-1");
        // Leaving and returning is what triggers the sync; nothing below calls it directly.
        Screens.leaveAndReturn(device, main);

        IdentityService identities = IdentityService.from(main);
        Identity identity = identities.getIdentityByID(corporate);
        assertNotNull(identity);
        assertTrue(identity.isEnable());
        assertEquals(organization, identity.getOrganizationIdentityId());
        assertNotNull(identities.getIdentityByID(organization));
        assertNotNull(NccClientAndroid.getFolderMasterKey(corporate));
        OrganizationPolicy policy = ApplicationGraphHolder.getInstance(main).getApplicationGraph()
                .organizationPolicyManager().getOrganizationPolicy(organization);
        assertEquals("true", policy.getCorporate().getRule("enforce-secure-view-mobile").getValue());
        assertTrue(LocalStorage.getInstance().getTokens().toString().contains("drive-uid-1"));

        // The member is removed on the server: the next sync disables the identity and drops its keys.
        Server.removeMember("Sync Corp", "sam.sync@example.com");
        Screens.leaveAndReturn(device, main);

        // The identity record stays but is disabled, while the folder master key is removed
        // outright.
        assertFalse(identities.getIdentityByID(corporate).isEnable());
        assertNull(NccClientAndroid.getFolderMasterKey(corporate));
    }
}
