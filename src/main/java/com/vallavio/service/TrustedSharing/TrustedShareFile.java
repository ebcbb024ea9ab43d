/*
 * Shares a list of cloud files one at a time. Each file is downloaded in decrypt mode and checked
 * against the sensitivity policy in its comment. It is then decrypted and re-encrypted for the
 * destination folder policy where that applies, and uploaded through TrustedShare before the next
 * file starts. downloadNextFile drives the chain, and every branch that ends a file calls it
 * again, so filesProgress, workingFile and notSharedFiles are shared state that moves forward one
 * file at a time. Progress text and percentages go to MultiFilesService through sendMessage. The
 * names of files that could not be shared are joined and passed to onFinish, which is held back
 * until setCallback if no listener is set yet.
 */
package com.vallavio.service.TrustedSharing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.shared.generic.callbacks.UploadCallback;
import com.vallavio.cloudprovider.shared.generic.callbacks.UploadDataCallback;
import com.vallavio.config.WSConfig;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.NccKey;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.operation.vallavio.EncryptOperation;
import com.vallavio.operation.vallavio.KeysFromPolicyOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.externalfiles.ShareFileObj;
import com.vallavio.ui.externalfiles.ShareRequestObj;
import com.vallavio.ui.externalfiles.TrustedShare;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TrustedShareFile {

    /**
     * Receives the final result once the whole list is done: the comma-separated names of files
     * that were not shared, or an empty string when every file was shared or the run was
     * cancelled.
     */
    public interface TrustedShareFileInterface {
        void onFinish(String error);
    }

    /**
     * May be null while the constructor runs. downloadNextFile stores the result in
     * undeliveredFinish in that case instead of dropping it.
     */
    protected TrustedShareFileInterface callback;

    /**
     * A private copy of the caller's list, so later changes to that list do not shift the indexes.
     * A null list leaves it empty, and the run finishes on the first step.
     */
    private ArrayList<CloudFile> files = new ArrayList<>();

    /**
     * Shown in a "Folder:" status message before each download and used as the serverPath of every
     * upload. When it is null, the folder message is skipped.
     */
    private String parentFolderName = null;

    /**
     * The file currently being processed. Every download, decrypt, encrypt and upload callback
     * reads it for logging and for notSharedFiles entries, so only downloadNextFile may change it,
     * once the current file's chain has ended.
     */
    protected CloudFile workingFile;

    /**
     * Supplies mountID, parentID and shareMessageID for uploads. It is saved whenever an upload's
     * ID or transferred count changes.
     */
    protected ShareRequestObj shareRequestObj;

    /**
     * Zero-based index into files. It starts at -1 so that the first increment selects index 0,
     * and it is shown one-based: index 1 of 3 files prints "Downloading 2 of 3".
     */
    protected int filesProgress;
    private MultiFilesService multiFilesService;
    private TrustedShare trustedShare;
    /**
     * Names, as returned by FileUtil.modifyFileName, of files that failed at any step or were
     * refused by the sensitivity check. They are joined into the onFinish result.
     */
    protected ArrayList<String> notSharedFiles = new ArrayList<>();
    private FolderPolicy folderPolicy;
    /**
     * Identity that a TOP or HIGH sensitivity file must carry to be shared. When it is null,
     * String.equals returns false, so every TOP or HIGH file is refused.
     */
    private String topSensitiveidentityID;
    /**
     * When false, files are uploaded exactly as they come out of the download or decrypt step,
     * with no re-encryption.
     */
    private boolean shouldEncryptFiles;
    /**
     * Public so the owner can stop the run. It is checked after each download and decrypt, and in
     * downloadNextFile, which then reports "" instead of moving on.
     */
    public boolean downloadIsCanceled;

    public TrustedShareFile(MultiFilesService _multiFilesService, TrustedShare _trustedShare,
                            ShareRequestObj _shareRequestObj, FolderPolicy _folderPolicy,
                            final ArrayList<CloudFile> _files, String _destinationString, String _topSensitiveidentityID,
                            boolean _shouldEncryptFiles, boolean _downloadIsCanceled) {
        folderPolicy = _folderPolicy;
        multiFilesService = _multiFilesService;
        trustedShare = _trustedShare;
        shareRequestObj = _shareRequestObj;
        if (_files != null) {
            files.addAll(_files);
        }
        parentFolderName = _destinationString;
        // Every field is assigned before downloadNextFile runs, because downloadFile and its
        // callbacks read them straight away.
        filesProgress = -1;
        topSensitiveidentityID = _topSensitiveidentityID;
        shouldEncryptFiles = _shouldEncryptFiles;
        downloadIsCanceled = _downloadIsCanceled;
        // Processing starts inside the constructor. With an empty list, or with the cancel flag
        // already set, finishing happens here while callback is still null, so the result is
        // held and onFinish is delivered when setCallback is called.
        downloadNextFile();
    }

    /**
     * A null value means no result is pending. An empty string is a real pending result (all
     * shared, or cancelled), which is why the checks test for null and not for emptiness.
     */
    private String undeliveredFinish;

    public void setCallback(TrustedShareFileInterface _callback) {
        callback = _callback;
        if (callback != null && undeliveredFinish != null) {
            // The pending value is copied and cleared before onFinish runs, so calling setCallback
            // again cannot deliver the same result twice.
            String finishResult = undeliveredFinish;
            undeliveredFinish = null;
            callback.onFinish(finishResult);
        }
    }

    /**
     * Starts the next step and is called by the constructor and by every branch that ends a file.
     * For files [a, b], where only b fails, the run downloads a, uploads it, calls back here,
     * processes b, then reaches the end and reports b's modified name.
     */
    protected void downloadNextFile() {
        if (!downloadIsCanceled) {
            filesProgress++;
            if (filesProgress < files.size()) {
                workingFile = files.get(filesProgress);
                downloadFile();
            } else {
                // Joins the failures in order, for example ["x.txt", "y.pdf"] becomes "x.txt,
                // y.pdf". An empty list yields "".
                StringBuilder error = new StringBuilder();
                for (String file : notSharedFiles) {
                    if (error.length() > 0) {
                        error.append(", ");
                    }
                    error.append(file);
                }
                if (callback != null) {
                    callback.onFinish(error.toString());
                } else {
                    undeliveredFinish = error.toString();
                }
            }
        } else {
            // Cancellation reports "" even when earlier files failed, and it leaves filesProgress
            // where it was.
            if (callback != null) {
                callback.onFinish("");
            } else {
                undeliveredFinish = "";
            }
        }
    }

    private void downloadFile() {
        // The no-argument Handler constructor binds MyHandler to the Looper of the thread that
        // calls downloadFile. Download progress messages therefore come back on that thread into
        // handleFileDownloadingMessage.
        Messenger messenger = new Messenger(new MyHandler());
        if (parentFolderName != null) {
            multiFilesService.sendMessage(4, "Folder: " + parentFolderName);
        }
        // One-based counter for display only. filesProgress itself is not changed here.
        int _fileProgress = filesProgress + 1;
        multiFilesService.sendMessage(3, "Downloading " + _fileProgress + " of " + files.size());
        multiFilesService.sendMessage(5, "0");
        Request downloadRequest = CloudProviderRequestFactory.downloadFile(workingFile, messenger, FileDownloadMode.DECRYPT);
        NccApplication.getRequestManager().execute(downloadRequest, new RequestManager.RequestListener() {
            @Override
            public void onRequestFinished(Request request, Bundle resultData) {
                multiFilesService.sendMessage(5, "100");
                // The downloaded copy's local path is read from the key ending PARAM_MESSENGER.
                // The policy comment is read from RESULT_COMMENT, and an empty comment means the
                // file carries no policy.
                final String path = resultData.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.PARAM_MESSENGER");
                String comment = resultData.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_COMMENT");
                final String finalPath;
                // When cancelled, the downloaded copy is deleted and downloadNextFile is called,
                // which sees the flag and reports "" without recording this file.
                if (downloadIsCanceled) {
                    L.d("TrustedShareFile", "Dowload is canceled for file: " + workingFile.getName());

                    new File(path).delete();
                    downloadNextFile();
                } else if (CommonUtil.isEmpty(comment)) {
                    // A file with no policy comment is treated as plain content, so it goes
                    // straight to the encrypt step with isFileDecrypted set to true.
                    encryptFileAtPath(path, true);
                } else {
                    Properties prop = new Properties();
                    prop.setPolicy(comment);
                    prop.parseFromComment(NccApplication.getAppContext());
                    // A file passes when its sensitivity is neither TOP nor HIGH, whatever its
                    // identity. A TOP or HIGH file passes only when its parsed policy identity ID
                    // equals topSensitiveidentityID. Anything else falls to the refusal branch
                    // below.
                    if ((prop.getSensetivity() != Properties.Sensitivity.TOP && prop.getSensetivity() != Properties.Sensitivity.HIGH) || prop.getParsedPolicy().identity.getIdentityId().equals(topSensitiveidentityID)) {
                        File tempFile = new File(path);
                        // The decrypt request is given a path ending in ".zip". For report.pdf,
                        // the file is copied to report.pdf.zip in the same folder and the original
                        // is deleted. A name that already ends in .zip is used unchanged.
                        if (!tempFile.getName().endsWith(".zip")) {
                            File newFile = new File(tempFile.getParent(), tempFile.getName() + ".zip");
                            FileUtil.copyFile(tempFile, newFile);
                            tempFile.delete();
                            finalPath = newFile.getAbsolutePath();
                        } else {
                            finalPath = path;
                        }
                        Request decrypt = CloudProviderRequestFactory.decrypt(finalPath, workingFile);
                        NccApplication.getRequestManager().execute(decrypt, new RequestManager.RequestListener() {

                            @Override
                            public void onRequestFinished(Request request, Bundle resultData) {
                                if (!downloadIsCanceled) {
                                    // A non-null decryptPath means plain content was produced,
                                    // which may be re-encrypted. Otherwise the .zip copy is passed
                                    // on with isFileDecrypted false, so it is uploaded unchanged.
                                    String decryptPath = resultData.getString("local path to decrypt file");
                                    if (decryptPath != null) {
                                        encryptFileAtPath(decryptPath, true);
                                    } else {
                                        encryptFileAtPath(finalPath, false);
                                    }
                                } else {
                                    L.d("TrustedShareFile", "Dowload is canceled for file: " + workingFile.getName());
                                    new File(finalPath).delete();
                                    downloadNextFile();
                                }
                            }

                            @Override
                            public void onRequestConnectionError(Request request, int statusCode) {
                                L.d("TrustedShareFile", "Can not decrypt file: " + workingFile.getName() + ". If download is not canceled, we will try to upload it");

                                if (!downloadIsCanceled) {
                                    encryptFileAtPath(finalPath, false);
                                } else {
                                    new File(finalPath).delete();
                                    downloadNextFile();
                                }
                            }

                            @Override
                            public void onRequestDataError(Request request) {
                                L.d("TrustedShareFile", "Can not decrypt file: " + workingFile.getName() + ". If download is not canceled, we will try to upload it");

                                if (!downloadIsCanceled) {
                                    encryptFileAtPath(finalPath, false);
                                } else {
                                    new File(finalPath).delete();
                                    downloadNextFile();
                                }
                            }

                            @Override
                            public void onRequestCustomError(Request request, Bundle resultData) {
                                L.d("TrustedShareFile", "Can not decrypt file: " + workingFile.getName() + ". If download is not canceled, we will try to upload it");

                                if (!downloadIsCanceled) {
                                    encryptFileAtPath(finalPath, false);
                                } else {
                                    new File(finalPath).delete();
                                    downloadNextFile();
                                }
                            }
                        });
                    } else {
                        // A TOP or HIGH file with another identity is never uploaded. It is
                        // recorded as not shared and its local copy is deleted before moving on.
                        L.d("TrustedShareFile", "Top/High Sensitive file with different identity : " + workingFile.getName());
                        notSharedFiles.add(FileUtil.modifyFileName(workingFile));
                        new File(path).delete();
                        downloadNextFile();
                    }
                }
            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode) {
                L.d("TrustedShareFile", "Can not download file: " + workingFile.getName());
                notSharedFiles.add(FileUtil.modifyFileName(workingFile));
                downloadNextFile();
            }

            @Override
            public void onRequestDataError(Request request) {
                L.d("TrustedShareFile", "Can not download file: " + workingFile.getName());
                notSharedFiles.add(FileUtil.modifyFileName(workingFile));
                downloadNextFile();
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData) {
                L.d("TrustedShareFile", "Can not download file: " + workingFile.getName());
                notSharedFiles.add(FileUtil.modifyFileName(workingFile));
                downloadNextFile();
            }
        });

    }

    /**
     * Runs on a new thread because KeysFromPolicyOperation and EncryptOperation are executed
     * directly and block until they finish. The upload and downloadNextFile are then posted back
     * to the main looper.
     */
    private void encryptFileAtPath(String _path, boolean _isFileDecrypted) {
        final String localRemoteFilePath = _path;
        final boolean isFileDecrypted = _isFileDecrypted;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String localEncrrPath;
                    // Encryption happens only when both flags are true. A file that failed to
                    // decrypt, or any file when shouldEncryptFiles is false, is uploaded from the
                    // given path as is.
                    if (shouldEncryptFiles && isFileDecrypted) {
                        // Encrypt
                        Request keysRequest = CloudProviderRequestFactory.getKeysFromPolicy(folderPolicy);
                        KeysFromPolicyOperation keysFromPolicyOperation = new KeysFromPolicyOperation();
                        // multiFilesService is passed as the context for the operation. The result
                        // bundle carries the target key, the active recovery keys and the parsed
                        // folder policy that the encrypt request needs.
                        Bundle keysResultBundle = keysFromPolicyOperation.execute(multiFilesService, keysRequest);
                        NccKey targetKey = (NccKey) keysResultBundle.getParcelable("target key");
                        ArrayList<NccKey> activeRecoveryKeys = keysResultBundle.getParcelableArrayList("active recovery keys");
                        FolderPolicy parsedPolicy = (FolderPolicy) keysResultBundle.getParcelable("parsed policy");
                        Request encryptRequest = CloudProviderRequestFactory.getEncrypt(localRemoteFilePath, parsedPolicy, targetKey, activeRecoveryKeys);
                        EncryptOperation encryptOperation = new EncryptOperation();
                        Bundle encrResultBundle = encryptOperation.execute(multiFilesService, encryptRequest);
                        // The encrypted copy's path replaces the source path. The source file is
                        // removed straight after, so from here on only the encrypted copy exists
                        // on disk.
                        localEncrrPath = encrResultBundle.getString("resultPath");
                        // delete the local source file once the encrypted copy exists
                        new File(localRemoteFilePath).delete();
                    } else {
                        localEncrrPath = localRemoteFilePath;
                    }

                    final ShareFileObj shareFileObj = new ShareFileObj();
                    shareFileObj.localFile = new File(localEncrrPath);
                    shareFileObj.serverPath = parentFolderName;
                    // The size is taken from the file that will actually be uploaded, which is the
                    // encrypted copy when encryption ran.
                    shareFileObj.fileSize = shareFileObj.localFile.length();
                    // Posted to the main looper so that uploadFile, and the notSharedFiles and
                    // downloadNextFile calls in its result handlers, run on the main thread and
                    // not on this worker.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            int _fileProgress = filesProgress + 1;
                            multiFilesService.sendMessage(3, "Uploading " + _fileProgress + " of " + files.size());
                            multiFilesService.sendMessage(5, "0");
                            // addMessageIDThread is passed as true, and uploadFile hands it on to
                            // getUploadID.
                            uploadFile(shareFileObj, true, new UploadFileProcess() {
                                @Override
                                public void onSuccess() {
                                    // The uploaded local file is deleted whether the upload
                                    // succeeds or fails, so no temporary copy is left once the
                                    // file's chain ends.
                                    shareFileObj.localFile.delete();
                                    downloadNextFile();
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    shareFileObj.localFile.delete();
                                    notSharedFiles.add(FileUtil.modifyFileName(workingFile));
                                    downloadNextFile();
                                }
                            });
                        }
                    });
                } catch (ConnectionException e) {
                    L.d("TrustedShareFile", "Can not encrypt file: " + workingFile.getName() + ". Error: "  + e.getMessage());
                    new Handler(multiFilesService.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            notSharedFiles.add(FileUtil.modifyFileName(workingFile));
                            downloadNextFile();
                        }
                    });
                } catch (DataException e) {
                    L.d("TrustedShareFile", "Can not encrypt file: " + workingFile.getName() + ". Error: "  + e.getMessage());
                    new Handler(multiFilesService.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            notSharedFiles.add(FileUtil.modifyFileName(workingFile));
                            downloadNextFile();
                        }
                    });
                } catch (CustomRequestException e) {
                    L.d("TrustedShareFile", "Can not encrypt file: " + workingFile.getName() + ". Error: "  + e.getMessage());
                    new Handler(multiFilesService.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            notSharedFiles.add(FileUtil.modifyFileName(workingFile));
                            downloadNextFile();
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Switches the status line to "Verifying x of y" once all bytes are sent and the server task
     * is being polled.
     */
    protected void sendMessageForUploadingFile() {
        int _fileProgress = filesProgress + 1;
        multiFilesService.sendMessage(3, "Verifying " + _fileProgress + " of " + files.size());
    }

    protected void sendProgressForUploadingFile(String _s) {
        multiFilesService.sendMessage(5, _s);
    }

    /**
     * Each branch of uploadFile ends in exactly one onSuccess or onError call, when a listener is
     * given. Progress reports are not terminal.
     */
    protected interface UploadFileProcess{
        void onSuccess();
        void onError(String errorMessage);
    }

    /**
     * Works in one of two modes. With no uploadID, it requests one, streams the whole file, then
     * polls the server task for the outcome. With an uploadID already set, it resumes from
     * shareFileObj.transferred through uploadPartialStream and reports as soon as the bytes are
     * sent, without polling.
     */
    protected void uploadFile(final ShareFileObj shareFileObj, boolean _addMessageIDThread, final UploadFileProcess callback) {
        // The name sent to the server comes from the local file, so an encrypted copy is uploaded
        // under the encrypted file's name.
        final String fileName = shareFileObj.localFile.getName();
        // Get Upload ID
        if (shareFileObj.uploadID.length() == 0) {
            // The listener is registered on trustedShare before getUploadID is issued at the end
            // of this branch, so the reply has a receiver.
            trustedShare.setUploadCallback(new UploadCallback() {
                @Override
                public void onSuccess(String s, String s1) {
                    // Upload file
                    shareFileObj.uploadID = s;
                    // The new IDs are saved at once, so a later call with this ShareFileObj takes
                    // the resume branch and does not request a new ID.
                    shareFileObj.parentID = s1;
                    shareRequestObj.save();
                    try {
                        // The stream is closed in the data callback, on both success and failure,
                        // not here.
                        final FileInputStream fis = new FileInputStream(shareFileObj.localFile);
                        trustedShare.setUploadDataCallback(new UploadDataCallback() {
                            @Override
                            public void onSuccess(final String tID) {
                                try {
                                    fis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The count is set to the full length, so a repeated call would
                                // take the resume branch's already-complete path and report
                                // success.
                                shareFileObj.transferred = shareFileObj.localFile.length();
                                sendProgressForUploadingFile("100");
                                shareRequestObj.save();
                                sendMessageForUploadingFile();
                                // Polling runs on its own thread because executeGet blocks and the
                                // loop sleeps between requests.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HashMap<String, String> header = new HashMap<>(2);
                                        // Each request carries the stored auth token as an "NCC
                                        // token=" Authorization header and declares a JSON content
                                        // type.
                                        header.put("Authorization", "NCC token=" + LocalStorage.getInstance().getAuthToken());
                                        header.put("Content-Type", "application/json");
                                        boolean isSuccess = false;
                                        boolean isSuccessUpload = false;
                                        String errorMsg = "";
                                        // Poll the server task until it is no longer running
                                        while (!isSuccess) {
                                            String urlStr = WSConfig.BASE + "cloudwebportal/api/v1/tasks/?task_id=" + tID;
                                            try {
                                                ConnectionResult result = NccNetworkConnection.executeGet(urlStr, null, header);
                                                // Only a 200 response is parsed and followed by the
                                                // 2 s pause. The loop ends when "ready" is true or
                                                // when the state is anything other than STARTED. A
                                                // missing state counts as FAILURE and ends the loop
                                                // with the task's "result" text, or "File was not
                                                // uploaded" if there is none. Any other code ends
                                                // the loop as a failure.
                                                if (result.code == 200) {
                                                    JSONObject uploadProgress = new JSONObject(result.body);
                                                    JSONObject t = uploadProgress.getJSONObject("task_results").getJSONObject(tID);
                                                    // "ready" ends the loop on its own. If ready is true
                                                    // while the state is still STARTED, the loop stops
                                                    // with isSuccessUpload false and errorMsg "", so
                                                    // onError receives an empty message.
                                                    isSuccess = t.getBoolean("ready");
                                                    String state = t.optString("state", "FAILURE");
                                                    if (!state.equals("STARTED")) {
                                                        if (state.equals("SUCCESS")){
                                                            //upload success
                                                            isSuccess = true;
                                                            isSuccessUpload = true;
                                                        } else {
                                                            isSuccess = true;
                                                            errorMsg = t.optString("result", "File was not uploaded");
                                                        }
                                                    }
                                                    try {
                                                        Thread.sleep(2000);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    isSuccess = true;
                                                    errorMsg = "File was not uploaded";
                                                }
                                            } catch (JSONException e) {
                                                isSuccess = true;
                                                e.printStackTrace();
                                                L.d("TrustedShareFile", "Can not upload file: " + workingFile.getName() + ". Error: "  + e.getMessage());
                                                errorMsg = e.getMessage();
                                            } catch (ConnectionException e) {
                                                e.printStackTrace();
                                                isSuccess = true;
                                                L.d("TrustedShareFile", "Can not upload file: " + workingFile.getName() + ". Error: "  + e.getMessage());
                                                errorMsg = e.getMessage();
                                            }
                                        }
                                        // The result is posted to the main looper so the listener,
                                        // which deletes files and calls downloadNextFile, runs on
                                        // the main thread.
                                        if (isSuccessUpload) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (callback != null) {
                                                        callback.onSuccess();
                                                    }
                                                }
                                            });
                                        } else {
                                            final String finalErrorMsg = errorMsg;
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (callback != null) {
                                                        callback.onError(finalErrorMsg);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }

                            @Override
                            public void onFailed(String s) {
                                L.d("TrustedShareFile", "Can not upload file: " + workingFile.getName() + ". Error: "  + s);
                                try {
                                    fis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (callback != null) {
                                    callback.onError(s);
                                }
                            }

                            @Override
                            public void onProgress(long l) {
                                shareFileObj.transferred = l;
                                // Percentage of bytes sent: 512 of 2048 gives 25. The division is
                                // in double, so a zero-length file gives 0.0/0.0, which is NaN and
                                // casts to 0 rather than throwing.
                                int progress = (int)(100.0 * l / shareFileObj.localFile.length());
                                sendProgressForUploadingFile("" + progress);
                                // Saving on every progress step keeps transferred current, and the
                                // resume branch starts from that count.
                                shareRequestObj.save();
                            }
                        });
                        // The size is narrowed to int for the call. The uploadID and parentID come
                        // from getUploadID's reply, while mountID comes from the share request.
                        trustedShare.uploadStream(shareFileObj.uploadID, shareRequestObj.mountID, shareFileObj.parentID, fis, fileName, (int)shareFileObj.localFile.length());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        L.d("TrustedShareFile", "Can not upload file: " + workingFile.getName() + ". Error: "  + e.getMessage());
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailed(String s) {
                    L.d("TrustedShareFile", "Can not upload file: " + workingFile.getName() + ". Error: "  + s);

                    if (callback != null) {
                        callback.onError(s);
                    }
                }
            });
            // The ID request uses the share request's mount, parent and message ID together with
            // this file's size, name and serverPath.
            trustedShare.getUploadID(shareRequestObj.mountID, shareRequestObj.parentID, shareRequestObj.shareMessageID, (int) shareFileObj.localFile.length(), fileName, shareFileObj.serverPath, _addMessageIDThread);
        } else {
            // The resume case. With length 1000 and transferred 400, the upload continues from
            // offset 400. With transferred 1000 or more, success is reported at once without
            // sending anything.
            if (shareFileObj.transferred < shareFileObj.localFile.length()) {

                try {
                    final FileInputStream fis = new FileInputStream(shareFileObj.localFile);
                    trustedShare.setUploadDataCallback(new UploadDataCallback() {
                        // Unlike the first-upload branch, success here reports straight away, with
                        // no "Verifying" message and no server task polling.
                        @Override
                        public void onSuccess(String s) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            shareFileObj.transferred = shareFileObj.localFile.length();
                            shareRequestObj.save();
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }

                        @Override
                        public void onFailed(String s) {
                            L.d("TrustedShareFile", "Can not upload file: " + workingFile.getName() + ". Error: "  + s);
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (callback != null) {
                                callback.onError(s);
                            }
                        }

                        @Override
                        public void onProgress(long l) {
                            // Progress is saved for resuming but not sent as a percentage message.
                            shareFileObj.transferred = l;
                            shareRequestObj.save();
                        }
                    });
                    trustedShare.uploadPartialStream(shareFileObj.uploadID, shareRequestObj.mountID, shareFileObj.parentID, fis, fileName, (int)shareFileObj.localFile.length(), shareFileObj.transferred);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    L.d("TrustedShareFile", "Can not upload file: " + workingFile.getName() + ". Error: "  + e.getMessage());
                    if (callback != null) {
                        callback.onError(e.getMessage());
                    }
                }
            } else {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }
    }


    /**
     * Only messages with what equal to 3 are used: arg1 is forwarded as the progress percentage
     * under code 5. All other messages are ignored.
     */
    protected void handleFileDownloadingMessage(Message msg) {
        // Forward download progress to the service
        switch (msg.what) {
            case 3:
                multiFilesService.sendMessage(5, "" + msg.arg1);
                break;
            default:
                break;
        }
    }

    /**
     * Receives download progress messages through the Messenger built in downloadFile and passes
     * each one to handleFileDownloadingMessage.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            handleFileDownloadingMessage(msg);
        }
    }

}
