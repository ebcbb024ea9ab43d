/*
 * Protects a cloud folder by uploading a policy XML file and an HTML readme into it, then
 * recording the parsed policy in the local database. The policy comes from the request or, when
 * absent, from a freshly created FolderPolicy. It is serialized once, and that same XML string is
 * used for every local file, for the folder's parsed policy and for the returned bundle. Content
 * is first written to local audit files and then streamed from them, so the sizes passed to the
 * provider match what was written. For the DROPBOX provider type, one more copy is placed in a
 * subfolder before the local files are deleted and the folder is saved.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.dao.DaoNCryptedBox;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MakeFolderPrivateOperation implements RequestService.Operation {

    /**
     * Request and result keys: EXTRA_FOLDER carries the target CloudFile parcelable, EXTRA_POLICY
     * an optional FolderPolicy, and EXTRA_POLICY_RESULT keys the returned policy XML string.
     */
    public static final String EXTRA_FOLDER = "MakeFolderPrivateOperation/param folder";
    public static final String EXTRA_POLICY = "MakeFolderPrivateOperation/param policy";
    public static final String EXTRA_POLICY_RESULT = "MakeFolderPrivateOperation/result policy";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        CloudFile folder = (CloudFile) request.getParcelable(EXTRA_FOLDER);
        FolderPolicy folderPolicy = (FolderPolicy) request.getParcelable(EXTRA_POLICY);
        // A missing policy is not an error; a default one built from the context is used instead.
        if (folderPolicy == null) {
            folderPolicy = FolderPolicy.create(context);
        }
        String policyXml = folderPolicy.toXml();

        // Local staging copy of the policy; it is read back as a stream for the upload.
        File policyFile = FileUtil.getAuditFile(".nCryptedBox");

        try {
            // Nothing can be uploaded without the policy on disk, so a write failure aborts the
            // whole operation with DataException.
            FileUtil.writeToFile(policyFile, policyXml);
        } catch (IOException e) {
            L.e(MakeFolderPrivateOperation.class.getSimpleName(), e);
            throw new DataException();
        }

        File readmeFile = FileUtil.getAuditFile("- vallaVio Readme -.htm");
        // A failure writing the readme is only logged, and the operation carries on to the upload
        // step.
        try {
            String html = "<html><head/><body><span style='font-size:72.0'>\n" +
                    "This folder has been protected by the vallaVio security service.\n" +
                    "<p>If you wish to access files in this folder, please go to our website at <a href=\"http://www.secure-folder-service.example\">http://www.secure-folder-service.example</a> for details.\n" +
                    "</span></body></html>";
            FileUtil.writeToFile(readmeFile, html);
        } catch (IOException e) {
            L.e(MakeFolderPrivateOperation.class.getSimpleName(), e);
        }

        InputStream inputPolicyFile = null;
        InputStream inputReadMeFile = null;

        // The provider is resolved from the folder itself, so the upload goes to whichever cloud
        // the folder belongs to.
        CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(folder);
        String folderId = folder.getFileId();

        // A CloudStorageException from the upload is logged and aborts with DataException, so
        // nothing is saved to the database and no policy is returned.
        try {

            inputPolicyFile = new FileInputStream(policyFile);
            inputReadMeFile = new FileInputStream(readmeFile);
            // Lengths are read after both writes have finished, so they reflect the full content
            // given to the provider.
            long policyFileSize = policyFile.length();
            long readmeFileSize = readmeFile.length();

            cloudProvider.uploadPolicyFiles(folderId, inputPolicyFile, policyFileSize, inputReadMeFile, readmeFileSize);
            // The policy is parsed into the folder only after the upload returns, so a failed
            // upload leaves the folder object unchanged.
            folder.parsePolicy(context, policyXml);

        } catch (FileNotFoundException e) {
            L.e(MakeFolderPrivateOperation.class.getSimpleName(), e);
            throw new NccRequestException(1007);
        } catch (CloudStorageException e) {
            L.e(MakeFolderPrivateOperation.class.getSimpleName(), e);
            throw new DataException();
        } finally {
            // Both streams are closed whether or not the upload succeeded. A failure while closing
            // is caught here, so it cannot replace an exception already being thrown.
            try {
                if (inputPolicyFile != null) {
                    inputPolicyFile.close();
                }
                if (inputReadMeFile != null) {
                    inputReadMeFile.close();
                }
            } catch (Exception e) {
                L.d(MakeFolderPrivateOperation.class.getSimpleName(), e.getMessage());
            }
        }

        // The DROPBOX provider type also gets a copy named policy.ncc inside a ".vallaVio"
        // subfolder.
        if (cloudProvider.getCloudProviderType() == CloudProviderType.DROPBOX) {

            // A separate staging file holds the copy that goes into the subfolder. It is deleted
            // after the attempt, whatever the outcome.
            File policyNoUiFile = FileUtil.getAuditFile("policy.ncc");
            try {
                // This write failure throws before the main local files are deleted and before the
                // folder is saved.
                FileUtil.writeToFile(policyNoUiFile, policyXml);
            } catch (IOException e) {
                L.e(MakeFolderPrivateOperation.class.getSimpleName(), e);
                throw new DataException();
            }

            InputStream policyNoUiIs = null;
            try {
                policyNoUiIs = new FileInputStream(policyNoUiFile);
                long policyFileSize = policyNoUiFile.length();

                // The existing subfolder is deleted first so that mkdir starts from a fresh one.
                // Delete failures are only printed, so a failed delete does not stop the run.
                try {
                    cloudProvider.delete(folderId, ".vallaVio");
                } catch (CloudStorageException e) {
                    e.printStackTrace();
                } catch (ConnectionException e) {
                    e.printStackTrace();
                }

                // Storage and file errors from mkdir or the upload are only printed. The operation
                // still saves the folder and returns the policy.
                CloudFile sysFolder = cloudProvider.mkdir(folderId, ".vallaVio");
                cloudProvider.startUpload(sysFolder.getFileId(), "policy.ncc", policyNoUiIs, policyFileSize, null, null);
            } catch (CloudStorageException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (policyNoUiIs != null) {
                    try {
                        policyNoUiIs.close();
                    } catch (Exception e) {
                        L.d(MakeFolderPrivateOperation.class.getSimpleName(), e.getMessage());
                    }
                }
            }

            policyNoUiFile.delete();
        }

        // The local files are removed only when no exception was thrown above, whether or not the
        // DROPBOX copy upload succeeded.
        policyFile.delete();
        readmeFile.delete();

        // Saving comes after all uploads, so the database entry follows the policy that reached
        // the cloud.
        saveToSQLite(context, folder);

        Bundle resultData = new Bundle();
        resultData.putString(EXTRA_POLICY_RESULT, policyXml);
        return resultData;
    }

    /**
     * Persists the folder through the shared DAO instance. Because it runs after parsePolicy, the
     * saved folder includes its parsed policy.
     */
    private void saveToSQLite(Context context, CloudFile folder) {
        DaoNCryptedBox db = DaoNCryptedBox.getInstance(context);
        db.savePolicy(folder);
    }

}
