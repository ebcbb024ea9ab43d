package com.vallavio.ui.scanner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager of the scanned pages whose swiping can be switched off (while a page is edited).
 */
public class ScanImagePager extends ViewPager {

    public boolean isPagingEnabled = true;

    public ScanImagePager(Context context) {
        super(context);
    }

    public ScanImagePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isPagingEnabled && super.onInterceptTouchEvent(event);
    }
}
