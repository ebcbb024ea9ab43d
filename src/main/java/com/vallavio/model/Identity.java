/*
 * Models a user identity with its recovery key ids and enabled state. It is built from three JSON
 * shapes, a database cursor or a Parcel, and written back to ContentValues or a Parcel. Recovery
 * keys are kept as a list whose first entry is the active key, and are flattened to one
 * comma-joined string for both the database column and the parcel. The disable reason is an int: 1
 * means enabled, 0 a generic disable, and negative values specific reasons taken from reason
 * codes.
 */
package com.vallavio.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.vallavio.provider.NccContent;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Identity {

    public static final String TAG = Identity.class.getSimpleName();

    private long mId;
    private String mIdentityId;
    private String mFriendlyName;
    private String mAccountName;
    private String mOrganizationIdentityId;
    private String mRecoveryKeyLabel;
    private String mName;
    /**
     * getActiveRecoveryKeyId treats index 0 as the active key; the other keys follow in the order
     * they were received. After readRecoveryKeys this is a fixed-size list from Arrays.asList, so
     * add or remove on it throws UnsupportedOperationException.
     */
    private List<String> mRecoveryKeyIds;
    // 1 means enabled; any other value is a disable reason
    private int mDisableReason = 1;

    public Identity() {
    }

    /**
     * Reads the id, six strings, the comma-joined key string and the disable reason in the exact
     * order writeToParcel writes them.
     */
    public Identity(Parcel in) {
        mId = in.readLong();
        mIdentityId = in.readString();
        mFriendlyName = in.readString();
        mAccountName = in.readString();
        mOrganizationIdentityId = in.readString();
        mRecoveryKeyLabel = in.readString();
        mName = in.readString();
        readRecoveryKeys(in.readString());
        mDisableReason = in.readInt();
    }

    /**
     * Parses an identity JSON object. The id and friendly-name fields are required, and getString
     * throws JSONException when either is missing; the other fields go through
     * CommonUtil.getStringfromJson.
     */
    public static Identity from(JSONObject identityJson) throws JSONException {
        Identity identity = new Identity();
        identity.setIdentityId(identityJson.getString("id"));
        identity.setFriendlyName(identityJson.getString("friendly-name"));
        identity.setAccountName(CommonUtil.getStringfromJson(identityJson, "account-name"));
        identity.setRecoveryKeyLabel(CommonUtil.getStringfromJson(identityJson, "recovery-key-label"));
        identity.setName(CommonUtil.getStringfromJson(identityJson, "name"));
        identity.setOrganizationIdentityId(CommonUtil.getStringfromJson(identityJson, "organization-identity-id"));
        parseRecoveryKeys(identityJson, identity);
        return identity;
    }

    /**
     * Puts the top-level recovery-key-id first and each recovery-keys entry's key-id after it. For
     * example, id A with entries B and C gives [A, B, C]; without recovery-keys the list holds
     * only A. The capacity allows for the entries plus the key inserted first.
     */
    private static void parseRecoveryKeys(JSONObject identityJson, Identity identity) throws JSONException {
        String recoveryKeyId = CommonUtil.getStringfromJson(identityJson, "recovery-key-id");
        List<String> recoveryKeys;
        if (identityJson.has("recovery-keys")) {
            JSONArray inactiveRecoveryKeys = identityJson.getJSONArray("recovery-keys");
            recoveryKeys = new ArrayList<String>(inactiveRecoveryKeys.length() + 1);
            for (int j = 0; j < inactiveRecoveryKeys.length(); j++) {
                String inactiveRecoveryKeyId = inactiveRecoveryKeys.getJSONObject(j).getString("key-id");
                recoveryKeys.add(inactiveRecoveryKeyId);
            }
        } else {
            recoveryKeys = new ArrayList<String>(1);
        }
        recoveryKeys.add(0, recoveryKeyId);
        identity.mRecoveryKeyIds = recoveryKeys;
    }

    /**
     * Parses the identity shape of a get-key response, which uses different field names. Optional
     * fields use optString, so an absent field yields an empty string rather than an exception.
     */
    public static Identity fromGetKeyOp(JSONObject identityJson) throws JSONException {
        Identity identity = new Identity();
        identity.setIdentityId(identityJson.getString("identity-id"));
        identity.setFriendlyName(identityJson.getString("identity-friendly-name"));
        identity.setAccountName(identityJson.optString("owner-id"));
        identity.setRecoveryKeyLabel(identityJson.optString("recovery-key-label"));
        identity.setName(identityJson.optString("name"));
        identity.setOrganizationIdentityId(identityJson.optString("owner-organization-recovery-key-id"));
        parseRecoveryKeysGetKeyOp(identityJson, identity);
        return identity;
    }

    /**
     * Builds the list like parseRecoveryKeys but keyed on owner-recovery-key-id. For example,
     * owner key B with entries A, B and C gives [B, A, C].
     */
    private static void parseRecoveryKeysGetKeyOp(JSONObject identityJson, Identity identity) throws JSONException {
        String recoveryKeyId = identityJson.optString("owner-recovery-key-id");
        List<String> recoveryKeys;
        if (identityJson.has("recovery-keys")) {
            JSONArray inactiveRecoveryKeys = identityJson.getJSONArray("recovery-keys");
            recoveryKeys = new ArrayList<String>(inactiveRecoveryKeys.length() + 1);
            for (int j = 0; j < inactiveRecoveryKeys.length(); j++) {
                String inactiveRecoveryKeyId = inactiveRecoveryKeys.getJSONObject(j).getString("key-id");
                recoveryKeys.add(inactiveRecoveryKeyId);
            }
        } else {
            recoveryKeys = new ArrayList<String>(1);
        }
        // A key that is already listed is moved to index 0 rather than inserted again, so index 0
        // always holds the owner key.
        recoveryKeys.remove(recoveryKeyId);
        recoveryKeys.add(0, recoveryKeyId);
        identity.mRecoveryKeyIds = recoveryKeys;
    }

    /**
     * Builds a disabled identity from a disable notice. Its recovery key list is empty, so
     * getActiveRecoveryKeyId throws IndexOutOfBoundsException on it. The reason text is kept in
     * the recovery key label field and identity-email in the name.
     */
    public static Identity fromDisable(JSONObject jsonObject) throws JSONException {
        Identity identity = new Identity();
        identity.setIdentityId(jsonObject.getString("identity-id"));
        identity.setFriendlyName(jsonObject.getString("friendly-name"));
        identity.setAccountName(CommonUtil.getStringfromJson(jsonObject, "account-name"));
        identity.setRecoveryKeyIds(new ArrayList<String>(0));
        identity.setRecoveryKeyLabel(CommonUtil.getStringfromJson(jsonObject, "reason"));
        identity.setName(CommonUtil.getStringfromJson(jsonObject, "identity-email"));
        identity.setOrganizationIdentityId(CommonUtil.getStringfromJson(jsonObject, "organization-identity-id"));

        // Maps reason-code to a disable reason: 102 gives -3, 103 gives -4, and 105 gives -1 when
        // no SSO token is stored locally or -2 when one is. Any other code, a missing code, or a
        // non-numeric one (read as 0 by optInt) gives 0.
        if (jsonObject.has("reason-code")) {
            switch (jsonObject.optInt("reason-code")) {
                case 102:
                    identity.setDisableReason(-3);
                    break;
                case 103:
                    identity.setDisableReason(-4);
                    break;
                case 105:
                    String ssoToken = LocalStorage.getInstance().getSSOToken();
                    if (CommonUtil.isEmpty(ssoToken)) {
                        identity.setDisableReason(-1);
                    } else {
                        identity.setDisableReason(-2);
                    }
                    break;
                default:
                    identity.setDisableReason(0);
            }
        } else {
            identity.setDisableReason(0);
        }

        return identity;
    }

    /**
     * Rebuilds an identity from a cursor row using NccContent column indexes. The ENABLE column
     * holds the disable reason int, and the key column is split back into a list by
     * readRecoveryKeys.
     */
    public static Identity from(Cursor cursor) {
        Identity identity = new Identity();
        long id = cursor.getLong(NccContent.Identity.Columns.ID.getIndex());
        String identityId = cursor.getString(NccContent.Identity.Columns.IDENTITY_ID.getIndex());
        String friendlyName = cursor.getString(NccContent.Identity.Columns.FRIENDLY_NAME.getIndex());
        String accountName = cursor.getString(NccContent.Identity.Columns.ACCOUNT_NAME.getIndex());
        String recoveryKeyIds = cursor.getString(NccContent.Identity.Columns.RECOVERY_KEY_ID.getIndex());
        String recoveryKeyLabel = cursor.getString(NccContent.Identity.Columns.RECOVERY_KEY_LABEL.getIndex());
        String name = cursor.getString(NccContent.Identity.Columns.NAME.getIndex());
        String organizationIdentityId = cursor.getString(NccContent.Identity.Columns.ORGANIZATION_IDENTITY_ID.getIndex());
        int disableReason = cursor.getInt(NccContent.Identity.Columns.ENABLE.getIndex());
        identity.setId(id);
        identity.setIdentityId(identityId);
        identity.setFriendlyName(friendlyName);
        identity.setAccountName(accountName);
        identity.readRecoveryKeys(recoveryKeyIds);
        identity.setRecoveryKeyLabel(recoveryKeyLabel);
        identity.setName(name);
        identity.setOrganizationIdentityId(organizationIdentityId);
        identity.setDisableReason(disableReason);
        return identity;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them. Identity does not implement
     * Parcelable, so callers use this method and that constructor directly.
     */
    public void writeToParcel(Parcel out) {
        out.writeLong(mId);
        out.writeString(mIdentityId);
        out.writeString(mFriendlyName);
        out.writeString(mAccountName);
        out.writeString(mOrganizationIdentityId);
        out.writeString(mRecoveryKeyLabel);
        out.writeString(mName);
        out.writeString(writeRecoveryKeys(mRecoveryKeyIds));
        out.writeInt(mDisableReason);
    }

    /**
     * Treats an identity whose account name CommonUtil.isEmpty reports as empty as a company
     * identity.
     */
    public boolean isCompany() {
        return CommonUtil.isEmpty(mAccountName);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getIdentityId() {
        return mIdentityId;
    }

    public void setIdentityId(String identityId) {
        this.mIdentityId = identityId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.mFriendlyName = friendlyName;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String accountName) {
        this.mAccountName = accountName;
    }

    public String getOrganizationIdentityId() {
        return mOrganizationIdentityId;
    }

    public void setOrganizationIdentityId(String organizationIdentityId) {
        this.mOrganizationIdentityId = organizationIdentityId;
    }

    public String getRecoveryKeyLabel() {
        return mRecoveryKeyLabel;
    }

    public void setRecoveryKeyLabel(String recoveryKeyLabel) {
        this.mRecoveryKeyLabel = recoveryKeyLabel;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public List<String> getRecoveryKeyIds() {
        return mRecoveryKeyIds;
    }

    /**
     * Returns the first key id; an empty list throws IndexOutOfBoundsException.
     */
    public String getActiveRecoveryKeyId() {
        return mRecoveryKeyIds.get(0);
    }

    public void setRecoveryKeyIds(List<String> recoveryKeyIds) {
        this.mRecoveryKeyIds = recoveryKeyIds;
    }

    /**
     * Splits on commas into a fixed-size list, so "A,B" gives [A, B]. An empty string yields a
     * one-element list holding an empty string, and trailing empty pieces are dropped.
     */
    public void readRecoveryKeys(String keyString) {
        String[] keysArray = keyString.split(",");
        mRecoveryKeyIds = Arrays.asList(keysArray);
    }

    /**
     * Joins keys with commas and no trailing separator, so [A, B, C] gives "A,B,C" and an empty
     * list gives an empty string. Keys must not contain commas, because readRecoveryKeys splits on
     * them.
     */
    private static String writeRecoveryKeys(List<String> keys) {
        StringBuilder keyString = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            keyString.append(keys.get(i));
            if (i != keys.size() - 1) {
                keyString.append(",");
            }
        }
        return keyString.toString();
    }

    /**
     * Only a disable reason of exactly 1 counts as enabled; 0 and every negative value count as
     * disabled.
     */
    public boolean isEnable() {
        return mDisableReason == 1;
    }

    public int getDisableReason() {
        return mDisableReason;
    }

    public void setDisableReason(int disableReason) {
        this.mDisableReason = disableReason;
    }

    /**
     * Maps fields to Identity columns, joining the keys with writeRecoveryKeys and storing the
     * disable reason in the ENABLE column; mId is not included.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(NccContent.Identity.Columns.IDENTITY_ID.getName(), getIdentityId());
        contentValues.put(NccContent.Identity.Columns.FRIENDLY_NAME.getName(), getFriendlyName());
        contentValues.put(NccContent.Identity.Columns.ACCOUNT_NAME.getName(), getAccountName());
        contentValues.put(NccContent.Identity.Columns.ORGANIZATION_IDENTITY_ID.getName(), getOrganizationIdentityId());
        contentValues.put(NccContent.Identity.Columns.RECOVERY_KEY_LABEL.getName(), getRecoveryKeyLabel());
        contentValues.put(NccContent.Identity.Columns.NAME.getName(), getName());
        contentValues.put(NccContent.Identity.Columns.RECOVERY_KEY_ID.getName(), writeRecoveryKeys(mRecoveryKeyIds));
        contentValues.put(NccContent.Identity.Columns.ENABLE.getName(), getDisableReason());
        return contentValues;
    }

    @Override
    public String toString() {
        return getFriendlyName() + ":" + getIdentityId();
    }
}
