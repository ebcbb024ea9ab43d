/*
 * Decides how a file should be uploaded into a cloud folder, without uploading it. First it
 * confirms that the source file still exists. It then finds the nearest policy by walking up the
 * folder tree and picks a target policy through OwnershipEngine, corporate provider rules and
 * organization flags. Finally it checks whether the destination name, or its ".zip" form, already
 * exists. The result bundle holds "exists", the chosen target policy under "policy2" (null when
 * none is chosen) and the folder's current policy under "original policy". Dependencies are
 * injected at the start of execute, so the fields are null before execute runs.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.app.di.GlobalComponent;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.CorporateCloudProviderRule;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationRule;
import com.vallavio.dao.OrganizationRuleSet;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.privacypolicy.OwnershipEngine;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

public class PrepareUploadOperation implements RequestService.Operation {

    public static final String EXTRA_FOLDER = "PrepareUploadOperation/param folder";
    public static final String EXTRA_FILE = "PrepareUploadOperation/param file";
    public static final String EXTRA_ASK_POLICY_CONFIRMATION = "PrepareUploadOperation/param_ask_policy_confirmation";


    /**
     * Package-private so that PrepareUploadOperation_MembersInjector can assign it; set only
     * during execute.
     */
    IdentityService identityService;

    OwnershipEngine ownershipEngine;


    public PrepareUploadOperation() {
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {

        L.d("___ENCRYPT_I_ISSUE___", "PrepareUploadOperation.execute");

        // Injection must happen before ownershipEngine or identityService is used further down.
        GlobalComponent injector = ApplicationGraphHolder.getInstance(context).getApplicationGraph();
        injector.inject(PrepareUploadOperation.this);

        CloudFile folder = (CloudFile) request.getParcelable(EXTRA_FOLDER);
        CloudFile file = (CloudFile) request.getParcelable(EXTRA_FILE);
        boolean askPolicyConfirmation = request.getBoolean(EXTRA_ASK_POLICY_CONFIRMATION);

        CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(folder);

        // make sure the source file still exists in its own cloud
        if (file.getId() != 0L) {
            // Only a file with a nonzero id is checked. A null lookup or error code 404 becomes
            // request error 1013, and 1041 is passed through unchanged. Any other storage error
            // code is swallowed and the check passes.
            try {
                CloudProvider fileCloudProvider = CloudProviderFactory.getCloudProvider(file);
                if (fileCloudProvider.getFile(file.getFileId())==null) {
                    throw new NccRequestException(1013);
                }
            } catch (CloudStorageException e) {
                if (e.getErrorCode()==404) {
                    throw new NccRequestException(1013);
                } else if (e.getErrorCode()==1041) {
                    throw new NccRequestException(1041);
                }
            }
        }

        String policyXml = getPolicyFromFolders(context, folder.getFileId(), cloudProvider);
        FolderPolicy currentFolderPolicy = null;
        FolderPolicy targetFolderPolicy = null;

        // A policy without an identity is treated the same as having no folder policy.
        currentFolderPolicy = FolderPolicy.fromXML(policyXml);
        if (currentFolderPolicy != null && currentFolderPolicy.identity == null) {
            currentFolderPolicy = null;
        }

        FolderPolicy filePolicy = null;

        // When the request carries "param path", filePolicy stays null, so the keep-file-identity
        // branch below cannot be taken.
        if (!request.contains("param path")) {
            file.parsePolicy(context);
            filePolicy = file.getProperties().getParsedPolicy();
        }

        // A non-null rule both forces the corporate identity branch and enables the
        // enforce-privacy override check further down.
        CorporateCloudProviderRule enforcedCloudProviderRule = ownershipEngine.getCorporateCloudProviderRule(cloudProvider);

        boolean isTargetFolderRequiresOrganizationIdentity = false;
        if (folder.getProperties()!=null) {
            isTargetFolderRequiresOrganizationIdentity = folder.getProperties().isOrganization();
        }
        boolean isTargetFileRequiresOrganizationIdentity = false;
        if (file.getProperties() != null) {
            isTargetFileRequiresOrganizationIdentity = file.getProperties().isOrganization();
        }

        Identity enforcedIdentity = null;

        // keep the file's own identity when its ownership can't be changed, otherwise enforce the corporate identity if required
        if (file.isNCryptedBox() && filePolicy!=null && (currentFolderPolicy==null ||
                (currentFolderPolicy.isPublicPolicy() ||
                 currentFolderPolicy.recoveryKeyID.equals(currentFolderPolicy.identity.getActiveRecoveryKeyId())))
                && !ownershipEngine.canChangeOwnership(cloudProvider, filePolicy)) {
            // Reached when the file is protected and has a parsed policy, the folder has no
            // policy, a public one, or one whose recovery key matches its identity's active key,
            // and the engine refuses to change ownership. In that case the file keeps its owner's
            // identity.
            enforcedIdentity = identityService.getIdentityByID(filePolicy.identity.getIdentityId());
        } else if ( enforcedCloudProviderRule!=null || isTargetFolderRequiresOrganizationIdentity || isTargetFileRequiresOrganizationIdentity ) {
            // Otherwise, a corporate identity is enforced whenever the provider has a corporate
            // rule or either the folder or the file is flagged as organization.
            enforcedIdentity = ownershipEngine.getEnforceCorporateIdentity(cloudProvider, currentFolderPolicy, true);
        }

        // A target policy is chosen only for a private folder policy or an enforced identity. A
        // public or absent folder policy with no enforcement leaves the target null.
        if ((currentFolderPolicy!=null && !currentFolderPolicy.isPublicPolicy()) || enforcedIdentity!=null) {
            targetFolderPolicy = ownershipEngine.chooseTargetPolicy(currentFolderPolicy, filePolicy, enforcedIdentity, -1, askPolicyConfirmation);
        }

        if (enforcedCloudProviderRule != null) {
            OrganizationRuleSet organizationRuleSet = enforcedCloudProviderRule.getOverrides();
            OrganizationRule enforcePolicyRule = organizationRuleSet.getRule("enforce-privacy");

            // A non-overridable enforce-privacy rule whose value parses as false discards the
            // choice above and keeps the folder's current policy, even when that policy is null.
            if (enforcePolicyRule != null && !Boolean.parseBoolean(enforcePolicyRule.getValue()) && !enforcePolicyRule.getCanOverride()) {
                targetFolderPolicy = currentFolderPolicy; // we don't change privacy but just uploading file to the same folder
            }
        }

        String fileNameDst = file.getFriendlyName();
        String parentId = folder.getFileId();
        Bundle resultData = new Bundle();
        boolean isFileExists = false;
        try {
            isFileExists = cloudProvider.isFileExists(parentId, fileNameDst);
            // The ".zip" name is checked only when a target policy exists and the plain name was
            // not found.
            if (!isFileExists && targetFolderPolicy != null) {
                isFileExists = cloudProvider.isFileExists(parentId, fileNameDst + ".zip");
            }
        } catch (CloudStorageException e) {
            // Any storage error during the existence checks fails the whole request, wrapped in
            // DataException.
            throw new DataException(e);
        }

        resultData.putBoolean("exists", isFileExists);
        resultData.putParcelable("policy2", targetFolderPolicy);
        resultData.putParcelable("original policy", currentFolderPolicy);

        return resultData;
    }

    /**
     * Returns the first non-empty policy content found, starting at parentFileId and climbing
     * through its parents. The walk ends at the provider's root id, so the root's own content is
     * read only when parentFileId is the root. For example, with policies only on A in A/B/C,
     * starting at C reads C, then B, then A and returns A's content. If no policy is found or a
     * parent lookup fails, it returns null.
     */
    public static String getPolicyFromFolders(Context context, String parentFileId, CloudProvider cloudProvider) throws ConnectionException {
        String policyFileContent = null;
        CloudFileService.from(context);

        String folderId = parentFileId;
        CloudFile cloudFile = null;

        try {
            do {

                try {
                    // A read error here is treated as no policy, and the walk moves on to the
                    // parent.
                    policyFileContent = cloudProvider.getNCryptedBoxFileContent(folderId);
                } catch (CloudStorageException e) {
                    // policy file does not exist
                }

                if (CommonUtil.isEmpty(policyFileContent)) {
                    cloudFile = cloudProvider.getParentCloudFile(folderId);
                    if (cloudFile != null) {
                        folderId = cloudFile.getFileId();
                    } else {
                        folderId = null;
                    }
                }
            } while (CommonUtil.isEmpty(policyFileContent) && folderId != null && !folderId.equals(cloudProvider.getRootFileId()));
        } catch (CloudStorageException e) {
            // policy file does not exist or. cloud file(folder) does not exist - try to upload anyway
        }

        return policyFileContent;
    }

}
