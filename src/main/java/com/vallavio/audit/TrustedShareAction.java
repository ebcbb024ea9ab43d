/*
 * Builds the audit record for a trusted share of one file. startAction logs the parent folder's
 * policy and the file's own policy, adds one location for the folder, and adds one item whose
 * source and destination are the same file. setSharingPolicy fills a separate Sharing_Policy node,
 * which appendToString adds after the base report. endAction marks the first item with the
 * outcome, so startAction must run first.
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
import org.json.JSONObject;

public class TrustedShareAction extends UserAction {
    /**
     * Filled only through setSharingPolicy and appended to the report by appendToString next to
     * the base sections.
     */
    protected AuditNode mSharingPolicy;

    public TrustedShareAction(Context context) {
        super(context);
        mAction.put("Name", getName());
        mSharingPolicy = new AuditNode("Sharing_Policy");
    }

    public String getName() {
        return "Trusted Sharing";
    }

    @Override
    public void startAction(CloudFile file, FolderPolicy policy, Identity identity, String comment){
        // The parent folder's policy must be parsed before getParsedPolicy can return it.
        CloudFile folder = file.getParent(mContext);
        folder.parsePolicy(mContext);
        FolderPolicy folderPolicy =folder.getProperties().getParsedPolicy();
        // A folder with no policy, or a public one, gets the fixed constant ID; any other gets a
        // fresh GUID, and addPolicy records it under that ID.
        String rootBeforePolicyId = folderPolicy == null || folderPolicy.isPublicPolicy() ? "{00000000-0000-0000-0000-000000000000}" : CommonUtil.generateGUID();
        addPolicy(folderPolicy, rootBeforePolicyId, null, identity.getIdentityId());
        CloudProvider provider = CloudProviderFactory.getCloudProvider(file);
        String filePath = Utils.preparePath(mContext, provider, folder);
        // createNewLocation only builds the node, so it has to be put into mLocations here to
        // appear in the report.
        AuditNode locationBefore = createNewLocation(filePath, rootBeforePolicyId);
        mLocations.put(locationBefore);

        // When both policies are absent, both IDs are the same constant, so both addPolicy calls
        // pass one ID to its getByID lookup. Passing the comment makes the Keys come from the
        // comment XML.
        String fileBeforePolicyId = policy == null ? "{00000000-0000-0000-0000-000000000000}" : CommonUtil.generateGUID();
        addPolicy(policy, fileBeforePolicyId, comment, identity.getIdentityId());


        AuditNode item = new AuditNode(null, "DstItemID");

        String fileId = CommonUtil.generateGUID();
        item.put("DstItemID", fileId);

        // An encrypted share carries a comment; its ".zip" suffix is not part of the original name
        String fileName = !CommonUtil.isEmpty(comment) && file.getName().endsWith(".zip") ? file.getName().substring(0, file.getName().length() - 4) : file.getName();

        // Example: with a comment, "notes.txt.zip" is recorded as "notes.txt"; without one, the
        // name is kept unchanged.
        item.put("SrcName", fileName);
        item.put("SrcLocationID", locationBefore.getID());
        item.put("SrcPolicyID", fileBeforePolicyId);

        // Source and destination fields are identical because the share records the file in place,
        // under one location, one policy and one item ID.
        item.put("DstName", fileName);
        item.put("DstLocationID", locationBefore.getID());
        item.put("DstPolicyID", fileBeforePolicyId);
        item.put("FileSize", String.valueOf(file.getSize()));
        item.put("IsDirectory", file.isDirectory());
        item.put("SrcItemID", fileId);
        mItems.put(item);

    }

    public void setSharingPolicy(long orgId, String name, int id) {
        mSharingPolicy.put("organization_id", orgId);
        mSharingPolicy.put("name", name);
        mSharingPolicy.put("id", id);
    }

    @Override
    public void appendToString(JSONObject parent) {
        super.appendToString(parent);
        try {
            mSharingPolicy.addNodeToRoot(parent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void endAction(boolean succeeded) {
        try {
            // Only the first item gets the flag, stored as the string "true" or "false";
            // startAction adds one item. A JSONException here is only printed.
            AuditNode item = (AuditNode) mItems.get(0);
            item.put("OperationSucceeded", String.valueOf(succeeded));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
