/*
 * Switches a folder to secure sharing in three synchronous steps: the policy is marked as shared
 * and the folder key is derived from it; the key is sent to the server through
 * SendShareFolderKeyOperation; then the old system files are removed and the policy is reapplied
 * through MakeFolderPrivateOperation. An exception from any step propagates, so the later steps do
 * not run. The updated policy XML is returned.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;

public class MakeFolderSecureShareOperation extends BaseOperation {

    public static final String EXTRA_POLICY_RESULT = "MakeFolderSecureShareOperation/result policy";
    public static final String EXTRA_POLICY_PARAM = "MakeFolderSecureShareOperation/param policy";
    public static final String EXTRA_FOLDER = "MakeFolderSecureShareOperation/param folder";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {

        // Base setup runs before any request parameter is read.
        super.execute(context, request);

        CloudFile folder = (CloudFile) request.getParcelable(EXTRA_FOLDER);
        FolderPolicy policy = (FolderPolicy) request.getParcelable(EXTRA_POLICY_PARAM);
        // The policy is changed before the key is derived and before the nested private-folder
        // run. As a result, the derived key, the uploaded policy file and the returned XML all
        // reflect the shared state.
        policy.makeSharedSecurely();
        NccKey key = NccClientAndroid.deriveFolderKey(policy.fmk, policy.folderEntropy, policy.folderKey);

        // The id sent to the server is the folder's file id prefixed with the literal "dropbox:/".
        String cloudFileId = "dropbox:/" + folder.getFileId();
        Request sendShareFolderKey = CloudProviderRequestFactory.sendShareFolderKey(key, policy.folderID, cloudFileId, folder.getName(), policy.identity.getIdentityId());
        SendShareFolderKeyOperation sendShareFolderKeyOp = new SendShareFolderKeyOperation();
        sendShareFolderKeyOp.execute(context, sendShareFolderKey);

        // Old system files are cleared before MakeFolderPrivateOperation uploads the new policy
        // and readme into the same folder.
        removeSysNCryptedFiles(context, folder.getFileId());
        Request makePrivateFolder = CloudProviderRequestFactory.makeFolderPrivateWithPolicy(folder, policy);
        MakeFolderPrivateOperation makeFolderPrivateOperation = new MakeFolderPrivateOperation();
        makeFolderPrivateOperation.execute(context, makePrivateFolder);

        Bundle resultData = new Bundle();
        resultData.putString(EXTRA_POLICY_RESULT, policy.toXml());
        return resultData;
    }
}
