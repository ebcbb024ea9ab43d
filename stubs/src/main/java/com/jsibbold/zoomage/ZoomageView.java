// Stand-in for com.jsibbold.zoomage.ZoomageView (the only served version is built on androidx, not on
// the support library the app uses): only the members the app calls, written from its callers.
package com.jsibbold.zoomage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An ImageView the user can pinch to zoom and drag to pan. On the first touch the view switches to
 * a MATRIX scale type starting from the matrix it was drawn with; zoom goes from half that start
 * scale to MAX_SCALE times it, and lifting the fingers below the start scale restores the start.
 * A new image goes back to the original scale type.
 */
public class ZoomageView extends AppCompatImageView implements ScaleGestureDetector.OnScaleGestureListener {

    private static final float MAX_SCALE = 8f;

    private final ScaleGestureDetector mScaleDetector;
    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private Matrix mStartMatrix;
    private ScaleType mStartScaleType;
    private float mStartScale;
    private boolean mZoomable = true;
    private boolean mTranslatable = true;
    private float mLastX;
    private float mLastY;
    private int mLastPointerCount;

    public ZoomageView(Context context) {
        this(context, null);
    }

    public ZoomageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScaleDetector = new ScaleGestureDetector(context, this);
    }

    public boolean isZoomable() {
        return mZoomable;
    }

    public void setZoomable(boolean zoomable) {
        mZoomable = zoomable;
    }

    public boolean isTranslatable() {
        return mTranslatable;
    }

    public void setTranslatable(boolean translatable) {
        mTranslatable = translatable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable() && isEnabled() && (isZoomable() || isTranslatable()) && getDrawable() != null) {
            if (mStartMatrix == null) {
                mStartMatrix = new Matrix(getImageMatrix());
                mStartScale = scale(mStartMatrix);
                mMatrix.set(mStartMatrix);
                mStartScaleType = getScaleType();
                setScaleType(ScaleType.MATRIX);
                setImageMatrix(mMatrix);
            }
            if (isZoomable()) {
                mScaleDetector.onTouchEvent(event);
            }
            // Panning follows the focal point of all fingers still down.
            int action = event.getActionMasked();
            int count = event.getPointerCount();
            boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
            float sumX = 0;
            float sumY = 0;
            int n = 0;
            for (int i = 0; i < count; i++) {
                if (pointerUp && i == event.getActionIndex()) {
                    continue;
                }
                sumX += event.getX(i);
                sumY += event.getY(i);
                n++;
            }
            float x = n > 0 ? sumX / n : mLastX;
            float y = n > 0 ? sumY / n : mLastY;
            if (action == MotionEvent.ACTION_MOVE && n == mLastPointerCount && isTranslatable()) {
                mMatrix.postTranslate(x - mLastX, y - mLastY);
                setImageMatrix(mMatrix);
            }
            mLastX = x;
            mLastY = y;
            mLastPointerCount = n;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mLastPointerCount = 0;
                if (scale(mMatrix) < mStartScale) {
                    mMatrix.set(mStartMatrix);
                    setImageMatrix(mMatrix);
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mStartMatrix != null) {
            mStartMatrix = null;
            setScaleType(mStartScaleType);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float current = scale(mMatrix);
        float target = current * detector.getScaleFactor();
        target = Math.max(mStartScale * 0.5f, Math.min(mStartScale * MAX_SCALE, target));
        float factor = target / current;
        mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        setImageMatrix(mMatrix);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return isZoomable();
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    private float scale(Matrix matrix) {
        matrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }
}
