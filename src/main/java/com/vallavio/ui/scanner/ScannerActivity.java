/*
 * Captures document pages with a camera fragment, lets the user crop, rotate, recolor or delete
 * each page in a swipeable pager, and writes the pages out as a PDF. takePhoto swaps the camera
 * fragment into the container, and the captured image comes back through onBitmapSelect. That
 * callback adds the image to the adapter and then starts either OpenCV edge detection in
 * ResizeImageTask or a fixed-size crop rectangle. cropImage and saveImage share the inCropScreen
 * and inCropMode flags: cropImage enters or leaves handle editing, and saveImage either applies
 * the perspective crop or, outside the crop screen, calls createPDFFile. The adapter's uris and
 * views lists are indexed in parallel by pager position, and the rotate, color and crop actions
 * find the shown image through getCurrentImage.
 */
package com.vallavio.ui.scanner;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavio.R;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.widget.RTextView;
import com.vallavio.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * onBitmapSelect, overridden from the implemented interface, receives each captured image's Uri,
 * page type and crop width and height.
 */
@TargetApi (21)
public class ScannerActivity extends BaseCheckPinDDActivity implements IScanner {
    // Intent extra key whose value serves as the output file name and as the toolbar title.
    public static String DOC_NAME = "DOC_NAME";
    // Result extra key carrying the file Uri of the finished PDF; both createPDFFile and
    // onActivityResult set it.
    public static String DOC_PATH_URI = "DOC_PATH_URI";

    // The pager exposes isPagingEnabled, which is switched off while crop handles are being edited
    // so the page under edit stays current.
    private ScanImagePager imagePager;
    // Holds the parallel uris and views lists; index k of each describes the same page, so both
    // must always be changed together.
    private ScanImageAdapter mPagerAdapter;

    // Host for the camera fragment; it is visible only while a photo is being taken.
    private FrameLayout mContainer;

    private FrameLayout acceptLayout;
    private FrameLayout clearLayout;
    private FrameLayout addLayout;
    private FrameLayout deleteLayout;
    private FrameLayout colorLayout;
    private FrameLayout rotateLayout;
    private Button colorBtn;
    private LinearLayout bottomMenuLayout;
    private FrameLayout cropLayout;
    private View progressLayout;
    private TextView progressTextView;
    // Last rectangle found by ResizeImageTask, stored in its onPostExecute.
    private Rect croppedRect;
    // Handle being dragged, compared by identity (==) with the image view's own PointF fields;
    // null when no drag is active.
    private PointF selectedMovingPoint;
    // Last touch position in image coordinates; each ACTION_MOVE measures its delta from here.
    private PointF touch = new PointF();

    // Output file; createPDFFile appends ".pdf" when missing and writes the document here.
    private File mFile;
    private File photoFileExport = null;
    // True while crop handles are editable; saveImage reads it to choose between applying the crop
    // and restoring the uncropped image.
    private boolean inCropMode = false;
    // Set by cropImage and cleared at the end of saveImage and handleOnBack; decides whether
    // accept crops the page or exports the PDF.
    private boolean inCropScreen = false;
    // Set while the camera fragment is showing, so that back returns to the pager instead of
    // cancelling when pages exist.
    private boolean takingPhoto = false;


