/*
 * Opens PDFs from a linked Box account in the viewer and drives its features one after another on
 * the same screens. A damaged file must close the viewer; a valid two-page file is searched,
 * opened with another app, exported, printed and sent to the copy destinations; a
 * password-protected file must stay hidden until the right password is given. A PrintManager
 * shadow installed through @Config takes the print call, lays out and writes the job into a temp
 * file and keeps its name, so the printed bytes can be compared with the source. The PDFs
 * themselves are built in code by pdf().
 */
package com.vallavio.ui.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.Screens;
import com.vallavio.ui.targetselector.ChooseCopyDestinationActivity;
import com.vallavio.ui.widget.PDFReaderController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfViewerTest.DevicePrintSpooler.class)
public class PdfViewerTest {

    /** The device's print spooler: it lays the job out and has the app write it, as printing to a PDF file does. */
    @Implements(PrintManager.class)
    public static class DevicePrintSpooler {
        /**
         * Both fields are static because Robolectric makes the shadow instance itself, so the test
         * can only reach them through the class; each print call overwrites them.
         */
        static String job;
        static File printed;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) throws Exception {
            job = name;
            printed = File.createTempFile("printed", ".pdf");
            // The calls follow the print framework's order, start, layout, write, finish; the
            // callbacks do nothing, so the job is judged only by the bytes in printed.
            adapter.onStart();
            adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                }
            }, null);
            // The descriptor is not closed here: closing one under Robolectric needs java.io opened to it.
            ParcelFileDescriptor out = ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_WRITE_ONLY);
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                }
            });
            adapter.onFinish();
            // No PrintJob object is made; the test reads job and printed instead.
            return null;
        }
    }

    private final Device device = new Device();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void viewBoxPdfsThenSearchOpenWithExportPrintSaveAndUnlock() throws Exception {
        // A null password leaves out the /Encrypt entry, giving a plain readable PDF.
        byte[] report = pdf(null);
        Files.boxAccount("pv@example.com", "box-pw", "Broken.pdf", "not a PDF at all");
        Server.addCloudFile("box", "pv@example.com", "Report.pdf", report);
        Server.addCloudFile("box", "pv@example.com", "Locked.pdf", pdf("s3cret"));
        Activity main = Files.linkBox(device, "pv@example.com", "secret1", "box-pw");

        // A damaged file: the viewer says so and closes.
        Files.open(device, main, "Broken.pdf");
        Screens.settleTasks(device);
        assertEquals("damaged or invalid format", ShadowToast.getTextOfLatestToast());
        // Passing null asks for whatever screen is in front once the viewer has finished itself.
        assertTrue(Browser.back(device, null) == main); // the viewer closed itself: the main screen comes back

        Files.open(device, main, "Report.pdf");
        PDFViewActivity viewer = (PDFViewActivity) Screens.settleTasks(device);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.layoutContent).getVisibility());
        // The page view is the content layout's first child; its scrollY shows which search match
        // is current.
        PDFReaderController pages = (PDFReaderController) ((ViewGroup) viewer.findViewById(R.id.layoutContent)).getChildAt(0);

        // Search: typing goes to the first match, next and previous step through them.
        viewer.findViewById(R.id.search_top_button).performClick();
        EditText search = viewer.findViewById(R.id.search_text);
        search.setText("REPORT");
        device.settle();
        // REPORT matches both pages' text, so the first match, on page one, leaves the view at the
        // top.
        assertEquals(0, pages.getScrollY());
        viewer.findViewById(R.id.next_label).performClick();
        int second = pages.getScrollY();
        assertTrue(second > 0);
        viewer.findViewById(R.id.next_label).performClick();
        // At the last match, next keeps the position rather than wrapping to the first match.
        assertEquals(second, pages.getScrollY());
        viewer.findViewById(R.id.previous_label).performClick();
        assertEquals(0, pages.getScrollY());
        search.setText("revenue");
        // revenue appears only on page two, so a new query jumps to the same position as the
        // second REPORT match.
        assertEquals(second, pages.getScrollY());

        // Open with: another app views it through the FileProvider, allowed to read it.
        choose(viewer, R.id.openwith);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.vallavio.pro.fileprovider", view.getData().getAuthority());
        // The receiving app can only read the content Uri if this grant flag is set.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // (the stream is left open: closing a provider's stream under Robolectric needs java.io opened to it)
        assertArrayEquals(report, app.getContentResolver().openInputStream(view.getData()).readAllBytes());

        // Save as PDF: a copy in the export folder.
        choose(viewer, R.id.saveaspdf);
        // Save as PDF writes an identical copy named after the file into ncc_export under external
        // storage.
        File exported = new File(new File(Environment.getExternalStorageDirectory(), "ncc_export"), "Report.pdf");
        assertArrayEquals(report, java.nio.file.Files.readAllBytes(exported.toPath()));
        // A dialog may follow the export; it is closed, if shown, so it doesn't stand in front of
        // the next menu action.
        dismissDialog();

        // Print: the spooler gets the document under the file's name.
        choose(viewer, R.id.print);
        // The spooler's job takes the file's name, and the written bytes equal the source file.
        assertEquals("Report.pdf", DevicePrintSpooler.job);
        assertArrayEquals(report, java.nio.file.Files.readAllBytes(DevicePrintSpooler.printed.toPath()));

        // Save: the copy destinations open.
        choose(viewer, R.id.fulltrust);
        Activity destinations = device.settle();
        assertTrue(String.valueOf(destinations), destinations instanceof ChooseCopyDestinationActivity);
        // Finishing the destination screen and going back returns to the viewer, whose own back
        // button then returns to the main screen.
        destinations.finish();
        Browser.back(device, destinations);
        viewer.findViewById(R.id.buttonToolbarBack).performClick();
        assertTrue(Browser.back(device, viewer) == main);

        // A protected PDF asks for its password; a wrong one asks again.
        Files.open(device, main, "Locked.pdf");
        PDFViewActivity locked = (PDFViewActivity) Screens.settleTasks(device);
        // A wrong password keeps the content hidden; the second password() call asserts the prompt
        // is showing again, which proves it asks once more.
        password("guess");
        assertEquals(View.GONE, locked.findViewById(R.id.layoutContent).getVisibility());
        password("s3cret");
        assertEquals(View.VISIBLE, locked.findViewById(R.id.layoutContent).getVisibility());
    }

    /** Taps the viewer's "more" menu entry. */
    private void choose(PDFViewActivity viewer, int item) {
        // The popup is read from the viewer's popup field because its menu is not reachable
        // through the view tree.
        PopupMenu popup = ReflectionHelpers.getField(viewer, "popup");
        // Checking visibility first means a menu entry the user could not see fails here instead
        // of being run.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        popup.getMenu().performIdentifierAction(item, 0);
    }

    private void dismissDialog() {
        // getLatestDialog returns null when no dialog has been shown, so the dismiss is guarded.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        device.settle();
    }

    private void password(String password) {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(Device.texts(device.front()).contains("Enter the password for this PDF file"));
        // The password field is the view given to the dialog, reached through its mAlert
        // controller's mView field.
        EditText input = (EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(prompt, "mAlert"), "mView");
        input.setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling the tasks lets the unlock attempt finish before the caller checks the content's
        // visibility.
        Screens.settleTasks(device);
    }

    /** A two-page PDF ("Quarterly report", "Revenue report"); with a password, protected by the standard security handler (revision 5, AES-256). */
    private static byte[] pdf(String password) throws Exception {
        String encrypt = "";
        if (password != null) {
            byte[] salt = new byte[16];
            // U is the 32-byte SHA-256 of the password followed by 8 more bytes, then the 16 salt
            // bytes appended, giving 48 bytes.
            byte[] u = concat(sha256(password.getBytes(StandardCharsets.UTF_8), new byte[8]), salt);
            // O hashes the bytes of owner with 8 more bytes and the whole 48-byte U, then appends
            // the salt, also giving 48 bytes.
            byte[] o = concat(sha256("owner".getBytes(StandardCharsets.UTF_8), new byte[8], u), salt);
            // Both entries go in as hex strings, so each 48-byte value becomes 96 hex digits.
            encrypt = "/Encrypt << /Filter /Standard /V 5 /R 5 /Length 256 /P -4 /O <" + hex(o) + "> /U <" + hex(u) + "> >> ";
        }
        // Six objects: the catalog, a page tree with two kids, two pages and one content stream
        // per page drawing a single line of text.
        String body = "%PDF-1.7\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 5 0 R >> endobj\n"
                + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 6 0 R >> endobj\n"
                + "5 0 obj << /Length 37 >> stream\nBT 72 700 Td (Quarterly report) Tj ET\nendstream endobj\n"
                + "6 0 obj << /Length 35 >> stream\nBT 72 700 Td (Revenue report) Tj ET\nendstream endobj\n";
        // The encryption entry, if any, sits inside the trailer dictionary, and startxref gets the
        // body's length; ISO_8859_1 turns each char into one byte.
        return (body + "trailer << /Size 5 /Root 1 0 R " + encrypt + ">>\nstartxref\n" + body.length() + "\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] sha256(byte[]... parts) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) {
            // Feeding the parts in order gives the same digest as hashing their concatenation.
            sha.update(part);
        }
        return sha.digest();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This three-argument write declares no IOException, unlike write(byte[]) inherited from
        // OutputStream, so concat needs no throws clause.
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte gives two lowercase digits and prints negatives unsigned: 10 becomes
            // 0a and (byte) -1 becomes ff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
