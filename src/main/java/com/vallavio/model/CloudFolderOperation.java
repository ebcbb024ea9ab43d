/*
 * Carries a folder path, the policies to move it between, a cloud provider and account, an
 * identity id and the folder's file list between Android components as a Parcelable, and sums the
 * file sizes. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them: six strings, then the typed list. A field added to one side must be added to the other at
 * the same position.
 */
package com.vallavio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CloudFolderOperation implements Parcelable {

    public int id;
    public String policyFrom;
    public String policyTo;
    public String folderPath;
    public String cloudProviderType;
    public String cloudProviderAccountId;
    public String identityID;
    public ArrayList<FileModel> content;

    public CloudFolderOperation() {

    }

    public CloudFolderOperation(Parcel in) {
        this.policyFrom = in.readString();
        this.policyTo = in.readString();
        this.folderPath = in.readString();
        this.cloudProviderType = in.readString();
        this.cloudProviderAccountId = in.readString();
        this.identityID = in.readString();
        // content is written with writeTypedList, so it has to be read back as a typed list
        this.content = in.createTypedArrayList(FileModel.CREATOR);
    }

    /**
     * Adds up the size of each FileModel in content, so sizes 10 and 32 give 42; a null or empty
     * list yields 0.
     */
    public long getTotalSize() {
        if (content == null) {
            return 0;
        }
        long res = 0;
        for (FileModel f: content) {
            res += f.size;
        }
        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.policyFrom);
        parcel.writeString(this.policyTo);
        parcel.writeString(this.folderPath);
        parcel.writeString(this.cloudProviderType);
        parcel.writeString(this.cloudProviderAccountId);
        parcel.writeString(this.identityID);
        parcel.writeTypedList(this.content);
    }

    public static final Creator<CloudFolderOperation> CREATOR = new Creator<CloudFolderOperation>() {
        @Override
        public CloudFolderOperation createFromParcel(Parcel in) {
            return new CloudFolderOperation(in);
        }
        @Override
        public CloudFolderOperation[] newArray(int size) {
            return new CloudFolderOperation[size];
        }
    };
}
