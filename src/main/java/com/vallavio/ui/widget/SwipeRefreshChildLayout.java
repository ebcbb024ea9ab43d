/*
 * Swipe-to-refresh layout whose pull gesture is governed by one chosen descendant view. The view's
 * id comes from a styled attribute, the view is looked up once the layout's children exist, and
 * canChildScrollUp asks that view instead of the default child.
 */
package com.vallavio.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import com.vallavio.pro.R;

public class SwipeRefreshChildLayout extends SwipeRefreshLayout {

    private View refreshableView;
    private int refreshableViewId;

    public SwipeRefreshChildLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshChildLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SwipeRefreshChildLayout);
        refreshableViewId = ta.getResourceId(0, 0);
        ta.recycle();
        // During XML inflation the children are not added yet, so this usually finds nothing;
        // onFinishInflate repeats the lookup.
        refreshableView = findViewById(refreshableViewId);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshableView = findViewById(refreshableViewId);
    }

    @Override
    public boolean canChildScrollUp() {
        // A GONE target never blocks the pull; a visible one blocks it while it can still scroll
        // up (direction -1).
        return refreshableView == null ? super.canChildScrollUp() : refreshableView.getVisibility() != View.GONE && ViewCompat.canScrollVertically(refreshableView, -1);
    }
}
