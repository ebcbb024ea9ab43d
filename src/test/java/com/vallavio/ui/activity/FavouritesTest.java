/*
 * Walks the Favorites and Recent items screens from the drawer. A file added through its menu
 * lists under Favorites until it is removed; opening files records them as recent, newest first.
 * "Locate in" returns the main screen to the file's folder, and the root folder's name shows as
 * empty quotes.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Test
    public void favouritesAndRecentItemsListTheFilesAndLocateThem() throws Exception {
        Device device = new Device();
        Files.boxAccount("fay@example.com", "box-pw", "memo.txt", "memo", "Docs/plan.txt", "plan");
        Activity main = Files.linkBox(device, "fay@example.com", "Fav-pass1", "box-pw");

        // awaitMenu opens the menu of memo.txt, and choose taps the entry with the localized
        // add-favorite label.
        Files.choose(device, Files.awaitMenu(device, main, "memo.txt"), main.getString(R.string.menu_add_favorite));
        assertEquals("Item memo.txt is added in the Favorites list", ShadowToast.getTextOfLatestToast());
        // Opening then going back is enough to record memo.txt as a recent item.
        Files.back(device, Files.open(device, main, "memo.txt"), main);
        Files.open(device, main, "Docs");
        // plan.txt is opened after memo.txt, so it comes first in Recent items.
        Files.back(device, Files.open(device, main, "plan.txt"), main);

        Screens.tapDrawer(device, main, main.getString(R.string.title_favorites));
        assertEquals(List.of("memo.txt"), Files.names(device, main));
        Files.choose(device, Files.awaitMenu(device, main, "memo.txt"), main.getString(R.string.menu_remove_favorite));
        assertEquals(List.of(), Files.names(device, main));

        // Recent items, newest first; a file is located in its folder, also one at the top of the Box (its root has no name)
        Screens.tapDrawer(device, main, main.getString(R.string.title_recent));
        assertEquals(List.of("plan.txt", "memo.txt"), Files.names(device, main));
        Files.choose(device, Files.awaitMenu(device, main, "plan.txt"), "Locate in 'Docs'");
        // Locating leaves the Recent list and puts the main screen back in its Online state,
        // showing the Docs folder.
        assertEquals(MainActivity.WorkingScreenState.Online, ((MainActivity) main).activeScreen.screenState);
        assertEquals(List.of("plan.txt"), Files.names(device, main));
        Screens.tapDrawer(device, main, main.getString(R.string.title_recent));
        Files.choose(device, Files.awaitMenu(device, main, "memo.txt"), "Locate in ''");
        // The root lists the folder Docs before the file memo.txt.
        assertEquals(List.of("Docs", "memo.txt"), Files.names(device, main));

        Screens.tapDrawer(device, main, main.getString(R.string.title_recent));
        // Removing plan.txt leaves only memo.txt in Recent items; the file itself stays on the
        // server.
        Files.choose(device, Files.awaitMenu(device, main, "plan.txt"), "Remove from list");
        assertEquals(List.of("memo.txt"), Files.names(device, main));
    }
}
