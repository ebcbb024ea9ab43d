/*
 * Records an audit entry for sharing a cloud file. startAction registers a source and a
 * destination policy, one source location and one item node in containers inherited from
 * TrustedShareAction. appendToString adds a Collaborations node after the parent's output.
 */
package com.vallavio.ui.externalfiles;

import android.content.Context;

import com.vallavio.audit.AuditNode;
import com.vallavio.audit.AuditNodeList;
import com.vallavio.audit.TrustedShareAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.util.CommonUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TSForExternalAction extends TrustedShareAction {
    /**
     * Starts empty here; appendToString adds it to the JSON root whatever it holds.
     */
    public AuditNodeList mColaborations = new AuditNodeList("Collaborations");

    public TSForExternalAction(Context context) {
        super(context);
        mAction.put("Name", getName());
    }

    @Override
    public void startAction(CloudFile file, FolderPolicy policy, Identity identity, String emailToSend){
        FolderPolicy srcPolicy = file.getProperties().getParsedPolicy();
        String srcPolicyID;
        // A source policy that exists and is not public gets a new GUID, while a missing or public
        // one uses a fixed ID string.
        if(srcPolicy != null && ! srcPolicy.isPublicPolicy())
            srcPolicyID = CommonUtil.generateGUID();
        else
            srcPolicyID = "{00000000-0000-0000-0000-000000000000}";
        addPolicy(srcPolicy, srcPolicyID, null, identity.getIdentityId());

        // The location is the parent directory of the file path, e.g. "/Docs/q1/report.pdf" gives
        // "/Docs/q1".
        String srcName = new File(file.getPath()).getParent();
        AuditNode srcLocation = createNewLocation(srcName, srcPolicyID);
        mLocations.put(srcLocation);

        String dstPolicyID;
        // The destination is judged only by null, so a public destination policy still gets a new
        // GUID; emailToSend is passed with this policy only.
        if(policy == null)
            dstPolicyID = "{00000000-0000-0000-0000-000000000000}";
        else
            dstPolicyID = CommonUtil.generateGUID();
        addPolicy(policy, dstPolicyID, emailToSend, identity.getIdentityId());

        AuditNode item = new AuditNode(null, "DstItemID");
        // One GUID serves as both DstItemID and SrcItemID.
        String itemID = CommonUtil.generateGUID();
        item.put("DstItemID", itemID);
        String fileName;
        // Drop the trailing ".zip" when a comment is given
        if(!CommonUtil.isEmpty(emailToSend) && file.getName().endsWith(".zip")){
            // Cuts the last four characters, e.g. "photos.zip" becomes "photos"; the check is
            // case-sensitive, so "photos.ZIP" is kept whole.
            fileName = file.getName().substring(0, file.getName().length()-4);
        }else{
            fileName = file.getName();
        }
        item.put("SrcName", fileName);
        item.put("SrcLocationID", srcLocation.getID());
        // The item carries the source and destination policy IDs, and both location IDs point to
        // the single source location.
        item.put("SrcPolicyID", srcPolicyID);
        item.put("DstName", fileName);
        item.put("DstLocationID", srcLocation.getID());
        item.put("DstPolicyID", dstPolicyID);
        item.put("FileSize", String.valueOf(file.getSize()));
        item.put("IsDirectory", file.isDirectory());
        item.put("SrcItemID", itemID);
        mItems.put(item);
    }

    @Override
    public void appendToString(JSONObject root){
        // The parent's content goes in first. A JSONException while adding the collaborations is
        // printed, and the root keeps what was already added.
        super.appendToString(root);
        try {
            mColaborations.addNodeToRoot(root);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
