/*
 * Zoomable image view that records its image matrix on the first touch and afterwards allows
 * panning only while the current scale differs from that recorded scale, so an image at its
 * starting zoom cannot be dragged.
 */
package com.vallavio.ui.scanner;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jsibbold.zoomage.ZoomageView;

public class NccZoomImageView extends ZoomageView {

    public NccZoomImageView(Context context) {
        super(context);
    }

    public NccZoomImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public NccZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs, defStyle);
    }
    private float[] startValues = null;
    private Matrix startMatrix = new Matrix();
    private float[] matrixValues = new float[9];
    private void setStartValues(){
        this.startValues = new float[9];
        this.startMatrix= new Matrix(getImageMatrix());
        this.startMatrix.getValues(this.startValues);
    }

    @Override
    public boolean isTranslatable() {
        // Compares the scale entries exactly as floats, and relies on onTouchEvent having captured
        // startValues first.
        Matrix zoomMatrix = new Matrix(getImageMatrix());
        zoomMatrix.getValues(this.matrixValues);
        if(matrixValues[Matrix.MSCALE_X] != startValues[Matrix.MSCALE_X] || matrixValues[Matrix.MSCALE_Y] != startValues[Matrix.MSCALE_Y]){
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if(startValues == null){
            setStartValues();
        }
        // Re-evaluated on every touch so panning turns off again once the user zooms back to the
        // starting scale.
        setTranslatable(this.isTranslatable());
        return super.onTouchEvent(e);
    }
}
