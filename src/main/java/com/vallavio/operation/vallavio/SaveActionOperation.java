package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.operation.vallavio.file.SendActionsOperation;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;

/**
 * Stores one audit action (the JSON text of UserAction.toString()) as a file in the audit
 * directory, where SendActionsOperation uploads it later. The file name starts with the action's
 * id, a braced GUID, because SendActionsOperation only sends files whose names start with "{".
 * Local only: no network is used. Returns null.
 */
public class SaveActionOperation implements RequestService.Operation {

    public static final String TAG = SaveActionOperation.class.getSimpleName();

    public static final String PARAM_DATE = "param date";
    public static final String PARAM_ACTION = "param action";
    public static final String PARAM_ID = "param ID";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        String date = request.getString(PARAM_DATE);
        String action = request.getString(PARAM_ACTION);
        String id = request.getString(PARAM_ID);

        if (CommonUtil.isEmpty(action) || CommonUtil.isEmpty(id)) {
            throw new DataException("Audit action without content or id");
        }

        // e.g. "{9F1C...}_20240101120000.000"; an id without braces gets them.
        String fileName = id.startsWith("{") ? id : "{" + id + "}";
        if (CommonUtil.isNotEmpty(date)) {
            fileName += "_" + date;
        }

        // The same lock as the upload, so a file is never sent or deleted half written.
        synchronized (SendActionsOperation.class) {
            File auditFolder = FileUtil.getAuditDirectory();
            if (!auditFolder.exists() && !auditFolder.mkdirs()) {
                throw new DataException("Can't create the audit directory");
            }
            File auditFile = new File(auditFolder, fileName);
            try {
                FileUtil.writeToFile(auditFile, action);
            } catch (IOException e) {
                L.e(TAG, e);
                throw new DataException(e.getMessage());
            }
        }
        L.d(TAG, "audit action saved: " + fileName);
        return null;
    }
}
