package com.vallavio.dao;

import java.util.Collection;

import org.json.JSONArray;

/**
 * Holds the synced organization policies and the version strings they were received at.
 */
public interface OrganizationPolicyManager {

    /**
     *
     * Determines whether our last cached sync state differs from the remotely provided one.
     * @param versions The possibly / likely new versions returned from the server
     * @return true in case of differences, false if identical.
     */
    boolean isUpdateRequired(JSONArray versions);

    /**
     * Persist and register new organization policies
     * @param orgPolicies
     */
    void handleNewOrganizationPolicies(JSONArray orgPolicies);

    /**
     * Obtain the organization policy contract entity for an organization identity id
     * @param organizationIdentityId
     */
    OrganizationPolicy getOrganizationPolicy(String organizationIdentityId);

    /**
     * Get all known organization policies.
     */
    Collection<OrganizationPolicy> getOrgPolicies() throws NullPointerException;


    /**
     * Removes stored policies and clears cached state, so the next read loads from storage again.
     */
    void dropPolicies();
}
