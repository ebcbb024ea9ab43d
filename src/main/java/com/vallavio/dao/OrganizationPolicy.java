package com.vallavio.dao;

import java.util.ArrayList;
import java.util.Map;

/**
 * One organization's policy as parsed by OrganizationPolicyParserImpl. The values are kept as
 * given; the rule sets and maps are the parser's own instances, not copies.
 */
public class OrganizationPolicy {

    /**
     * Null when the server sent no organization-identity-id.
     */
    private final String organizationIdentityId;
    private final String version;
    private final OrganizationRuleSet folder;
    private final OrganizationRuleSet defaultShareSettings;
    private final ArrayList<ShareOptionRuleSet> shareOptionsList;
    private final CorporateRuleSet corporate;
    /**
     * Feature flags by name; only real JSON booleans are present.
     */
    private final Map<String, Boolean> features;

    public OrganizationPolicy(String organizationIdentityId, String version, OrganizationRuleSet folder,
                              OrganizationRuleSet defaultShareSettings, ArrayList<ShareOptionRuleSet> shareOptionsList,
                              CorporateRuleSet corporate, Map<String, Boolean> features) {
        this.organizationIdentityId = organizationIdentityId;
        this.version = version;
        this.folder = folder;
        this.defaultShareSettings = defaultShareSettings;
        this.shareOptionsList = shareOptionsList;
        this.corporate = corporate;
        this.features = features;
    }

    public String getOrganizationIdentityId() {
        return organizationIdentityId;
    }

    public String getVersion() {
        return version;
    }

    public OrganizationRuleSet getDefaultShareSettings() {
        return defaultShareSettings;
    }

    public ArrayList<ShareOptionRuleSet> getShareOptionsList() {
        return shareOptionsList;
    }

    public CorporateRuleSet getCorporate() {
        return corporate;
    }

    public Map<String, Boolean> getFeatures() {
        return features;
    }
}
