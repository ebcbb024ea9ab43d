/*
 * Declares how a target folder policy is chosen for content, how a corporate identity to enforce
 * is found for a cloud provider, whether an item's ownership may change, and which corporate rules
 * apply to a provider.
 */
package com.vallavio.privacypolicy;

import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.dao.CorporateCloudProviderRule;
import com.vallavio.dao.OrganizationRule;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;

public interface OwnershipEngine {

	FolderPolicy chooseTargetPolicy(CloudProvider cloudProvider) throws UserCancellationException, NccRequestException;

	FolderPolicy chooseTargetPolicy(CloudProvider cloudProvider, FolderPolicy filePolicy) throws UserCancellationException, NccRequestException;

	/**
	 * This is the full form. It takes the source policy, the new copy's policy, an identity to
	 * enforce or null, a message id, and whether to prompt the user.
	 */
	FolderPolicy chooseTargetPolicy(FolderPolicy copySourcePolicy, FolderPolicy filePolicy, Identity enforceCorporateIdentity, int userConfirmationMessageId, boolean requestUserConfirmation) throws UserCancellationException, NccRequestException;

	Identity getEnforceCorporateIdentity(CloudProvider cloudProvider, FolderPolicy folderPolicy);

	Identity getEnforceCorporateIdentity(CloudProvider cloudProvider, FolderPolicy folderPolicy, boolean createNewContent);

	boolean canChangeOwnership(CloudProvider cloudProvider, FolderPolicy itemPolicy);

	CorporateCloudProviderRule getCorporateCloudProviderRule(CloudProvider cloudProvider);

	OrganizationRule getCloudProviderRule(CloudProvider cloudProvider);
}