    static {
        // initDebug loads OpenCV's native libraries once, when the class is first loaded and
        // before any Mat is created; the outcome is only logged, at error level in both cases.
        if (!OpenCVLoader.initDebug()) {
            // Handle initialization error
            Log.e("OpenCV", "Cannot connect to OpenCV Manager");
        } else {
            Log.e("OpenCV", "Connected Successfully");
        }
    }

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult ( requestCode, resultCode, data );
        // Request code 1000 is the preview started from createPDFFile for the stacked layout; on
        // RESULT_OK its "path" extra becomes the Uri handed back to the caller, and any other
        // result leaves the scanner open.
        switch (requestCode) {
            case 1000: {
                if (resultCode == RESULT_OK) {
                    String path = data.getStringExtra("path");
                    File f = new File(path);

                    Intent intent = new Intent();
                    intent.putExtra(DOC_PATH_URI, Uri.fromFile(f));
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            }
        }

    }

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_scanner );

        croppedRect = new Rect ();


        // The DOC_NAME extra names both files built here and is also shown as the toolbar title.
        String name = getIntent ().getStringExtra ( DOC_NAME );
        photoFileExport = new File ( getExternalFilesDir ( Environment.DIRECTORY_PICTURES ), name );
        mFile = FileUtil.getFilePath ( name, null, false );


        mContainer = (FrameLayout) findViewById ( R.id.container );
        progressLayout = findViewById ( R.id.progress_layout );
        progressTextView = (TextView) findViewById ( R.id.progress_text_view );

        selectedMovingPoint = null;


        bottomMenuLayout = (LinearLayout) findViewById ( R.id.bottom_menu_layout );
        cropLayout = (FrameLayout) findViewById ( R.id.crop_layout );
        addLayout = (FrameLayout) findViewById ( R.id.add_layout );
        deleteLayout = (FrameLayout) findViewById ( R.id.delete_layout );

        imagePager = (ScanImagePager) findViewById ( R.id.view_pager );
        mPagerAdapter = new ScanImageAdapter ( this );
        imagePager.setAdapter ( mPagerAdapter );


        acceptLayout = (FrameLayout) findViewById ( R.id.crop_accept_layout );
        colorLayout = (FrameLayout) findViewById ( R.id.color_layout );
        rotateLayout = (FrameLayout) findViewById ( R.id.rotate_layout );
        clearLayout = (FrameLayout) findViewById ( R.id.clear_layout );
        // The clear button appears only while crop editing is active: the crop button and
        // onBitmapSelect show it, while accept in the crop screen and back hide it.
        clearLayout.setVisibility ( View.GONE );

        FrameLayout cannyLayout = (FrameLayout) findViewById ( R.id.canny_layout );
        cannyLayout.setVisibility ( View.GONE );
        cannyLayout.setVisibility ( View.GONE );

        Button backBtn = (Button) findViewById ( R.id.scan_back_btn );
        backBtn.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                // The on-screen back button and system back share handleOnBack, so both follow the
                // same camera, cancel and crop-undo rules.
                handleOnBack ();
            }
        } );

        Button acceptBtn = (Button) findViewById ( R.id.scan_accept_btn );
        acceptBtn.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                // Accept either applies the crop or starts the PDF export, depending on
                // inCropScreen.
                saveImage ();
            }
        } );


        Button cropBtn = (Button) findViewById ( R.id.scan_crop_btn );
        cropBtn.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                // The crop button swaps itself for the clear button and toggles editing on through
                // cropImage.
                clearLayout.setVisibility ( View.VISIBLE );
                cropLayout.setVisibility ( View.GONE );
                cropImage ();
            }
        } );

        Button clearBtn = (Button) findViewById ( R.id.scan_cancel_btn );
        clearBtn.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                // Clear calls the same toggle; with inCropMode already true it leaves editing and
                // hides the handles, and a later accept then restores the uncropped image because
                // inCropMode is now false.
                cropImage ();
            }
        } );

        Button addBtn = (Button) findViewById ( R.id.scan_add_btn );
        addBtn.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                takePhoto ();
            }
        } );


        Button deletBtn = (Button) findViewById ( R.id.scan_delete_btn );
        deletBtn.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                deletePhoto ();
            }
        } );

        Button rotateBtn = (Button) findViewById ( R.id.scan_rotate_btn );
        rotateBtn.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                rotatePhoto ();
            }
        } );

        RTextView toolbarTitle = (RTextView) findViewById ( R.id.toolbar_title );
        toolbarTitle.setText ( name );

        // The camera opens only on first creation; after recreation savedInstanceState is non-null
        // and no new capture starts.
        if ( savedInstanceState == null ) {
            takePhoto ();
        }

        // colorBtn is kept as a field because colorPhoto anchors its popup menu on it.
        colorBtn = (Button) findViewById ( R.id.scan_color_btn );
        colorBtn.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                colorPhoto ();
            }
        } );
    }

    // Rotates the shown page 90 degrees clockwise and adds 90 to rotateAngle, wrapping at 360: 270
    // + 90 = 360 becomes 0. saveImage crops from the unrotated original, so it applies rotateAngle
    // again after the warp.
    private void rotatePhoto () {
        final ScannerImageView imageView = getCurrentImage ();

        imageView.rotateAngle += 90;

        if (imageView.rotateAngle >= 360) {
            imageView.rotateAngle -= 360;
        }

        // Works on the bitmap currently displayed, so any crop or grayscale already applied is
        // kept; the RGB_565 output drops alpha.
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable ()).getBitmap();

        Mat image = new Mat();
        Utils.bitmapToMat(bitmap, image);

        Mat finalMat = setRotation ( image, 90 );

        Bitmap dstBitmap = Bitmap.createBitmap(finalMat.width(), finalMat.height(), Bitmap.Config.RGB_565);

        Utils.matToBitmap(finalMat, dstBitmap);

        imageView.setImageBitmap(dstBitmap);

        imageView.setImageBitmap(dstBitmap);

        // Native Mat memory is released explicitly, as it is not reclaimed with the Java objects.
        image.release ();
        finalMat.release ();
    }

    // Rotates by transposing and flipping. Transpose then horizontal flip (code 1) turns 90
    // degrees clockwise, flipping both axes (code -1) gives 180, and transpose then vertical flip
    // (code 0) turns 90 counter-clockwise, which equals 270 clockwise. For angle 0 or any unlisted
    // value finalMat stays empty, so callers pass 90, 180 or 270; saveImage skips the call when
    // rotateAngle is 0.
    private Mat setRotation ( Mat image, int angle ) {
        Mat finalMat = new Mat ();

        switch ( angle ) {
            case 0:
                break;
            case 90:
            case -270:
                Core.flip( image.t(), finalMat, 1);
                break;
            case 180:
            case 360:
                Core.flip( image, finalMat, -1);
                break;
            case 270:
            case -90:
                Core.flip( image.t(), finalMat, 0);
                break;
            default:
                break;
        }

        return finalMat;
    }

    // Shows a popup anchored on colorBtn with the page's current mode pre-checked; choosing a mode
    // sets imageInColor and calls setImageColorSpace, returning true to consume the click, while
    // other ids return false.
    private void colorPhoto () {
        PopupMenu popup = new PopupMenu(this, colorBtn);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_dialog_menu, popup.getMenu());
        final ScannerImageView imageView = getCurrentImage ();

        if (imageView.imageInColor) {
            popup.getMenu ().findItem ( R.id.color_mode ).setChecked ( true );
        } else {
            popup.getMenu ().findItem ( R.id.grayscale_mode ).setChecked ( true );
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.color_mode:
                        imageView.imageInColor = true;
                        setImageColorSpace ();
                        return true;

                    case R.id.grayscale_mode:
                        imageView.imageInColor = false;
                        setImageColorSpace ();
                        return true;

                    default:
                        break;
                }

                return false;
            }
        });

        popup.show();//showing popup menu
    }

    // Grayscale converts the displayed bitmap in place, keeping the crop and rotation already on
    // screen. Color cannot be recovered from gray pixels, so that path reloads the original from
    // the page's Uri and calls saveImage as if in the crop screen. inCropMode copies
    // imageIsCropped, so a cropped page is warped again from its corner points and re-rotated,
    // while an uncropped page goes through the restore branch instead.
    private void setImageColorSpace () {
        final ScannerImageView imageView = getCurrentImage ();
        int activeItem = imagePager.getCurrentItem();

        if (!imageView.imageInColor) {
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable ()).getBitmap();

            Mat image = new Mat();
            Utils.bitmapToMat(bitmap, image);

            Mat grayImage = new Mat();
            // bitmapToMat gives an RGBA Mat; cvtColor reduces it to one channel, and matToBitmap
            // writes that gray value into each color channel of the 565 bitmap.
            Imgproc.cvtColor ( image, grayImage, Imgproc.COLOR_RGB2GRAY);

            Bitmap dstBitmap = Bitmap.createBitmap(grayImage.width(), grayImage.height(), Bitmap.Config.RGB_565);

            Utils.matToBitmap(grayImage, dstBitmap);

            imageView.setImageBitmap(dstBitmap);

            imageView.setImageBitmap(dstBitmap);

            image.release ();
            grayImage.release ();
        } else {
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mPagerAdapter.uris.get ( activeItem ));
            } catch (IOException e) {
                e.printStackTrace();
            }

            if ( bitmap != null ) {
                imageView.setImageBitmap ( bitmap );
                inCropScreen = true;
                inCropMode = imageView.imageIsCropped;

                saveImage ();
            }
        }
    }

    // Asks for confirmation and only then removes the current pager position from both adapter
    // lists, keeping them aligned; "No" does nothing.
    private void deletePhoto () {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);
        alertDialogBuilder.setTitle ( "Are you sure you want to remove this page?" );
        alertDialogBuilder.setPositiveButton ( "Yes",
                new DialogInterface.OnClickListener () {
                    public void onClick ( DialogInterface dialog, int id ) {
                        int activeItem = imagePager.getCurrentItem();

                        mPagerAdapter.uris.remove ( activeItem );
                        mPagerAdapter.views.remove ( activeItem );

                        // resetIt is true only while notifyDataSetChanged runs and is lowered
                        // right after.
                        mPagerAdapter.resetIt = true;
                        mPagerAdapter.notifyDataSetChanged ();
                        mPagerAdapter.resetIt = false;

                        // When the last page is deleted, the delete tool is hidden and the camera
                        // reopens, so the pager is never left empty on screen.
                        if ( mPagerAdapter.views.size () == 0 ) {
                            deleteLayout.setVisibility ( View.GONE );
                            takePhoto ();
                        }
                    }
                } );
        alertDialogBuilder.setNegativeButton ( "No",
                new DialogInterface.OnClickListener () {
                    public void onClick ( DialogInterface dialog, int id ) {

                    }
                } );

        AlertDialog alertDialog = alertDialogBuilder.create ();

        alertDialog.show ();
    }

    // Shows the camera fragment over the pager and hides every page tool; onBitmapSelect reverses
    // these visibility changes when an image arrives.
    private void takePhoto () {
        // The new capture inherits the page type of the last page in the adapter, defaulting to
        // Photo when there are no pages or the last page has no image view.
        ScanPageType type = ScanPageType.Photo;

        if ( mPagerAdapter.views.size () > 0 ) {
            ViewGroup v = mPagerAdapter.views.get ( mPagerAdapter.views.size () - 1 );
            ScannerImageView imageView = null;

            if (v != null && v.getChildCount () > 0) {
                imageView = (ScannerImageView) v.getChildAt ( 0 );
            }

            if (imageView != null) {
                type = imageView.type;
            }
        }

        getSupportFragmentManager ()
                .beginTransaction ()
                .replace ( R.id.container, CameraFragment.newInstance ( type ) )
                .commit ();
        // takingPhoto lets handleOnBack return to the pager when pages already exist.
        takingPhoto = true;

        imagePager.setVisibility ( View.GONE );
        mContainer.setVisibility ( View.VISIBLE );
        acceptLayout.setVisibility ( View.INVISIBLE );

        cropLayout.setVisibility ( View.GONE );
        addLayout.setVisibility ( View.GONE );
        deleteLayout.setVisibility ( View.GONE );
        colorLayout.setVisibility ( View.GONE );
        rotateLayout.setVisibility ( View.GONE );
        bottomMenuLayout.setVisibility ( View.GONE );
    }

    @Override
    public void onBitmapSelect ( final Uri uri, final ScanPageType type, final double width, final double height ) {
        takingPhoto = false;

        // The UI work is posted with runOnUiThread, so it runs on the main thread whatever thread
        // delivers the image.
        ScannerActivity.this.runOnUiThread ( new Runnable () {
            @Override
            public void run () {
                // Removes whatever fragment the container holds, if any, before the pager and
                // tools are shown again.
                if ( getSupportFragmentManager ().findFragmentById ( R.id.container ) != null ) {
                    getSupportFragmentManager ().beginTransaction ().remove ( getSupportFragmentManager ().findFragmentById ( R.id.container ) ).commit ();
                }

                clearLayout.setVisibility ( View.VISIBLE );
                mContainer.setVisibility ( View.INVISIBLE );
                imagePager.setVisibility ( View.VISIBLE );
                acceptLayout.setVisibility ( View.VISIBLE );

                cropLayout.setVisibility ( View.VISIBLE );
                addLayout.setVisibility ( View.VISIBLE );
                deleteLayout.setVisibility ( View.VISIBLE );
                colorLayout.setVisibility ( View.VISIBLE );
                rotateLayout.setVisibility ( View.VISIBLE );

                try {
                    // The image is decoded from uri and appended together with that uri.
                    final Bitmap bitmap = MediaStore.Images.Media.getBitmap ( getContentResolver (), uri );

                    mPagerAdapter.addBitmap ( bitmap, uri );
                    imagePager.setCurrentItem ( mPagerAdapter.getCount (), true );
                } catch ( IOException e ) {
                    e.printStackTrace ();
                    // If decoding fails, no page is added and no crop starts; the pager stays
                    // visible with the existing pages.
                    return;
                }

                // The crop step waits 500 ms because it reads the new page view and its width and
                // height, which are 0 until the view has been laid out.
                new Handler ().postDelayed ( new Runnable () {
                    @Override
                    public void run () {
                        // Photo pages go through automatic edge detection; other page types start
                        // directly in crop mode with a fixed rectangle of the given width and
                        // height.
                        if ( type == ScanPageType.Photo ) {
                            cropImage ();
                        } else {
                            // These are the flags cropImage would set, so the next accept goes
                            // through the perspective-crop branch of saveImage.
                            inCropMode = true;
                            inCropScreen = true;

                            imagePager.isPagingEnabled = false;
                            addLayout.setVisibility ( View.GONE );
                            deleteLayout.setVisibility ( View.GONE );
                            cropLayout.setVisibility ( View.INVISIBLE );
                            colorLayout.setVisibility ( View.INVISIBLE );
                            rotateLayout.setVisibility ( View.INVISIBLE );

                            int activeItem = imagePager.getCurrentItem ();
                            final ScannerImageView imageView = getCurrentImage ();

                            imageView.type = type;
                            LinearLayout imageLayout = getCurrentImageLayout ();
                            bottomMenuLayout.setVisibility ( View.VISIBLE );
                            Bitmap bitmap = null;


                            try {
                                bitmap = MediaStore.Images.Media.getBitmap ( getContentResolver(), mPagerAdapter.uris.get ( activeItem ) );
                            } catch (IOException e) {
                                e.printStackTrace ();
                            }

                            if (bitmap != null) {
                                imageView.setImageBitmap ( bitmap );
                            }

                            // Centres the rectangle in the view: with a view 1080 wide and width
                            // 800, x = (1080 - 800) / 2 = 140, giving left 140 and right 940.
                            int x = (int)( ( imageView.getWidth () - width ) / 2 );
                            int y = (int)( ( imageView.getHeight () - height) / 2 );

                            imageView.setRect ( new Rect ( x, y, x + (int)width, y + (int)height ) );

                            imageView.setZoomable ( false );

                            imageLayout.setOnTouchListener ( new TouchListener () );
                        }
                    }
                }, 500 );
            }
        } );
    }

    // The image view is the first child of the page layout; the result is null when the page is
    // missing or has no children.
    private ScannerImageView getCurrentImage () {
        ViewGroup imageLayout = getCurrentImageLayout();
        ScannerImageView imageView = null;

        if ( imageLayout != null && imageLayout.getChildCount () > 0 ) {
            imageView = (ScannerImageView) imageLayout.getChildAt ( 0 );
        }

        return imageView;
    }

    // Returns null when the pager position is at or past the end of views, for example while the
    // list is empty.
    private LinearLayout getCurrentImageLayout () {
        int activeItem = imagePager.getCurrentItem();
        LinearLayout imageLayout = null;

        if ( mPagerAdapter.views.size () > activeItem ) {
            imageLayout = (LinearLayout) mPagerAdapter.views.get ( activeItem );
        }

        return imageLayout;
    }

    // Toggles handle editing for the current page. inCropScreen is set on both paths, so after
    // leaving editing here the next saveImage still takes its crop-screen branch and restores the
    // uncropped image.
    private void cropImage () {
        inCropScreen = true;

        if ( !inCropMode ) {
            // Paging and the add and delete tools are locked while handles are editable.
            imagePager.isPagingEnabled = false;
            addLayout.setVisibility ( View.GONE );
            deleteLayout.setVisibility ( View.GONE );

            inCropMode = true;
            cropLayout.setVisibility ( View.INVISIBLE );
            colorLayout.setVisibility ( View.INVISIBLE );
            rotateLayout.setVisibility ( View.INVISIBLE );

            int activeItem = imagePager.getCurrentItem ();
            ScannerImageView imageView = getCurrentImage ();
            LinearLayout imageLayout = getCurrentImageLayout ();

            imageView.setZoomable ( false );

            // Before the view has a croppedRect, edge detection runs in the background on the
            // displayed bitmap. The touch listener is removed until ResizeImageTask.onPostExecute
            // sets the rectangle and attaches a new one.
            if ( imageView.croppedRect == null ) {
                progressLayout.setVisibility ( View.VISIBLE );
                acceptLayout.setVisibility ( View.INVISIBLE );
                bottomMenuLayout.setVisibility ( View.INVISIBLE );

                if ( imageLayout != null ) {
                    imageLayout.setOnTouchListener ( null );
                }

                Bitmap bitmap = ( (BitmapDrawable) imageView.getDrawable () ).getBitmap ();

                new ResizeImageTask ().execute ( bitmap );
            } else {
                // A page that already has a rectangle is edited against its original from the Uri,
                // so the handles sit on the uncropped image rather than on the earlier warp.
                bottomMenuLayout.setVisibility ( View.VISIBLE );
                Bitmap bitmap = null;

                try {
                    bitmap = MediaStore.Images.Media.getBitmap ( this.getContentResolver (), mPagerAdapter.uris.get ( activeItem ) );
                } catch ( IOException e ) {
                    e.printStackTrace ();
                }

                if ( bitmap != null ) {
                    imageView.setImageBitmap ( bitmap );
                }

                imageView.showHandlers = true;

                imageView.invalidate ();

                imageLayout.setOnTouchListener ( new TouchListener () );
            }
        } else {
            // Leaving editing only hides the handles; the page image and its points are unchanged.
            inCropMode = false;

            ScannerImageView imageView = getCurrentImage ();

            imageView.showHandlers = false;
            imageView.invalidate ();
        }
    }

    /* applies the current crop while in the crop screen, otherwise exports the pages to PDF */
    private void saveImage () {
        if ( !inCropScreen ) {
            // A single page is exported right away as separate pages (-1); with several, the
            // dialog maps Yes to 1 (all pages stacked on one PDF page), No to -1, and Cancel to no
            // export.
            if ( mPagerAdapter.views.size () == 1 ) {
                createPDFFile ( -1 );
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        this);
                alertDialogBuilder.setTitle ( "Would you like to combine all pages into one?" );
                alertDialogBuilder.setPositiveButton ( "Yes",
                        new DialogInterface.OnClickListener () {
                            public void onClick ( DialogInterface dialog, int id ) {
                                createPDFFile ( 1 );
                            }
                        } );
                alertDialogBuilder.setNegativeButton ( "No",
                        new DialogInterface.OnClickListener () {
                            public void onClick ( DialogInterface dialog, int id ) {
                                createPDFFile ( -1 );
                            }
                        } );
                alertDialogBuilder.setNeutralButton( "Cancel",
                        null);


                AlertDialog alertDialog = alertDialogBuilder.create ();

                alertDialog.show ();
            }
        }
        else {
            // Leaving the crop screen restores every tool and re-enables paging.
            clearLayout.setVisibility ( View.GONE );

            cropLayout.setVisibility ( View.VISIBLE );
            addLayout.setVisibility ( View.VISIBLE );
            deleteLayout.setVisibility ( View.VISIBLE );
            colorLayout.setVisibility ( View.VISIBLE );
            rotateLayout.setVisibility ( View.VISIBLE );
            bottomMenuLayout.setVisibility ( View.VISIBLE );
            imagePager.isPagingEnabled = true;

            // With editing switched off (clear or back), the crop is discarded: imageIsCropped is
            // reset and the original is reloaded from the page's Uri.
            if ( !inCropMode ) {
                ScannerImageView imageView = getCurrentImage ();

                imageView.setZoomable ( true );
                imageView.imageIsCropped = false;
                Uri imageUri = null;

                // The Uri is found by matching the image view against each adapter view rather
                // than by pager position.
                for (int k = 0; k < mPagerAdapter.uris.size(); k++) {
                    ScannerImageView v = null;
                    ViewGroup v2 = mPagerAdapter.views.get(k);

                    if (v2 != null && v2.getChildCount() > 0) {
                        v = (ScannerImageView) v2.getChildAt(0);
                    }

                    if (imageView.equals(v)) {
                        imageUri = mPagerAdapter.uris.get(k);
                        break;
                    }
                }

                if (imageUri != null) {
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap ( this.getContentResolver(), imageUri );

                        imageView.setImageBitmap ( bitmap );
                    } catch ( IOException e ) {
                        e.printStackTrace ();
                    }

                    mPagerAdapter.resetIt = true;
                    mPagerAdapter.notifyDataSetChanged ();
                    mPagerAdapter.resetIt = false;
                }
            }
            else {
                // Applying the crop ends editing and marks the page as cropped.
                inCropMode = false;

                LinearLayout imageLayout = getCurrentImageLayout ();
                ScannerImageView imageView = getCurrentImage ();
                imageView.imageIsCropped = true;
                float width, height;

                if ( imageLayout != null ) {
                    if (imageView != null && imageView.movingPoints.size() > 0) {
                        // The output size comes from the quad: the wider of the top and bottom
                        // edges by x distance, and the taller of the left and right edges by y
                        // distance.
                        width = Math.max(imageView.topRightPoint.x - imageView.topLeftPoint.x, imageView.bottomRightPoint.x - imageView.bottomLeftPoint.x);
                        height = Math.max(imageView.bottomRightPoint.y - imageView.topRightPoint.y, imageView.bottomLeftPoint.y - imageView.topLeftPoint.y) ;

                        // The size is then scaled to fit the layout while keeping its aspect. For
                        // a 600 x 800 quad in a 1080 x 1600 layout, the else branch gives width
                        // 600 * 1600/800 = 1200 and height 1600. Because 1200 > 1080, height
                        // becomes 1600 * 1080/1200 = 1440 and width 1080.
                        if (width > height) {
                            height *= imageLayout.getWidth () / width;
                            width = imageLayout.getWidth ();

                            if (height > imageLayout.getHeight ()) {
                                width *= imageLayout.getHeight() / height;
                                height = imageLayout.getHeight();
                            }
                        } else {
                            width *= imageLayout.getHeight() / height;
                            height = imageLayout.getHeight();

                            if (width > imageLayout.getWidth ()) {
                                height *= imageLayout.getWidth () / width;
                                width = imageLayout.getWidth();
                            }
                        }

                        int mWidth = (int) width;
                        int mHeight = (int) height;

                        // Each Mat holds four points with two float channels. Corners are listed
                        // in the same order in both, top-left, top-right, bottom-left,
                        // bottom-right, so the transform maps each handle to its corner of the
                        // mWidth x mHeight output.
                        Mat src_mat=new Mat(4,1, CvType.CV_32FC2);
                        Mat dst_mat=new Mat(4,1,CvType.CV_32FC2);

                        src_mat.put(0,0,imageView.topLeftPoint.x,imageView.topLeftPoint.y,imageView.topRightPoint.x,imageView.topRightPoint.y,imageView.bottomLeftPoint.x,imageView.bottomLeftPoint.y,imageView.bottomRightPoint.x,imageView.bottomRightPoint.y);
                        dst_mat.put(0,0,0.0,0.0,mWidth,0.0,0.0,mHeight,mWidth,mHeight);

                        Mat perspectiveTransform = Imgproc.getPerspectiveTransform(src_mat, dst_mat);

                        int activeItem = imagePager.getCurrentItem ();
                        Bitmap bitmap = null;

                        try {
                            // The warp runs on the original image from the Uri, not on the
                            // displayed bitmap, so a repeated crop never compounds an earlier one.
                            bitmap = MediaStore.Images.Media.getBitmap ( this.getContentResolver (), mPagerAdapter.uris.get ( activeItem ) );
                        } catch ( IOException e ) {
                            e.printStackTrace ();
                        }

                        if (bitmap != null) {
                            Mat image = new Mat ();

                            Utils.bitmapToMat ( bitmap, image );

                            // clone only gives finalMat an initial buffer; warpPerspective
                            // reallocates it to mWidth x mHeight.
                            Mat finalMat = image.clone ();

                            // Grayscale pages are converted before warping, so the color mode
                            // chosen in colorPhoto survives a recrop.
                            if (imageView.imageInColor) {
                                Imgproc.warpPerspective(image, finalMat, perspectiveTransform, new Size(mWidth, mHeight));
                            }
                            else {

                                Mat grayImage = new Mat();
                                Imgproc.cvtColor(image, grayImage, Imgproc.COLOR_RGB2GRAY);

                                Imgproc.warpPerspective(grayImage, finalMat, perspectiveTransform, new Size(mWidth, mHeight));
                                grayImage.release ();
                            }

                            // The original is unrotated, so rotateAngle is applied to the warped
                            // result; the warped Mat is released once setRotation has produced a
                            // new one.
                            if (imageView.rotateAngle != 0) {
                                Mat warpedMat = finalMat;
                                finalMat = setRotation ( finalMat, imageView.rotateAngle );
                                warpedMat.release ();
                            }

                            Bitmap dstBitmap = Bitmap.createBitmap(finalMat.width(), finalMat.height(), Bitmap.Config.RGB_565);

                            Log.e("FinalDisplay", "dstBitmap: " + dstBitmap.getWidth() + " x " + dstBitmap.getHeight());

                            Utils.matToBitmap(finalMat, dstBitmap);
                            imageView.setImageBitmap(dstBitmap);

                            imageView.showHandlers = false;
                            imageView.invalidate ();

                            imageView.storePoints ();
                            imageView.setImageBitmap ( dstBitmap );

                            image.release ();
                            finalMat.release ();
                        }

                        src_mat.release ();
                        dst_mat.release ();

                        imageView.setZoomable ( true );
                    }
                }
            }
        }

        // Reached on both branches, so the next accept exports unless cropping is started again.
        inCropScreen = false;
    }

    // numPages -1 writes one PDF page per image, and any other value stacks all images on one
    // page. The progress overlay and toast are shown on the calling thread. A worker thread then
    // builds and writes the document and posts the outcome back to the main looper.
    private void createPDFFile ( final int numPages ) {
        progressTextView.setText ( "" );

        progressLayout.setVisibility ( View.VISIBLE );
        Toast.makeText ( ScannerActivity.this, "Please wait, PDF file is being generated", Toast.LENGTH_LONG ).show ();

        new Thread ( new Runnable () {
            @Override
            public void run () {
                String path = mFile.getPath ();

                // The extension is appended only when missing; mFile is replaced so that the
                // result Uri points at the .pdf path.
                if ( !path.endsWith ( ".pdf" ) ) {
                    path += ".pdf";
                }

                mFile = new File ( path );
                PdfDocument document = new PdfDocument ();

                Resources r = getResources ();
                r.getDisplayMetrics ();
                double pagewidth = 595;
                double pageheight = (int) pagewidth * 1.414;

                // The page size is taken from ScanPageSize for the Letter type, replacing the
                // values set just above.
                ScanPageSize pg= new ScanPageSize (1.0, ScanPageType.Letter);

                pagewidth = pg.width;
                pageheight = pg.height;

                // Density is truncated before multiplying: at density 2.625, border = 2 * 2 = 4
                // and margin = 8 * 2 = 16, so the image area is the page size minus 40 on each
                // axis.
                int squareBorder = 2 * (int) r.getDisplayMetrics ().density;
                int margenPrint = 8 * (int) r.getDisplayMetrics ().density;

                double pagewidthImage = pagewidth - 2 * squareBorder - 2 * margenPrint;
                double pageheightImage = pageheight - 2 * squareBorder - 2 * margenPrint;

                int mPageNumber = 0;

                // Separate-pages layout: views that are null or have no children are skipped, so
                // page numbers count only drawn pages.
                if (numPages == -1) {
                    for ( int i = 0; i < mPagerAdapter.views.size (); i++ ) {
                        ScannerImageView imageView = null;
                        ViewGroup v = mPagerAdapter.views.get ( i );

                        if ( v != null && v.getChildCount () > 0 ) {
                            imageView = ( ScannerImageView ) v.getChildAt ( 0 );
                        }

                        if ( imageView != null ) {
                            Bitmap bitmap = ( (BitmapDrawable) imageView.getDrawable () ).getBitmap ();

                            mPageNumber++;
                            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder ( (int) pagewidth, (int) pageheight, mPageNumber ).create ();
                            PdfDocument.Page page = document.startPage ( pageInfo );
                            android.graphics.Canvas canvas = page.getCanvas ();

                            Paint paint = new Paint ( Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG );
                            paint.setColor ( Color.parseColor ( "#ffffff" ) );
                            // Each page is first filled white.
                            canvas.drawPaint ( paint );

                            double width = bitmap.getWidth ();
                            double height = bitmap.getHeight ();

                            // Non-Photo images fit the ScanPageSize of their own type, and Photo
                            // images fit the page's image area, keeping aspect. A landscape image
                            // is fitted to the width first and then shrunk to the height if still
                            // too tall; a portrait image is fitted the other way round.
                            if ( imageView.type != ScanPageType.Photo ) {
                                ScanPageSize croppedDimensions = new ScanPageSize ( 1, imageView.type );

                                if ( width > height ) {
                                    height *= croppedDimensions.width / width;
                                    width = croppedDimensions.width;

                                    if ( height > croppedDimensions.height ) {
                                        width *= croppedDimensions.height / height;
                                        height = croppedDimensions.height;
                                    }
                                } else {
                                    width *= croppedDimensions.height / height;
                                    height = croppedDimensions.height;

                                    if ( width > croppedDimensions.width ) {
                                        height *= croppedDimensions.width / width;
                                        width = croppedDimensions.width;
                                    }
                                }
                            } else {
                                if ( width > height ) {
                                    height *= pagewidthImage / width;
                                    width = pagewidthImage;

                                    if ( height > pageheight ) {
                                        width *= pageheightImage / height;
                                        height = pageheightImage;
                                    }
                                } else {
                                    width *= pageheightImage / height;
                                    height = pageheightImage;

                                    if ( width > pagewidthImage ) {
                                        height *= pagewidthImage / width;
                                        width = pagewidthImage;
                                    }
                                }
                            }

                            bitmap = BITMAP_RESIZER ( bitmap, (int) width, (int) height );

                            // The image is centred on the page on both axes.
                            int centerX = (int) ( ( pagewidth - width ) / 2 );
                            int centerY = (int) ( ( pageheight - height ) / 2 );
                            canvas.drawBitmap ( bitmap, centerX, centerY, new Paint ( Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG ) );

                            // A border in colorPrimaryDark is stroked around the whole page, on
                            // top of the image.
                            paint.setColor ( r.getColor ( R.color.colorPrimaryDark ) );
                            paint.setStrokeWidth ( squareBorder );
                            paint.setStyle ( Paint.Style.STROKE );
                            canvas.drawRect ( 0, 0, (int) pagewidth, (int) pageheight, paint );

                            document.finishPage ( page );
                        }
                    }
                } else {
                    mPageNumber++;
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder ( (int) pagewidth, (int) pageheight, mPageNumber ).create ();
                    PdfDocument.Page page = document.startPage ( pageInfo );
                    android.graphics.Canvas canvas = page.getCanvas ();

                    Paint paint = new Paint ( Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG );
                    paint.setColor ( Color.parseColor ( "#ffffff" ) );
                    canvas.drawPaint ( paint );

                    // Stacked layout: n images share the page height with 10-point gaps above,
                    // between and below them. Each slot is (pageheight - (n + 1) * 10) / n high.
                    // For example, with pageheight 792 and 3 images each slot is 752 / 3 ≈ 250.7,
                    // and the images start at y = 10, 270.7 and 531.3.
                    double imageTopHeightPadding = 10;
                    double totalHeightPadding =  ( mPagerAdapter.views.size () + 1 ) * imageTopHeightPadding;
                    double adjustedPageHeight = ( pageheight - totalHeightPadding ) / mPagerAdapter.views.size ();
                    double cumulativeImageHeight = imageTopHeightPadding;

                    for ( int i = 0; i < mPagerAdapter.views.size (); i++ ) {
                        ScannerImageView imageView = null;
                        ViewGroup v = mPagerAdapter.views.get ( i );

                        if ( v != null && v.getChildCount () > 0 ) {
                            imageView = ( ScannerImageView ) v.getChildAt ( 0 );
                        }

                        if ( imageView != null ) {
                            Bitmap bitmap = ( (BitmapDrawable) imageView.getDrawable () ).getBitmap ();

                            double width = bitmap.getWidth ();
                            double height = bitmap.getHeight ();

                            if ( imageView.type != ScanPageType.Photo ) {
                                ScanPageSize croppedDimensions = new ScanPageSize ( 1, imageView.type );

                                if ( width > height ) {
                                    height *= croppedDimensions.width / width;
                                    width = croppedDimensions.width;

                                    if ( height > croppedDimensions.height ) {
                                        width *= croppedDimensions.height / height;
                                        height = croppedDimensions.height;
                                    }
                                } else {
                                    width *= croppedDimensions.height / height;
                                    height = croppedDimensions.height;

                                    if ( width > croppedDimensions.width ) {
                                        height *= croppedDimensions.width / width;
                                        width = croppedDimensions.width;
                                    }
                                }
                            } else {
                                if ( width > height ) {
                                    height *= pagewidthImage / width;
                                    width = pagewidthImage;

                                    if ( height > pageheight ) {
                                        width *= pageheightImage / height;
                                        height = pageheightImage;
                                    }
                                } else {
                                    width *= pageheightImage / height;
                                    height = pageheightImage;

                                    if ( width > pagewidthImage ) {
                                        height *= pagewidthImage / width;
                                        width = pagewidthImage;
                                    }
                                }
                            }

                            // After the usual fit, each image is shrunk further to its slot
                            // height, and then to the image-area width if it is still too wide.
                            if ( height > adjustedPageHeight ) {
                                width *= adjustedPageHeight / height;
                                height = adjustedPageHeight;

                                if ( width > pagewidthImage ) {
                                    height *= pagewidthImage / width;
                                    width = pagewidthImage;
                                }
                            }

                            Log.d("image ", "width: " + width + " height: " + height);
                            bitmap = BITMAP_RESIZER ( bitmap, (int) width, (int) height );

                            // Images are centred horizontally but placed top-down at
                            // cumulativeImageHeight, which only drawn images advance.
                            int centerX = (int) ( ( pagewidth - width ) / 2 );
                            int centerY = (int) cumulativeImageHeight;
                            canvas.drawBitmap ( bitmap, centerX, centerY, new Paint ( Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG ) );

                            cumulativeImageHeight += adjustedPageHeight + imageTopHeightPadding;
                        }
                    }

                    paint.setColor ( r.getColor ( R.color.colorPrimaryDark ) );
                    paint.setStrokeWidth ( squareBorder );
                    paint.setStyle ( Paint.Style.STROKE );
                    canvas.drawRect ( 0, 0, (int) pagewidth, (int) pageheight, paint );

                    document.finishPage ( page );
                }


                // The stream is closed in finally whether or not writeTo succeeds.
                try {
                    FileOutputStream outputStream = new FileOutputStream ( mFile );
                    try {
                        document.writeTo ( outputStream );
                    } finally {
                        outputStream.close ();
                    }
                } catch ( final IOException e ) {
                    // On failure, the overlay is hidden and the error is shown on the main thread,
                    // the document is closed, and no result is set.
                    e.printStackTrace ();
                    new Handler ( Looper.getMainLooper () ).post ( new Runnable () {
                        @Override
                        public void run () {
                            progressLayout.setVisibility ( View.GONE );
                            Toast.makeText ( ScannerActivity.this, "Something wrong: " + e.toString (), Toast.LENGTH_LONG ).show ();
                        }
                    } );
                    document.close ();
                    return;
                }

                document.close ();

                // Runs after close once the write succeeded. Single pages return the
                // file to the caller. The stacked layout opens a preview whose result arrives in
                // onActivityResult.
                new Handler ( Looper.getMainLooper () ).post ( new Runnable () {
                    @Override
                    public void run () {
                        progressLayout.setVisibility ( View.GONE );

                        if (numPages == -1) {
                            Intent intent = new Intent();
                            intent.putExtra(DOC_PATH_URI, Uri.fromFile(mFile));
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        else {
                            Intent previewPdf = new Intent ();
                            previewPdf.setClass(ScannerActivity.this, ScannerPreviewActivity.class);
                            previewPdf.putExtra ( "path", mFile.getAbsolutePath () );
                            previewPdf.putExtra ( "name", getIntent ().getStringExtra ( DOC_NAME ) + "(Preview)");

                            startActivityForResult(previewPdf, 1000);
                        }
                    }
                } );
            }
        } ).start ();
    }

    // Stretches bitmap to exactly newWidth x newHeight in a new ARGB_8888 bitmap. x and y scale
    // independently, so callers pass sizes already in proportion. Both sizes must be positive,
    // since Bitmap.createBitmap rejects 0.
    private Bitmap BITMAP_RESIZER ( Bitmap bitmap, int newWidth, int newHeight ) {
        Bitmap scaledBitmap = Bitmap.createBitmap ( newWidth, newHeight, Bitmap.Config.ARGB_8888 );

        float ratioX = newWidth / (float) bitmap.getWidth ();
        float ratioY = newHeight / (float) bitmap.getHeight ();
        float middleX = newWidth / 2.0f;
        float middleY = newHeight / 2.0f;

        Matrix scaleMatrix = new Matrix ();
        // Drawing the source centred on the target's centre and scaling about that centre maps the
        // source edges onto the target edges. For 1000 x 500 to 500 x 250, the ratio is 0.5 and
        // the centre is (250, 125). The source is drawn from x = -250 to 750, and scaling maps
        // those to 0 and 500.
        scaleMatrix.setScale ( ratioX, ratioY, middleX, middleY );

        Canvas canvas = new Canvas ( scaledBitmap );
        canvas.setMatrix ( scaleMatrix );
        canvas.drawBitmap ( bitmap, middleX - bitmap.getWidth () / 2, middleY - bitmap.getHeight () / 2, new Paint ( Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG ) );

        return scaledBitmap;
    }

    // Finds a crop rectangle from the page bitmap on a worker thread and hands it to the view on
    // the UI thread in onPostExecute.
    private class ResizeImageTask extends AsyncTask<Bitmap, Object, Rect> {
        @Override
        protected Rect doInBackground ( Bitmap... params ) {
            Rect cropped = new Rect ();
            boolean useComplexCrop = false;

            Bitmap bitmap = params [0];

            Mat image = new Mat();
            Utils.bitmapToMat(bitmap, image);

            Mat grayImage = new Mat();
            Imgproc.cvtColor ( image, grayImage, Imgproc.COLOR_RGB2GRAY);

            Mat cannyImage = new Mat ();
            Mat bilateral = new Mat ();

            int iBilateralFilterSize = 18;
            double iCannyLowerThreshold = 300;
            double iCannyUpperThreshold = 500;

            // The bilateral filter (diameter 18, sigma color 36, sigma space 9) smooths texture
            // while keeping edges. Canny with thresholds 300 and 500 and aperture 3 then keeps
            // only strong edges.
            Imgproc.bilateralFilter(grayImage, bilateral, iBilateralFilterSize, iBilateralFilterSize * 2, 9);
            Imgproc.Canny ( bilateral, cannyImage, iCannyLowerThreshold, iCannyUpperThreshold, 3, false);

            org.opencv.core.Rect rect = new org.opencv.core.Rect ();
            List<MatOfPoint> contours = new ArrayList<>();

            Mat kernel = new Mat (1, 50, CvType.CV_8UC1, Scalar.all(255));
            Mat hierarchy = new Mat ();

            // RETR_EXTERNAL keeps only outer contours, and CHAIN_APPROX_NONE stores every contour
            // point.
            Imgproc.findContours(cannyImage, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);

            boolean considerAdjacentContours = true;
            double area1Percentage = 0.4;

            double imageArea = image.size ().area ();
            org.opencv.core.Rect ref = new org.opencv.core.Rect ();

            // the largest contour bounding box is the starting crop area
            for (int i = 0; i < contours.size (); i++) {
                rect = Imgproc.boundingRect (contours.get (i));

                if (rect.area () > ref.area ()) {
                    ref = rect;
                }
            }

            Rect cropped3 = new Rect(ref.x, ref.y, ref.x + ref.width, ref.y + ref.height);
            // Rect.union on an empty rectangle copies its argument, so cropped becomes ref here
            // unless ref itself is empty.
            cropped.union(cropped3);

            // When the largest box covers under 40% of the image, other boxes are merged in. Under
            // 5% no box dominates, so every box not already inside is merged. Otherwise only boxes
            // whose centre lies within 500 px of the current union's centre are merged, and that
            // centre moves as the union grows.
            if (ref.area() < area1Percentage * imageArea) {
                if (ref.area() < 0.05 * imageArea) {
                    considerAdjacentContours = false;
                }

                for (int i = 0; i < contours.size (); i++) {
                    rect = Imgproc.boundingRect (contours.get (i));

                    useComplexCrop = true;

                    cropped3 = new Rect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);

                    if (!cropped.contains (cropped3)) {
                        if (considerAdjacentContours) {
                            PointF center1 = new PointF (cropped3.left + cropped3.width () / 2.0f, cropped3.top + cropped3.height () / 2.0f);
                            PointF center2 = new PointF (cropped.left + cropped.width () / 2.0f, cropped.top + cropped.height () / 2.0f);

                            double distance = eucledianNorm (center1, center2);

                            if (distance < 500)
                                cropped.union (cropped3);
                        }
                        else {
                            cropped.union(cropped3);
                        }
                    }
                }
            }
            else {
                // A box of at least 40% of the image is taken as the page, and boxes larger than a
                // quarter of its area are merged in too.
                useComplexCrop = true;

                for (int i = 0; i < contours.size (); i++) {
                    rect = Imgproc.boundingRect (contours.get (i));

                    if (rect.area () > ref.area () / 4) {
                        cropped3 = new Rect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);

                        if (!cropped.contains (cropped3)) {
                            cropped.union (cropped3);
                        }
                    }
                }
            }

            // With no contours at all, the first branch's loop never sets useComplexCrop, so the
            // whole bitmap is returned.
            if (!useComplexCrop) {
                cropped = new Rect ( 0, 0, bitmap.getWidth (), bitmap.getHeight () );
            }
            else {
                // Otherwise the union is padded by 10 dp (with density truncated) on each side and
                // clamped to the bitmap: at density 3, left 20 becomes max(20 - 30, 0) = 0.
                int offset = 10 * (int) getResources ().getDisplayMetrics ().density;
                int left = cropped.left;

                left -= offset;
                if (left < 0) {
                    left = 0;
                }

                int right = cropped.right;
                right += offset;
                if (right > bitmap.getWidth ()) {
                    right = bitmap.getWidth ();
                }

                int top = cropped.top;
                top -= offset;
                if (top < 0) {
                    top = 0;
                }

                int bottom = cropped.bottom;
                bottom += offset;
                if (bottom > bitmap.getHeight ()) {
                    bottom = bitmap.getHeight ();
                }

                cropped = new Rect ( left, top, right, bottom );
            }

            image.release ();
            hierarchy.release ();
            cannyImage.release ();
            grayImage.release ();
            kernel.release ();

            return cropped;
        }

        @Override
        protected void onPostExecute ( Rect result ) {
            // Runs on the UI thread: it stores the rectangle, restores the tools hidden in
            // cropImage, and attaches a fresh touch listener for dragging.
            croppedRect = result;
            progressLayout.setVisibility ( View.GONE );
            acceptLayout.setVisibility ( View.VISIBLE );
            bottomMenuLayout.setVisibility ( View.VISIBLE );
            ScannerImageView imageView = getCurrentImage ();

            if (imageView != null) {
                imageView.setRect ( croppedRect );
            }

            LinearLayout imageLayout = getCurrentImageLayout ();
            if ( imageLayout != null ) {
                imageLayout.setOnTouchListener ( new TouchListener () );
            }
        }
    }

    // Straight-line distance between two points: (0,0) to (3,4) gives 5.
    private double eucledianNorm ( PointF p1, PointF p2 ) {
        return Math.sqrt ( Math.pow ( p1.x - p2.x, 2 ) + Math.pow ( p1.y - p2.y, 2 ) );
    }


    // Drags the crop handles of the current page image. Every event returns true, so the layout
    // keeps receiving the rest of a gesture after ACTION_DOWN.
    private class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch ( View v, MotionEvent event ) {

            int action = event.getAction ();

            ScannerImageView image = getCurrentImage ();

            if (image == null)
                return true;

            float cropOffsetX = image.getX ();
            float cropOffsetY = image.getY ();

            if (action == MotionEvent.ACTION_DOWN) {
                // Touch coordinates are shifted by the image view's position inside the layout so
                // that they match the handle coordinates.
                touch.x = event.getX () - cropOffsetX;
                touch.y = event.getY () - cropOffsetY;

                // A handle is hit when the touch lies within 50 px of its point, or of that point
                // moved by radius on both axes; the first match in movingPoints wins. radius is 10
                // times the truncated density.
                int radius = 10 * (int) getResources ().getDisplayMetrics ().density;

                for (PointF p: image.movingPoints) {
                    int rightX = (int) p.x + radius;
                    int rightY = (int) p.y + radius;

                    double dist = Math.sqrt( Math.pow( touch.x - p.x, 2) + Math.pow( touch.y - p.y, 2));
                    double dist2 = Math.sqrt( Math.pow( touch.x - rightX, 2) + Math.pow( touch.y - rightY, 2));

                    if (dist < 50 || dist2 < 50) {
                        selectedMovingPoint = p;
                        return true;
                    }
                }

                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                PointF moveTouch = new PointF ();

                moveTouch.x = event.getX () - cropOffsetX;
                moveTouch.y = event.getY () - cropOffsetY;

                // Without a selected handle, moves are ignored and touch is not updated.
                if (selectedMovingPoint != null) {
                    float dx = moveTouch.x - touch.x;
                    float dy = moveTouch.y - touch.y;

                    // Copies of all eight handles, kept so that a rejected move can be undone.
                    PointF leftPoint = new PointF (image.leftPoint.x, image.leftPoint.y);
                    PointF rightPoint = new PointF (image.rightPoint.x, image.rightPoint.y);
                    PointF topPoint = new PointF (image.topPoint.x, image.topPoint.y);
                    PointF bottomPoint = new PointF (image.bottomPoint.x, image.bottomPoint.y);
                    PointF topLeftPoint = new PointF (image.topLeftPoint.x, image.topLeftPoint.y);
                    PointF topRightPoint = new PointF (image.topRightPoint.x, image.topRightPoint.y);
                    PointF bottomLeftPoint = new PointF (image.bottomLeftPoint.x, image.bottomLeftPoint.y);
                    PointF bottomRightPoint = new PointF (image.bottomRightPoint.x, image.bottomRightPoint.y);

                    // Side midpoints move along one axis only, left and right in x and top and
                    // bottom in y, while corners move on both axes.
                    if (selectedMovingPoint == image.leftPoint || selectedMovingPoint == image.rightPoint) {
                        selectedMovingPoint.x += dx;
                    } else if (selectedMovingPoint == image.topPoint || selectedMovingPoint == image.bottomPoint) {
                        selectedMovingPoint.y += dy;
                    }
                    else if (selectedMovingPoint == image.bottomLeftPoint || selectedMovingPoint == image.bottomRightPoint
                    || selectedMovingPoint == image.topLeftPoint || selectedMovingPoint == image.topRightPoint) {
                        selectedMovingPoint.x += dx;
                        selectedMovingPoint.y += dy;
                    }

                    // A moved midpoint drags its two corners along and recomputes the two
                    // perpendicular midpoints. For example, dragging leftPoint by dx 20 with
                    // topLeft x 100 and topRight x 500 moves topLeft to 120 and topPoint x from
                    // 300 to 310.
                    if (selectedMovingPoint == image.leftPoint) {
                        image.topLeftPoint.x += dx;
                        image.bottomLeftPoint.x += dx;
                        image.bottomPoint.x = (image.bottomLeftPoint.x + image.bottomRightPoint.x) / 2;
                        image.bottomPoint.y = (image.bottomLeftPoint.y + image.bottomRightPoint.y) / 2;
                        image.topPoint.x = (image.topLeftPoint.x + image.topRightPoint.x) / 2;
                        image.topPoint.y = (image.topLeftPoint.y + image.topRightPoint.y) / 2;
                    } else if (selectedMovingPoint == image.rightPoint) {
                        image.topRightPoint.x += dx;
                        image.bottomRightPoint.x += dx;
                        image.bottomPoint.x = (image.bottomLeftPoint.x + image.bottomRightPoint.x) / 2;
                        image.bottomPoint.y = (image.bottomLeftPoint.y + image.bottomRightPoint.y) / 2;
                        image.topPoint.x = (image.topLeftPoint.x + image.topRightPoint.x) / 2;
                        image.topPoint.y = (image.topLeftPoint.y + image.topRightPoint.y) / 2;
                    }
                    else if (selectedMovingPoint == image.bottomPoint) {
                        image.bottomLeftPoint.y += dy;
                        image.bottomRightPoint.y += dy;
                        image.leftPoint.x = (image.bottomLeftPoint.x + image.topLeftPoint.x) / 2;
                        image.leftPoint.y = (image.bottomLeftPoint.y + image.topLeftPoint.y) / 2;
                        image.rightPoint.x = (image.topRightPoint.x + image.bottomRightPoint.x) / 2;
                        image.rightPoint.y = (image.topRightPoint.y + image.bottomRightPoint.y) / 2;
                    }
                    else if (selectedMovingPoint == image.topPoint) {
                        image.topLeftPoint.y += dy;
                        image.topRightPoint.y += dy;
                        image.leftPoint.x = (image.bottomLeftPoint.x + image.topLeftPoint.x) / 2;
                        image.leftPoint.y = (image.bottomLeftPoint.y + image.topLeftPoint.y) / 2;
                        image.rightPoint.x = (image.topRightPoint.x + image.bottomRightPoint.x) / 2;
                        image.rightPoint.y = (image.topRightPoint.y + image.bottomRightPoint.y) / 2;
                    }

                    // A moved corner recomputes the midpoints of its two sides.
                    if (selectedMovingPoint == image.bottomLeftPoint) {
                        image.leftPoint.x = (image.bottomLeftPoint.x + image.topLeftPoint.x) / 2;
                        image.leftPoint.y = (image.bottomLeftPoint.y + image.topLeftPoint.y) / 2;
                        image.bottomPoint.x = (image.bottomLeftPoint.x + image.bottomRightPoint.x) / 2;
                        image.bottomPoint.y = (image.bottomLeftPoint.y + image.bottomRightPoint.y) / 2;
                    } else if (selectedMovingPoint == image.topLeftPoint) {
                        image.leftPoint.x = (image.bottomLeftPoint.x + image.topLeftPoint.x) / 2;
                        image.leftPoint.y = (image.bottomLeftPoint.y + image.topLeftPoint.y) / 2;
                        image.topPoint.x = (image.topLeftPoint.x + image.topRightPoint.x) / 2;
                        image.topPoint.y = (image.topLeftPoint.y + image.topRightPoint.y) / 2;
                    } else if (selectedMovingPoint == image.topRightPoint) {
                        image.topPoint.x = (image.topLeftPoint.x + image.topRightPoint.x) / 2;
                        image.topPoint.y = (image.topLeftPoint.y + image.topRightPoint.y) / 2;
                        image.rightPoint.x = (image.topRightPoint.x + image.bottomRightPoint.x) / 2;
                        image.rightPoint.y = (image.topRightPoint.y + image.bottomRightPoint.y) / 2;
                    } else if (selectedMovingPoint == image.bottomRightPoint) {
                        image.rightPoint.x = (image.topRightPoint.x + image.bottomRightPoint.x) / 2;
                        image.rightPoint.y = (image.topRightPoint.y + image.bottomRightPoint.y) / 2;
                        image.bottomPoint.x = (image.bottomLeftPoint.x + image.bottomRightPoint.x) / 2;
                        image.bottomPoint.y = (image.bottomLeftPoint.y + image.bottomRightPoint.y) / 2;
                    }

                    // This radius keeps the fractional density, unlike the truncated hit radius
                    // used in ACTION_DOWN.
                    double radius = 10 * getResources ().getDisplayMetrics ().density;

                    boolean acceptMove = true;

                    // A move is rejected when any midpoint comes within radius of a neighbouring
                    // corner, or when the dragged handle comes within radius of the view edge it
                    // faces.
                    if (eucledianNorm (image.rightPoint, image.bottomRightPoint) < radius
                                || eucledianNorm (image.rightPoint, image.topRightPoint) < radius
                                || eucledianNorm (image.leftPoint, image.topLeftPoint) < radius
                                || eucledianNorm (image.leftPoint, image.bottomLeftPoint) < radius
                                || eucledianNorm (image.bottomPoint, image.bottomLeftPoint) < radius
                                || eucledianNorm (image.bottomPoint, image.bottomRightPoint) < radius
                                || eucledianNorm (image.topPoint, image.topLeftPoint) < radius
                                || eucledianNorm (image.topPoint, image.topRightPoint) < radius
                                || (image.leftPoint.x < radius && selectedMovingPoint == image.leftPoint)
                                || (image.rightPoint.x > image.getWidth () - radius && selectedMovingPoint == image.rightPoint)
                                || (image.topPoint.y < radius && selectedMovingPoint == image.topPoint)
                                || (image.bottomPoint.y > image.getHeight () - radius && selectedMovingPoint == image.bottomPoint)
                                || ((image.topLeftPoint.x < radius || image.topLeftPoint.y < radius) && selectedMovingPoint == image.topLeftPoint)
                                || ((image.topRightPoint.x > image.getWidth () - radius || image.topRightPoint.y < radius) && selectedMovingPoint == image.topRightPoint)
                                || ((image.bottomLeftPoint.x < radius || image.bottomLeftPoint.y > image.getHeight () - radius) && selectedMovingPoint == image.bottomLeftPoint)
                                || ((image.bottomRightPoint.x > image.getWidth () - radius || image.bottomRightPoint.y > image.getHeight () - radius) && selectedMovingPoint == image.bottomRightPoint)) {
                        acceptMove = false;
                    }

                    // Values are written back into the existing PointF objects, which keeps the
                    // identity that selectedMovingPoint and the == comparisons rely on.
                    if (!acceptMove) {
                        image.leftPoint.x = leftPoint.x;
                        image.leftPoint.y = leftPoint.y;
                        image.rightPoint.x = rightPoint.x;
                        image.rightPoint.y = rightPoint.y;
                        image.topPoint.x = topPoint.x;
                        image.topPoint.y = topPoint.y;
                        image.bottomPoint.x = bottomPoint.x;
                        image.bottomPoint.y = bottomPoint.y;

                        image.topLeftPoint.x = topLeftPoint.x;
                        image.topLeftPoint.y = topLeftPoint.y;
                        image.topRightPoint.x = topRightPoint.x;
                        image.topRightPoint.y = topRightPoint.y;
                        image.bottomLeftPoint.x = bottomLeftPoint.x;
                        image.bottomLeftPoint.y = bottomLeftPoint.y;
                        image.bottomRightPoint.x = bottomRightPoint.x;
                        image.bottomRightPoint.y = bottomRightPoint.y;
                    }

                    image.invalidate();
                    // touch advances even when a move was rejected, so the rejected delta is
                    // dropped instead of being carried into the next event.
                    touch = moveTouch;

                }


            } else if (action == MotionEvent.ACTION_UP) {
                // Lifting the finger ends the drag; the next ACTION_DOWN must hit a handle again.
                selectedMovingPoint = null;
            }

            return true;
        }
    }

    // While the camera is showing and pages exist, back returns to the pager and leaves the camera
    // fragment in the hidden container. Outside the crop screen it ends the activity with
    // RESULT_CANCELED, asking first when pages exist. Inside the crop screen it undoes the
    // editing.
    private void handleOnBack () {
        clearLayout.setVisibility ( View.GONE );
        cropLayout.setVisibility ( View.VISIBLE );

        // With no pages yet, the camera case falls through to the branches below.
        if ( takingPhoto && mPagerAdapter.views.size () != 0 ) {
            takingPhoto = false;

            mContainer.setVisibility ( View.INVISIBLE );
            imagePager.setVisibility ( View.VISIBLE );
            acceptLayout.setVisibility ( View.VISIBLE );

            cropLayout.setVisibility ( View.VISIBLE );
            addLayout.setVisibility ( View.VISIBLE );
            deleteLayout.setVisibility ( View.VISIBLE );
            bottomMenuLayout.setVisibility ( View.VISIBLE );
            colorLayout.setVisibility ( View.VISIBLE );
            rotateLayout.setVisibility ( View.VISIBLE );
        } else {
            if (!inCropScreen) {
                ScannerImageView image = getCurrentImage();

                if (image != null) {
                    if (mPagerAdapter.uris.size () > 0) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                this);
                        alertDialogBuilder.setTitle("Are you sure you want to cancel?");
                        alertDialogBuilder.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent();
                                        setResult(RESULT_CANCELED, intent);
                                        finish();
                                    }
                                });
                        alertDialogBuilder.setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });


                        AlertDialog alertDialog = alertDialogBuilder.create();

                        alertDialog.show();
                    } else {
                        Intent intent = new Intent();
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            } else {
                imagePager.isPagingEnabled = true;
                cropLayout.setVisibility(View.VISIBLE);
                bottomMenuLayout.setVisibility(View.VISIBLE);

                ScannerImageView image = getCurrentImage ();

                // A page that was cropped before keeps its crop: resetPointers is called on the
                // view, and saveImage then runs with inCropMode true, applying the crop again from
                // the view's points.
                if (image != null && image.imageIsCropped) {
                    image.showHandlers = false;
                    image.invalidate ();

                    image.resetPointers ();

                    inCropMode = true;
                    saveImage ();
                } else if (image != null && !image.imageIsCropped) {
                    image.showHandlers = false;
                    image.invalidate ();

                    inCropMode = false;
                }


                addLayout.setVisibility(View.VISIBLE);
                deleteLayout.setVisibility(View.VISIBLE);
                colorLayout.setVisibility(View.VISIBLE);
                rotateLayout.setVisibility(View.VISIBLE);

                image.setZoomable(true);
            }
        }

        // Reached on every path, including after finish has been requested.
        inCropScreen = false;
    }
    // System back goes through handleOnBack and never calls super, so the activity closes only
    // through handleOnBack's finish calls.
    @Override
    public void onBackPressed () {
        handleOnBack ();
    }
}
