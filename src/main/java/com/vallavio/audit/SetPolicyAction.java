/*
 * Audits setting a policy on an item. startAction logs the item with its parent folder's location
 * and policy, plus the new policy. addDestinationPath adds the destination name, location and
 * policy to that same first item. Either side marks the action's policy type as Shared when its
 * policy carries a folder ID.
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

import java.io.File;

import org.json.JSONException;

public class SetPolicyAction extends UserAction {

    public String getName() {
        return "SetPolicy";
    }

    public SetPolicyAction(Context context) {
        super(context);
        mAction.put("Name", this.getName());
    }

    @Override
    public void startAction(CloudFile srcItem, FolderPolicy srcProperties, Identity srcIdentity, String friendlyName) {
        addIdentity(srcIdentity);
        CloudFile parent = srcItem.getParent(mContext);
        // There is no root fallback here, unlike the other actions, so srcItem must have a parent.
        parent.parsePolicy(mContext);
        FolderPolicy parentPolicy = parent.getProperties().getParsedPolicy();
        String parentPolicyID;
        if (parentPolicy == null || parentPolicy.isPublicPolicy()) {
            parentPolicyID = "{00000000-0000-0000-0000-000000000000}";
        } else {
            parentPolicyID = CommonUtil.generateGUID();
        }
        addPolicy(parentPolicy, parentPolicyID, null, srcIdentity.getIdentityId());
        CloudProvider provider = CloudProviderFactory.getCloudProvider(srcItem);
        String path = Utils.preparePath(mContext, provider, parent);
        AuditNode auditLocation = createNewLocation(path, parentPolicyID);
        mLocations.put(auditLocation);

        String policyID;
        // A null policy maps to the fixed ID; any other policy, even a public one, gets a fresh
        // GUID.
        if (srcProperties == null) {
            policyID = "{00000000-0000-0000-0000-000000000000}";
        } else {
            policyID = CommonUtil.generateGUID();
        }
        addPolicy(srcProperties, policyID, friendlyName, srcIdentity.getIdentityId());
        AuditNode auditNode = new AuditNode(null,"SrcItemID");
        String srcItemID =  CommonUtil.generateGUID();
        auditNode.put("SrcItemID", srcItemID);
        auditNode.put("SrcName", srcItem.getName());
        auditNode.put("SrcLocationID", auditLocation.getID());
        auditNode.put("SrcPolicyID", policyID);
        auditNode.put("FileSize", String.valueOf(srcItem.getSize()));
        auditNode.put("IsDirectory", srcItem.isDirectory());
        // mPolicyType becomes "Shared" only when the policy has a non-empty folderID; otherwise it
        // keeps its earlier value.
        if (srcProperties != null && !CommonUtil.isEmpty(srcProperties.folderID)) {
            mPolicyType = "Shared";
        }
        mItems.put(auditNode);
    }

    public void addDestinationPath(String path,
                                 FolderPolicy dstPolicyFile,
                                 Identity dstIdentity,
                                 String friendlyName) {
        addIdentity(dstIdentity);
        // The destination path is wrapped in a CloudFile only to get its parent path, which must
        // match a location already registered, such as the parent that startAction added.
        CloudFile dstItem = new CloudFile(path);
        String parentPath = dstItem.getParentPath();
        AuditNode auditLocation = findLocationByPath(parentPath);
        String policyID;
        if (dstPolicyFile == null) {
            policyID = "{00000000-0000-0000-0000-000000000000}";
        } else {
            policyID = CommonUtil.generateGUID();
        }
        addPolicy(dstPolicyFile, policyID, friendlyName, dstIdentity.getIdentityId());
        AuditNode auditNode = null;
        // Destination fields go onto the first item, the one startAction created; if no item
        // exists, a destination-only item is appended.
        if (mItems.length() > 0) {
            try {
                auditNode = (AuditNode) mItems.get(0);
            } catch (JSONException e) {
                e.printStackTrace();
                auditNode = new AuditNode(null,"DstItemID");
                mItems.put(auditNode);
            }
        } else {
            auditNode = new AuditNode(null,"DstItemID");
            mItems.put(auditNode);
        }

        String dstItemID =  CommonUtil.generateGUID();
        auditNode.put("DstItemID", dstItemID);
        // The name is the last path segment, so "/a/b/doc.txt" yields "doc.txt".
        String dstName = new File(path).getName();
        auditNode.put("DstName", dstName);
        auditNode.put("DstLocationID", auditLocation.getID());
        auditNode.put("DstPolicyID", policyID);
        if (dstPolicyFile != null && !CommonUtil.isEmpty(dstPolicyFile.folderID)) {
            mPolicyType = "Shared";
        }
    }
}
