/*
 * Signs in to an organization whose policy enforces a mobile PIN, then restarts the app with no
 * reachable server. It checks that the policy engine still reports the PIN rule from what was
 * stored. The engine and the policy manager both come from the application graph, and dropping the
 * policies through the manager turns the engine's answers off at once.
 */
package com.vallavio.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.Restart;
import com.vallavio.SignIn;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.app.di.GlobalComponent;
import com.vallavio.config.WSConfig;
import com.vallavio.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class OrganizationPolicyTest {

    @Test
    public void enforcedPinPolicyIsReadBackFromStorageAfterARestartUntilDropped() {
        Device device = new Device();
        String acme = Server.addOrganization("Acme", null);
        // The rule is set before the sign-in that follows.
        Server.setPolicyRule("Acme", "corporate", "enforce-pin-mobile", "true", false);
        SignIn.as(device, "bob@acme.example", "secret", "Acme");

        Restart.app(device);
        // With the base address unreachable, anything the engine reports after this has to come
        // from storage.
        WSConfig.BASE = "https://offline.invalid/"; // no network: nothing comes from the server
        Activity main = device.launch();
        assertTrue(main instanceof MainActivity);
        GlobalComponent graph = ApplicationGraphHolder.getInstance(main).getApplicationGraph();
        OrganizationPolicyEngine engine = graph.organizationPolicyEngine();
        assertTrue(engine.isForcePINEnabled());
        assertEquals("Acme", engine.getForcePINEnabledCompany());
        assertNotNull(engine.getOrgPolicy(acme));
        // The main screen shows the enforced-PIN message with the organization's name filled in.
        assertTrue(Device.texts(main).contains(main.getString(R.string.enforce_pin_mobile_with_no_change_button_message_text, "Acme")));

        graph.organizationPolicyManager().dropPolicies(); // as unlink does
        // After dropPolicies, the engine reports no enforced PIN and no policy for the
        // organization.
        assertFalse(engine.isForcePINEnabled());
        assertNull(engine.getOrgPolicy(acme));
    }
}
