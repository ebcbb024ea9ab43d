/*
 * Scans two pages with an emulated camera and checks that they end up as a single-page PDF in the
 * linked Box folder. DeviceCamera replaces Camera.takePicture, so each shutter press delivers the
 * JPEG that takePicture() last rendered: a light quadrilateral on a dark background, which edge
 * detection must frame. The flow runs from the menu action through the permission answers and the
 * naming dialog to ScannerActivity, then to ScannerPreviewActivity and back to the main screen.
 * Finally, the uploaded bytes are fetched from the server and opened with the PDF library.
 */
package com.vallavio.ui.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.radaee.pdf.Document;
import com.radaee.util.PDFFileStream;
import com.vallavio.Browser;
import com.vallavio.Device;
import com.vallavio.Files;
import com.vallavio.R;
import com.vallavio.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import standin.server.Server;

/**
 * The shadow listed here replaces Camera for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanDocumentTest.DeviceCamera.class)
public class ScanDocumentTest {

    /** The device's camera: the shutter hands over the JPEG of what the lens sees. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static, so the test sets the next picture before pressing the shutter; every Camera
         * instance hands over the same bytes.
         */
        static byte[] picture;
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, and it is called at once; the shutter and raw
            // callbacks are skipped.
            jpeg.onPictureTaken(picture, camera);
        }
    }

    private final Device device = new Device();

    @Test
    public void scanTwoPagesIntoOnePdfThatIsUploadedToTheBoxFolder() throws Exception {
        Files.boxAccount("sc@example.com", "box-pw");
        // linkBox returns the main screen once the Box account is linked.
        Activity main = Files.linkBox(device, "sc@example.com", "secret1", "box-pw");
        Toolbar toolbar = main.findViewById(R.id.toolbar);

        // The user refuses the camera: the scan does not start.
        toolbar.getMenu().performIdentifierAction(R.id.scan_document_menu_action, 0);
        device.settle();
        // Only the camera is asked for first, with request code 1012; answerPermission checks that
        // code before answering.
        answerPermission(main, Manifest.permission.CAMERA, 1012, false);
        // A refusal shows a toast and leaves the main screen in front.
        assertEquals(main.getString(R.string.nccapp_denined_permission_camera), ShadowToast.getTextOfLatestToast());
        assertTrue(device.front() == main);

        toolbar.getMenu().performIdentifierAction(R.id.scan_document_menu_action, 0);
        device.settle();
        answerPermission(main, Manifest.permission.CAMERA, 1012, true);
        // Granting the camera is not enough: storage read is requested next with code 1013, and
        // the naming dialog appears only after that.
        answerPermission(main, Manifest.permission.READ_EXTERNAL_STORAGE, 1013, true);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name field is read from the dialog by a numeric view ID.
        String scanName = ((EditText) name.findViewById(2131820919)).getText().toString();
        // The default name is "SCAN_", then eight digits, an underscore and six digits; it is
        // reused below to find the uploaded PDF.
        assertTrue(scanName, scanName.matches("SCAN_\\d{8}_\\d{6}"));
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity scanner = device.settle();
        assertTrue(String.valueOf(scanner), scanner instanceof ScannerActivity);

        // First page: the edge detection frames the sheet (x 80..390, y 90..560, padded by 10).
        ScannerImageView page = takePicture(scanner);
        Rect found = page.croppedRect;
        // The sheet's corners span x 80..390 and y 90..560; with padding 10, the frame should be
        // about 70..400 by 80..570. The check allows 4 more pixels on each side (66..404, 76..574)
        // and requires width over 300 (of about 330) and height over 440 (of about 490).
        assertTrue(String.valueOf(found), new Rect(66, 76, 404, 574).contains(found) && found.width() > 300 && found.height() > 440);
        scanner.findViewById(R.id.scan_accept_btn).performClick();
        device.settle();
        Bitmap warped = ((BitmapDrawable) page.getDrawable()).getBitmap();
        // Accepting warps the framed region flat; the sheet is roughly 310 wide by 470 tall, so
        // the result must be portrait.
        assertTrue(warped.getWidth() + "x" + warped.getHeight(), warped.getHeight() > warped.getWidth());

        // Second page, then both on one PDF page, previewed and saved.
        scanner.findViewById(R.id.scan_add_btn).performClick();
        // The add button opens a second page before the next shot.
        device.settle();
        takePicture(scanner);
        scanner.findViewById(R.id.scan_accept_btn).performClick();
        device.settle();
        // A further accept after the second page, then confirming the dialog, starts building the
        // PDF.
        scanner.findViewById(R.id.scan_accept_btn).performClick();
        device.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity preview = null;
        // The PDF is built in the background, so the test polls up to 100 times at 100 ms, about
        // ten seconds, until the preview is in front.
        for (int i = 0; i < 100 && !(preview instanceof ScannerPreviewActivity); i++) {
            Thread.sleep(100);
            preview = Screens.settleTasks(device);
        }
        assertTrue(String.valueOf(preview), preview instanceof ScannerPreviewActivity);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.ll_pdf).getVisibility());
        preview.findViewById(R.id.btn_pdf_save).performClick();
        // Going back from the preview must return to the main screen.
        Browser.back(device, preview);
        assertTrue(device.front() == main);

        // The upload starts two seconds after the main screen is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The main looper is idled past the delay first; then settleTasks lets the upload itself
        // finish before the list is read.
        Screens.settleTasks(device);
        assertTrue(Files.names(device, main).toString(), Files.names(device, main).contains(scanName + ".pdf"));
        // Fetches the bytes the server holds for this Box account under the scan's name.
        byte[] pdf = Server.cloudContent("box", "sc@example.com", scanName + ".pdf");
        assertNotNull(pdf);
        // The bytes are copied to a cache file because PDFFileStream opens a path.
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "uploaded.pdf");
        java.nio.file.Files.write(copy.toPath(), pdf);
        PDFFileStream stream = new PDFFileStream();
        assertTrue(stream.open(copy.getPath()));
        Document document = new Document();
        // The test requires 0 from OpenStream, given no password.
        assertEquals(0, document.OpenStream(stream, null));
        // Both scanned pages share one PDF page, so the document has exactly one.
        assertEquals(1, document.GetPageCount());
    }

    private void answerPermission(Activity main, String permission, int requestCode, boolean granted) {
        // The last permission request must carry this code, so the answer goes to the request the
        // app is waiting for.
        assertEquals(requestCode, shadowOf(main).getLastRequestedPermission().requestCode);
        if (granted) {
            // A grant is also recorded in the shadow application, so the app's later permission
            // checks see it; a denial changes nothing there.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        // The result is delivered directly to the activity, as the framework would after the
        // system dialog.
        main.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Settling lets whatever the answer triggers, such as the next request or the dialog,
        // appear before the caller checks.
        device.settle();
    }

    /** Points the camera at a light sheet lying askew on a dark desk and presses the shutter; returns the new page once detected. */
    private ScannerImageView takePicture(Activity scanner) {
        // The picture is 480 by 640 pixels, in portrait orientation.
        int w = 480;
        int h = 640;
        // The corners are listed top-left, top-right, bottom-right, bottom-left in screen
        // coordinates with y pointing down; inside() depends on this order.
        int[][] sheet = {{110, 90}, {390, 120}, {370, 560}, {80, 530}};
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Opaque near-white inside the sheet and dark grey outside give the edge detector
                // strong contrast.
                pixels[y * w + x] = inside(sheet, x, y) ? 0xFFF2F2EE : 0xFF262A30;
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The bitmap is compressed to JPEG at quality 95; the camera shadow hands these bytes to
        // the app.
        Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        DeviceCamera.picture = jpeg.toByteArray();
        // The shutter has no ID used here, so it is found by its text.
        shutter(scanner.findViewById(R.id.container)).performClick();
        Screens.settleTasks(device);
        // The newest page is the last view the adapter holds, and its first child is the image
        // view the test inspects.
        ScanImageAdapter pages = (ScanImageAdapter) ((ScanImagePager) scanner.findViewById(R.id.view_pager)).getAdapter();
        return (ScannerImageView) pages.views.get(pages.views.size() - 1).getChildAt(0);
    }

    private static Button shutter(View view) {
        // Depth-first search that returns the first Button whose text equals ui_take_picture.
        if (view instanceof Button && RuntimeEnvironment.getApplication().getString(R.string.ui_take_picture).contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = shutter(((ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        // Neither this view nor any of its descendants matched.
        return null;
    }

    private static boolean inside(int[][] quad, int x, int y) {
        for (int i = 0; i < 4; i++) {
            int[] a = quad[i];
            int[] b = quad[(i + 1) % 4];
            // This is the cross product of edge a→b with a→point. For this corner order, a point
            // inside gives a value of zero or more on all four edges. For example, (240,320) on
            // the top edge gives 280·230 − 30·130 = 60500, while (240,50) gives 280·(−40) − 30·130
            // = −15100, which is outside. Points exactly on an edge count as inside.
            if ((b[0] - a[0]) * (y - a[1]) - (b[1] - a[1]) * (x - a[0]) < 0) {
                return false;
            }
        }
        return true;
    }
}
