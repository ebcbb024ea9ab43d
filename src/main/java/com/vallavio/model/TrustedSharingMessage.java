/*
 * Holds a message addressed to one recipient together with the contact type, and can be moved
 * between Android components as a Parcel. The type is carried as its enum ordinal.
 */
package com.vallavio.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TrustedSharingMessage implements Parcelable {
	private String mRecipient;
	private Contact.Type mType;
	private String mMessage;

	public TrustedSharingMessage(String pRecipient, Contact.Type pType, String pMessage) {
		mRecipient = pRecipient;
		mType = pType;
		mMessage = pMessage;
	}

	private TrustedSharingMessage(Parcel in) {
		mRecipient = in.readString();
		mMessage = in.readString();
		// Reading the ordinal back depends on Contact.Type keeping the same constant order as when
		// the Parcel was written; a reordered enum maps to a different type.
		mType = Contact.Type.values()[in.readInt()];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order is recipient, message, then type, not field declaration order; the private
		// Parcel constructor reads in this same order.
		out.writeString(mRecipient);
		out.writeString(mMessage);
		out.writeInt(mType.ordinal());
	}

	@Override
	public String toString() {
		return mRecipient + ":" + mMessage;
	}

	@Override
	public boolean equals(Object pObject) {
		if (pObject == this) {
			return true;
		}
		if (pObject instanceof TrustedSharingMessage) {
			TrustedSharingMessage message = (TrustedSharingMessage) pObject;
			// Two messages are equal only when recipient, text and type all match; the type is
			// compared by identity, which is valid for enum constants.
			return (message.mRecipient.equals(mRecipient) && mMessage.equals(message.mMessage) && mType == message.getType());
		} else {
			return false;
		}
	}

	public static final Parcelable.Creator<TrustedSharingMessage> CREATOR = new Parcelable.Creator<TrustedSharingMessage>() {

		@Override
		public TrustedSharingMessage createFromParcel(Parcel in) {
			return new TrustedSharingMessage(in);
		}

		@Override
		public TrustedSharingMessage[] newArray(int size) {
			return new TrustedSharingMessage[size];
		}
	};

	public Contact.Type getType() {
		return mType;
	}
}
