package com.vallavio.ui.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The scanned pages: one LinearLayout per page holding its ScannerImageView as first child, with
 * the page's image URI at the same index in uris.
 */
public class ScanImageAdapter extends PagerAdapter {

    public ArrayList<Uri> uris = new ArrayList<>();
    public ArrayList<ViewGroup> views = new ArrayList<>();

    /**
     * Set around notifyDataSetChanged when pages were removed or changed, so the pager drops
     * and re-creates every page instead of keeping stale ones.
     */
    public boolean resetIt = false;

    private final Context mContext;

    public ScanImageAdapter(Context context) {
        mContext = context;
    }

    public void addBitmap(Bitmap bitmap, Uri uri) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        ScannerImageView imageView = new ScannerImageView(mContext);
        imageView.setImageBitmap(bitmap);
        layout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        views.add(layout);
        uris.add(uri);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup page = views.get(position);
        if (page.getParent() != null) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        if (resetIt) {
            return POSITION_NONE;
        }
        int index = views.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }
}
