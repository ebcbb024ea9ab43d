/*
 * Draws one dot per ViewPager page, filling the dot of the current page. setViewPager registers
 * this view as the pager's page-change listener and records its current item. onPageSelected then
 * updates the current page and redraws. The page count is read from the adapter on each draw, so
 * adapter changes show on the next redraw.
 */
package net.rdrei.android.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page, the current one filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes follow screen density: at density 2 the radius is 6 px and the stroke 2 px.
        mRadius = 3 * getResources().getDisplayMetrics().density;
        mPaintPage.setStyle(Paint.Style.STROKE);
        mPaintPage.setStrokeWidth(getResources().getDisplayMetrics().density);
        mPaintPage.setColor(0xFF888888);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(0xFF888888);
    }

    public void setViewPager(ViewPager viewPager) {
        // Unhooking from the previous pager stops its page changes from moving these dots.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is twice the dot diameter plus vertical padding, for example 24 px plus padding
        // at density 2. resolveSize lets the parent's constraint win.
        int height = (int) (4 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        // With zero or one page, no dots are drawn.
        if (count < 2) {
            return;
        }
        float gap = 4 * mRadius;
        // Centres the row on the full width. At width 300, 3 pages and radius 6, the gap is 24 and
        // the row spans 48. left is 126, so the dots sit at 126, 150 and 174.
        float left = (getWidth() - (count - 1) * gap) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * gap, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintPage);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only a completed selection redraws; scroll offsets are ignored, so the filled dot jumps
        // rather than slides.
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
