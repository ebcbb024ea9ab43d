/*
 * ArrayAdapter that shows each IntentObj in the array as a row with its app name and icon. getView
 * inflates a fresh item_intent_export row on every call without reusing the recycled view, and
 * casts items[position] to IntentObj, so every element must be one.
 */
package com.vallavio.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavio.R;

public class IntentExportAdapter extends ArrayAdapter{
	private final Activity context;
	/**
	 * getView reads rows from this array directly rather than through getItem.
	 */
	Object[] items;
	public IntentExportAdapter (Activity context, Object[] items){
		super(context, R.layout.item_intent_export, items);
		this.context=context;
		this.items = items;
	}
	@Override
	public View getView(int position, View view, ViewGroup parent){
		LayoutInflater inflater=context.getLayoutInflater();
		IntentObj objItem = (IntentObj) items[position];
		View rowView=inflater.inflate(R.layout.item_intent_export, null, true);
		TextView shareName = (TextView) rowView.findViewById(R.id.textShareName);
		ImageView imageShare = (ImageView) rowView.findViewById(R.id.imageShareName);
		
		shareName.setText(objItem.appName);
		imageShare.setImageDrawable(objItem.appIcon);
		return rowView;
	}
}
