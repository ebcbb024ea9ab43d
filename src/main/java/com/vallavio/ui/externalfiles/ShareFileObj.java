/*
 * Describes one file in a share: its local copy, server path, upload and parent IDs, bytes
 * transferred, total size and whether it is encrypted. Parcelable lets it travel inside
 * ShareRequestObj lists. The Parcel constructor reads the fields in the order writeToParcel writes
 * them.
 */
package com.vallavio.ui.externalfiles;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ShareFileObj implements Parcelable {
    public File localFile;
    public String serverPath;
    public String uploadID;
    public String parentID;
    public long transferred;
    public long fileSize;
    public boolean isFileEncrypted;

    /**
     * Defaults use empty strings rather than null for the path and IDs, and zero for both sizes.
     */
    public ShareFileObj() {
        localFile = null;
        serverPath = "";
        uploadID = "";
        parentID = "";
        transferred = 0;
        fileSize = 0;
        isFileEncrypted = false;
    }
    public ShareFileObj(Parcel in) {
        String fileName = in.readString();
        // Both null and an empty path read back as no local file, matching the empty string
        // written for a null localFile.
        if(fileName == null || fileName.length() == 0)
        {
            localFile = null;
        }
        else
            localFile = new File(fileName);
        serverPath = in.readString();
        uploadID = in.readString();
        parentID = in.readString();
        transferred = in.readLong();
        fileSize = in.readLong();
        // Only the exact value 1 counts as encrypted, mirroring the 1 or 0 written below.
        isFileEncrypted = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // An empty path stands for a missing local file
        if(localFile!= null)
            out.writeString(localFile.getPath());
        else
            out.writeString("");
        out.writeString(serverPath);
        out.writeString(uploadID);
        out.writeString(parentID);
        out.writeLong(transferred);
        out.writeLong(fileSize);
        out.writeInt(isFileEncrypted?1:0);
    }
    public static final Parcelable.Creator<ShareFileObj> CREATOR
            = new Parcelable.Creator<ShareFileObj>() {
        public ShareFileObj createFromParcel(Parcel in) {
            return new ShareFileObj(in);
        }

        public ShareFileObj[] newArray(int size) {
            return new ShareFileObj[size];
        }
    };
}
