/*
 * Extends CloudFile with a JSON options object and an offline flag. The options move as JSON text
 * through the POLICY column and the parcel, and the flag moves as 1 or 0 through the
 * IS_SHARE_OFFLINE column and the parcel; text that fails to parse leaves the options null.
 * canAccess answers from the options' can_create value.
 */
package com.vallavio.cloudprovider.shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.provider.NccContent;
import com.vallavio.util.CommonUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareFile extends CloudFile {
    public JSONObject sharedOptions;
    public String errorMessage = null;

    public boolean isShareOffline = false;

    public ShareFile(File f) {
        super(f);
    }

    public ShareFile(String id) {
        super(id);
    }

    public ShareFile(Cursor c) throws IllegalArgumentException {
        super(c);
        // The offline flag is read only from an open cursor; a closed cursor leaves it false, and
        // only the stored value 1 counts as true.
        if (!c.isClosed()) {
            int index = NccContent.CloudStorage.Columns.IS_SHARE_OFFLINE.getIndex();
            this.isShareOffline = c.getInt(index) == 1;
        }
    }

    @Override
    protected void extractPropertyInformation(Cursor c) {
        String message = c.getString(NccContent.CloudStorage.Columns.POLICY.getIndex());
        if (!CommonUtil.isEmpty(message)) {
            try {
                sharedOptions = new JSONObject(message);
            } catch (JSONException e) {
                e.printStackTrace();
                sharedOptions = null;
            }
        }
    }

    protected ShareFile(Parcel in) {
        super(in);
        // Reads must follow writeToParcel's order: superclass fields, then the options text, then
        // the offline int.
        String message = in.readString();
        if (!CommonUtil.isEmpty(message)) {
            try {
                sharedOptions = new JSONObject(message);
            } catch (JSONException e) {
                e.printStackTrace();
                sharedOptions = null;
            }
        }
        this.isShareOffline = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        String message = "";
        if (sharedOptions != null)
            message = sharedOptions.toString();
        // Missing options are written as empty text rather than null, and this string must stay
        // ahead of the offline int to match the Parcel constructor.
        dest.writeString(message);
        dest.writeInt(this.isShareOffline ? 1:0);
    }

    public static final Parcelable.Creator<ShareFile> CREATOR = new Parcelable.Creator<ShareFile>() {
        @Override
        public ShareFile createFromParcel(Parcel in) {
            return new ShareFile(in);
        }

        @Override
        public ShareFile[] newArray(int size) {
            return new ShareFile[size];
        }
    };

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put(NccContent.CloudStorage.Columns.IS_SHARE_OFFLINE.getName(),this.isShareOffline ? 1:0);
        return cv;
    }

    @Override
    protected void savePropertyInfo(ContentValues cv) {
        String message = "";
        if (sharedOptions != null)
            message = sharedOptions.toString();
        cv.put(NccContent.CloudStorage.Columns.POLICY.getName(), message);
    }

    @Override
    public Properties getProperties() {
        // The policy is set only when options exist, so a file without them returns a Properties
        // with no policy set.
        Properties props = new Properties();
        if (sharedOptions != null)
        {
            props.setPolicy(sharedOptions.toString());
        }
        return props;
    }

    @Override
    public void parsePolicy(Context ctx, String policy) {

    }

    @Override
    public void parsePolicy(Context ctx) {

    }

    @Override
    public boolean canAccess() {
        // Access needs the options to hold can_create as true; missing options, a missing key or a
        // value JSONObject cannot read as a boolean all give false.
        boolean result = false;
        if (sharedOptions != null) {
            try {
                result = sharedOptions.getBoolean("can_create");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
