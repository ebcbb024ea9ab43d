/*
 * Checks how a file opens under the secure view setting chosen on the settings screen. With Ask,
 * opening a text file first asks; accepting starts WebKitActivity. That activity loads a URL with
 * the auth token as an extra header, and the test fetches the URL itself with that token to prove
 * it serves the file. With Always nothing is asked. If the main activity is paused while an open
 * is pending, a dialog explains that the view can't open in the background. An open made while in
 * front starts the PDF viewer with the token in an intent extra.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.Screens;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.export.PDFViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.server.Server;

/** A file opens in the web portal's online view, as the secure view setting says. */
@RunWith(RobolectricTestRunner.class)
public class SecureViewTest {

    /** A one-page PDF. */
    static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >> endobj\n"
            + "trailer << /Root 1 0 R >>\n%%EOF\n";

    /**
     * Every helper call below works on this device's activity stack, and settle() returns what is
     * then in front.
     */
    private final Device device = new Device();

    @Test
    public void filesOpenInThePortalsOnlineViewAsTheSettingSays() throws Exception {
        Files.boxAccount("vera@example.com", "box-pw", "brief.pdf", PDF, "notes.txt", "plain notes");
        Server.linkOnPortal("vera@example.com", "box", "vera@example.com");
        Activity main = Files.linkBox(device, "vera@example.com", "Secret-1", "box-pw");
        // Read only after linkBox, because the token belongs to the session that call signs in.
        String token = LocalStorage.getInstance().getAuthToken();

        // Ask: the user chooses secure view; a text file opens in the web view with the auth token.
        setting(main, R.id.radioAsk);
        Files.open(device, main, "notes.txt");
        // The question is looked up by its string resource, so the check follows the app's own
        // wording.
        assertTrue(Device.texts(main).contains(main.getString(R.string.open_secure_view_ask)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity web = device.settle();
        assertTrue(web instanceof WebKitActivity);
        // The test takes the content frame's first child as the web view, so WebKitActivity must
        // place its WebView there.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(view).getLastLoadedUrl();
        // The map must hold only the token header: any extra header sent with the load fails this.
        assertEquals(Map.of("NCC-AUTH-TOKEN", token), shadowOf(view).getLastAdditionalHttpHeaders());
        // Robolectric's WebView fetches nothing, so get() does the web view's part; receiving the
        // notes proves URL and token together reach the file.
        assertEquals("plain notes", get(url, token));
        web.finish();
        // Returns to the main screen so the settings helper below starts from there.
        Browser.back(device, web);

        // Always: no question. While the user is away from the app the view is not opened.
        setting(main, R.id.radioAlways);
        // The row is clicked directly instead of through Files.open, so the device is not settled
        // before the pause and the open is still pending when main is paused.
        StickyListHeadersListView list = main.findViewById(android.R.id.list);
        int position = Files.names(device, main).indexOf("brief.pdf");
        list.getWrappedList().performItemClick(null, position, position);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing main through the instrumentation plays the user leaving the app; the next settle
        // must leave main in front, so no viewer was started.
        instrumentation.runOnMainSync(() -> instrumentation.callActivityOnPause(main));
        assertTrue(device.settle() == main);
        // Only after the resume is the refusal shown, as a dialog on main.
        instrumentation.runOnMainSync(() -> instrumentation.callActivityOnResume(main));
        device.settle();
        assertTrue(Device.texts(main).contains("We can not open files in Secure view while the app is in the background. Please try again."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Opened again with main in front, the PDF goes straight to the viewer with no question,
        // as Always asks.
        Files.open(device, main, "brief.pdf");
        // Screens.settleTasks is used here to settle until the viewer is the activity in front.
        Activity viewer = Screens.settleTasks(device);
        assertTrue(viewer instanceof PDFViewActivity);
        // The token reaches the PDF viewer as a serialized map extra named addtoken rather than as
        // a header on a page load.
        assertEquals(new HashMap<>(Map.of("NCC-AUTH-TOKEN", token)), viewer.getIntent().getSerializableExtra("addtoken"));
        // Content shown and progress bar gone means the viewer loaded the one-page PDF.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.layoutContent).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.layoutProgressbar).getVisibility());
    }

    /** Picks the secure view setting on the settings screen and comes back. */
    private void setting(Activity main, int radio) throws InterruptedException {
        // The drawer entry is found by its label, taken from the same string resource the app
        // shows.
        Activity settings = Screens.tapDrawer(device, main, main.getString(R.string.nav_settings));
        settings.findViewById(radio).performClick();
        // Finishing settings and going back leaves main in front, where the next open runs.
        settings.finish();
        Browser.back(device, settings);
    }

    /** The web view's part: loads the page with the app's headers. */
    private static String get(String url, String token) throws Exception {
        // A plain HTTP request stands in for the web view's load.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Sends the same header name and token the app gave the web view.
        connection.setRequestProperty("NCC-AUTH-TOKEN", token);
        // The stream is closed by try-with-resources, and the body is decoded as UTF-8 for
        // comparison with the file's text.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
