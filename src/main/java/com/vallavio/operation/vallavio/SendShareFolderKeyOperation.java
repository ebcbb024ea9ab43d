package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.NccKey;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the key of a securely shared folder to the server, so that the people the folder is
 * shared with can later fetch it with GetKey (key-id, key-data as storage key XML). It is the
 * counterpart of RemoveSharedKeyOperation. Returns null on success; a non-zero server error code
 * is thrown as NccRequestException.
 */
public class SendShareFolderKeyOperation extends BaseOperation {

    public static final String TAG = SendShareFolderKeyOperation.class.getSimpleName();

    public static final String PARAM_KEY = "SendShareFolderKeyOperation/param key";
    public static final String PARAM_FOLDER_ID = "SendShareFolderKeyOperation/param folder id";
    public static final String PARAM_FOLDER_PATH = "SendShareFolderKeyOperation/param folder path";
    public static final String PARAM_LABEL = "SendShareFolderKeyOperation/label";
    public static final String PARAM_IDENTITY_ID = "SendShareFolderKeyOperation/identity id";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);

        NccKey key = (NccKey) request.getParcelable(PARAM_KEY);
        String folderId = request.getString(PARAM_FOLDER_ID);
        String folderPath = request.getString(PARAM_FOLDER_PATH);
        String label = request.getString(PARAM_LABEL);
        String identityId = request.getString(PARAM_IDENTITY_ID);

        // No key is derived when the folder master key is unknown.
        if (key == null) {
            throw new DataException("No folder key to send");
        }

        try {
            JSONObject root = generateRequestJSON("SendFolderKey");
            JSONObject message = root.getJSONObject("message");
            message.put("key-id", key.ID);
            message.put("key-label", label);
            message.put("key-type", 0);
            message.put("key-data", key.toXML());
            message.put("folder-id", folderId);
            message.put("folder-path", folderPath);
            message.put("identity-id", identityId);
            message.put("message-id", CommonUtil.generateGUID());

            JSONObject response = executeAPICall(context, WSConfig.BASE + "api/1.0/process/", root.toString());
            int errorCode = response.optInt("error-code");
            if (errorCode != 0) {
                throw new NccRequestException(errorCode);
            }
        } catch (JSONException e) {
            L.e(TAG, e);
            throw new DataException(e.getMessage());
        }
        return null;
    }
}
