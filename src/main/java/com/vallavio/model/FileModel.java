/*
 * Describes a file or folder entry by path, name, size, type bit flags, an optional folder policy
 * and a parent entry, and passes it through a Parcel. Equality and hashing use only the path. The
 * parent is written with writeParcelable, so each entry's whole chain of ancestors is parcelled
 * with it.
 */
package com.vallavio.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FileModel implements Parcelable {

    public FolderPolicy policy;
    public String path;
    public String name;
    public long size;
    public int type; // bit flags: shared - 2, encrypted - 4
    public FileModel parentModel;

    public FileModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * True for any nonzero type, so a value with only the shared (2) or encrypted (4) bit set also
     * counts as a directory.
     */
    public boolean isDir() {
        return type != 0;
    }

    public boolean isShared() {
        return (type & 2) > 0;
    }

    public boolean isEncrypted() {
        return (type & 4) > 0;
    }


    public FileModel(String path, long size, int type) {
        this.path = path;
        this.size = size;
        this.type = type;
    }

    /**
     * Reads in the order writeToParcel writes: policy, path, size, type, name, parent.
     */
    public FileModel(Parcel in) {
        policy = in.readParcelable(FolderPolicy.class.getClassLoader());
        path = in.readString();
        size = in.readLong();
        type = in.readInt();
        name = in.readString();
        parentModel = in.readParcelable(FileModel.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeParcelable(policy, i);
        out.writeString(path);
        out.writeLong(size);
        out.writeInt(type);
        out.writeString(name);
        out.writeParcelable(parentModel, i);
    }

    public static final Creator<FileModel> CREATOR = new Creator<FileModel>() {
        @Override
        public FileModel createFromParcel(Parcel in) {
            return new FileModel(in);
        }

        @Override
        public FileModel[] newArray(int size) {
            return new FileModel[size];
        }
    };

    /**
     * Hashes the path only, matching equals, so entries with the same path collapse in a HashSet
     * whatever their other fields.
     */
    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        if (o instanceof FileModel) {
            FileModel that = (FileModel) o;
            return this.path.equals(that.path);
        }

        return false;
    }

    @Override
    public String toString() {
        return path +" type:"+type + "\n";
    }
}
