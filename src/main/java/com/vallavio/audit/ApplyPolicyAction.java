/*
 * Records an apply-policy event as audit nodes. startAction makes the target's parent folder a
 * location tied to that folder's policy, adds the applied policy and the identity, and gives a
 * directory target one item node. startAction must run first, because addItemFile reads
 * mDstPolicyID and looks up the locations that startAction registered. Each addItemFile call then
 * appends one item whose destination fields point at the same location and at the applied policy.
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

public class ApplyPolicyAction extends UserAction {

    String mDstIdentityID;
    /**
     * Policy ID chosen in startAction for the applied policy; addItemFile writes it as every
     * item's DstPolicyID and as the fallback policy of a location.
     */
    String mDstPolicyID;
    Identity mDstIdentity;

    public ApplyPolicyAction(Context context) {
        super(context);
        mAction.put("Name", getName());
    }

    public String getName() {
        return "ApplyPolicy";
    }

    @Override
    public void startAction(CloudFile dstItem,
                            FolderPolicy dstProperties,
                            Identity dstIdentity,
                            String friendlyName) {
        mDstIdentity = dstIdentity;
        CloudFile folder = dstItem.getParent(mContext);
        FolderPolicy folderPolicy = null;
        // An item with no parent is logged at root "/" with no parent policy, as the other actions do.
        if (folder != null) {
            // The parent is parsed so that its own policy can be logged as the source policy of
            // the location.
            folder.parsePolicy(mContext);
            folderPolicy = folder.getProperties().getParsedPolicy();
        }
        String srcPolicyID;
        // A missing or public parent policy maps to the fixed ID; any other policy gets a fresh
        // GUID.
        if (folderPolicy == null || folderPolicy.isPublicPolicy()) {
            srcPolicyID = "{00000000-0000-0000-0000-000000000000}";
        } else {
            srcPolicyID = CommonUtil.generateGUID();
        }
        addPolicy(folderPolicy, srcPolicyID, null, dstIdentity.getIdentityId());
        CloudProvider provider = CloudProviderFactory.getCloudProvider(dstItem);
        String path = folder == null ? "/" : Utils.preparePath(mContext, provider, folder);
        AuditNode srcLocation = createNewLocation(path, srcPolicyID);
        mLocations.put(srcLocation);
        String dstPolicyID;
        if (dstProperties == null || dstProperties.isPublicPolicy()) {
            dstPolicyID = "{00000000-0000-0000-0000-000000000000}";
        } else {
            dstPolicyID = CommonUtil.generateGUID();
        }
        addPolicy(dstProperties, dstPolicyID, friendlyName, dstIdentity.getIdentityId());
        AuditNode idNode = addIdentity(dstIdentity);
        mDstIdentityID = idNode.getID();
        // Only a directory gets an item here, with source and destination names, location and
        // policy all equal and SrcItemID equal to DstItemID; a file gets no item from startAction.
        if (dstItem.isDirectory()) {
            AuditNode auditNode = new AuditNode(null,"DstItemID");
            String dstItemID =  CommonUtil.generateGUID();
            auditNode.put("DstItemID", dstItemID);
            auditNode.put("SrcName", dstItem.getName());
            auditNode.put("SrcLocationID", srcLocation.getID());
            auditNode.put("SrcPolicyID", dstPolicyID);
            auditNode.put("DstName", dstItem.getName());
            auditNode.put("DstLocationID", srcLocation.getID());
            auditNode.put("DstPolicyID", dstPolicyID);
            auditNode.put("FileSize", dstItem.getSize());
            auditNode.put("IsDirectory", dstItem.isDirectory());
            auditNode.put("SrcItemID", dstItemID);
            mItems.put(auditNode);
        }
        mDstPolicyID = dstPolicyID;
    }

    public void addItemFile(CloudFile srcItem, FolderPolicy srcProperties, Identity srcIdentity) {
        addIdentity(srcIdentity);
        // The ID of the policy node that getPolicy returns for this identity becomes SrcPolicyID.
        AuditNode policy = getPolicy(srcProperties, srcIdentity.getIdentityId());
        CloudProvider provider = CloudProviderFactory.getCloudProvider(srcItem);
        CloudFile folder = srcItem.getParent(mContext);
        String path = folder == null ? "/" : Utils.preparePath(mContext, provider, folder);
        // The location is looked up by path instead of being created, so srcItem's parent must
        // resolve to a path already registered, such as the one startAction added.
        AuditNode srcLocation = findLocationByPath(path);
        if (CommonUtil.isEmpty(srcLocation.optString("PolicyID"))) {
            // a location without a policy falls back to the destination policy
            srcLocation.put("PolicyID", mDstPolicyID);
        }
        AuditNode auditNode = new AuditNode(null,"SrcItemID");
        String srcItemID =  CommonUtil.generateGUID();
        auditNode.put("SrcItemID", srcItemID);
        String name;
        // An NCrypted box archive is logged without its .zip suffix: "report.zip" has length 10,
        // so substring(0, 6) gives "report".
        if (srcItem.isNCryptedBox() && srcItem.getName().endsWith(".zip")) {
            name = srcItem.getName().substring(0, srcItem.getName().length() - 4);
        } else {
            name = srcItem.getName();
        }
        auditNode.put("SrcName", name);
        auditNode.put("SrcLocationID", srcLocation.getID());
        auditNode.put("SrcPolicyID", policy.getID());
        auditNode.put("FileSize", srcItem.getSize());
        auditNode.put("IsDirectory", srcItem.isDirectory());
        // Source and destination share the same name and location; only the item IDs differ, each
        // a fresh GUID.
        auditNode.put("DstItemID", CommonUtil.generateGUID());
        auditNode.put("DstName", name);
        auditNode.put("DstLocationID", srcLocation.getID());
        auditNode.put("DstPolicyID", mDstPolicyID);
        mItems.put(auditNode);
    }
}
