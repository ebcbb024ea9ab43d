/*
 * Draws a crop frame over a zoomable image as an eight-sided outline with a filled handle at each
 * corner and at each edge midpoint. setRect places the eight handles just inside a rectangle,
 * setCustomPoints places the corners directly and averages them into midpoints, and storePoints
 * turns the midpoints back into croppedRect, which resetPointers later uses to move the handles
 * home. movingPoints holds the very PointF objects the fields name, so moving one of its elements
 * moves the drawn handle.
 */
package com.vallavio.ui.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.vallavio.R;

import java.util.ArrayList;

public class ScannerImageView extends NccZoomImageView {

    /**
     * The frame is drawn only while this is non-null and showHandlers is true.
     */
    public Rect croppedRect = null;

    public PointF leftPoint;
    public PointF rightPoint;
    public PointF topPoint;
    public PointF bottomPoint;

    public PointF topLeftPoint;
    public PointF topRightPoint;
    public PointF bottomLeftPoint;
    public PointF bottomRightPoint;

    /**
     * Order is left, right, top, bottom, then top-left, top-right, bottom-left, bottom-right.
     */
    public ArrayList<PointF> movingPoints = new ArrayList<>();
    public boolean showHandlers = false;
    public boolean imageInColor = false;
    public int rotateAngle = 0;
    public boolean imageIsCropped = true;
    public ScanPageType type = ScanPageType.Photo;
    /**
     * Set from display density by setRect and resetPointers; onDraw uses its own local copies.
     */
    private int radius;
    private int margin;
    private int lineWidth;
    public ScannerImageView(Context context) {
        super(context);
    }

