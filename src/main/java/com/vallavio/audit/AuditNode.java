package com.vallavio.audit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object in an audit record. A named node is put into the record's root under its name;
 * a node made with an id key is identified by the value it holds under that key (for example
 * "LocationID"), which AuditNodeList indexes.
 */
public class AuditNode extends JSONObject {
    private final String mName;
    private final String mIdKey;

    public AuditNode() {
        this(null, null);
    }

    public AuditNode(String name) {
        this(name, null);
    }

    public AuditNode(String name, String idKey) {
        mName = name;
        mIdKey = idKey;
    }

    /** The value under the id key; "" when the node has no id key or no value under it yet. */
    public String getID() {
        return mIdKey == null ? "" : optString(mIdKey);
    }

    /*
     * The puts below never fail for the names and values the audit code uses (a null name or a
     * NaN number would), so they are declared without JSONException.
     */

    @Override
    public AuditNode put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public AuditNode put(String name, boolean value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public AuditNode put(String name, int value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public AuditNode put(String name, long value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public void addNodeToRoot(JSONObject root) throws JSONException {
        root.put(mName, this);
    }
}
