/*
 * Answers questions about organization policy rules by scanning the policies held by the injected
 * OrganizationPolicyManager. Each check looks up a named rule in a policy's corporate rule set and
 * treats it as on only when its value is exactly the string "true". The Context is used only to
 * reach IdentityService, which turns the policy behind the PIN rule into a company name, either
 * through the service's own lookup or through a database handle the caller passes in. Every call
 * reads the manager afresh, and nothing is cached here.
 */
package com.vallavio.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vallavio.model.Identity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OrganizationPolicyEngineImpl implements OrganizationPolicyEngine {

    /**
     * Used only to obtain IdentityService in the two company-name lookups.
     */
    private final Context ctx;

    private final OrganizationPolicyManager organizationPolicyManager;

    public OrganizationPolicyEngineImpl(Context ctx, OrganizationPolicyManager organizationPolicyManager) {
        this.ctx = ctx;
        this.organizationPolicyManager = organizationPolicyManager;
    }

    @Override
    public Collection<OrganizationPolicy> getOrgPolicies() throws NullPointerException {
        // Delegates straight to the manager. With OrganizationPolicyManagerImpl this throws
        // NullPointerException when no policies are stored, which is what the throws clause
        // declares.
        return organizationPolicyManager.getOrgPolicies();
    }

    @Override
    public OrganizationPolicy getOrgPolicy(String organizationIdentityId) {
        // Returns null when the manager holds no policy for the id.
        return organizationPolicyManager.getOrganizationPolicy(organizationIdentityId);
    }

    @Override
    public boolean isForcePINEnabled() {
        // Policies with no corporate rule set are skipped; any other NullPointerException during
        // the scan gives false instead of propagating.
        try {
            // Stops at the first policy whose corporate rule is on. For example, with policies A
            // (no corporate set), B (rule "false") and C (rule "true"), A is skipped, B is passed
            // over and C returns true.
            for (OrganizationPolicy organizationPolicy : organizationPolicyManager.getOrgPolicies()) {
                if (organizationPolicy.getCorporate() == null) {
                    continue;
                }
                OrganizationRule organizationRule = organizationPolicy.getCorporate().getRule("enforce-pin-mobile");
                if (organizationRule != null) {
                    // Writing the constant first keeps a null value from throwing. Values such as
                    // "TRUE" or "yes" count as off.
                    if ("true".equals(organizationRule.getValue())) {
                        return true;
                    }
                }
            }
        } catch (NullPointerException e) {
            return false;
        }
        return false;
    }

    @Override
    public String getForcePINEnabledCompany() throws NullPointerException {
        // Unlike isForcePINEnabled, a NullPointerException from the manager reaches the caller
        // here, as the throws clause states.
        String name = null;
        for (OrganizationPolicy organizationPolicy : organizationPolicyManager.getOrgPolicies()) {
            if (organizationPolicy.getCorporate() == null) {
                continue;
            }
            OrganizationRule organizationRule = organizationPolicy.getCorporate().getRule("enforce-pin-mobile");
            if (organizationRule != null) {
                if ("true".equals(organizationRule.getValue())) {
                    IdentityService identityService = IdentityService.from(ctx);
                    Identity identity = identityService.getIdentityByID(organizationPolicy.getOrganizationIdentityId());
                    if (identity != null) {
                        name = identity.getFriendlyName();
                    }
                    // The first matching policy decides the result. If its identity is not found,
                    // null is returned and later policies are not tried.
                    break;
                }
            }
        }
        return name;
    }

    @Override
    public String getForcePINEnabledCompanyFromDB(SQLiteDatabase dbInstance) throws NullPointerException {
        String name = null;
        for (OrganizationPolicy organizationPolicy : organizationPolicyManager.getOrgPolicies()) {
            if (organizationPolicy.getCorporate() == null) {
                continue;
            }
            OrganizationRule organizationRule = organizationPolicy.getCorporate().getRule("enforce-pin-mobile");
            if (organizationRule != null) {
                if ("true".equals(organizationRule.getValue())) {
                    IdentityService identityService = IdentityService.from(ctx);
                    Identity identity = identityService
                            .getIdentityByIDFromDB(organizationPolicy.getOrganizationIdentityId(), dbInstance);

                    if (identity != null) {
                        name = identity.getFriendlyName();
                    }
                    break;
                }
            }
        }
        return name;
    }

    @Override
    public List<OrganizationPolicy> getDefaultCorporatePolicy() {
        // Keeps the manager's iteration order, which for OrganizationPolicyManagerImpl is the
        // order the policies were parsed.
        List<OrganizationPolicy> corporatePolicyList = new ArrayList<OrganizationPolicy>();
        try {
            for (OrganizationPolicy organizationPolicy : organizationPolicyManager.getOrgPolicies()) {
                // getCorporate is not checked for null here. A policy without a corporate set
                // throws NullPointerException, and the empty catch below ends the scan, so only
                // the matches found before that policy are returned.
                OrganizationRule organizationRule = organizationPolicy.getCorporate()
                        .getRule("use-corporate-identity-as-default");
                if (organizationRule != null) {
                    if ("true".equals(organizationRule.getValue())) {
                        corporatePolicyList.add(organizationPolicy);
                    }
                }
            }
        } catch (NullPointerException e) {

        }
        return corporatePolicyList;
    }

    @Override
    public boolean isWebKitPolicyEnabled(String corporateId) {
        // An id with no stored policy gives false.
        OrganizationPolicy organizationPolicy = organizationPolicyManager
                .getOrganizationPolicy(corporateId);
        if (organizationPolicy != null) {
            // A policy whose corporate set is null throws NullPointerException to the caller,
            // because no catch surrounds this method.
            OrganizationRule organizationRule = organizationPolicy.getCorporate().getRule("enforce-secure-view-mobile");
            if (organizationRule != null) {
                if ("true".equals(organizationRule.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }
}
