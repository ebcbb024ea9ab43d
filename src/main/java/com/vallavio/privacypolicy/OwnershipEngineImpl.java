/*
 * Decides which folder policy and owner identity content gets, and whether a corporate identity
 * must be forced on it. Organization policies from OrganizationPolicyEngine are scanned for an
 * enforce-privacy rule. A provider rule matched by provider type and company name takes precedence
 * over the organization-wide rule. chooseTargetPolicy combines the enforced identity, or else the
 * current identity held in LocalStorage, with the source policy to reuse it or build a new one. It
 * then asks UserConfirmationManager to confirm a change of owner. Several rule lookups swallow
 * NullPointerException and return null.
 */
package com.vallavio.privacypolicy;

import com.vallavio.R;
import android.content.Context;

import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.dao.CorporateCloudProviderRule;
import com.vallavio.dao.CorporateRuleSet;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationPolicy;
import com.vallavio.dao.OrganizationPolicyEngine;
import com.vallavio.dao.OrganizationRule;
import com.vallavio.dao.ShareOptionRuleSet;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.storage.LocalStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OwnershipEngineImpl implements OwnershipEngine {

	/**
	 * Handed to FolderPolicy.create whenever a fresh policy is built.
	 */
	private final Context ctx;
	private final OrganizationPolicyEngine organizationPolicyEngine;
	private final IdentityService identityService;
	private final LocalStorage localStorage;
	private final UserConfirmationManager userConfirmationManager;

	public OwnershipEngineImpl(Context ctx, OrganizationPolicyEngine organizationPolicyEngine, IdentityService identityService, LocalStorage localStorage, UserConfirmationManager userConfirmationManager) {
		this.ctx = ctx;
		this.organizationPolicyEngine = organizationPolicyEngine;
		this.identityService = identityService;
		this.localStorage = localStorage;
		this.userConfirmationManager = userConfirmationManager;
	}

	@Override
	public FolderPolicy chooseTargetPolicy(CloudProvider cloudProvider) throws UserCancellationException, NccRequestException {
		// A null file policy counts as a public target. Enforcement can then come only from a
		// provider-specific rule, the result is a freshly created policy, and no prompt is shown.
		return chooseTargetPolicy(cloudProvider, null);
	}

	@Override
	public FolderPolicy chooseTargetPolicy(CloudProvider cloudProvider, FolderPolicy filePolicy) throws UserCancellationException, NccRequestException {
		Identity enforceCorporateIdentity = getEnforceCorporateIdentity(cloudProvider, filePolicy);
		// The file policy becomes the copy source, with no new-copy policy and message id -1, so
		// any prompt comes from the branch that compares source and resulting owners.
		return chooseTargetPolicy(filePolicy, null, enforceCorporateIdentity, -1, true);
	}

	/**
	 * Returns the source policy when content keeps its owner, else a new policy for the target
	 * identity. Example: enforced identity C and a private source owned by U give a rebuilt policy
	 * for C that keeps the source sensitivity, followed by a default confirmation prompt.
	 */
	@Override
	public FolderPolicy chooseTargetPolicy(FolderPolicy copySourcePolicy, FolderPolicy newCopyPolicy, Identity enforceCorporateIdentity, int userConfirmationMessageId, boolean requestUserConfirmation) throws UserCancellationException, NccRequestException {

		boolean enforceCorporateIdentityMode = enforceCorporateIdentity != null;

		Identity currentPrivacyIdentity = chooseTargetIdentity(enforceCorporateIdentity);

		boolean isPublicTarget = isPublicTarget(copySourcePolicy);

		// Only non-public sources are looked up, so copySourcePolicy is non-null wherever
		// srcFolderIdentity matters; null here means the owner is not a known identity.
		Identity srcFolderIdentity = isPublicTarget? null: identityService.getIdentityByID(copySourcePolicy.identity.getIdentityId());

		//check file prvacy policy if not public
		if(enforceCorporateIdentityMode && !isPublicTarget && srcFolderIdentity == null) {
			// Under enforcement, a source whose owner is unknown but which is still bound to that
			// owner's active recovery key fails with code 1023 instead of being re-owned.
			if (copySourcePolicy.recoveryKeyID.equals(copySourcePolicy.identity.getActiveRecoveryKeyId())){
				throw new NccRequestException(1023);
			}
		}

		// Reuse needs a private source and either no enforcement or a source already owned by the
		// enforced identity.
		boolean reuseFolderPrvPolicy = !isPublicTarget && (!enforceCorporateIdentityMode || copySourcePolicy.identity.getIdentityId().equals(currentPrivacyIdentity.getIdentityId()));

		// Any source that is not reused is rebuilt, whether it is public or owned by someone else.
		// A null source gets a plain new policy.
		FolderPolicy movePolicy = reuseFolderPrvPolicy ? copySourcePolicy : (copySourcePolicy != null ? rebuildPolicyForNewOwner(copySourcePolicy, currentPrivacyIdentity) : FolderPolicy.create(ctx, currentPrivacyIdentity));

		if(requestUserConfirmation) {
			// Here a prompt appears for a null source or for a source whose owner differs from the
			// new copy's owner; userConfirmationMessageId is ignored in this branch.
			if(newCopyPolicy != null) {
				// The organization name selects the corporate message; falling back to the
				// identity name selects the identity message. If both are null, the corporate
				// message is used with a null name.
				String friendlyName = movePolicy.organizationFriendlyName;
				boolean corporateMode = true;
				if (friendlyName == null) {
					if (movePolicy.identity != null) {
						friendlyName = movePolicy.identity.getFriendlyName();
						corporateMode = false;
					}
				}
				if (copySourcePolicy == null) {
					userConfirmationManager.requestConfirmation(friendlyName, R.string.confirm_new_folder_fmt);
				} else {
					if (!copySourcePolicy.identity.getIdentityId().equals(newCopyPolicy.identity.getIdentityId())) {
						if (corporateMode) {
							userConfirmationManager.requestConfirmation(friendlyName, R.string.confirm_corporate_fmt);
						} else {
							userConfirmationManager.requestConfirmation(friendlyName, R.string.confirm_identity_fmt);
						}
					}
				}
			}
			else {
				// The owners can only differ when enforcement replaced the source policy, since
				// otherwise movePolicy is the source itself.
				if (copySourcePolicy != null && !isPublicTarget && !copySourcePolicy.identity.getIdentityId().equals(movePolicy.identity.getIdentityId())) {
					String friendlyName = movePolicy.organizationFriendlyName;
					boolean corporateMode = true;
					if (friendlyName == null) {
						if (movePolicy.identity != null) {
							friendlyName = movePolicy.identity.getFriendlyName();
							corporateMode = false;
						}
					}

					// -1 selects a default message; any other value is passed on as the message
					// resource.
					if (userConfirmationMessageId == -1) {
						if (corporateMode) {
							userConfirmationManager.requestConfirmation(friendlyName, R.string.confirm_corporate_fmt);
						} else {
							userConfirmationManager.requestConfirmation(friendlyName, R.string.confirm_identity_fmt);
						}
					} else {
						userConfirmationManager.requestConfirmation(friendlyName, userConfirmationMessageId);
					}
				}
			}
		}
		return movePolicy;
	}

	/**
	 * Only sensitivity is carried over; every other field comes from FolderPolicy.create.
	 */
	private FolderPolicy rebuildPolicyForNewOwner(FolderPolicy oldPolicy, Identity targetIdentity) {

		FolderPolicy newFolderPolicy = FolderPolicy.create(ctx, targetIdentity);

		newFolderPolicy.sensivity = oldPolicy.sensivity;
		return newFolderPolicy;
	}

	@Override
	public Identity getEnforceCorporateIdentity(CloudProvider cloudProvider, FolderPolicy folderPolicy) {
		return getEnforceCorporateIdentity(cloudProvider, folderPolicy, false);
	}

	/**
	 * A rule enforces when its value parses as true and either createNewContent is set or the rule
	 * cannot be overridden. Example: value "true" with canOverride true enforces only when
	 * createNewContent is true.
	 */
	@Override
	public Identity getEnforceCorporateIdentity(CloudProvider cloudProvider, FolderPolicy folderPolicy, boolean createNewContent) {

		// a policy not bound to its identity's active recovery key is never enforced
		if (folderPolicy != null && folderPolicy.identity != null && !folderPolicy.recoveryKeyID.equals(folderPolicy.identity.getActiveRecoveryKeyId())) {
			return null;
		}

		CorporateCloudProviderRule corporateCloudProviderRule = null;
		try {
			Collection<OrganizationPolicy> orgPolicies = organizationPolicyEngine.getOrgPolicies();
			// provider specific rules take precedence
			for (OrganizationPolicy policy : orgPolicies) {
				// Reset for each organization so an earlier organization's match cannot carry into
				// the checks below.
				corporateCloudProviderRule = null;
				CorporateRuleSet corporateRuleSet = policy.getCorporate();
				List<CorporateCloudProviderRule> ccprs = corporateRuleSet.getCorporateCloudProviderRule();
				if (ccprs == null || ccprs.size() == 0)
					continue;
				for (CorporateCloudProviderRule ccpr : ccprs) {
					if (ccpr.getProviderType() == cloudProvider.getCloudProviderType() &&
								ccpr.getCompanyName().equals(cloudProvider.getCompanyName())) {
						corporateCloudProviderRule = ccpr;
						break;
					}
				}
				if (corporateCloudProviderRule != null) {
					OrganizationRule enforcePrivacyRule = corporateCloudProviderRule.getOverrides().getRule("enforce-privacy");
					if (enforcePrivacyRule == null) {
						enforcePrivacyRule = corporateRuleSet.getRule("enforce-privacy");
					}
					if (enforcePrivacyRule != null) {
						boolean enforce = Boolean.parseBoolean(enforcePrivacyRule.getValue());
						if (enforce && (createNewContent || !enforcePrivacyRule.getCanOverride())) {
							return identityService.getIdentityByCorporateID(policy.getOrganizationIdentityId());
						}
						// The first organization whose matching provider rule yields an
						// enforce-privacy rule settles the result, even when that rule does not
						// enforce.
						return null;
					}
				}
			}

			// Organization-wide rules are consulted only when a folder policy is given.
			if (folderPolicy == null) {
				return null;
			}

			// Unlike the first pass, a non-enforcing rule does not end the search; the first
			// enforcing organization wins.
			for (OrganizationPolicy policy : orgPolicies) {
				CorporateRuleSet corporateRuleSet = policy.getCorporate();
				OrganizationRule enforcePrivacyRule = corporateRuleSet.getRule("enforce-privacy");

				if (enforcePrivacyRule != null) {
					boolean enforce = Boolean.parseBoolean(enforcePrivacyRule.getValue());
					if (enforce && (createNewContent || !enforcePrivacyRule.getCanOverride())) {
						return identityService.getIdentityByCorporateID(policy.getOrganizationIdentityId());
					}
				}
			}
		} catch (NullPointerException ignore) {
		}
		return null;
	}

	/**
	 * The break leaves only the inner loop, so the result comes from the last organization that
	 * has a match, or is null.
	 */
	@Override
	public CorporateCloudProviderRule getCorporateCloudProviderRule(CloudProvider cloudProvider) {
		CorporateCloudProviderRule rule = null;
		try {
			Collection<OrganizationPolicy> orgPolicies = organizationPolicyEngine.getOrgPolicies();
			for (OrganizationPolicy orgP : orgPolicies) {
				CorporateRuleSet crs = orgP.getCorporate();
				List<CorporateCloudProviderRule> ccprs = crs.getCorporateCloudProviderRule();
				if (ccprs == null || ccprs.size() == 0)
					continue;
				for (CorporateCloudProviderRule ccpr : ccprs) {
					if (ccpr.getProviderType() == cloudProvider.getCloudProviderType() &&
								ccpr.getCompanyName().equals(cloudProvider.getCompanyName())) {
						rule = ccpr;
						break;
					}
				}
			}
		} catch (NullPointerException ignore) {
		}
		return rule;
	}

	/**
	 * Returns the organization-wide enforce-privacy rule of the first policy that has one;
	 * provider overrides are not consulted.
	 */
	@Override
	public OrganizationRule getCloudProviderRule(CloudProvider cloudProvider) {
		OrganizationRule rule = null;
		try {
			Collection<OrganizationPolicy> orgPolicies = organizationPolicyEngine.getOrgPolicies();
			for (OrganizationPolicy orgPolicy: orgPolicies) {
				CorporateRuleSet corporateRuleSet = orgPolicy.getCorporate();
				if (corporateRuleSet.getRule("enforce-privacy") != null) {
					rule = corporateRuleSet.getRule("enforce-privacy");
					break;
				}
			}
		}
		catch (NullPointerException ignore) {
		}
		return rule;
	}

	/**
	 * Uses the identity's organization id when set, else its own id, then returns the share
	 * options of the policy registered for that identity. Returns null when nothing matches.
	 */
	public ArrayList<ShareOptionRuleSet> getTSOptionsRule(Identity currentIdentity) {

		Identity orgIdentity;
		if (currentIdentity.getOrganizationIdentityId() != null)
			orgIdentity = identityService.getIdentityByID(currentIdentity.getOrganizationIdentityId());
		else
			orgIdentity = identityService.getIdentityByID(currentIdentity.getIdentityId());

		if (orgIdentity != null) {
			try {
				Collection<OrganizationPolicy> orgPolicies = organizationPolicyEngine.getOrgPolicies();
				for (OrganizationPolicy orgPolicy : orgPolicies) {
					if (orgPolicy.getOrganizationIdentityId().equals(orgIdentity.getIdentityId())) {
						return orgPolicy.getShareOptionsList();
					}
				}
			} catch (NullPointerException ignore) {
			}
		}
		return null;
	}

	private Identity chooseTargetIdentity(Identity enforceCorporateIdentity) {
		if (enforceCorporateIdentity == null) {
			String currentIdentityId = localStorage.getCurrentIdentityID();
			return identityService.getIdentityByID(currentIdentityId);
		} else {
			return enforceCorporateIdentity;
		}
	}

	/**
	 * The owner is found by recovery key and its id is used as the organization id. Only a rule
	 * whose value is true and that cannot be overridden blocks a change; an unknown owner allows
	 * it.
	 */
	@Override
	public boolean canChangeOwnership(CloudProvider cloudProvider, FolderPolicy itemPolicy) {
		Identity itemOwner = identityService.getIdentityByRecoveryKey(itemPolicy.recoveryKeyID);
		if (itemOwner != null) {
			OrganizationRule rule = getPrivacyEnforcementRule(itemOwner.getIdentityId(), cloudProvider);
			return rule == null || !Boolean.parseBoolean(rule.getValue()) || rule.getCanOverride();
		}
		return true;
	}

	/**
	 * The provider override wins, then the organization-wide rule; null when no policy exists for
	 * the id.
	 */
	private OrganizationRule getPrivacyEnforcementRule(String orgIdentityId, CloudProvider cloudProvider) {
		OrganizationRule policyRule = null;
		OrganizationPolicy orgPolicy = organizationPolicyEngine.getOrgPolicy(orgIdentityId);
		if (orgPolicy != null) {
			CorporateCloudProviderRule rule = findOrgProviderRule(orgPolicy, cloudProvider);
			if (rule != null && rule.getOverrides().getRule("enforce-privacy") != null)
				policyRule = rule.getOverrides().getRule("enforce-privacy");
			else
				policyRule = orgPolicy.getCorporate().getRule("enforce-privacy");
		}
		return policyRule;
	}

	private CorporateCloudProviderRule findOrgProviderRule(OrganizationPolicy orgPolicy, CloudProvider cloudProvider) {
		try {
			List<CorporateCloudProviderRule> ccprs = orgPolicy.getCorporate().getCorporateCloudProviderRule();
			if (ccprs != null) {
				for (CorporateCloudProviderRule ccpr : ccprs) {
					if (ccpr.getProviderType() == cloudProvider.getCloudProviderType() &&
								ccpr.getCompanyName().equals(cloudProvider.getCompanyName())) {
						return ccpr;
					}
				}
			}
		} catch (NullPointerException ignore) {
		}
		return null;
	}

	/**
	 * A null policy counts as public.
	 */
	private boolean isPublicTarget(FolderPolicy policy) {
		return policy == null || policy.isPublicPolicy();
	}

}
