/*
 * Holds one selectable option: its name, the field it maps to, the fields it conflicts with, a
 * field it depends on, and a value that may be fixed. It implements Parcelable so options can be
 * passed between Android components. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.vallavio.ui.externalfiles;

import android.os.Parcel;
import android.os.Parcelable;

public class OptionObj implements Parcelable {
    public boolean selected;
    public String name;
    public String field;
    public String[] conflictField;
    public String dependsField;
    public boolean hasDependants;
    public boolean valueIsFixed;
    public boolean niceToHave;
    public String value;

    /**
     * Options start selected, with an empty field and value; name stays null.
     */
    public OptionObj() {
        selected = true;
        field = "";
        valueIsFixed = false;
        value = "";
        niceToHave = false;
        conflictField = null;
        dependsField = null;
        hasDependants = false;
    }

    /**
     * Reads in writeToParcel's order, which differs from the declaration order. Each boolean comes
     * back true for any nonzero byte.
     */
    protected OptionObj(Parcel in) {
        name = in.readString();
        selected = in.readByte() != 0l;
        field = in.readString();
        // createStringArray returns null when a null array was written, so a null conflictField
        // stays null through the round trip.
        conflictField = in.createStringArray();
        dependsField = in.readString();
        hasDependants = in.readByte() != 0l;
        valueIsFixed = in.readByte() != 0l;
        niceToHave = in.readByte() != 0l;
        value = in.readString();
    }

    /**
     * Leaves valueIsFixed and niceToHave false and value empty.
     */
    public OptionObj(boolean selected,String name, String field, String[] conflictField, String dependsField, boolean hasDependants) {
        this.selected = selected;
        this.name = name;
        this.field = field;
        this.conflictField = conflictField;
        this.valueIsFixed = false;
        this.niceToHave = false;
        this.dependsField = dependsField;
        this.hasDependants = hasDependants;
        this.value = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeByte((byte)(selected ? 1 : 0));
        parcel.writeString(field);
        parcel.writeStringArray(conflictField);
        parcel.writeString(dependsField);
        parcel.writeByte((byte)(hasDependants ? 1 : 0));
        parcel.writeByte((byte)(valueIsFixed ? 1 : 0));
        parcel.writeByte((byte)(niceToHave ? 1 : 0));
        parcel.writeString(value);
    }

    public static final Parcelable.Creator<OptionObj> CREATOR
            = new Parcelable.Creator<OptionObj>() {
        public OptionObj createFromParcel(Parcel in) {
            return new OptionObj(in);
        }

        public OptionObj[] newArray(int size) {
            return new OptionObj[size];
        }
    };
}
