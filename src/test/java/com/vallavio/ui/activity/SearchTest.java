package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Search this device's list, then the cloud, and locate a result in its folder. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private final Device device = new Device();

    @Test
    public void searchLocallyThenInTheCloudAndLocateAResult() throws Exception {
        Files.boxAccount("se@example.com", "box-pw", "report.txt", "r", "notes.txt", "n", "Docs/report-2.txt", "x");
        Activity main = Files.linkBox(device, "se@example.com", "secret1", "box-pw");
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        device.settle();
        SearchView search = (SearchView) item.getActionView();

        // This device: the shown folder is filtered as the user types.
        search.setQuery("rep", false);
        device.settle();
        assertEquals(List.of("report.txt"), Files.namesWhen(device, main, names -> !names.contains("notes.txt")));

        // Cloud: the search runs once typing has paused for 1.1 s, and needs three characters.
        main.findViewById(R.id.cloud_btn).performClick();
        search.setQuery("re", false);
        pause();
        assertEquals("The key-word must be at least 3 characters in length", ShadowToast.getTextOfLatestToast());
        search.setQuery("report", false);
        pause();
        Set<String> found = new HashSet<>(Files.namesWhen(device, main, names -> names.contains("report-2.txt")));
        assertEquals(Set.of("report.txt", "report-2.txt"), found);

        Files.choose(device, Files.shownMenu(device, main, "report-2.txt"), "Locate in 'Docs'");
        List<String> names = Files.namesWhen(device, main, shown -> !shown.contains("report.txt"));
        assertEquals(List.of("report-2.txt"), names);
        assertTrue(Device.texts(main).contains("Docs"));
    }

    /** The user stops typing: time passes on the device, then the app runs what it started. */
    private void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        device.settle();
    }
}
