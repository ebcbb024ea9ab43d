package com.vallavio.dao;

import org.json.JSONArray;

/**
 * Storage of the last organization policies received from the server, as raw JSON, together with
 * the policy scheme of the app build that stored them.
 */
public interface OrganizationPolicyDao {

    /**
     * The policy scheme stored with the policies; compared with the current build's scheme to
     * decide whether the policies must be fetched again.
     */
    int getPolicyScheme();

    /**
     * Replaces the stored policies and records the current build's policy scheme.
     */
    void save(JSONArray policies);

    /**
     * The stored policies as a JSON array text, or null when none are stored.
     */
    String getPolicyJson();

    /**
     * Removes the stored policies and their scheme.
     */
    void drop();
}
