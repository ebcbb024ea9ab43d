/*
 * Records a copy as one audit item. startAction logs the source file with its parent location and
 * policy. addDestinationItem later fills the destination fields of that same first item and adds
 * its own location and policy, or creates a new item if none exists yet. Locations and policies
 * are appended separately for each side.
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

public class CopyAction extends UserAction {
    public CopyAction(Context context) {
        super(context);
        mAction.put("Name", getName());
    }

    protected void addSourceItem(CloudFile srcItem,
                                 FolderPolicy srcPolicy,
                                 Identity srcIdentity,
                                 String friendlyName) {
        addIdentity(srcIdentity);
        AuditNode auditLocation = null;
        CloudFile parent = srcItem.getParent(mContext);
        // A root-level item has no parent folder, so its location is "/" and its PolicyID is set
        // to the fixed ID explicitly.
        if (parent == null) {
            auditLocation = createNewLocation("/", srcIdentity.getIdentityId());
            auditLocation.put("PolicyID", "{00000000-0000-0000-0000-000000000000}");
        } else {
            auditLocation = buildParentLocation(srcItem, srcIdentity, parent);
        }

        mLocations.put(auditLocation);

        String policyID;
        // Unlike the parent policy, a public source policy still gets a fresh GUID; only null maps
        // to the fixed ID.
        if (srcPolicy == null) {
            policyID = "{00000000-0000-0000-0000-000000000000}";
        } else {
            policyID = CommonUtil.generateGUID();
        }
        addPolicy(srcPolicy, policyID, friendlyName, srcIdentity.getIdentityId());
        AuditNode auditNode = new AuditNode(null,"SrcItemID");
        String srcItemID =  CommonUtil.generateGUID();
        auditNode.put("SrcItemID", srcItemID);
        String name;
        // The .zip suffix is dropped only when friendlyName is non-empty: "plan.zip" has length 8,
        // so substring(0, 4) gives "plan".
        if (!CommonUtil.isEmpty(friendlyName) && srcItem.getName().endsWith(".zip")) {
            name = srcItem.getName().substring(0, srcItem.getName().length() - 4);
        } else {
            name = srcItem.getName();
        }
        auditNode.put("SrcName", name);
        auditNode.put("SrcLocationID", auditLocation.getID());
        auditNode.put("SrcPolicyID", policyID);
        // FileSize is stored here as a string, while ApplyPolicyAction stores the raw size.
        auditNode.put("FileSize", String.valueOf(srcItem.getSize()));
        auditNode.put("IsDirectory", srcItem.isDirectory());
        mItems.put(auditNode);
    }

    /**
     * Parses the parent's policy and logs it under the fixed ID when it is missing or public, or
     * under a fresh GUID otherwise. Returns a new location at the parent's provider path carrying
     * that ID; the caller must append it to mLocations.
     */
    private AuditNode buildParentLocation(CloudFile item,
                                          Identity identity,
                                          CloudFile parent) {
        parent.parsePolicy(mContext);
        FolderPolicy parentPolicy = parent.getProperties().getParsedPolicy();
        String parentPolicyID;
        if (parentPolicy == null || parentPolicy.isPublicPolicy()) {
            parentPolicyID = "{00000000-0000-0000-0000-000000000000}";
        } else {
            parentPolicyID = CommonUtil.generateGUID();
        }
        addPolicy(parentPolicy, parentPolicyID, null, identity.getIdentityId());
        CloudProvider provider = CloudProviderFactory.getCloudProvider(item);
        String path = Utils.preparePath(mContext, provider, parent);
        AuditNode parentLocation = createNewLocation(path, parentPolicyID);
        return parentLocation;
    }

    public String getName() {
        return "Copy";
    }

    @Override
    public void startAction(CloudFile item, FolderPolicy properties, Identity srcIdentity, String friendlyName) {
        // Only the source side is recorded here; the destination needs a separate
        // addDestinationItem call.
        addSourceItem(item, properties, srcIdentity, friendlyName);
    }

    public void addDestinationItem(CloudFile dstItem,
                                   FolderPolicy dstPolicyFile,
                                   Identity dstIdentity,
                                   String friendlyName) {
        try {
            CloudFile dstFolder = dstItem.getParent(mContext);
            AuditNode auditLocation;
            // A destination with no parent is logged at root "/" under the fixed policy ID.
            if (dstFolder == null) {
                auditLocation = createNewLocation("/", dstIdentity.getIdentityId());
                auditLocation.put("PolicyID", "{00000000-0000-0000-0000-000000000000}");
            } else {
                auditLocation = buildParentLocation(dstItem, dstIdentity, dstFolder);
            }
            mLocations.put(auditLocation);

            String policyID;
            if (dstPolicyFile == null) {
                policyID = "{00000000-0000-0000-0000-000000000000}";
            } else {
                policyID = CommonUtil.generateGUID();
            }
            addPolicy(dstPolicyFile, policyID, friendlyName, dstIdentity.getIdentityId());
            AuditNode auditNode = null;
            // The destination is merged into the first item, the one addSourceItem appended, so
            // startAction should run first; otherwise a fresh item holding only destination fields
            // is created.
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
            String dstName;
            if (!CommonUtil.isEmpty(friendlyName) && dstItem.getName().endsWith(".zip")) {
                dstName = dstItem.getName().substring(0, dstItem.getName().length() - 4);
            } else {
                dstName = dstItem.getName();
            }
            auditNode.put("DstName", dstName);
            auditNode.put("DstLocationID", auditLocation.getID());
            auditNode.put("DstPolicyID", policyID);
          } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
