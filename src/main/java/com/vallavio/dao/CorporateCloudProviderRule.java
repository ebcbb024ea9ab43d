/*
 * Holds one corporate rule for a single provider type: the company name, the company id and a
 * secure-email flag, all in final fields. Each rule also owns its own OrganizationRuleSet, and
 * getOverrides returns that same instance on every call.
 */
package com.vallavio.dao;

import com.vallavio.cloudprovider.CloudProviderType;

public class CorporateCloudProviderRule {

    private final CloudProviderType providerType;
    private final String companyName;
    private final String companyID;
    private final boolean secureEmailEnabled;
    private final OrganizationRuleSet overrides;

    public CorporateCloudProviderRule(CloudProviderType providerType, String companyName, String companyID, boolean secureEmailEnabled) {
        this.providerType = providerType;
        this.companyName = companyName;
        this.companyID = companyID;
        this.secureEmailEnabled = secureEmailEnabled;
        // A new rule set is created for each rule, so rules never share an overrides object.
        overrides = new OrganizationRuleSet();
    }

    public CloudProviderType getProviderType() {
        return providerType;
    }

    public String getCompanyName() {
        return companyName;
    }

    public OrganizationRuleSet getOverrides() {
        return overrides;
    }
}
