/*
 * Lists the modes a file download can run in and passes one through a Parcel as its ordinal, which
 * createFromParcel maps back through values(). Reordering the constants changes what a parcelled
 * value decodes to.
 */
package com.vallavio.model;

import android.os.Parcel;
import android.os.Parcelable;

public enum FileDownloadMode implements Parcelable {
    DECRYPT, ENCRYPT, MAIL, MMS, OFFLINE;

	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}
	
	public static final Creator<FileDownloadMode> CREATOR = new Parcelable.Creator<FileDownloadMode>() {
		
		@Override
		public FileDownloadMode[] newArray(int size) {
			return new FileDownloadMode[size];
		}
		
		@Override
		public FileDownloadMode createFromParcel(Parcel source) {
			return FileDownloadMode.values()[source.readInt()];
		}
	};
	
}
