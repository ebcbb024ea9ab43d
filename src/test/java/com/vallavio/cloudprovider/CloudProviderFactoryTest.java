/*
 * Signs a new user in, chooses the "Shared with me" provider in the side navigation, and then
 * restarts the app's process. It then checks that the linked providers, their order and their
 * email, and the active choice are rebuilt from what was stored. The active provider must be a new
 * object with the same account id.
 */
package com.vallavio.cloudprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.Restart;
import com.vallavio.SignIn;
import com.vallavio.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudProviderFactoryTest {

    @Test
    public void linkedProvidersAndTheOneChosenActiveSurviveARestart() {
        Device device = new Device();
        Activity main = SignIn.as(device, "cara@example.com", "secret");
        // A freshly signed-in account starts with My Shares as its active provider.
        assertEquals(CloudProviderType.MYSHARES, CloudProviderFactory.getActiveCloudProvider().getCloudProviderType());

        // The user picks "Shared with me" in the side navigation.
        ListView list = (ListView) main.findViewById(R.id.navigation_list);
        // Only the row whose adapter item is the Shared with me provider is clicked; the row index
        // doubles as its item id.
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            Object item = list.getAdapter().getItem(row);
            if (item instanceof CloudProvider && ((CloudProvider) item).getCloudProviderType() == CloudProviderType.SHAREDWITHME) {
                list.performItemClick(null, row, row);
            }
        }
        // Lets the click's work finish before the active provider is read.
        device.settle();
        CloudProvider chosen = CloudProviderFactory.getActiveCloudProvider();
        assertEquals(CloudProviderType.SHAREDWITHME, chosen.getCloudProviderType());

        // The screens close and the singletons are dropped, so everything below comes only from
        // preferences, files and the database.
        Restart.app(device);
        assertTrue(device.launch() instanceof MainActivity);
        List<CloudProviderType> linked = new ArrayList<>();
        for (CloudProvider provider : CloudProviderFactory.getMyCloudProviders()) {
            linked.add(provider.getCloudProviderType());
            assertEquals("cara@example.com", provider.getEmail());
        }
        assertEquals(List.of(CloudProviderType.MYSHARES, CloudProviderType.SHAREDWITHME), linked);
        CloudProvider active = CloudProviderFactory.getActiveCloudProvider();
        // A different object with an equal account id shows the provider was recreated from
        // storage, not kept in memory.
        assertNotSame(chosen, active);
        assertEquals(CloudProviderType.SHAREDWITHME, active.getCloudProviderType());
        assertEquals(chosen.getAccountId(), active.getAccountId());
        assertTrue(active.isLinked());
    }
}
