/*
 * Fills a list with one row per app that can open a file, showing each app's label and icon. Rows
 * are inflated only when no recycled view is passed in. The label and icon are read from the
 * PackageManager on every bind.
 */
package com.vallavio.ui.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavio.R;

/**
 * Rows of the apps that can open a file: app name and icon of each ResolveInfo. items must hold
 * only ResolveInfo.
 */
public class IntentChooseAdapter extends ArrayAdapter {
    private final Context context;
    private final Object[] items;

    public IntentChooseAdapter(Context context, Object[] items) {
        super(context, R.layout.item_intent_export, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.item_intent_export, parent, false);
        }
        // Any element that is not a ResolveInfo makes this cast throw a ClassCastException. The
        // items array is read directly, not through the adapter's own list.
        ResolveInfo info = (ResolveInfo) items[position];
        PackageManager pm = context.getPackageManager();
        TextView name = (TextView) rowView.findViewById(R.id.textShareName);
        ImageView icon = (ImageView) rowView.findViewById(R.id.imageShareName);
        name.setText(info.loadLabel(pm));
        icon.setImageDrawable(info.loadIcon(pm));
        return rowView;
    }
}
