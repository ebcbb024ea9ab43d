/*
 * Deletes a file or folder on a cloud provider and then removes its cached row from the local
 * store. Parameters are read from the request. An audit action is started from the cached record
 * before the delete, ended with the result, and sent unless the request turns auditing off. Local
 * cleanup and the audit send both sit in finally. Cleanup still happens only after a successful
 * remote delete, and never for a cloud-only delete.
 */
package com.vallavio.operation.cloudprovider;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.audit.FileDeleteAction;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.operation.vallavio.SaveActionOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.File;

public class DeleteFileOperation implements RequestService.Operation {
    public static final String TAG = DeleteFileOperation.class.getSimpleName();
    private CloudProvider cloudProvider;
    private String paramFileId;
    private String paramFileName;

    /**
     * Public, but reset from the request by each execute call.
     */
    public boolean noAuditing = false;
    /**
     * Record supplied by the request, used only to clear offline copies.
     */
    private CloudFile cloudFile = null;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        parseRequestParameters(request);
        L.d(TAG, "path: " + paramFileId);
        // Started before the delete so that the cached record still exists to describe the file.
        FileDeleteAction act = startLog(context, paramFileId);

        boolean isFolder = request.getBoolean("DeleteFileOperation is folder");

        boolean onlyFromCloud = false;
        // A cloud-only delete leaves the local cache untouched.
        if (request.contains("DeleteFileOperation.only cloud")) {
            onlyFromCloud = request.getBoolean("DeleteFileOperation.only cloud");
        }

        boolean itemWasDeleted = true;
        try {
            if (!isFolder) {
                // With a file name, paramFileId is passed along with that name, and the local
                // lookup below treats it as the parent's file id.
                if (paramFileName!=null) {
                    cloudProvider.delete(paramFileId, paramFileName);
                } else {
                    cloudProvider.delete(paramFileId);
                }
            } else {
                cloudProvider.deleteFolder(paramFileId);
            }
            act.endAction(true);
        } catch (CloudStorageException e) {
            L.e(TAG, e);
            itemWasDeleted = false;
            act.endAction(false);
            if (e.getErrorCode()==1041){
                throw new NccRequestException(1041);
            }
            // Storage errors other than 1041 surface as a DataException, and the finally block
            // still sends the audit action.
            throw new DataException();
        } finally {
            if (!onlyFromCloud) {
                // Cached rows are kept when the remote delete failed.
                if (itemWasDeleted) {
                    CloudFileService cloudFileService = CloudFileService.from(context);
                    if (paramFileName != null) {
                        CloudFile cloudFile =  cloudFileService.findFileByParentFileId(paramFileId, paramFileName, cloudProvider);
                        if(cloudFile!=null) {
                            cloudFileService.deleteByFileId(cloudFile.getFileId(), cloudProvider);
                        }
                    } else {
                        cloudFileService.deleteByFileId(paramFileId, cloudProvider);
                        // Offline copies are cleared only for a file deleted by id whose request
                        // included a CloudFile with an offline path.
                        if (!isFolder && cloudFile != null && CommonUtil.isOffline(cloudFile.offlineFilePath)) {
                            cloudFileService.removeFromOfflines(cloudFile);
                        }
                    }
                }
            }
            if (!noAuditing) {
                sendAction(act, context);
            }
        }
        return null;
    }


    private void parseRequestParameters(Request request) {
        String cpType = request.getString("DeleteFileOperation.cp type");
        String cpAccountId = request.getString("DeleteFileOperation.cp account");
        // If either the provider type or the account is empty, the active provider is used.
        if (TextUtils.isEmpty(cpType) || TextUtils.isEmpty(cpAccountId)) {
            cloudProvider = CloudProviderFactory.getActiveCloudProvider();
        } else {
            cloudProvider = CloudProviderFactory.getCloudProvider(cpType, cpAccountId);
        }
        paramFileId = request.getString("DeleteFileOperation.PARAM_PATH");
        if (request.contains("DeleteFileOperation.PARAM_FILE_NAME")){
            paramFileName = request.getString("DeleteFileOperation.PARAM_FILE_NAME");
        }
        cloudFile = (CloudFile) request.getParcelable("DeleteFileOperation.CLOUDFILE");
        // Auditing is skipped only when the flag is both present and true.
        noAuditing = (request.contains("DeleteFileOperation.no auditing")
               &&request.getBoolean("DeleteFileOperation.no auditing") );
    }

    /**
     * Saves the audit action synchronously; failures are logged and swallowed, so they do not fail
     * the delete.
     */
    protected void sendAction(UserAction act, Context context) {
        Request request = CloudProviderRequestFactory.sendAction(act);
        try{
            SaveActionOperation op = new SaveActionOperation();
            op.execute(context, request);
        }catch(Exception e){
            L.e(TAG, e);
        }
    }

    private FileDeleteAction startLog(Context context, String path) {
        CloudFileService fileService = CloudFileService.from(context);
        // A file missing from the cache is described by an instance that the active provider
        // builds from the path alone.
        CloudFile file = fileService.findFileByFileId(path);
        if (file==null){
            file = CloudProviderFactory.getActiveCloudProvider().getInstanceCloudFile(new File(path));
        }
        String strPolicy = file.getPolicyFromParents(context);
        FolderPolicy policy = null;
        // The policy inherited from parents is parsed only when a non-empty XML string comes back.
        if (!CommonUtil.isEmpty(strPolicy)) {
            policy = FolderPolicy.fromXML(strPolicy);
        }
        Identity curr = IdentityService.from(context).getPersonalIdentity();
        FileDeleteAction act = new FileDeleteAction(context);
        act.mNCryptedBox = file.isNCryptedBox();
        act.startAction(file, policy, curr, null);
        return act;
    }

}
