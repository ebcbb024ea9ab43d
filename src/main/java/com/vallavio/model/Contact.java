/*
 * Represents a named phone or email contact that is read from and written to the NccContent
 * contacts table, passed between components as a Parcelable, and sorted by name. Rows are matched
 * by name, value and type through getWhere. The type is stored as its enum ordinal in both the
 * table and the parcel. The parcel carries only id, selection, name, type and value, in that
 * order.
 */
package com.vallavio.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallavio.provider.NccContent;

public class Contact implements Parcelable, Comparable<Contact> {

    private long mId;
    private boolean mSelected;
    private String mName;
    private Type mType;
    private String mValue;
    private long mUsed;
    private long mLastUse;

    /**
     * Reads fields in the order writeToParcel writes them, turning the int back into a boolean
     * (any value above 0 is true) and into a Type by ordinal.
     */
    private Contact(Parcel in) {
        mId = in.readLong();
        mSelected = in.readInt() > 0;
        mName = in.readString();
        mType = Contact.Type.values()[in.readInt()];
        mValue = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mId);
        out.writeInt(mSelected ? 1 : 0);
        out.writeString(mName);
        out.writeInt(mType.ordinal());
        out.writeString(mValue);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {

        @Override
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Stored and parcelled by ordinal, so reordering or inserting constants changes which type
     * existing rows and parcels decode to. An out-of-range ordinal throws
     * ArrayIndexOutOfBoundsException.
     */
    public static enum Type {
        INVALID,
        PHONE,
        EMAIL
    }

    public Contact(long id, String name, Type type, String value) {
        this(name, type, value);
        mId = id;
    }

    public Contact(String name, Type type, String value) {
        mName = name;
        mType = type;
        mValue = value;
    }

    /**
     * Builds a contact from the current cursor row using NccContent column indexes, then restores
     * the use count and last-use time through the setters.
     */
    public static Contact from(Cursor cursor) throws Exception {
        String name = cursor.getString(NccContent.Contacts.Columns.NAME.getIndex());
        String value = cursor.getString(NccContent.Contacts.Columns.VALUE.getIndex());
        Type type = Type.values()[cursor.getInt(NccContent.Contacts.Columns.TYPE.getIndex())];
        long lastUse = cursor.getLong(NccContent.Contacts.Columns.LAST_USE.getIndex());
        long used = cursor.getLong(NccContent.Contacts.Columns.USED.getIndex());
        Contact contact = new Contact(name, type, value);
        contact.setLastUse(lastUse);
        contact.setUsed(used);
        return contact;
    }

    public long getId() {
        return mId;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public String getName() {
        return mName;
    }

    public Type getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Two contacts are equal when name, type and value match; selection, id and the usage counters
     * play no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof Contact) {
            Contact contact = (Contact) obj;
            return contact.mName.equals(mName)
                    && contact.mType == mType
                    && contact.mValue.equals(mValue);
        }
        return false;
    }

    @Override
    public String toString() {
        return mName + ":" + mValue + ":" + mSelected;
    }

    /**
     * Orders by name ignoring case, so "bob" sorts before "Carl".
     */
    @Override
    public int compareTo(Contact another) {
        return mName.compareToIgnoreCase(another.getName());
    }

    public long getUsed() {
        return mUsed;
    }

    public void setUsed(long used) {
        mUsed = used;
    }

    public long getLastUse() {
        return mLastUse;
    }

    public void setLastUse(long lastUse) {
        mLastUse = lastUse;
    }

    /**
     * Maps the persisted fields to their column names, storing the type as its ordinal; id and
     * selection are not included.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(NccContent.Contacts.Columns.NAME.getName(), getName());
        contentValues.put(NccContent.Contacts.Columns.VALUE.getName(), getValue());
        contentValues.put(NccContent.Contacts.Columns.TYPE.getName(), getType().ordinal());
        contentValues.put(NccContent.Contacts.Columns.LAST_USE.getName(), getLastUse());
        contentValues.put(NccContent.Contacts.Columns.USED.getName(), getUsed());
        return contentValues;
    }

    /**
     * Builds a SQL selection on name, value and type ordinal, with name and value embedded as
     * double-quoted literals escaped by quote. For example, the name Jo"e is written as "Jo""e",
     * and EMAIL is written as 2.
     */
    public String getWhere() {
        return String.format(NccContent.Contacts.Columns.NAME.getName() + "=\"%s\" AND "
                + NccContent.Contacts.Columns.VALUE.getName() + "=\"%s\" AND "
                + NccContent.Contacts.Columns.TYPE.getName() + "=%d", quote(getName()), quote(getValue()),
                getType().ordinal());
    }

    // Escapes double quotes for use inside a double-quoted SQL literal
    private static String quote(String text) {
        return text == null ? null : text.replace("\"", "\"\"");
    }
}
