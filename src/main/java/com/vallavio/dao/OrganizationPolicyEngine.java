package com.vallavio.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;
import java.util.List;

/**
 * Answers questions about the organization policies known to the app.
 */
public interface OrganizationPolicyEngine {

    Collection<OrganizationPolicy> getOrgPolicies() throws NullPointerException;

    /**
     * Null when no policy is known for that organization identity.
     */
    OrganizationPolicy getOrgPolicy(String organizationIdentityId);

    /**
     * True when any organization enforces the mobile PIN.
     */
    boolean isForcePINEnabled();

    /**
     * Friendly name of the organization that enforces the mobile PIN, or null.
     */
    String getForcePINEnabledCompany() throws NullPointerException;

    /**
     * Same as getForcePINEnabledCompany, reading identities through the given open database.
     */
    String getForcePINEnabledCompanyFromDB(SQLiteDatabase dbInstance) throws NullPointerException;

    /**
     * Policies that make the corporate identity the default one.
     */
    List<OrganizationPolicy> getDefaultCorporatePolicy();

    /**
     * True when the organization with this identity id enforces secure view on mobile.
     */
    boolean isWebKitPolicyEnabled(String corporateId);
}
