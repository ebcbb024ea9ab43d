/*
 * Shows a live camera preview on a SurfaceView with a shutter button laid over it. The camera is
 * opened in onResume and released in onPause. The preview is started from onResume when the
 * surface is already valid, and from the surface callbacks otherwise. A shutter press takes one
 * picture at a time. Its JPEG bytes are written to a timestamped file in the cache directory and
 * passed, with the camera's picture size and the page type from the arguments, to the hosting
 * activity when that activity implements IScanner.
 */
package com.vallavio.ui.scanner;

import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.vallavio.R;
import com.vallavio.util.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera capture screen of the scanner: a live preview and a shutter button. The picture is
 * written to the app's cache and handed to the host (an IScanner) with the page type it was
 * started for.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {

    private static final String TAG = "CameraFragment";
    /**
     * Argument key holding the int value of the ScanPageType; onPicture reads it back with Photo
     * as the default.
     */
    private static final String ARG_TYPE = "CameraFragment.ARG_TYPE";

    /**
     * Null while the fragment is paused or when opening failed; every method that uses it checks
     * for null first.
     */
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private Button mShutter;
    /**
     * Blocks a second takePicture until the first picture callback arrives. onResume clears it, so
     * a capture cut off by the release in onPause does not leave the shutter dead.
     */
    private boolean mTakingPicture;

    /**
     * The type goes into the arguments bundle, so it is still there when the fragment is
     * re-created.
     */
    public static Fragment newInstance(ScanPageType type) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type.value);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        FrameLayout root = new FrameLayout(context);
        SurfaceView preview = new SurfaceView(context);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mShutter = new Button(context);
        mShutter.setText(R.string.ui_take_picture);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        root.addView(mShutter, params);
        mShutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        mHolder = preview.getHolder();
        // Registering this fragment as the holder callback lets surface creation and resizing
        // start the preview.
        mHolder.addCallback(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        mTakingPicture = false;
        try {
            // Camera.open returns null when there is no back-facing camera and throws when the
            // camera is busy; both cases end in the toast and a disabled shutter.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            L.e(TAG, e);
        }
        if (mCamera == null) {
            Toast.makeText(getActivity(), R.string.ui_camera_unavailable, Toast.LENGTH_SHORT).show();
            mShutter.setEnabled(false);
            return;
        }
        mShutter.setEnabled(true);
        // On resume the surface may already exist, and its surfaceCreated may have fired while
        // mCamera was still null, so the preview is started here.
        if (mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
            startPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing on pause hands the camera back to the system; the next onResume opens it
        // again.
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // startPreview stops any running preview first, so this call after surfaceCreated rebinds
        // the holder without error.
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops here; the camera itself stays open until onPause.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    private void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            // Stopping first lets repeated calls from onResume and the surface callbacks restart
            // cleanly. An IOException from setPreviewDisplay is only logged, and the preview stays
            // off.
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            L.e(TAG, e);
        }
    }

    private void takePicture() {
        if (mCamera == null || mTakingPicture) {
            return;
        }
        mTakingPicture = true;
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Cleared before saving, so the shutter works again even when writing the file
                // fails.
                mTakingPicture = false;
                onPicture(data, camera);
            }
        });
    }

    private void onPicture(byte[] data, Camera camera) {
        // The activity is null when the fragment was detached before the callback arrived.
        if (getActivity() == null || data == null) {
            return;
        }
        // A new file per capture, named by the current time in milliseconds.
        File file = new File(getActivity().getCacheDir(), "scan_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            L.e(TAG, e);
            Toast.makeText(getActivity(), R.string.ui_camera_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        double width = 0;
        double height = 0;
        // The size is the camera's configured picture size, not one decoded from the JPEG; width
        // and height stay 0 when it is null.
        Camera.Size size = camera.getParameters().getPictureSize();
        if (size != null) {
            width = size.width;
            height = size.height;
        }
        ScanPageType type = ScanPageType.fromIndex(getArguments().getInt(ARG_TYPE, ScanPageType.Photo.value));
        // When the host does not implement IScanner, the saved file is left in the cache and
        // nothing is reported.
        if (getActivity() instanceof IScanner) {
            ((IScanner) getActivity()).onBitmapSelect(Uri.fromFile(file), type, width, height);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Setting the field to null makes every later callback and click see that no camera is
            // open.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
