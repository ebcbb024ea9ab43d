package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.tokenautocomplete.ContactsCompletionView;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.Screens;
import com.vallavio.SignIn;
import com.vallavio.cloudprovider.CloudProviderType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.server.Server;

/** The owner's shares in "My Shares", and recipients added to one of them. */
@RunWith(RobolectricTestRunner.class)
public class MySharesTest {

    private final Device device = new Device();

    @Test
    public void addRecipientsToAShareInMyShares() throws Exception {
        Activity main = SignIn.as(device, "owen.owner@example.com", "Owner-1");
        Server.addShare("owen.owner@example.com", "Budget", "rita.reader@example.com", true, "budget.txt", "total 42");
        // back in the app, the server reports a new revision of the share lists and the app fetches them
        Screens.leaveAndReturn(device, main);

        Files.provider(device, main, CloudProviderType.MYSHARES);
        assertEquals(Arrays.asList("Budget"), Files.names(device, main));
        Files.choose(device, Files.menu(device, main, "Budget"), main.getString(R.string.menu_show_recipients));
        Activity add = device.settle();
        // the recipients are fetched on a thread of the app's own
        for (int i = 0; i < 50 && !(add instanceof AddTSRecipientsActivilty); i++) {
            Thread.sleep(100);
            add = device.settle();
        }
        assertTrue(String.valueOf(add), add instanceof AddTSRecipientsActivilty);
        assertEquals("This share is already send to: rita.reader@example.com",
                ((EditText) add.findViewById(R.id.customMessage)).getText().toString());

        // someone who has the share already is refused by the server
        ShadowToast.reset();
        recipient(add, "rita.reader@example.com");
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), waitForToast().contains("exist:rita.reader@example.com"));

        ContactsCompletionView to = add.findViewById(R.id.searchView);
        to.setText("");
        recipient(add, "tom.new@example.com");
        for (int i = 0; i < 50 && !Device.texts(add).contains("The recipients were added."); i++) {
            Thread.sleep(100);
            device.settle();
        }
        assertTrue(Device.texts(add).toString(), Device.texts(add).contains("The recipients were added."));
        assertEquals(Arrays.asList("rita.reader@example.com", "tom.new@example.com"),
                Server.shareRecipients("owen.owner@example.com", "Budget"));
    }

    /** Types the address into the recipients field and taps Share. */
    private void recipient(Activity add, String email) {
        ContactsCompletionView to = add.findViewById(R.id.searchView);
        to.append(email);
        to.setSelection(to.length());
        to.onEditorAction(to, EditorInfo.IME_ACTION_DONE, null);
        shadowOf(add).clickMenuItem(Menu.FIRST);
        device.settle();
    }

    /** The latest toast, once the server's answer (on a thread of the app's own) has come back. */
    private String waitForToast() throws InterruptedException {
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            device.settle();
        }
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }
}
