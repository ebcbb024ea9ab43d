// Stand-in for DataDroid's com.foxykeep.datadroid.requestmanager.Request (library not served by any
// registry; the app uses a variant with put(String, Bundle)/getBundle): only the members the app
// calls, written from its callers.
package com.foxykeep.datadroid.requestmanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Set;
import java.util.TreeSet;

/**
 * A request sent to a RequestService: a type code, dispatched by the service's
 * getOperationForType, and typed parameters. Two requests are equal when they have the same type
 * and the same parameters, so a request that is already running is not started twice.
 */
public final class Request implements Parcelable {

    private final int mRequestType;
    private final Bundle mParams;

    public Request(int requestType) {
        mRequestType = requestType;
        mParams = new Bundle();
    }

    private Request(Parcel in) {
        mRequestType = in.readInt();
        mParams = in.readBundle(Request.class.getClassLoader());
    }

    public int getRequestType() {
        return mRequestType;
    }

    public boolean contains(String name) {
        return mParams.containsKey(name);
    }

    public void put(String name, boolean value) {
        mParams.putBoolean(name, value);
    }

    public void put(String name, int value) {
        mParams.putInt(name, value);
    }

    public void put(String name, long value) {
        mParams.putLong(name, value);
    }

    public void put(String name, String value) {
        mParams.putString(name, value);
    }

    public void put(String name, Bundle value) {
        mParams.putBundle(name, value);
    }

    public void put(String name, Parcelable value) {
        mParams.putParcelable(name, value);
    }

    public boolean getBoolean(String name) {
        return mParams.getBoolean(name);
    }

    public int getInt(String name) {
        return mParams.getInt(name);
    }

    public long getLong(String name) {
        return mParams.getLong(name);
    }

    public String getString(String name) {
        return mParams.getString(name);
    }

    public Bundle getBundle(String name) {
        return mParams.getBundle(name);
    }

    public Parcelable getParcelable(String name) {
        return mParams.getParcelable(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Request)) {
            return false;
        }
        Request other = (Request) o;
        return mRequestType == other.mRequestType && sameContent(mParams, other.mParams);
    }

    @Override
    public int hashCode() {
        // Only the type and the parameter names: values such as Parcelables need not hash.
        return 31 * mRequestType + new TreeSet<String>(mParams.keySet()).hashCode();
    }

    private static boolean sameContent(Bundle a, Bundle b) {
        Set<String> keys = a.keySet();
        if (!keys.equals(b.keySet())) {
            return false;
        }
        for (String key : keys) {
            Object va = a.get(key);
            Object vb = b.get(key);
            if (va instanceof Bundle && vb instanceof Bundle) {
                if (!sameContent((Bundle) va, (Bundle) vb)) {
                    return false;
                }
            } else if (va == null ? vb != null : !va.equals(vb)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRequestType);
        dest.writeBundle(mParams);
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel in) {
            return new Request(in);
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}
