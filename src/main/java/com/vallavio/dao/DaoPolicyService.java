package com.vallavio.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vallavio.pro.R;
import com.vallavio.util.L;

import javax.inject.Inject;

import org.json.JSONArray;

/**
 * Keeps the organization policies in the app preferences: the JSON array as received, and the
 * policy scheme (integer resource policy_scheme) of the build that stored it. The preferences are
 * cleared with everything else on unlink.
 */
public class DaoPolicyService implements OrganizationPolicyDao {

    private static final String TAG = "DaoPolicyService";

    private static final String KEY_ORG_POLICIES = "KEY_ORG_POLICIES";
    private static final String KEY_ORG_POLICY_SCHEME = "KEY_ORG_POLICY_SCHEME";

    private static DaoPolicyService instance;

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;

    @Inject
    public DaoPolicyService(Context context) {
        mContext = context.getApplicationContext();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Shared instance for code outside the injection graph. All instances read and write the same
     * preferences, so they always agree.
     */
    synchronized public static DaoPolicyService getInstance(Context context) {
        if (instance == null) {
            instance = new DaoPolicyService(context);
        }
        return instance;
    }

    /**
     * 0 when no policies were ever stored.
     */
    @Override
    public int getPolicyScheme() {
        return mSharedPreferences.getInt(KEY_ORG_POLICY_SCHEME, 0);
    }

    @Override
    public void save(JSONArray policies) {
        if (policies == null) {
            return;
        }
        int scheme = mContext.getResources().getInteger(R.integer.policy_scheme);
        L.d(TAG, "save " + policies.length() + " organization policies, scheme " + scheme);
        mSharedPreferences.edit()
                .putString(KEY_ORG_POLICIES, policies.toString())
                .putInt(KEY_ORG_POLICY_SCHEME, scheme)
                .commit();
    }

    @Override
    public String getPolicyJson() {
        return mSharedPreferences.getString(KEY_ORG_POLICIES, null);
    }

    @Override
    public void drop() {
        mSharedPreferences.edit()
                .remove(KEY_ORG_POLICIES)
                .remove(KEY_ORG_POLICY_SCHEME)
                .commit();
    }
}
