/*
 * Decrypts one local file and reports the path of the plain copy. The native library's file
 * comment decides the route: no comment means the file is returned unchanged. Otherwise the
 * comment becomes a FolderPolicy and the file is decrypted locally, falling back to a key fetched
 * through GetKeyOperation when local decryption fails or the file belongs to an unknown identity.
 * Each outcome is audited through OpenFileAction and SaveActionOperation unless the request turns
 * auditing off. The fields are set during execute and read by the helpers, so an instance serves
 * one request at a time.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.audit.OpenFileAction;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.KeyStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DecryptOperation implements RequestService.Operation {


    /**
     * Set from the request in loadParamFromRequest. mCloudFile may be null, and logAction then
     * builds audit data from the local file.
     */
    private String mLocalPath;
    private CloudFile mCloudFile;
    private UserAction mAction;

    /**
     * Set per request; when true, logAction and sendAction do nothing.
     */
    public boolean noAuditing = false;

    /**
     * Assigned in execute only for files with a comment, before any call to getKeyFromServer,
     * which reads both.
     */
    private File localFile;
    private File newFile;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, NccRequestException {

        loadParamFromRequest(request);
        mAction = new OpenFileAction(context);

        // An empty comment marks the file as not encrypted. The original path is returned with a
        // null identity and comment, and a success is audited if the network is up.
        String comment = NccClientAndroid.getFileComment(mLocalPath);

        //It`s NOT Encrypted file
        if (CommonUtil.isEmpty(comment)) {

            return result(context, mLocalPath, null, null);
        }

        localFile = new File(mLocalPath);
        newFile = getNewFileLocation(request, localFile);

        //It`s Encrypted file
        FolderPolicy policy = FolderPolicy.fromComment(comment, context);

        boolean isStrangerFile = false;
        boolean fmkIsValid = true;

        // Without a folder master key id, the file counts as a stranger file only when its policy
        // identity is unknown locally and its target ID is non-empty and starts with a brace. For
        // example, an unknown identity with an empty target ID is treated as the user's own file
        // and goes to native decryption.
        if (TextUtils.isEmpty(policy.fmk)) {
            IdentityService identityService = IdentityService.from(context);
            Identity ownIdentity = policy.identity == null ? null : identityService.getIdentityByID(policy.identity.getIdentityId());
            if (ownIdentity == null // folder policy identity not exist in identity list
                    && !TextUtils.isEmpty(policy.targetID) && policy.targetID.startsWith("{") // something target ID
                    ) {
                isStrangerFile = true;
            } else
                isStrangerFile = false;

        } else {
            // An fmk id is valid only if the native key store returns a key for it.
            NccKey nccKey = NccClientAndroid.getKeyByID(policy.fmk);
            if (nccKey == null) {
                fmkIsValid = false;
            } else {
                fmkIsValid = true;
            }

        }

        //For the stranger file policy case, proceed with the download key process
        if (isStrangerFile == true) {

            // Stranger files skip local decryption entirely.
            return getKeyFromServer(context, policy, comment);

        } else {//For the own file policy case, proceed with the file decryption process

            String resPath = null;
            //Dec File normal
            if (!TextUtils.isEmpty(policy.fmk) && fmkIsValid) {

                // A null derived key leaves resPath null and drops to the failure path.
                NccKey folderKey = NccClientAndroid.deriveFolderKey(policy.fmk, policy.folderEntropy, policy.folderKey);

                if (folderKey != null)
                    resPath = NccClientAndroid.decryptFileWithKeyValue(mLocalPath, newFile.getParent(), folderKey.value);

            } else {
                // With no fmk, or an fmk the key store does not hold, decryption is left to the
                // native decryptFile without an explicit key.
                resPath = NccClientAndroid.decryptFile(mLocalPath, newFile.getParent());
            }

            // The output path doubles as the success signal: an empty path logs a failed open and
            // retries with a key from the server.
            if (CommonUtil.isNotEmpty(resPath)) {

                String identityID = IdentityService.getIdentityFromComment(comment);
                return result(context, resPath, identityID, comment);
            } else {
                logAction(context, null, comment, false);
            }

            return getKeyFromServer(context, policy, comment);
        }

    }

    /**
     * Any exception from the key request is swallowed, leaving a null bundle that ends in error
     * 1019, as do error codes other than 0 and 13. Code 13 with sub-code 101 is rethrown with both
     * codes. Other code-13 cases return forbidden-key dialog options when onForbiddenKey supplies
     * them, and otherwise throw 13.
     */
    private Bundle getKeyFromServer(Context context, FolderPolicy policy, String comment) throws ConnectionException, DataException, NccRequestException {
        Request reqGetKey = CloudProviderRequestFactory.getKey(policy.folderKey, localFile.getPath(), false);
        GetKeyOperation getKeyOp = new GetKeyOperation();
        Bundle getKeyBundle = null;

        try {
            getKeyBundle = getKeyOp.execute(context, reqGetKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getKeyBundle != null) {
            // A missing error code reads as 0, the success case.
            int errorCodeGetKey = getKeyBundle.getInt("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_ERRORCODE", 0);

            if (errorCodeGetKey == 0) {

                String keyValue = getKeyBundle.getString("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_KEY");
                String jsonDataContainer = getKeyBundle.getString("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_DATA");
                String operatorIdentityID = getOperatorIdentityFromJson(jsonDataContainer);
                // If the fetched key produces an empty path, the failure is audited under the
                // operator identity and then error 1019 is thrown.
                String resPath = NccClientAndroid.decryptFileWithKey(mLocalPath, newFile.getParent(), keyValue);

                if (CommonUtil.isEmpty(resPath)) {
                    logAction(context, operatorIdentityID, comment, false);
                    throw new NccRequestException(1019);
                }

                return result(context, resPath, operatorIdentityID, comment);

            } else if (errorCodeGetKey == 13) {

                int subCodeGetKey = getKeyBundle.getInt("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_SUBERRORCODE");

                if (subCodeGetKey == 101)
                    throw new NccRequestException(errorCodeGetKey, subCodeGetKey);

                Bundle bundleForbiddenKey = onForbiddenKey(context, comment);
                if (bundleForbiddenKey != null)
                    return bundleForbiddenKey;

                throw new NccRequestException(13);
            }
        }
        throw new NccRequestException(1019);
    }

    /**
     * The output name is the local file name with a trailing lowercase .zip removed, so
     * report.pdf.zip becomes report.pdf. A cache folder in the request overrides FileUtil's
     * location, and only the parent directory of the result is passed to decryption.
     */
    private File getNewFileLocation(Request request, File localFile) {

        boolean iszip = mLocalPath.endsWith(".zip");

        String fileName = localFile.getName();

        String newFileName;

        if (iszip) {
            newFileName = fileName.substring(0, fileName.length() - 4);
        } else {
            newFileName = fileName;
        }
        File newFile;
        if (request.contains("cache folder")) {
            File cacheFolder = new File(request.getString("cache folder"));
            newFile = new File(cacheFolder, newFileName);
        } else {
            newFile = FileUtil.getFilePath(newFileName, mCloudFile, true);
        }
        return newFile;
    }

    /**
     * Parses the comment into a policy and delegates to the policy overload.
     */
    public static Bundle onForbiddenKey(Context context, String comment) {

        FolderPolicy commentPolicy = FolderPolicy.fromComment(comment, context);
        return onForbiddenKey(context, commentPolicy);
    }

    /**
     * Returns dialog options only when the policy has a target ID that is not a private key and
     * matches no local identity; in every other case it returns null, which makes getKeyFromServer
     * throw 13. The friendly name comes from the policy identity, or from the organization name
     * when there is no identity.
     */
    public static Bundle onForbiddenKey(Context context, FolderPolicy commentPolicy) {

        if (commentPolicy != null) {

            if (!CommonUtil.isEmpty(commentPolicy.targetID)) {
                //if target is key (private key)... just ignore:
                if (KeyStorage.isKeyPrivate(commentPolicy.targetID))
                    return null;

                Identity targetIdentity = IdentityService.from(context).getIdentityByID(commentPolicy.targetID);
                if (targetIdentity == null) {
                    Bundle dlgOptions = new Bundle();
                    dlgOptions.putString("request key id ", commentPolicy.targetID);
                    if (commentPolicy.identity == null)
                        dlgOptions.putString("request friendly name", commentPolicy.organizationFriendlyName);
                    else
                        dlgOptions.putString("request friendly name", commentPolicy.identity.getFriendlyName());
                    return dlgOptions;
                }
            }
        }
        return null;
    }

    /**
     * optString gives an empty string when operator-identity-id is absent, and a parse error is
     * logged and yields null.
     */
    private String getOperatorIdentityFromJson(String jsonDataContainer) {
        String operatorIdentityID = null;
        try {
            JSONObject jo = new JSONObject(jsonDataContainer);
            JSONObject row = jo.getJSONObject("message");
            operatorIdentityID = row.optString("operator-identity-id");

        } catch (JSONException e) {
            L.e("DecryptOperation", e);
        }
        return operatorIdentityID;
    }

    /**
     * Success is audited only when the network is available; the bundle is built either way.
     */
    private Bundle result(Context context, String path, String identityID, String comment) {

        if (CommonUtil.isNetworkAvailable(context)) {
            logAction(context, identityID, comment, true);
        }

        Bundle b = new Bundle();
        b.putString("local path to decrypt file", path);
        b.putString("identity", identityID);
        b.putString("param comment", comment);
        return b;
    }

    /**
     * Without a cloud file, the local file supplies the name and size and the policy comes from
     * the comment. With one, the policy comes from the parents' XML, falling back to the comment
     * when that gives null and the comment is non-empty. An unknown id falls back to the personal
     * identity, and exceptions from recording or sending are logged, not thrown.
     */
    private void logAction(Context context, String identityID, String comment, boolean success) {

        if(!noAuditing) {
            CloudFile cloudFile;
            FolderPolicy folderPolicy;
            if (mCloudFile == null) {
                File lFile = new File(mLocalPath);
                cloudFile = new CloudFile(lFile);
                cloudFile.setSize(lFile.length());
                folderPolicy = FolderPolicy.fromComment(comment, context);
            } else {
                cloudFile = mCloudFile;
                String serializedPolicy = mCloudFile.getPolicyFromParents(context);
                folderPolicy = FolderPolicy.fromXML(serializedPolicy);
                if (folderPolicy == null && !CommonUtil.isEmpty(comment)) {
                    folderPolicy = FolderPolicy.fromComment(comment, context);
                }
            }

            IdentityService identityService = IdentityService.from(context);
            Identity identity = identityService.getIdentityByID(identityID);
            if (identity == null)
                identity = identityService.getPersonalIdentity();
            try {
                mAction.startAction(cloudFile, folderPolicy, identity, comment);
                mAction.endAction(success);
                sendAction(context);
            } catch (Exception e) {
                L.e("DecryptOperation", e);
            }
        }
    }

    private void sendAction(Context context) {
        if(!noAuditing) {

            Request reqSendAction = CloudProviderRequestFactory.sendAction(mAction);
            SaveActionOperation saveOp = new SaveActionOperation();
            try {
                saveOp.execute(context, reqSendAction);
            } catch (Exception e) {
                L.e("DecryptOperation", e);
            }
        }
    }

    /**
     * no auditing is on only when the key is present and set to true.
     */
    private void loadParamFromRequest(Request request) {
        mLocalPath = request.getString("local path to file");
        mCloudFile = (CloudFile) request.getParcelable("param file");
        noAuditing = request.contains("no auditing") && request.getBoolean("no auditing");

    }
}
