package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;

import com.tokenautocomplete.ContactsCompletionView;
import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudProviderType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.server.Server;

/** A trusted share of a Box file from its row menu (its account linked on the portal first), which then shows in My Shares. */
@RunWith(RobolectricTestRunner.class)
public class TrustedShareTest {

    private final Device device = new Device();

    @Test
    public void shareAFileSecurelyOnceItsAccountIsLinkedOnThePortal() throws Exception {
        Files.boxAccount("sam.sharer@example.com", "box-pw", "plan.txt", "the plan");
        Activity main = Files.linkBox(device, "sam.sharer@example.com", "Share-1", "box-pw");

        // the Box account is not linked on the web portal yet: the app asks to link it first; declining ends there
        String share = main.getString(R.string.menu_share_securely);
        String linkFirst = main.getString(R.string.link_account_share_fmt, "Box");
        assertEquals(main, Files.choose(device, Files.shownMenu(device, main, "plan.txt"), share));
        assertTrue(Device.texts(main).toString(), Device.texts(main).contains(linkFirst));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(main, device.settle());
        // accepting opens the portal's page; once the account is linked there, the share goes on
        Files.choose(device, Files.shownMenu(device, main, "plan.txt"), share);
        assertTrue(Device.texts(main).toString(), Device.texts(main).contains(linkFirst));
        Activity options = Browser.back(device, Files.portal(device, main, "link", Map.of("login", "sam.sharer@example.com", "password", "box-pw")));
        assertTrue(String.valueOf(options), options instanceof TrustedSharingActivity);
        options = device.rotate(options); // the new screen shares through the file pages the system restored

        // sharing with nobody is refused on the spot
        shadowOf(options).clickMenuItem(Menu.FIRST);
        device.settle();
        assertEquals(options.getString(R.string.ui_ts_no_recipients), ShadowToast.getTextOfLatestToast());

        ContactsCompletionView to = options.findViewById(R.id.searchView);
        to.setText("rita.recipient@example.com");
        to.setSelection(to.length());
        to.onEditorAction(to, EditorInfo.IME_ACTION_DONE, null);
        shadowOf(options).clickMenuItem(Menu.FIRST);
        // the system resumes the main screen once the options screen is done; the dialog shows then
        assertEquals(main, Browser.back(device, options));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Device.texts(main).toString(), Device.texts(main).contains("The file was shared securely."));
        assertEquals(Arrays.asList("rita.recipient@example.com"), Server.shareRecipients("sam.sharer@example.com", "plan.txt"));

        List<String> myShares = Files.names(device, Files.provider(device, main, CloudProviderType.MYSHARES));
        assertEquals(Arrays.asList("plan.txt"), myShares);
    }
}
