/*
 * Audits opening a file as a single item whose source and destination describe the same file, with
 * one location for its parent folder, its policy and the identity. endAction runs after
 * startAction and stamps the outcome onto that first item.
 */
package com.vallavio.audit;

import android.content.Context;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.Utils;

import org.json.JSONException;

public class OpenFileAction extends UserAction {
    public OpenFileAction(Context context) {
        super(context);
        mAction.put("Name", getName());
    }

    @Override
    public void startAction(CloudFile dstItem,
                            FolderPolicy dstPolicyFile,
                            Identity dstIdentity,
                            String friendlyName) {
        addIdentity(dstIdentity);
        AuditNode auditLocation = null;
        CloudFile dstFolder = dstItem.getParent(mContext);
        // An item with no parent is logged at "/" and the location's PolicyID is set to the fixed
        // ID.
        if (dstFolder == null ) {
            auditLocation = createNewLocation("/", dstIdentity.getIdentityId());
            auditLocation.put("PolicyID", "{00000000-0000-0000-0000-000000000000}");
        } else {
            auditLocation = buildParentLocation(dstItem, dstIdentity, dstFolder);
        }

        mLocations.put(auditLocation);

        String policyID;
        // Only a null file policy maps to the fixed ID; any non-null one, public or not, gets a
        // fresh GUID.
        if (dstPolicyFile == null) {
            policyID = "{00000000-0000-0000-0000-000000000000}";
        } else {
            policyID = CommonUtil.generateGUID();
        }
        addPolicy(dstPolicyFile, policyID, friendlyName, dstIdentity.getIdentityId());
        AuditNode auditNode = new AuditNode(null,"DstItemID");
        // One GUID fills both DstItemID and SrcItemID, and every Src field equals its Dst field,
        // so the item reads as unchanged.
        String itemID = CommonUtil.generateGUID();
        auditNode.put("DstItemID", itemID);

        String name;
        if (!CommonUtil.isEmpty(friendlyName) && dstItem.getName().endsWith(".zip")) {
            name = dstItem.getName().substring(0,
                    dstItem.getName().length() - 4);
        } else {
            name = dstItem.getName();
        }
        auditNode.put("SrcName", name);
        auditNode.put("SrcLocationID", auditLocation.getID());
        auditNode.put("SrcPolicyID", policyID);
        auditNode.put("DstName", name);
        auditNode.put("DstLocationID", auditLocation.getID());
        auditNode.put("DstPolicyID", policyID);
        auditNode.put("FileSize", String.valueOf(dstItem.getSize()));
        // IsDirectory is always the string "false" here, whatever the item is.
        auditNode.put("IsDirectory", "false");
        auditNode.put("SrcItemID", itemID);

        mItems.put(auditNode);
    }

    /**
     * Same steps as CopyAction's helper: parse the folder policy, log it under the fixed ID or a
     * fresh one, and return a location at the folder's provider path that is not yet appended.
     */
    private AuditNode buildParentLocation(CloudFile dstItem, Identity dstIdentity, CloudFile dstFolder) {
        dstFolder.parsePolicy(mContext);
        FolderPolicy dstFolderPolicy = dstFolder.getProperties().getParsedPolicy();
        String srcFolderPolicyID;
        if (dstFolderPolicy == null || dstFolderPolicy.isPublicPolicy()) {
            srcFolderPolicyID = "{00000000-0000-0000-0000-000000000000}";
        } else {
            srcFolderPolicyID = CommonUtil.generateGUID();
        }
        addPolicy(dstFolderPolicy, srcFolderPolicyID, null, dstIdentity.getIdentityId());
        CloudProvider provider = CloudProviderFactory.getCloudProvider(dstItem);
        String path = Utils.preparePath(mContext, provider, dstFolder);
        AuditNode auditLocation = createNewLocation(path, srcFolderPolicyID);
        return auditLocation;
    }

    @Override
    public void endAction(boolean success) {
        try {
            AuditNode item = (AuditNode) mItems.get(0);
            item.put("OperationSucceeded", String.valueOf(success));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return "FileOpen";
    }
}
