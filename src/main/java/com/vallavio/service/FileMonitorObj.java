/*
 * Holds the state of one monitored file and lets it pass between Android components as a
 * Parcelable. It stores the local path, the matching cloud file, the open time, an md5 string and
 * the upload and edit flags. writeToParcel and the Parcel constructor must handle the fields in
 * the same order, and Android uses CREATOR to rebuild instances.
 */
package com.vallavio.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallavio.cloudprovider.CloudFile;

/**
 * Class to save information regarding monitored files.
 */
public class FileMonitorObj implements Parcelable {

    public String comment;
    public String filePath;
    public CloudFile cloudFile;
    public long openFileDate;
    public String md5;
    public String packageHandlingFile;
    /**
     * These defaults apply to objects from the no-argument constructor: not pending, not queued
     * for upload, and editable.
     */
    public boolean pending = false;
    public boolean toBeUploaded = false;
    public boolean canEdit = true;

    /**
     * Default constructor
     */
    public FileMonitorObj() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * shifts every later value into the wrong field.
     */
    protected FileMonitorObj(Parcel in) {
        comment = in.readString();
        filePath = in.readString();
        cloudFile = in.readParcelable(CloudFile.class.getClassLoader());
        openFileDate = in.readLong();
        md5 = in.readString();
        packageHandlingFile = in.readString();
        // Booleans travel as ints, and only 1 reads as true, matching the 1 or 0 written in
        // writeToParcel.
        pending = in.readInt() == 1;
        toBeUploaded = in.readInt() == 1;
        canEdit = in.readInt() == 1;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(comment);
        parcel.writeString(filePath);
        parcel.writeParcelable(cloudFile, i);
        parcel.writeLong(openFileDate);
        parcel.writeString(md5);
        parcel.writeString(packageHandlingFile);
        parcel.writeInt(pending ? 1 : 0);
        parcel.writeInt(toBeUploaded ? 1 : 0);
        parcel.writeInt(canEdit ? 1 : 0);
    }

    public static final Parcelable.Creator<FileMonitorObj> CREATOR =
            new Parcelable.Creator<FileMonitorObj>() {
                public FileMonitorObj createFromParcel(Parcel in) {
                    return new FileMonitorObj(in);
                }

                public FileMonitorObj[] newArray(int size) {
                    return new FileMonitorObj[size];
                }
            };
}
