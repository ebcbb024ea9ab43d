/*
 * Parcelable holder for an Intent together with an app name and icon. writeToParcel writes the
 * intent, the name, and the icon converted to a Bitmap, in that order. The Parcel constructor
 * reads them back in the same order and wraps the bitmap in a new BitmapDrawable.
 */
package com.vallavio.ui.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class IntentObj implements Parcelable{
	public Intent intent;
	public String appName;
	public Drawable appIcon;
	public IntentObj(){
		
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags){
		out.writeParcelable(intent, flags);
		out.writeString(appName);
		Bitmap bitmap = toBitmap(appIcon);
		out.writeParcelable(bitmap, flags);
	}
	/**
	 * A BitmapDrawable yields its own bitmap. Any other drawable is drawn into an ARGB_8888 bitmap
	 * at its intrinsic size, at least 1x1 because such drawables can report a negative size. Its
	 * bounds are restored afterwards so its later drawing is unchanged.
	 */
	private static Bitmap toBitmap(Drawable d) {
		if (d instanceof BitmapDrawable) {
			return ((BitmapDrawable) d).getBitmap();
		}
		Bitmap b = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()),
				Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Rect old = d.copyBounds();
		d.setBounds(0, 0, c.getWidth(), c.getHeight());
		d.draw(c);
		d.setBounds(old);
		return b;
	}
	public static final Parcelable.Creator<IntentObj> CREATOR = new Parcelable.Creator<IntentObj>() {
        public IntentObj createFromParcel(Parcel in) {
            return new IntentObj(in);
        }

        public IntentObj[] newArray(int size) {
            return new IntentObj[size];
        }
    };

    public IntentObj(Parcel in) {
    	// The reads must keep the order used in writeToParcel: intent, name, then bitmap.
    	intent = in.readParcelable(getClass().getClassLoader());
        appName = in.readString();
        Bitmap bitmap = in.readParcelable(getClass().getClassLoader());
        appIcon = new BitmapDrawable(bitmap);
    }
}
