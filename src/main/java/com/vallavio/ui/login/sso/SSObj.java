/*
 * Holds the SSO status of one email domain and lets it pass through an Android Parcel.
 * writeToParcel and the Parcel constructor must handle the same six fields in the same order, and
 * copyFrom copies every field from another instance.
 */
package com.vallavio.ui.login.sso;

import android.os.Parcel;
import android.os.Parcelable;

public class SSObj implements Parcelable {

    public String domain = "";
    public boolean enabled = false;
    public boolean onlySSO = false;
    /**
     * Starts true, so a freshly built object counts as failed until a result sets it false.
     */
    public boolean error = true;
    public String provider = "";
    public String type = "";

    public SSObj() {
    }

    protected SSObj(Parcel in) {
        domain = in.readString();
        // Each boolean is one byte, 1 for true and 0 for false, matching what writeToParcel
        // writes.
        enabled = in.readByte() != 0;
        onlySSO = in.readByte() != 0;
        error = in.readByte() != 0;
        provider = in.readString();
        type = in.readString();
    }

    public static final Creator<SSObj> CREATOR = new Creator<SSObj>() {
        @Override
        public SSObj createFromParcel(Parcel in) {
            return new SSObj(in);
        }

        @Override
        public SSObj[] newArray(int size) {
            return new SSObj[size];
        }
    };

    /**
     * Copies all six fields by reference, so old must not be null.
     */
    public void copyFrom(SSObj old) {
        this.domain = old.domain;
        this.enabled = old.enabled;
        this.onlySSO = old.onlySSO;
        this.error = old.error;
        this.provider = old.provider;
        this.type = old.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(domain);
        parcel.writeByte((byte) (enabled ? 1 : 0));
        parcel.writeByte((byte) (onlySSO ? 1 : 0));
        parcel.writeByte((byte) (error ? 1 : 0));
        parcel.writeString(provider);
        parcel.writeString(type);
    }
}