    public ScannerImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public ScannerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs, defStyle);
    }


    public void setRect(Rect rect){
        this.croppedRect = rect;
        showHandlers = true;
        // Clearing first means a null rect leaves movingPoints empty while the old point fields
        // keep their values.
        this.movingPoints.clear();
        if(croppedRect != null){
            // Density is cast to int before scaling, so at 2.75 the margin is 10 px, the line
            // width 4 and the radius 20, and below 1 all three become 0.
            margin = 5*((int)(getResources().getDisplayMetrics().density));
            lineWidth = 2*((int)(getResources().getDisplayMetrics().density));
            radius = 10*((int)(getResources().getDisplayMetrics().density));
            // Handles sit inside the rectangle by the margin plus half the line width: for
            // Rect(0,0,200,100) at density 2 the left handle lands at (12,50) and the bottom-right
            // one at (188,88).
            int left = croppedRect.left + margin;
            int right = croppedRect.right - margin;
            int top = croppedRect.top + margin;
            int bottom = croppedRect.bottom - margin;


            leftPoint = new PointF(lineWidth/2 + left, (bottom-top)/2 + top);
            rightPoint = new PointF(right - lineWidth/2, (bottom-top)/2 + top);
            topPoint = new PointF((right-left)/2 + left, lineWidth/2 + top);
            bottomPoint = new PointF((right-left)/2 + left, bottom - lineWidth/2);

            topLeftPoint = new PointF(lineWidth/2 + left, lineWidth/2 + top);
            topRightPoint = new PointF(right - lineWidth/2, lineWidth/2 + top);
            bottomLeftPoint = new PointF(lineWidth/2 + left, bottom - lineWidth/2);
            bottomRightPoint = new PointF(right - lineWidth/2, bottom - lineWidth/2);


            movingPoints.add(leftPoint);
            movingPoints.add(rightPoint);
            movingPoints.add(topPoint);
            movingPoints.add(bottomPoint);

            movingPoints.add(topLeftPoint);
            movingPoints.add(topRightPoint);
            movingPoints.add(bottomLeftPoint);
            movingPoints.add(bottomRightPoint);
        }
        invalidate();
    }

    /**
     * Leaves croppedRect and showHandlers unchanged, so the frame shows only if an earlier setRect
     * has enabled it.
     */
    public void setCustomPoints(PointF _topLeft, PointF _topRight, PointF _bottomLeft, PointF _bottomRight){
        this.movingPoints.clear();
        // Corners are copied into new PointF objects, so the caller's points are not tied to the
        // handles.
        this.topLeftPoint = new PointF(_topLeft.x, _topLeft.y);
        this.topRightPoint = new PointF(_topRight.x, _topRight.y);
        this.bottomLeftPoint = new PointF(_bottomLeft.x, _bottomLeft.y);
        this.bottomRightPoint = new PointF(_bottomRight.x, _bottomRight.y);

        this.leftPoint = new PointF();
        this.rightPoint = new PointF();
        this.topPoint = new PointF();
        this.bottomPoint = new PointF();

        // Each edge midpoint is the average of its two corners.
        this.leftPoint.x  = (this.bottomLeftPoint.x + this.topLeftPoint.x) / 2;
        this.leftPoint.y = (this.bottomLeftPoint.y + this.topLeftPoint.y) / 2;

        this.rightPoint.x = (this.topRightPoint.x + this.bottomRightPoint.x) / 2;
        this.rightPoint.y = (this.topRightPoint.y + this.bottomRightPoint.y) / 2;

        this.bottomPoint.x = (this.bottomLeftPoint.x + this.bottomRightPoint.x) / 2;
        this.bottomPoint.y = (this.bottomLeftPoint.y + this.bottomRightPoint.y) / 2;

        this.topPoint.x = (this.topLeftPoint.x + this.topRightPoint.x) / 2;
        this.topPoint.y = (this.topLeftPoint.y + this.topRightPoint.y) / 2;



        movingPoints.add(leftPoint);
        movingPoints.add(rightPoint);
        movingPoints.add(topPoint);
        movingPoints.add(bottomPoint);

        movingPoints.add(topLeftPoint);
        movingPoints.add(topRightPoint);
        movingPoints.add(bottomLeftPoint);
        movingPoints.add(bottomRightPoint);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Recomputed on every draw with the same int-density rule as setRect.
        int margin = 5*((int)(getResources().getDisplayMetrics().density));
        int lineWidth = 2*((int)(getResources().getDisplayMetrics().density));
        int radius = 10*((int)(getResources().getDisplayMetrics().density));
        if( croppedRect != null  && showHandlers) {

            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.azure));
            paint.setStrokeWidth(lineWidth);
            paint.setStyle(Paint.Style.STROKE);

            Path path = new Path();
            path.reset();

           // The outline runs clockwise on screen through all eight handles and back to the
           // top-left corner.
           path.moveTo(this.topLeftPoint.x, this.topLeftPoint.y);
           path.lineTo(this.topPoint.x, this.topPoint.y);
           path.lineTo(this.topRightPoint.x, this.topRightPoint.y);
           path.lineTo(this.rightPoint.x,this.rightPoint.y);
           path.lineTo(this.bottomRightPoint.x, this.bottomRightPoint.y);
           path.lineTo(this.bottomPoint.x, this.bottomPoint.y);
           path.lineTo(this.bottomLeftPoint.x, this.bottomLeftPoint.y);
           path.lineTo(this.leftPoint.x, this.leftPoint.y);
           path.lineTo(this.topLeftPoint.x, this.topLeftPoint.y);

            canvas.drawPath(path, paint);

            // The same paint, switched to fill, draws the handle circles in the outline colour.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(this.leftPoint.x, this.leftPoint.y,radius,paint);
            canvas.drawCircle(this.rightPoint.x, this.rightPoint.y,radius,paint);
            canvas.drawCircle(this.topPoint.x, this.topPoint.y,radius,paint);
            canvas.drawCircle(this.bottomPoint.x, this.bottomPoint.y,radius,paint);
            canvas.drawCircle(this.topLeftPoint.x, this.topLeftPoint.y,radius,paint);
            canvas.drawCircle(this.topRightPoint.x, this.topRightPoint.y,radius,paint);
            canvas.drawCircle(this.bottomLeftPoint.x, this.bottomLeftPoint.y,radius,paint);
            canvas.drawCircle(this.bottomRightPoint.x, this.bottomRightPoint.y,radius,paint);


        }
    }

    /**
     * Uses only the four midpoints, pushing them out by half the line width plus the margin, which
     * undoes setRect: midpoints at left 12, top 12, right 188 and bottom 88 with density 2 give
     * Rect(0,0,200,100) again. The int casts drop fractions.
     */
    public void storePoints() {
        int margin = 5*((int)(getResources().getDisplayMetrics().density));
        int lineWidth = 2*((int)(getResources().getDisplayMetrics().density));
        this.croppedRect = new  Rect((int) this.leftPoint.x - lineWidth/2 - margin, (int)this.topPoint.y - lineWidth/2 - margin, (int)this.rightPoint.x + lineWidth/2 + margin, (int)this.bottomPoint.y + lineWidth/2 + margin);
    }
    /**
     * Moves the existing PointF objects in place, keeping movingPoints valid, and needs the points
     * from an earlier setRect or setCustomPoints; nothing happens while croppedRect is null.
     */
    public void resetPointers(){
        if(croppedRect != null){
            margin = 5*((int)(getResources().getDisplayMetrics().density));
            lineWidth = 2*((int)(getResources().getDisplayMetrics().density));
            radius = 10*((int)(getResources().getDisplayMetrics().density));
            int left = croppedRect.left + margin;
            int right = croppedRect.right - margin;
            int top = croppedRect.top + margin;
            int bottom = croppedRect.bottom - margin;


            leftPoint.x =lineWidth/2+ left;
            leftPoint.y = (bottom-top)/2+ top;

            rightPoint.x = right - lineWidth/2;
            rightPoint.y =(bottom-top)/2+ top;
            topPoint.x = (right-left)/2 + left;
            topPoint.y =lineWidth/2 + top;
            bottomPoint.x = (right-left)/2 + left;
            bottomPoint.y = bottom - lineWidth/2;

            topLeftPoint.x = lineWidth/2 + left;
            topLeftPoint.y = lineWidth/2 + top;

            topRightPoint.x = right - lineWidth/2;
            topRightPoint.y = lineWidth/2 + top;

            bottomLeftPoint.x = lineWidth/2 + left;
            bottomLeftPoint.y = bottom - lineWidth/2;

            bottomRightPoint.x =  right - lineWidth/2;
            bottomRightPoint.y = bottom - lineWidth/2;
        }
    }
}
