/*
 * Downloads one cloud file into a local file chosen from the request's mode and optional folder,
 * reports percentage progress to the caller's Messenger, and returns the local path, the file's
 * comment and the provider revision. The inherited cancel flag (mCancel) is checked during
 * progress, after the download and again after the cancel receiver is unregistered; a cancelled
 * download deletes the local file. Storage failures become NccRequestException codes. When
 * auditing is requested, an open-file action is recorded and sent synchronously before the result
 * is built.
 */
package com.vallavio.operation.cloudprovider;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.audit.OpenFileAction;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.vallavio.SaveActionOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DownloadFileOperation extends BaseFileOperation {

    public static final String TAG = DownloadFileOperation.class.getSimpleName();
    /**
     * Revision string returned by the provider's downloadFile, passed back as RESULT_REVISION.
     */
    private String rev;
    /**
     * Audit action built in execute and read by sendAction, so it must be set before sendAction
     * runs.
     */
    private UserAction mAction;
    private OutputStream mOutputStream;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        CloudFile paramCloudFile = (CloudFile) request.getParcelable("cDownloadFileOperation.PARAM_CLOUD_FILE");
        FileDownloadMode fileDownloadMode = (FileDownloadMode) request.getParcelable("DownloadFileOperation.PARAM_MODE");
        final Messenger paramMessenger = (Messenger) request.getParcelable("DownloadFileOperation.PARAM_MESSENGER");
        Bundle result;
        CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(paramCloudFile);
        File file;
        boolean audit = isAudit(request);

        String resultComment;
        try {
            // Files in an nCrypted box are stored locally with ".zip" appended, e.g. "report.pdf"
            // becomes "report.pdf.zip".
            String filenName = FileUtil.modifyFileName(paramCloudFile);
            if (paramCloudFile.isNCryptedBox()) {
                filenName = filenName + ".zip";
            }
            // Registered before any work so a cancel can be seen during the download; the finally
            // block unregisters it on every path.
            registerCancelReceiver(context);
            if (request.contains("DownloadFileOperation.PARAM_LOCAL_FOLDER")) {
                // In OFFLINE mode the local-folder parameter is used as the complete target file
                // path, not as a folder.
                if (fileDownloadMode == FileDownloadMode.OFFLINE) {
                    File f = new File(request.getString("DownloadFileOperation.PARAM_LOCAL_FOLDER"));
                    file = f;
                } else {
                    File localFolder = new File(request.getString("DownloadFileOperation.PARAM_LOCAL_FOLDER"));
                    file = new File(localFolder, filenName);
                }
            } else if (
                    fileDownloadMode == FileDownloadMode.MAIL ||
                    fileDownloadMode == FileDownloadMode.MMS ||
                    fileDownloadMode == FileDownloadMode.DECRYPT) {
                // MAIL, MMS and DECRYPT pass true to getFilePath, while every other mode without a
                // local folder passes false.
                file = FileUtil.getFilePath(filenName, paramCloudFile, true);
            } else {
                file = FileUtil.getFilePath(filenName, paramCloudFile, false);
            }
            mOutputStream = new FileOutputStream(file);
            rev = cloudProvider.downloadFile(paramCloudFile.getFileId(), mOutputStream, new CloudProvider.OnFileProgressListener() {
                @Override
                public void onProgress(long bytesRead, long size) {
                    if (!mCancel.get() && paramMessenger != null) {
                        Message message = Message.obtain();
                        message.what = 3;
                        // Percentage of bytes received, e.g. 512 of 2048 bytes gives 25.
                        message.arg1 = (int) ((float) bytesRead * 100.0 / (float) size);
                        try {
                            paramMessenger.send(message);
                        } catch (RemoteException e) {
                            L.e(TAG, e);
                        }
                    }
                }
            });
            // The comment is read from the file just written, so this must follow the download.
            resultComment = NccClientAndroid.getFileComment(file.getPath());
            // A cancel seen during the download leaves a partial file, which is deleted before
            // reporting code 1011.
            if (mCancel.get()) {
                FileUtil.delete(file);
                throw new NccRequestException(1011);
            }

        } catch (CloudStorageException e) {
            L.e(TAG, e);
            // Cancellation takes precedence over the provider's error code.
            if (mCancel.get()) throw new NccRequestException(1011);
            // A provider 404 maps to 1013, codes 1041, 1200 and 1201 pass through unchanged, and
            // any other code becomes 1012.
            if (e.getErrorCode() == 404) {
                throw new NccRequestException(1013);
            } else if (e.getErrorCode() == 1041) {
                throw new NccRequestException(1041);
            } else if (e.getErrorCode() == 1200) {
                throw new NccRequestException(1200);
            } else if (e.getErrorCode() == 1201) {
                throw new NccRequestException(1201);
            }
            throw new NccRequestException(1012);
        } catch (
                ConnectionException e
                ) {
            L.e(TAG, e);
            // Connection failures are rethrown unchanged so the caller can tell them apart from
            // storage errors.
            throw e;
        } catch (
                Exception e
                ) {
            L.e(TAG, e);
            int code = 1012;
            if (mCancel.get()) {
                code = 1011;
            }
            throw new NccRequestException(code);
        } finally {
            unregisterCancelReceiver(context);
        }
        // Catches a cancel that arrived after the in-try check but before the receiver was
        // unregistered.
        if (mCancel.get()) {
            FileUtil.delete(file);
            throw new NccRequestException(1011);
        }
        if (audit) {
            // The action is started and ended as successful immediately, because the download has
            // already completed.
            mAction = new OpenFileAction(context);
            mAction.startAction(paramCloudFile, null, IdentityService.from(context).getPersonalIdentity(), null);
            mAction.endAction(true);
            sendAction(context);
        }
        result = new Bundle();
        // The local absolute path is stored under the key ending in PARAM_MESSENGER, so readers of
        // the result must use that key.
        result.putString("com.vallavio.operation.cloudprovider.DownloadFileOperation.PARAM_MESSENGER", file != null ? file.getAbsolutePath() : null);
        result.putString("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_COMMENT", resultComment);
        result.putParcelable("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_CLOUD_FILE", paramCloudFile);
        result.putString("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_REVISION", rev);
        return result;
    }

    /**
     * Runs SaveActionOperation synchronously; its failures are only logged, so an audit error
     * never fails the download.
     */
    private void sendAction(Context context) {
        Request sendActionRequest = CloudProviderRequestFactory.sendAction(mAction);
        SaveActionOperation saveActionOperation = new SaveActionOperation();
        try {
            saveActionOperation.execute(context, sendActionRequest);
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Auditing is off unless the request explicitly carries PARAM_AUDIT set to true.
     */
    private boolean isAudit(Request request) {
        if (request.contains("DownloadFileOperation.PARAM_AUDIT")) {
            return request.getBoolean("DownloadFileOperation.PARAM_AUDIT");
        }
        return false;
    }

    @Override
    public void onCancelOperation() {
        L.d(TAG, "cancel");
    }
}
