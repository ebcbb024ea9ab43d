/*
 * Audits a file deletion by reusing the file-open record under the name FileDelete. For an
 * NCrypted box archive it then strips .zip from both item names.
 */
package com.vallavio.audit;

import android.content.Context;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.util.L;

import org.json.JSONException;

public class FileDeleteAction extends OpenFileAction {
    public boolean mNCryptedBox;
    /**
     * The parent constructor calls getName(), which dispatches to this override, so the action is
     * named FileDelete.
     */
    public FileDeleteAction(Context context) {
        super(context);
    }

    @Override
    public void startAction(CloudFile dstItem, FolderPolicy dstProperties, Identity dstIdentity, String friendlyName) {
        super.startAction(dstItem, dstProperties, dstIdentity, friendlyName);
        // mNCryptedBox must be set before startAction. The parent strips .zip only when
        // friendlyName is non-empty, so this step also covers boxes without a friendly name.
        if (mNCryptedBox && dstItem.getName().endsWith(".zip")) {
            AuditNode item = null;
            try {
                item = (AuditNode) mItems.get(0);
            } catch (JSONException e) {
                L.e(FileDeleteAction.class.getSimpleName(), e);
            }
            String name = dstItem.getName().substring(0, dstItem.getName().length() - 4);
            item.remove("SrcName");
            item.put("SrcName", name);
            item.remove("DstName");
            item.put("DstName", name);
        }
    }

    @Override
    public String getName() {
        return "FileDelete";
    }
}
