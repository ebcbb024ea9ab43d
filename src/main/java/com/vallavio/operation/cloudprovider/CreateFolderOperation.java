/*
 * Creates a folder under a parent cloud folder and decides which privacy policy the new folder
 * carries. It reads the parent's parsed policy and rejects the call when that policy's identity
 * has a given disable reason. The injected OwnershipEngine then supplies a corporate rule and an
 * enforced identity, from which it picks dstFolderPolicy and sets the makePrivate and
 * replaceIdentity flags. After the remote mkdir it either rewrites the policy on the folder that
 * owns the parent's policy or makes the new folder private. It then saves the folder locally and
 * returns it in the result bundle.
 */
package com.vallavio.operation.cloudprovider;

import com.vallavio.R;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.CorporateCloudProviderRule;
import com.vallavio.dao.DaoFolderOperation;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationRule;
import com.vallavio.dao.OrganizationRuleSet;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.CloudFolderOperation;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.operation.vallavio.FolderPolicyOperation;
import com.vallavio.operation.vallavio.MakeFolderPrivateOperation;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.privacypolicy.OwnershipEngine;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.util.L;

import java.util.ArrayList;

import javax.inject.Inject;

public class CreateFolderOperation extends BaseOperation {

    /**
     * Filled from the application graph at the start of execute, not by a constructor.
     */
    @Inject
    OwnershipEngine ownershipEngine;

    private String mPath;
    private String mName;
    private CloudFile mParent;
    private boolean isPrivate;
    private CloudProvider provider;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        // Injection comes first because ownershipEngine is used further down.
        ApplicationGraphHolder.getInstance(context).getApplicationGraph().inject(this);

        parseRequestParameters(request);
        // Parses the parent's policy so that isNCryptedBox and getParsedPolicy below can see it.
        mParent.parsePolicy(context);

        FolderPolicy originalPolicy = null;
        if (mParent.isNCryptedBox()) {
            originalPolicy = mParent.getProperties().getParsedPolicy();
        }
        if (originalPolicy!=null){
            Identity identity = originalPolicy.identity;
            if(identity!=null&&identity.getIdentityId()!=null) {
                IdentityService identityService = IdentityService.from(context);
                // The identity is reloaded from the local store; a stored disable reason of -3
                // aborts with 1043 before anything is created.
                identity = identityService.getIdentityByID(identity.getIdentityId());
                if(identity!=null){
                    if(-3==identity.getDisableReason()){
                        throw new NccRequestException(1043);
                    }
                }
            }
        }

        FolderPolicy dstFolderPolicy = null;

        CorporateCloudProviderRule providerRule = ownershipEngine.getCorporateCloudProviderRule(provider);
        Identity enforceIdentity = null;

        if (providerRule!=null) {
            // Asked only when a corporate rule exists for this provider; otherwise enforceIdentity
            // stays null.
            enforceIdentity = ownershipEngine.getEnforceCorporateIdentity(provider, originalPolicy, true);
        }

        boolean replaceIdentity = false;
        // Replacement is needed when an enforced identity exists and the parent has no policy, no
        // policy identity, or a different identity id; enforced id X against parent id Y sets it,
        // X against X leaves it false.
        if ( enforceIdentity!=null && (originalPolicy==null || originalPolicy.identity==null || !enforceIdentity.getIdentityId().equals(originalPolicy.identity.getIdentityId()))) {
            replaceIdentity = true;
        }

        boolean makePrivate = false;
        // A private request under a parent that is already an NCrypted box does not get a new
        // private policy.
        if (isPrivate && !mParent.isNCryptedBox()) {
            makePrivate = true;
        }

        // A new target policy is chosen when the folder must be made private or re-owned;
        // otherwise a private request inside a box inherits the parent's policy, and a non-private
        // request keeps null.
        if (makePrivate || replaceIdentity) {
            dstFolderPolicy = ownershipEngine.chooseTargetPolicy(originalPolicy, null, enforceIdentity, R.string.confirm_new_folder_fmt, true);
        } else {
            if (isPrivate) {
                dstFolderPolicy = originalPolicy;
            }
        }

