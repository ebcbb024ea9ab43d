/*
 * An OrganizationRuleSet that also carries the list of per-provider corporate rules; the list is
 * kept and returned by reference, not copied.
 */
package com.vallavio.dao;

import java.util.List;

public class CorporateRuleSet extends OrganizationRuleSet {
    private final List<CorporateCloudProviderRule> corporateCloudProviderRule;

    public CorporateRuleSet(List<CorporateCloudProviderRule> corporateCloudProviderRule) {
        this.corporateCloudProviderRule = corporateCloudProviderRule;
    }

    public List<CorporateCloudProviderRule> getCorporateCloudProviderRule() {
        return corporateCloudProviderRule;
    }
}
