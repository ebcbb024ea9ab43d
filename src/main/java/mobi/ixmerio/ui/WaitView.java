/*
 * Square ImageView that plays a looping wait spinner. Each constructor calls init, which draws
 * twenty bitmap frames of two gradient rings carrying half-circle arcs that turn in opposite
 * directions, and loads them into an AnimationDrawable set as the image. startWaiting and
 * stopWaiting start or stop that animation, and onMeasure keeps the view square.
 */
package mobi.ixmerio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class WaitView extends ImageView{
	private AnimationDrawable mAnimation;
	
	private Paint mBluePaint;
	private Paint mErasePaint;
	public WaitView(Context context) {
		super(context);
		init(context);
	}
	public WaitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public WaitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}	
	private void init(Context c) {
		initBluePaint();
		initErasePaint();
		mAnimation = new AnimationDrawable();
		float angleframe = 18;
		// Twenty frames at 18 degrees each make one full 360-degree turn; at 50 ms per frame a
		// cycle lasts one second.
		for (int i = 0; i < 20; ++i) {
			Bitmap frame = get_two_cirle_bitmap(100, i * angleframe);
			// A frame is null when its bitmap allocation ran out of memory; it is skipped, leaving
			// fewer frames.
			if (frame != null) {
				mAnimation.addFrame(new BitmapDrawable(getResources(), frame), 50);
			}
		}
		mAnimation.setOneShot(false);
		setImageDrawable(mAnimation);
	}
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
		
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		
		int widthWithoutPadding = width - getPaddingLeft() - getPaddingRight();
		int heigthWithoutPadding = height - getPaddingTop() - getPaddingBottom();
		
		// Example: 200x120 spec with 10 px padding on every side gives 180x100, so size is 100 and
		// the view measures 120x120.
		int size = Math.min(widthWithoutPadding, heigthWithoutPadding);
		
		setMeasuredDimension(size + getPaddingLeft() + getPaddingRight(), size + getPaddingTop() + getPaddingBottom()); 
	}
	/*
	 * width: bitmap size; the inner circle uses 2/3 of it
	 * angle : start angle
	 **/
	private Bitmap get_two_cirle_bitmap(int width, float angle) {
		Bitmap bp = null;
		try {
			bp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		}catch(OutOfMemoryError error){
			return bp;
		}
		Canvas c = new Canvas(bp);
		draw_half_circle(c, width, width/2, width/2, angle);
		// With width 100 the inner ring is 66 px (integer 200/3), sharing centre 50,50; the
		// negated angle makes it turn the other way.
		draw_half_circle(c, width * 2 / 3, width/2, width/2, -angle);
		return bp;
	}
	
	private void initBluePaint() {
		mBluePaint = new Paint();
		mBluePaint.setAntiAlias(true);
		mBluePaint.setARGB(0xff, 0, 0xb7, 0xe5);
		mBluePaint.setStrokeWidth(6);
		mBluePaint.setStyle(Paint.Style.STROKE);
	}
	private void initErasePaint() {
			mErasePaint = new Paint();
			mErasePaint.setAlpha(0x00);
			mErasePaint.setStyle(Paint.Style.FILL);
			// DST_IN with a zero-alpha source keeps none of the destination, so shapes drawn with
			// this paint clear pixels to transparent.
			mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN)); 
			mErasePaint.setAntiAlias(true);
	}
	private void draw_half_circle(Canvas c, int w, int x, int y, float angle) {
		Paint p = new Paint();
		int[] cc = new int[2];
		cc[1] = 0x0b0fffff;  
        cc[0] = 0xb02187e7;
        float[] pp = new float[2];
        pp[0] = 0.6f;
        pp[1] = 1.0f;
        RadialGradient radient = new RadialGradient(x, y, w/2, cc, pp, Shader.TileMode.CLAMP);
        p.setShader(radient);

        // DST_OVER puts the gradient square behind pixels already on the canvas, so the outer ring
        // drawn first stays on top.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		c.drawRect(x - w/2, y - w/2,
					x + w/2, y + w/2,
					p);
		// Clears a hole of radius w*3/8, e.g. 37 for w=100; the arc below is inset 3 px so its 6
		// px stroke sits inside that hole.
		c.drawCircle(x, y, w * 3 /8, mErasePaint);
		c.drawArc(new RectF(x - (w * 3 /8 )  + 3, y - (w * 3/8) + 3,
				x + (w * 3/8 ) - 3, y + (w * 3/8) - 3),
				angle, 180, 
				false, mBluePaint);
	}
	public void startWaiting(){
		// The running check makes repeated calls harmless instead of restarting the animation.
		if(mAnimation != null && !mAnimation.isRunning()){
			mAnimation.start();
		}
 	}
	public void stopWaiting(){
		if(mAnimation != null && mAnimation.isRunning()){
			mAnimation.stop();
		}
	}
}