        if(providerRule!=null) {
            OrganizationRuleSet rules = providerRule.getOverrides();
            OrganizationRule rule = rules.getRule("enforce-privacy");
            // A non-overridable "enforce-privacy" rule whose value is false clears the chosen
            // policy, the private flag and the identity replacement. It overrides the choices made above.
            if (rule != null && !Boolean.parseBoolean(rule.getValue()) && !rule.getCanOverride()) {
                dstFolderPolicy = null;
                makePrivate = false;
                replaceIdentity = false;
            }
        }

        CloudFile mCreatedFolder;
        try {
            // The existence check runs before mkdir, so an existing name gives 1030 rather than
            // whatever the provider would report.
            if (provider.isFolderExists(mPath, mName)) {
                throw new NccRequestException(1030);
            } else {
                mCreatedFolder = provider.mkdir(mPath, mName);
            }
        } catch (CloudStorageException e) {
            L.e("CreateFolderOperation", e);
            if (e.getErrorCode()==1041) {
                throw new NccRequestException(1041);
            }
            // Status is checked both in the message and in the error code: 403 becomes 1100, 409
            // becomes 1030, 1041 passes through, and anything else becomes 1008.
            if("403".equals(e.getMessage())||403==e.getErrorCode()) {
                throw new NccRequestException(1100);
            }
            if("409".equals(e.getMessage())||409==e.getErrorCode()) {
                throw new NccRequestException(1030);
            }
            throw new NccRequestException(1008);
        }
        // A null result from mkdir counts as a failed create.
        if (mCreatedFolder == null) {
            throw new NccRequestException(1008);
        }
        // Links the new folder to the parent's local row before the folder is inserted.
        mCreatedFolder.setParentId(mParent.getId());

        // && binds tighter than ||. Replacement under a non-root parent updates the policy owner
        // folder. Replacement at the provider root, or makePrivate, makes the new folder itself
        // private with dstFolderPolicy. When both flags hold under a non-root parent, only the
        // first branch runs.
        if (replaceIdentity && !provider.getRootFileId().equals(mParent.getFileId())) {
            enforcePolicyOnParent(context, originalPolicy, dstFolderPolicy, mParent);
        } else if (replaceIdentity && provider.getRootFileId().equals(mParent.getFileId()) || makePrivate) {
            Request makePrivateRequest = CloudProviderRequestFactory.makeFolderPrivateWithPolicy(mCreatedFolder, dstFolderPolicy);
            MakeFolderPrivateOperation makeFolderPrivateOperation = new MakeFolderPrivateOperation();
            makeFolderPrivateOperation.execute(context, makePrivateRequest);
        }

        // Stores the chosen policy on the folder object so that its saved row carries it.
        if (dstFolderPolicy!=null){
            mCreatedFolder.parsePolicy(context, dstFolderPolicy.toXml());
        }

