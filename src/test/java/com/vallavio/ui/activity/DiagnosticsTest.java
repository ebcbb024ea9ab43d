/*
 * Checks two ways a diagnostic archive reaches the Server: an upload started from Settings, and an
 * ACRA crash report offered at the next start. ProcessRestart stands in for ProcessPhoenix so that
 * a "restart" happens inside the same JVM. Each test records Server.receivedFiles().size() first,
 * so the one new upload is found at that index, and unzip reads it into a map keyed by entry name.
 * crashAndStartAgain raises the crash, waits for ACRA's own dialog, then starts the app again.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.Restart;
import com.vallavio.Screens;
import com.vallavio.SignIn;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.acra.NCCCrashReportDialog;

import org.acra.ACRA;
import org.acra.dialog.CrashReportDialog;
import org.acra.file.ReportLocator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DiagnosticsTest.ProcessRestart.class)
public class DiagnosticsTest {

    /** The process restart after the crash dialog: the JVM goes on, the restart intents start as a new process would. */
    @Implements(ProcessPhoenix.class)
    public static class ProcessRestart {
        @Implementation
        protected static void triggerRebirth(Context context, Intent... nextIntents) {
            // Only the first intent is started; the new-task and clear-task flags drop the old
            // activity stack, as a fresh process would.
            context.startActivity(nextIntents[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            // The caller is finished only when it is an Activity; any other Context is left as it
            // is.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }

    @Test
    public void diagnosticsFromSettingsReachTheServerWithoutTheSecrets() throws IOException {
        Restart.process();
        Device device = new Device();
        Activity main = SignIn.as(device, "dan.diag@example.com", "Diag-pass1");
        // The token is read before the upload so the report can later be checked not to contain
        // it.
        String token = LocalStorage.getInstance().getAuthToken();
        // This baseline count puts the new upload at index received in the list below.
        int received = Server.receivedFiles().size();
        Activity settings = Screens.tapDrawer(device, main, main.getString(R.string.nav_settings));

        settings.findViewById(R.id.upload_diagnistic).performClick();
        device.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settleTasks(device);

        assertEquals(main.getString(R.string.diagnostics_uploaded), ShadowToast.getTextOfLatestToast());
        List<String> files = Server.receivedFiles();
        // Exactly one new file is expected; a second upload would break the count.
        assertEquals(received + 1, files.size());
        Map<String, String> report = unzip(files.get(received));
        // List.copyOf keeps the LinkedHashMap order, so this checks both the entry names and their
        // order in the archive.
        assertEquals(List.of("device_info.txt", "stack_trace.txt", "logs.txt", "xml.txt"), List.copyOf(report.keySet()));
        assertTrue(report.get("device_info.txt").contains("PACKAGE_NAME=com.vallavio.pro"));
        assertFalse(report.get("xml.txt").contains(token));
    }

    @Test
    public void aCrashReportIsOfferedAtTheNextStartAndSentOnlyWhenTheUserAgrees() throws IOException {
        Restart.process();
        Device device = new Device();
        SignIn.as(device, "cora.crash@example.com", "Crash-pass1");
        int received = Server.receivedFiles().size();

        Activity dialog = crashAndStartAgain(device, "first crash");
        assertTrue(dialog instanceof NCCCrashReportDialog);
        assertTrue(Device.texts(dialog).contains(dialog.getString(R.string.acra_dialog_text)));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity screen = device.settle();
        assertTrue(screen instanceof MainActivity);
        assertEquals(0, new ReportLocator(screen).getUnapprovedReports().length);
        assertEquals(received, Server.receivedFiles().size());

        // A second crash is needed because the first report was discarded.
        assertTrue(crashAndStartAgain(device, "second crash") instanceof NCCCrashReportDialog);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen = device.settle();
        assertTrue(screen instanceof MainActivity);
        assertEquals(received + 1, Server.receivedFiles().size());
        // The one new file carries "second crash", so the upload holds the report just approved.
        assertTrue(unzip(Server.receivedFiles().get(received)).get("stack_trace.txt").contains("second crash"));
    }

    /** The app crashes (ACRA keeps the report for the dialog), its process ends, and the user starts it again. */
    private static Activity crashAndStartAgain(Device device, String crash) {
        ACRA.getErrorReporter().handleException(new IllegalStateException(crash));
        // ACRA shows its toast and, two seconds later, its own dialog; the process ends behind it.
        long end = System.currentTimeMillis() + 10000;
        // settle() is called on every pass because the toast and the delayed dialog only appear as
        // the device loop runs.
        while (!(device.settle() instanceof CrashReportDialog) && System.currentTimeMillis() < end) {
            // the device loop waits in real time
        }
        Restart.app(device);
        return device.launch();
    }

    private static Map<String, String> unzip(String path) throws IOException {
        // A LinkedHashMap keeps entries in archive order; an entry name that repeats keeps only
        // its last content.
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // transferTo stops at the end of the current entry, so each buffer holds one
                // entry's bytes.
                zip.transferTo(out);
                entries.put(entry.getName(), out.toString("UTF-8"));
            }
        }
        return entries;
    }
}
