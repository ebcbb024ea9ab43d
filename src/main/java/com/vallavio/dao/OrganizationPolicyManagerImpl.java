/*
 * Keeps organization policies in memory, keyed by organization identity id, together with the set
 * of their version strings, and persists the raw JSON through the DAO. Every public method first
 * calls initialize, which parses the stored JSON once. handleNewOrganizationPolicies replaces both
 * the map and the version set and saves the array. dropPolicies clears storage and resets state so
 * the next read reloads it. isUpdateRequired compares incoming versions with the cached set, and
 * the stored policy scheme with the one this build declares.
 */
package com.vallavio.dao;

import com.vallavio.R;
import android.text.TextUtils;
import android.util.Log;

import com.vallavio.NccApplication;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cache over the DAO, filled lazily from the stored JSON on first use. Public methods are
 * synchronized on this instance.
 */
public class OrganizationPolicyManagerImpl implements OrganizationPolicyManager {
    private static final String TAG = OrganizationPolicyManagerImpl.class.getSimpleName();

    private final OrganizationPolicyDao dao;
    private final OrganizationPolicyParser parser;
    /**
     * Insertion-ordered. It is null until stored JSON has been parsed or new policies arrive, and
     * again after dropPolicies.
     */
    private Map<String, OrganizationPolicy> policyByOrgIdentityId;
    /**
     * Null means no versions are known, which makes isUpdateRequired return true.
     */
    private Set<String> versions;
    /**
     * Set only once non-empty JSON has been read, so while storage is empty every call queries the
     * DAO again.
     */
    private boolean initialized;

    public OrganizationPolicyManagerImpl(OrganizationPolicyDao dao, OrganizationPolicyParser parser) {
        this.dao = dao;
        this.parser = parser;
    }

    @Override
    public synchronized boolean isUpdateRequired(JSONArray newVersions) {

        // Example: with cached versions {"a","b"}, the input ["a","c"] returns true at "c". The
        // input ["a"] reaches the scheme check and gives false if the schemes match.
        boolean updateRequired = true;
        initialize();
        if (versions != null) {
            try {
                for (int i = 0; i < newVersions.length(); ++i) {
                    String version = newVersions.getString(i);
                    if (versions.contains(version) == false) {
                        // One of the newly presented version is unknown, hence an update is required.
                        return updateRequired;
                    }
                }
            } catch (JSONException ex) {
                // A malformed entry ends the loop. The entries after it go unchecked, and the
                // scheme check still runs.
                Log.w(TAG, "Failed to parse org policy version when checking if update is required!", ex);
            }
            if (dao != null) {
                // The scheme check is skipped when no DAO was supplied.
                int schemeFromDb = dao.getPolicyScheme();
                // Policy scheme integer resource of the current app build
                int scheme = NccApplication.getAppContext().getResources().getInteger(R.integer.policy_scheme);
                if (scheme != schemeFromDb) {
                    return true;
                }
            }
            updateRequired = false;
        }

        return updateRequired;
    }

    @Override
    public synchronized void handleNewOrganizationPolicies(JSONArray orgPolicies) {
        initialize();

        // The JSONArray overload declares no checked exception, so there is no try here.
        List<OrganizationPolicy> orgPolicyList = parser.parseOrganizationPolicies(orgPolicies);
        // An empty parse result empties the in-memory cache, and the raw array is saved below.
        if (orgPolicyList.size() > 0) {
            handleNewOrgPolicies(orgPolicyList);
        } else {
            policyByOrgIdentityId = new LinkedHashMap<>();
            versions = new HashSet<>();
        }
        // The raw array is saved whether or not it parsed to any policies.
        dao.save(orgPolicies);
    }

    @Override
    public synchronized OrganizationPolicy getOrganizationPolicy(String organizationIdentityId) {
        // Loads the cache if needed. Returns null when nothing is stored.
        initialize();
        return policyByOrgIdentityId != null ? policyByOrgIdentityId.get(organizationIdentityId) : null;
    }

    @Override
    public synchronized Collection<OrganizationPolicy> getOrgPolicies() throws NullPointerException {
        initialize();
        // Returns the map's live values view. A later replacement of the map does not change a
        // view already handed out. This throws NullPointerException when the map is null.
        return policyByOrgIdentityId.values();
    }

    @Override
    public synchronized void dropPolicies() {
        dao.drop();
        policyByOrgIdentityId = null;
        versions = null;
        // Resetting the flag makes the next call re-read the DAO.
        initialized = false;
    }

    /**
     * If two policies share an identity id, the later one replaces the earlier in the map. Both
     * versions stay in the set.
     */
    private void handleNewOrgPolicies(List<OrganizationPolicy> orgPolicyList) {
        Map<String, OrganizationPolicy> po = new LinkedHashMap<>(orgPolicyList.size());
        Set<String> v = new HashSet<>(orgPolicyList.size());
        for (OrganizationPolicy pol : orgPolicyList) {
            po.put(pol.getOrganizationIdentityId(), pol);
            v.add(pol.getVersion());
        }
        this.policyByOrgIdentityId = po;
        this.versions = v;
    }

    /**
     * Takes no lock itself. The public methods here call it while holding this instance's monitor.
     */
    public void initialize() {
        if (initialized == false) {
            String jsonPol = dao.getPolicyJson();
            if (TextUtils.isEmpty(jsonPol) == false) {
                try {
                    List<OrganizationPolicy> orgPolicyList = parser.parseOrganizationPolicies(jsonPol);
                    handleNewOrgPolicies(orgPolicyList);
                } catch (JSONException ex) {
                    Log.w(TAG, "Failed to parse last organization policies JSON", ex);
                }
                // Set even when parsing fails, so bad stored JSON is not parsed again and the map
                // stays as it was, possibly null.
                initialized = true;
            }
        }
    }
}