        // For example, a parent providerPath of /Work and a folder named Reports give
        // /Work/Reports.
        mCreatedFolder.providerPath = mParent.providerPath + "/" + mCreatedFolder.getName();
        mCreatedFolder.isFolderOffline = false;
        mCreatedFolder.fileSyncStatus = MainActivity.SyncState.Normal;
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = resolver.insert(NccContent.CloudStorage.CONTENT_URI, mCreatedFolder.toContentValues());
        // The local row id is taken from the last segment of the URI that insert returns.
        mCreatedFolder.setId(Long.valueOf(uri.getLastPathSegment()));
        Bundle b = new Bundle();
        b.putParcelable("result folder", mCreatedFolder);
        return b;
    }

    private void parseRequestParameters(Request request) {
        mPath = request.getString("path");
        mName = request.getString("name");
        mParent = (CloudFile) request.getParcelable("parent");
        isPrivate = request.getBoolean("is private");
        provider = CloudProviderFactory.getCloudProvider(mParent);
    }

    /**
     * Writes a policy change either on the folder that owns the parent's policy, found by walking
     * up, or on targetFolder when no owner is found below the root. The change is saved as a
     * CloudFolderOperation and passed by id to FolderPolicyOperation, which runs synchronously
     * here. The saved operations for that path are deleted in finally whatever the outcome.
     */
    private Bundle enforcePolicyOnParent(Context ctx, FolderPolicy policyFrom, FolderPolicy policyTo, CloudFile targetFolder) throws ConnectionException, DataException, CustomRequestException {
        CloudFile pathFile = findPolicyOwnerFolder(ctx, targetFolder);
        if (pathFile==null){
            pathFile = targetFolder;
        }
        CloudFolderOperation operation = buildPolicyOverrideOperation(policyFrom, policyTo, pathFile);

        boolean isSharedFileOperation = false;
        // A source policy with a folderID is treated as shared and goes through the share request
        // instead of the plain policy change.
        if ((policyFrom != null) && !TextUtils.isEmpty(policyFrom.folderID)) {
            isSharedFileOperation = true;
        }
        String operationId = DaoFolderOperation.getInstance().save(ctx, operation);

        Request request;
        if (isSharedFileOperation) {
            request = CloudProviderRequestFactory.shareSecurityFolder(operation.folderPath, operationId, new Handler(Looper.getMainLooper()));
        } else {
            request = CloudProviderRequestFactory.changeFolderPolicy(operation.folderPath, operationId, true, new Handler(Looper.getMainLooper()));
        }

        FolderPolicyOperation chop = new FolderPolicyOperation();
        try {
            return chop.execute(ctx, request);
        } finally {
            DaoFolderOperation.getInstance().deleteOperationsByPath(ctx, operation.folderPath);
        }
    }

    /**
     * policyTo and its identity are dereferenced, so both must be non-null; policyFrom may be
     * null, in which case no source policy XML is set. The empty content list adds no per-item
     * entries.
     */
    private CloudFolderOperation buildPolicyOverrideOperation(FolderPolicy policyFrom, FolderPolicy policyTo, CloudFile policyOwnerFolder) {
        CloudFolderOperation operation = new CloudFolderOperation();
        operation.folderPath = policyOwnerFolder.getFileId();
        CloudProvider cp = CloudProviderFactory.getCloudProvider(policyOwnerFolder);
        operation.cloudProviderType = cp.getCloudProviderType().name();
        operation.cloudProviderAccountId = cp.getAccountId();
        operation.content = new ArrayList<>(0);
        operation.identityID = policyTo.identity.getIdentityId();

        if (policyFrom != null) {
            operation.policyFrom = policyFrom.toXml();
        }
        operation.policyTo = policyTo.toXml();
        return operation;
    }

    /**
     * Returns the nearest folder, starting with startFolderFile itself, that has a FolderPolicy
     * row for this provider type, account and file id. Reaching the provider root, or a parent
     * with no cached row, yields null.
     */
    private CloudFile findPolicyOwnerFolder(Context ctx, CloudFile startFolderFile) {
        ContentResolver cr = ctx.getContentResolver();
        CloudProvider cp;
        CloudFileService cloudFileService = CloudFileService.from(ctx);
        String where;
        String[] args;
        Cursor cursor = null;
        CloudFile level = startFolderFile;
        cp = CloudProviderFactory.getCloudProvider(startFolderFile);
        // walk up the parents until a folder with a stored policy is found
        for (; level != null; level = cloudFileService.findFileById(level.getParentId(), cp)) {
            if (cp.getRootFileId().equals(level.getFileId())) {
                return null;
            }
            where = NccContent.FolderPolicy.Columns.PROVIDER_TYPE.getName() + " = ?";
            where += " and " + NccContent.FolderPolicy.Columns.ACCOUNT_ID.getName() + " = ?";
            where += " and " + NccContent.FolderPolicy.Columns.PATH.getName() + " == ?";
            // Each level queries the policy table again, using the level's own file id as the
            // path.
            args = new String[] {cp.getCloudProviderType().name(),
                    cp.getAccountId(), level.getFileId()};
            // continue still runs finally, so the cursor is closed before the loop moves up to the
            // parent.
            try {
                cursor = cr.query(NccContent.FolderPolicy.CONTENT_URI, NccContent.FolderPolicy.PROJECTION,
                        where, args, null);
                if (cursor == null) {
                    continue;
                }
                if (!cursor.moveToFirst()) {
                    continue;
                }
                return level;
            }finally {
                if (cursor!=null){
                    cursor.close();
                }
            }
        }
        return null;
    }
}
