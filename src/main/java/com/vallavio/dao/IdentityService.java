package com.vallavio.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vallavio.NccApplication;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.provider.NccContent;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads and changes the rows of the identity table, and checks the offline time-outs that
 * validate-token stores per identity in LocalStorage.
 */
public class IdentityService {

    private static final String TAG = "IdentityService";

    ContentResolver mResolver;
    Context mContext;
    private static IdentityService instance;

    private IdentityService(Context context) {
        mContext = context.getApplicationContext();
        mResolver = mContext.getContentResolver();
    }

    /**
     * Creates the single shared instance on first call; later calls ignore their context. Only the
     * application context is kept.
     */
    synchronized public static IdentityService from(Context context) {
        if (instance == null) {
            instance = new IdentityService(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null for an empty id or when no row has it.
     */
    public Identity getIdentityByID(String identityId) {
        if (CommonUtil.isEmpty(identityId)) {
            return null;
        }
        String where = NccContent.Identity.Columns.IDENTITY_ID.getName() + " = ?";
        List<Identity> identities = query(where, new String[]{identityId});
        return identities.isEmpty() ? null : identities.get(0);
    }

    /**
     * Same as getIdentityByID, but reads through the caller's open database instead of the content
     * provider, for callers that run inside the provider.
     */
    public Identity getIdentityByIDFromDB(String identityId, SQLiteDatabase db) {
        if (CommonUtil.isEmpty(identityId) || db == null) {
            return null;
        }
        String where = NccContent.Identity.Columns.IDENTITY_ID.getName() + " = ?";
        Cursor cursor = null;
        try {
            cursor = db.query("identity", NccContent.Identity.PROJECTION, where, new String[]{identityId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return Identity.from(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Recovery key ids are kept comma-joined with the active key first. An identity whose active
     * key matches wins over one that only lists the key among its older keys.
     */
    public Identity getIdentityByRecoveryKey(String recoveryKeyId) {
        if (CommonUtil.isEmpty(recoveryKeyId)) {
            return null;
        }
        Identity listed = null;
        for (Identity identity : query(null, null)) {
            List<String> keyIds = identity.getRecoveryKeyIds();
            if (keyIds == null || !keyIds.contains(recoveryKeyId)) {
                continue;
            }
            if (recoveryKeyId.equals(keyIds.get(0))) {
                return identity;
            }
            if (listed == null) {
                listed = identity;
            }
        }
        return listed;
    }

    /**
     * Finds the user's identity inside the organization whose identity id is given. A row with an
     * account name (the user's own identity) is preferred over any other row of that organization.
     */
    public Identity getIdentityByCorporateID(String organizationIdentityId) {
        if (CommonUtil.isEmpty(organizationIdentityId)) {
            return null;
        }
        String where = NccContent.Identity.Columns.ORGANIZATION_IDENTITY_ID.getName() + " = ?";
        List<Identity> identities = query(where, new String[]{organizationIdentityId});
        for (Identity identity : identities) {
            if (CommonUtil.isNotEmpty(identity.getAccountName())) {
                return identity;
            }
        }
        return identities.isEmpty() ? null : identities.get(0);
    }

    /**
     * The personal identity is the one whose id validate-token stored in LocalStorage.
     */
    public Identity getPersonalIdentity() {
        LocalStorage localStorage = LocalStorage.getInstance();
        if (localStorage == null) {
            return null;
        }
        return getIdentityByID(localStorage.getPersonalIdentity());
    }

    /**
     * The user's own identities (those with an account name), disabled ones included, in the order
     * they were stored. Organization rows without an account name are left out.
     */
    public ArrayList<Identity> getAllForSelect() {
        String where = NccContent.Identity.Columns.ACCOUNT_NAME.getName() + " <> ''";
        return query(where, null);
    }

    /**
     * Every identity whose enable column holds a disable reason rather than 1.
     */
    public ArrayList<Identity> getDisabledActivities() {
        String where = NccContent.Identity.Columns.ENABLE.getName() + " <> 1";
        return query(where, null);
    }

    /**
     * Account names are e-mail addresses, so they are compared ignoring case.
     */
    public List<Identity> getIdentitiesByAccountName(String accountName) {
        if (CommonUtil.isEmpty(accountName)) {
            return new ArrayList<Identity>(0);
        }
        String where = NccContent.Identity.Columns.ACCOUNT_NAME.getName() + " = ? COLLATE NOCASE";
        return query(where, new String[]{accountName});
    }

    public void deleteIdentityByID(String identityId) {
        if (CommonUtil.isEmpty(identityId)) {
            return;
        }
        String where = NccContent.Identity.Columns.IDENTITY_ID.getName() + " = ?";
        mResolver.delete(NccContent.Identity.CONTENT_URI, where, new String[]{identityId});
    }

    /**
     * Checks every identity with an offline time-out against the login time kept in login.txt.
     * An identity whose time-out has passed since the last login is disabled with the
     * re-authentication reason (-2 with an SSO token, else -1) and its friendly name is returned.
     * The smallest time-out still running goes to NccApplication.smallestTimeOut (0 if none).
     *
     * @throws IllegalAccessException when the personal identity itself has timed out, so the
     *                                device can no longer be used without logging in again.
     */
    public List<String> checkIdentityTimeOut() throws IllegalAccessException {
        List<String> timedOutNames = new ArrayList<String>();
        LocalStorage localStorage = LocalStorage.getInstance();

        // Reads login.txt without creating it, if no login time is known yet.
        if (NccApplication.loginTime <= 0) {
            NccApplication.checkLogginTime(false, false, true);
        }
        long loginTime = NccApplication.loginTime;
        if (localStorage == null || loginTime <= 0) {
            NccApplication.smallestTimeOut = 0;
            return timedOutNames;
        }

        long now = System.currentTimeMillis();
        long smallestTimeOut = 0;
        String personalIdentityId = localStorage.getPersonalIdentity();
        boolean personalTimedOut = false;
        int disableReason = CommonUtil.isEmpty(localStorage.getSSOToken()) ? -1 : -2;

        for (Identity identity : query(null, null)) {
            long timeOut = localStorage.getIdentityTimeOut(identity.getIdentityId());
            if (timeOut <= 0) {
                continue;
            }
            if (now < loginTime + timeOut) {
                if (identity.isEnable() && (smallestTimeOut == 0 || timeOut < smallestTimeOut)) {
                    smallestTimeOut = timeOut;
                }
                continue;
            }

            L.d(TAG, "offline time-out passed for identity " + identity.getIdentityId());
            timedOutNames.add(identity.getFriendlyName());
            if (identity.getIdentityId().equals(personalIdentityId)) {
                personalTimedOut = true;
            }
            // A reason set by the server is kept.
            if (identity.isEnable()) {
                ContentValues values = new ContentValues();
                values.put(NccContent.Identity.Columns.ENABLE.getName(), disableReason);
                String where = NccContent.Identity.Columns.IDENTITY_ID.getName() + " = ?";
                mResolver.update(NccContent.Identity.CONTENT_URI, values, where, new String[]{identity.getIdentityId()});
            }
        }
        NccApplication.smallestTimeOut = smallestTimeOut;

        if (personalTimedOut) {
            throw new IllegalAccessException("Offline time-out of the personal identity has passed");
        }
        return timedOutNames;
    }

    /**
     * Returns the identity id recorded in a file comment: the owner's, or the author's when the
     * comment names no owner. Null when the comment is empty or cannot be parsed.
     */
    public static String getIdentityFromComment(String comment) {
        if (CommonUtil.isEmpty(comment)) {
            return null;
        }
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(comment));
            Document document = builder.parse(is);
            NodeList nodes = FolderPolicy.getNodesByPath(document, "/zipcipher/ar/o/iid");
            if (nodes.getLength() == 0) {
                nodes = FolderPolicy.getNodesByPath(document, "/zipcipher/ar/a/iid");
            }
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
    }

    private ArrayList<Identity> query(String where, String[] args) {
        ArrayList<Identity> result = new ArrayList<Identity>();
        Cursor cursor = null;
        try {
            cursor = mResolver.query(NccContent.Identity.CONTENT_URI, NccContent.Identity.PROJECTION, where, args,
                    NccContent.Identity.Columns.ID.getName());
            while (cursor != null && cursor.moveToNext()) {
                result.add(Identity.from(cursor));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }
}
