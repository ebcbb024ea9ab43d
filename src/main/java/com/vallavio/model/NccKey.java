/*
 * Models a key record that is built from a server JSON object, rendered as XML, or passed between
 * Android components as a Parcel. fromJSON reads the identifying fields and picks a v2 or v1
 * numeric key type. It then turns the raw key data into a usable value through the native client
 * for storage keys, or through KeyStorage for encryption keys. Only storage keys can be written
 * back out as XML. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.vallavio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.storage.KeyStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NccKey implements Parcelable {
    public final static String TYPE_STORAGE = "storage";
    public final static String TYPE_ENCRYPTION = "encryption";
    public final static String TYPE_SERVER = "server";
    public static final String TAG = "NccKey";
    public String ID;
    public String name;
    public String type;
    public String value;
    public boolean exportable;
    public String ownerid;
    public String ownerbackupkey;
    public String owneridentityid;

    public NccKey() {
    }

    private NccKey(String ID, String value, String ownerid, String ownerbackupkey, String owneridentityid, String type) {
        this.ID = ID;
        this.value = value;
        this.ownerid = ownerid;
        this.ownerbackupkey = ownerbackupkey;
        this.owneridentityid = owneridentityid;
        this.type = type;
    }

    public NccKey(Parcel in) {
        ID = in.readString();
        name = in.readString();
        type = in.readString();
        value = in.readString();
        // The boolean travels as an int: 1 for true and 0 for false, matching writeToParcel.
        exportable = (0 != in.readInt() ? true : false);
        ownerid = in.readString();
        ownerbackupkey = in.readString();
        owneridentityid = in.readString();
    }

    /**
     * Only keys of the storage type can be serialized; every other type, including a null type,
     * throws instead of producing XML.
     */
    public String toXML() {
        if (TYPE_STORAGE.equals(this.type)) {
            return storageKeyToXML();
        } else {
            throw new IllegalArgumentException("type not supported");
        }
    }

    /**
     * optString returns an empty string for absent fields, so a sparse object yields empty strings
     * rather than nulls. Only key-data failures inside the native or KeyStorage calls, or an
     * unknown type, stop the parse.
     */
    public static NccKey fromJSON(JSONObject json) {
        NccKey res = new NccKey();

        res.ID = json.optString("key-id");
        res.name = json.optString("key-label");
        res.ownerid = json.optString("owner-id");
        res.ownerbackupkey = json.optString("owner-backup-key");
        res.owneridentityid = json.optString("identity-id");
        // key type is either v1 or v2
        int type = 0;
        // The v2 field wins when present. If neither field exists the type defaults to 0, so an
        // untyped key is treated as a storage key.
        if( json.has("v2:key-type") )
            type = json.optInt("v2:key-type", 0);
        else
            type = json.optInt("key-type", 0);
        if (type == 0) //storage key
        {
            res.type = TYPE_STORAGE;
            res.value = NccClientAndroid.getStorageKeyValue(json.optString("key-data"));
        } else if (type == 1) {
            //encryption key
            res.type = TYPE_ENCRYPTION;
            // Only the value of the parsed backup key is kept; the other fields of the result are
            // ignored.
            NccKey parsedKey = KeyStorage.parseBackupKey(json.optString("key-data"));
            res.value = parsedKey.value;
        } else {
            throw new IllegalArgumentException("unsuported type =" + type + " in key " + json);
        }
        return res;
    }

    /**
     * Builds the tree zipcipher/kc/sk with an skid child holding the ID and an skv child holding
     * the value as CDATA. Returns null if no parser can be configured.
     */
    private String storageKeyToXML() {


        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            L.e(TAG, e);
            return null;
        }
        Document doc = builder.newDocument();

        Element root = doc.createElement("zipcipher");
        doc.appendChild(root);

        Element kc = doc.createElement("kc");
        root.appendChild(kc);

        Element sk = doc.createElement("sk");
        kc.appendChild(sk);

        Element skid = doc.createElement("skid");
        sk.appendChild(skid);
        skid.setTextContent(this.ID);

        Element skv = doc.createElement("skv");
        sk.appendChild(skv);

        // CDATA keeps characters such as < or & in the key value from being escaped as entities.
        CDATASection data = doc.createCDATASection(this.value);
        skv.appendChild(data);

        String s = null;
        try {
            // strip leading xml declaration
            String xmlv = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            s = CommonUtil.prettyPrint(doc);
            // Only an exact, case-sensitive match of this declaration is removed; any other prolog
            // form is returned unchanged.
            if (s.startsWith(xmlv)) {
                s = s.substring(xmlv.length());
            }
        } catch (TransformerException e) {
            L.e(TAG, e);
        }
        return s;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the Parcel constructor exactly: ID, name, type, value,
        // exportable, ownerid, ownerbackupkey, owneridentityid.
        parcel.writeString(ID);
        parcel.writeString(name);
        parcel.writeString(type);
        parcel.writeString(value);
        parcel.writeInt(exportable ? 1 : 0);
        parcel.writeString(ownerid);
        parcel.writeString(ownerbackupkey);
        parcel.writeString(owneridentityid);
    }

    public static final Parcelable.Creator<NccKey> CREATOR
            = new Parcelable.Creator<NccKey>() {

        @Override
        public NccKey createFromParcel(Parcel in) {
            return new NccKey(in);
        }

        @Override
        public NccKey[] newArray(int size) {
            return new NccKey[size];
        }
    };

}
