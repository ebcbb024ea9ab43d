/*
 * Downloads, decrypts, opens, edits, exports, mails and copies cloud files by chaining
 * asynchronous request callbacks and dialogs. downloadFile hands results to fileIsDownloaded,
 * which by mode and comment sensitivity shares the file, asks for identity verification or calls
 * decryptFile. Opening ends in openFile, which picks the internal viewer, the PDF viewer or an app
 * chooser. Copies start in initiateFileCopy; a type-30 result reaches onPrepareUploadFinished,
 * which runs resolveConflictName's background name search and then copyFile.
 * isDownloadProcessStopped turns results into deletions, movedFile turns a finished type-22
 * request into a delete of the source, and exportedFile feeds the export result.
 */
package com.vallavio.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import butterknife.InjectView;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.HandleOpenFile;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.googledrive.GoogleDriveCloudProvider;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationPolicy;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.operation.cloudprovider.DownloadFileOperation;
import com.vallavio.operation.vallavio.DecryptOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.activity.settings.SecureViewStatus;
import com.vallavio.ui.adapter.IntentChooseAdapter;
import com.vallavio.ui.adapter.IntentExportAdapter;
import com.vallavio.ui.adapter.IntentObj;
import com.vallavio.ui.dialog.FileCountProgressDialog;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.FolderOperationProgressDialog;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.NccAlertBuilder;
import com.vallavio.ui.dialog.PromptDialogFragment;
import com.vallavio.ui.dialog.ResolveConflictDialog;
import com.vallavio.ui.dialog.SelectIdentityDialog;
import com.vallavio.ui.dialog.VerifyDialog;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.ui.export.InternalViewerActivity;
import com.vallavio.ui.export.PDFViewActivity;
import com.vallavio.ui.export.dialogs.NoAvailAppDialog;
import com.vallavio.ui.export.dialogs.OpenFileDialog;
import com.vallavio.ui.login.sso.SSOLoginActivity;
import com.vallavio.ui.login.sso.SSObj;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;
import com.vallavio.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Builds on BaseCheckPinDDActivity for execute, showMessage, showCentreToast, the pause flag and
 * the request callbacks. Many protected methods here are empty hooks (prepareFileOpening,
 * showRequestKeyDialog, copy and move to folder, deleteSingleCloudFile, onRequestDBXServerToken,
 * copyingExternalFileIsFinished, postFileOpenedAction) that subclasses fill in, while the flows
 * that call them are written out in full.
 */
public class HandleFileActivity extends BaseCheckPinDDActivity {
    public Messenger folderServiceMessenger;
    /**
     * Request code shared by exportFile, which starts the chosen export app with it, and
     * onActivityResult, which treats a result with this code as the destination for exportedFile.
     */
    public static int EXPORTCODE = 9999;

    /**
     * Reset to null at the start of openAnyFileWithIntent and then set to the chooser that method
     * or exportFile builds. It is assigned even when the pause flag keeps the dialog from being
     * shown.
     */
    protected AlertDialog intentChooserDialog;
    /**
     * Wrapped in a new Messenger by copyFile and copyExternalFile so the upload request can post
     * progress back. This class reads the field but never assigns it.
     */
    protected Handler mProgressHandler;
    @InjectView(R.id.progress_bar)
    protected SmoothProgressBar progressBar;   // progress bar
    /**
     * Created in onCreate and started there unless the launching intent carries the
     * "RunningService" extra. openAnyFileWithIntent later hands it each monitored file through
     * saveToDisk.
     */
    private HandleOpenFile handleOpenFile;
    /**
     * Listens for the local "file_is_uploaded" broadcast and only hides the progress bar. It is
     * registered in onCreate and must stay paired with the unregister call in onDestroy.
     */
    private BroadcastReceiver mFileIsUploaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgressBar();
        }
    };
    /**
     * Created in onCreate with state Online. decryptFile and openFile read screenState: when it is
     * Offline, decryptFile stops monitoring files from the "Shared" provider, and openFile skips
     * renaming the local copy to its display name.
     */
    protected WorkingScreen activeScreen = null;
    /**
     * downloadFile resets it to false. If it is true when a download or decrypt callback finishes,
     * the result is deleted from disk instead of being opened. Nothing in this class sets it to
     * true.
     */
    protected boolean isDownloadProcessStopped = false;
    /**
     * The copy that onExport writes under the "ncc_export" folder. An EXPORTCODE result then
     * streams this file into the document the chosen app returned, so it must stay in place until
     * that result arrives.
     */
    protected File exportedFile = null;
    /**
     * Forwarded unchanged as InternalViewerActivity.PARAM_EXTERNAL_FILE whenever the internal
     * viewer or the open-as-text option is started.
     */
    protected boolean openedFileIsExternal = false;
    /**
     * Only the cancel branch of the conflict dialog in resolveNameAndCopy writes it here, setting
     * it back to false.
     */
    protected boolean localFileIsBeingUploaded = false;

    /**
     * Dispatches on the request code. 9999 copies the exported file into the returned URI. 102
     * closes this activity. 1111 and 2222 start a copy or a move from the target selector. 3333
     * and 4444 call the folder copy or move hooks. The base class sees every result last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == EXPORTCODE) {
            // The export is written only when the app returned RESULT_OK with data, a URI is
            // present and exportedFile is still set. A cancel leaves the copy in "ncc_export"
            // untouched.
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                Uri uri = resultData.getData();
                if (exportedFile != null && uri != null) {
                    try {
                        FileInputStream inputStream = new FileInputStream(exportedFile);
                        OutputStream fileOutputStream = null;
                        try {
                            // openOutputStream opens the document chosen through
                            // ACTION_CREATE_DOCUMENT (or any URI the picked app returned) for
                            // writing through the content resolver.
                            fileOutputStream = getContentResolver().openOutputStream(uri);
                            byte[] inbuf = new byte[8192];
                            int n = 0;
                            // Copies 8192-byte chunks until read returns -1, writing only the n
                            // bytes actually read each time, so the last partial chunk is not
                            // padded. For example, a 20000-byte file takes writes of 8192, 8192
                            // and 3616 bytes.
                            while ((n = inputStream.read(inbuf, 0, inbuf.length)) != -1) {
                                fileOutputStream.write(inbuf, 0, n);
                            }
                            fileOutputStream.flush();
                        } finally {
                            // The nested finally closes the input stream even when closing the
                            // output throws. Errors are only printed, so the user sees no message
                            // when the copy fails.
                            try {
                                if (fileOutputStream != null) {
                                    fileOutputStream.close();
                                }
                            } finally {
                                inputStream.close();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(resultCode, resultData);
                finish();
            } else {
                finish();
            }
        } else if (requestCode == 1111) {
            // 1111 and 2222 share handleTargetSelection. The boolean decides whether movedFile is
            // kept, which is what later turns the copy into a move.
            if (Activity.RESULT_OK == resultCode) {
                handleTargetSelection(resultData, true);
            }
        } else if (requestCode == 2222) {
            if (Activity.RESULT_OK == resultCode) {
                handleTargetSelection(resultData, false);
            }
        } else if (requestCode == 3333) {
            if (Activity.RESULT_OK == resultCode) {
                // Both folder cases read the target under the target-selector extra key. The hook
                // then runs one second later through a Handler created on the thread that delivers
                // activity results.
                final CloudFile targetFolder = resultData.getParcelableExtra("com.vallavio.ui.targetselector.target file");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        copySelectedItemsToFolder(targetFolder);
                    }
                }, 1000);
            }
        } else if (requestCode == 4444) {
            if (Activity.RESULT_OK == resultCode) {
                final CloudFile targetFolder = resultData.getParcelableExtra("com.vallavio.ui.targetselector.target file");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        moveSelectedItemsToFolder(targetFolder);
                    }
                }, 1000);
            }
        }
        // The super call runs after the branches above for every request code, including those
        // already handled here.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Empty here. Called one second after a RESULT_OK for request code 3333, with the folder
     * chosen in the target selector.
     */
    protected void copySelectedItemsToFolder(CloudFile targetFolder) {
        // to override
    }

    /**
     * Empty here. Called one second after a RESULT_OK for request code 4444, like the copy hook
     * above.
     */
    protected void moveSelectedItemsToFolder(CloudFile targetFolder) {
        // to override
    }

    /**
     * The last file handed to emailFile or mmsFile. It stays on disk until
     * deleteAttachmentRunnable runs after the activity comes back to the foreground.
     */
    private File attachmentFile = null;
    /**
     * Created when the activity is constructed, so the delayed delete runs on that thread's
     * looper.
     */
    private Handler deleteAttachmentHandler = new Handler();
    private Runnable deleteAttachmentRunnable = new Runnable() {
        @Override
        public void run() {
            // Deletes the pending attachment and clears the field, so a later resume finds nothing
            // to schedule.
            if (attachmentFile != null) {
                attachmentFile.delete();
            }
            attachmentFile = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts Online with the network state read at creation and an empty filter. netStatus is
        // not refreshed by anything in this class.
        activeScreen = new WorkingScreen(WorkingScreenState.Online, CommonUtil.isNetworkAvailable(this), "");
        this.intentChooserDialog = null;

        boolean startMonitoringService = true;
        // A "RunningService" extra on the launch intent is enough, whatever its value, to skip
        // starting handleOpenFile.
        if (getIntent() != null && getIntent().hasExtra("RunningService")) {
            startMonitoringService = false;
        }
        handleOpenFile = new HandleOpenFile();
        if (startMonitoringService) {
            handleOpenFile.start(this);
        }
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app through
        // the same manager reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mFileIsUploaded, new IntentFilter("file_is_uploaded"));
        // Builds the signature list before computing MAX_SIGNATURE_LENGTH, because
        // getSignatureIdFromHeader needs both before openFile can sniff a file.
        knownSigMimeTypes = new ArrayList<SignatureMimeTypes>();
        addKnownMimeTypes();
        MAX_SIGNATURE_LENGTH = 0;
        // MAX_SIGNATURE_LENGTH becomes the longest signature measured in hex characters. For
        // example, signatures of 8, 6 and 16 characters give 16, and getSignatureIdFromHeader then
        // reads 16 bytes from the file.
        for (SignatureMimeTypes sm : knownSigMimeTypes) {
            if (sm.signature.length() > MAX_SIGNATURE_LENGTH) {
                MAX_SIGNATURE_LENGTH = sm.signature.length();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending attachment means a mail or message app was just launched. Returning to this
        // activity schedules deletion of the file five seconds later.
        if (attachmentFile != null) {
            deleteAttachmentHandler.postDelayed(deleteAttachmentRunnable, 5000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing again within those five seconds cancels the delete, so the file stays while
        // another app may still be reading it. The next resume schedules it again.
        if (attachmentFile != null) {
            deleteAttachmentHandler.removeCallbacks(deleteAttachmentRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, mirroring the registration in onCreate, so the
        // receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFileIsUploaded);
        super.onDestroy();
    }

    /**
     * Empty hook. The positive button of the secure-view recommendation dialog calls it with
     * respectSettingsForFileOpeningMethod set to false.
     */
    protected void prepareFileOpening(CloudFile cloudFile, boolean isEncrypted, String comment, Bundle resultData, boolean respectSettingsForFileOpeningMethod) {
    }

    /**
     * Returns true unless the key result carries error code 13. In that case it returns false and,
     * for VIEW or "action_make_offline" requests, asks DecryptOperation.onForbiddenKey for a key
     * request built from the policy. It then shows either the request-key dialog or a message,
     * depending on the private-file flag.
     */
    protected boolean parseServerResponseForKeyAvail(boolean isFolder, Request request, Bundle resultData, Object policy) {
        boolean isSecureLightPolicyFound = resultData.getInt("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_ERRORCODE", 0) == 13;
        if (isSecureLightPolicyFound) {
            boolean privateFile = resultData.getBoolean("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_PRIVATEFILE", false);
            String action = request.getString("param action");
            if ("android.intent.action.VIEW".equals(action) || "action_make_offline".equals(action)) {
                String clientPolicy = null;
                FolderPolicy recoveryPolicy = null;
                // The policy is matched by its exact runtime class. Only a String selects the
                // client-policy branch and only a FolderPolicy the recovery-policy branch.
                // Anything else skips the key request and reaches just the private-file message
                // below.
                if (policy.getClass().equals(String.class)) {
                    clientPolicy = (String) policy;
                } else if (policy.getClass().equals(FolderPolicy.class)) {
                    recoveryPolicy = (FolderPolicy) policy;
                }
                if (clientPolicy != null || recoveryPolicy != null) {
                    Bundle requestKeyBundle;
                    if (clientPolicy != null) {
                        requestKeyBundle = DecryptOperation.onForbiddenKey(this, clientPolicy);
                    } else {
                        requestKeyBundle = DecryptOperation.onForbiddenKey(this, recoveryPolicy);
                    }
                    // For a non-private file, a key request dialog is shown only when
                    // onForbiddenKey returned a bundle. The folder or file wording follows the
                    // isFolder argument.
                    if (!privateFile) {
                        if (requestKeyBundle != null) {
                            if (isFolder) {
                                showRequestKeyDialog(requestKeyBundle, R.string.request_key_folder_fmt);
                            } else {
                                showRequestKeyDialog(requestKeyBundle, R.string.request_key_file_fmt);
                            }
                        }
                    } else {
                        // For a private file, a "request friendly name" in the bundle means a
                        // request was sent and is named in the message. Without it the user gets
                        // the plain key-not-available text.
                        if (requestKeyBundle != null && requestKeyBundle.getString("request friendly name") != null) {
                            showMessage(getString(R.string.title_error_numeric), getString(R.string.key_request_sent_fmt, requestKeyBundle.getString("request friendly name")));
                        } else {
                            showMessage(getString(R.string.title_error_numeric), getString(R.string.key_not_available));
                        }
                    }
                } else {
                    // With no usable policy, only private files show a message. Non-private files
                    // fail silently, and the method still returns false.
                    if (privateFile) {
                        showMessage(getString(R.string.title_error_numeric), getString(R.string.key_not_available));
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public void executeWithProgress(Request request) {
        super.executeWithProgress(request);
        showProgressBar();
    }

    /**
     * Receives download messages through the Messenger made in downloadFile. What 2 closes the
     * file progress dialog and shows dialog id 1. What 3 passes arg1 to setFileProgress. Other
     * values are ignored.
     */
    protected void handleFileDownloadingMessage(Message message) {
        L.d("BaseCheckPinDDActivity", "handleMessage: " + message);
        switch (message.what) {
            case 2:
                dissmisProgessDialog();
                showDialog(1);
                break;
            case 3:
                setFileProgress(message.arg1);
                break;
        }
    }

    public void setFileProgress(int progress) {
        // Finds the dialog by the same tag showProgressDialog uses. When showProgressDialog was
        // skipped because of the pause flag, there is no dialog and the update is only logged.
        FileProgressDialog dlg = (FileProgressDialog) getSupportFragmentManager().findFragmentByTag("FileProgressDialog");
        if (dlg != null) {
            dlg.setProgress(progress);
        } else {
            L.d("FileProgressDialog", "dlg=null");
        }
    }

    /**
     * Does nothing while the pause flag is set. Otherwise it reuses a dialog already shown under
     * the "FileProgressDialog" tag by updating its title and message, so repeated calls from
     * download and upload paths never stack dialogs.
     */
    protected void showProgressDialog(String title, String message) {
        if (!pause) {
            FileProgressDialog dlg = (FileProgressDialog) getSupportFragmentManager().findFragmentByTag("FileProgressDialog");
            if (dlg == null) {
                L.d("FileProgressDialog", "showProgressDialog create");
                dlg = FileProgressDialog.newInstance(0, title, message, null);
                // The dialog cannot be cancelled by the user, so it closes only through
                // dissmisProgessDialog.
                dlg.setCancelable(false);
                dlg.show(this);
            } else {
                L.d("FileProgressDialog", "showProgressDialog exists");
                dlg.setMessage(message);
                dlg.setTitle(title);
            }
        }
    }

    protected void dissmisProgessDialog() {
        L.d("BaseCheckPinDDActivity", "dissmisProgessDialog");
        FileProgressDialog dlg = (FileProgressDialog) getSupportFragmentManager().findFragmentByTag("FileProgressDialog");
        if (dlg != null) {
            // dismissAllowingStateLoss lets request callbacks close the dialog even after the
            // activity has saved its state.
            dlg.dismissAllowingStateLoss();
        }
    }

    protected void dismissProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    protected void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a two-line summary such as "Files:3" and "Size:" plus the formatted total. It only
     * updates a count dialog already present under the "PromptDialogFragment" tag and never
     * creates one.
     */
    public void setCountFilesProgress(long totalSize, int filesTotal) {
        String message = "Files:" + filesTotal + '\n'
                + "Size:" + CloudFile.getFileSizeStr(totalSize);
        L.d("BaseCheckPinDDActivity", message);
        FileCountProgressDialog dlg = (FileCountProgressDialog) getSupportFragmentManager().findFragmentByTag("PromptDialogFragment");
        if (dlg != null) {
            dlg.setMessage(message);
        }
    }

    /**
     * operationType is a string resource id used to name the operation in the toast. The progress
     * dialog is closed first for every result. Result 1 goes to onFolderFinishedWithResult, which
     * shows its own toast, and any unlisted code returns without a toast.
     */
    public void onFolderOperationFinished(int result, int operationType, Bundle data) {
        FolderOperationProgressDialog dlg = (FolderOperationProgressDialog) getSupportFragmentManager().findFragmentByTag("FolderOperationProgressDialog");
        if (dlg != null) {
            dlg.dismissAllowingStateLoss();
        }
        String operationName = getString(operationType) + " operation ";
        String toastString = "";
        switch (result) {
            case 0:
                // For example, result 0 with an operation named "Copy" gives "Copy operation
                // canceled" (two spaces, since both parts add one). Codes 3 and 4 share the plain
                // "failed" text.
                toastString = operationName + " canceled";
                break;
            case 1:
                onFolderFinishedWithResult(operationType, data);
                return;
            case 2:
                toastString = operationName + " failed, connection problem";
                break;
            case 3:
            case 4:
                toastString = operationName + " failed";
                break;
            case 5:
                toastString = operationName + " failed, can't change policy on target folder";
                break;
            default:
                return;
        }
        Toast tmsg = Toast.makeText(HandleFileActivity.this, toastString, Toast.LENGTH_SHORT);
        tmsg.setGravity(Gravity.CENTER, 0, 0);
        tmsg.show();
    }

    /**
     * Builds a message ending from the success and failure counts, then prefixes the operation
     * name. A null bundle means plain success. Missing keys read as 0, which gives the "No file
     * was altered" text.
     */
    public void onFolderFinishedWithResult(int operation, Bundle bundle) {
        String operationName = getString(operation) + " operation ";
        String toastString = "";
        if (bundle == null) {
            toastString += " finished successfully";
        } else {
            int successes = bundle.getInt("ApplyPolicyOperation/result successes");
            int failed = bundle.getInt("ApplyPolicyOperation/result failed");
            if (successes == 0 && failed > 0) {
                toastString += " failed";
            } else if (failed == 0 && successes > 0) {
                toastString += " finished successfully ";
            } else if (successes == 0 && failed == 0) {
                toastString += " finished successfully. No file was altered ";
            } else {
                // Mixed counts replace the ending rather than appending to it. For example, 3
                // successes and 1 failure give "<name> operation 3 processed , 1 failed".
                toastString = String.valueOf(successes) + " processed , " + String.valueOf(failed) + " failed";
            }
        }
        Toast tmsg = Toast.makeText(HandleFileActivity.this, operationName + toastString, Toast.LENGTH_LONG);
        tmsg.setGravity(Gravity.CENTER, 0, 0);
        tmsg.show();
    }

    protected void downloadFile(final CloudFile cloudFile, final FileDownloadMode fileDownloadMode, boolean openViewWhenDone) {
        // Clearing the flag here means only a stop requested during this download makes
        // onRequestFinished delete the result.
        isDownloadProcessStopped = false;
        String f_msg = getString(R.string.downloading);
        String f_file_name = cloudFile.getFriendlyName();
        showProgressDialog(f_msg, f_file_name);
        // The handler class is declared locally so each download gets its own Messenger that
        // routes messages into handleFileDownloadingMessage. Its looper is the one of the thread
        // calling downloadFile.
        class MyHandler extends Handler {
            public void handleMessage(Message message) {
                handleFileDownloadingMessage(message);
            }
        }
        Messenger messenger = new Messenger(new MyHandler());
        showProgressBar();
        cloudFile.startDownloadingFile(this, messenger, null, fileDownloadMode, openViewWhenDone, new CloudFile.CloudFileRequestListener() {
            @Override
            public void onRequestFinished(Request request, Bundle resultData, String providerId, int accountId) {
                dismissProgressBar();
                // When the download was stopped, the file is removed from the path it was saved
                // to. MAIL and MMS modes pass true to FileUtil.getFilePath, so the matching
                // location is cleaned for each mode.
                if (!isDownloadProcessStopped) {
                    fileIsDownloaded(cloudFile, request, resultData, fileDownloadMode);
                } else {
                    File path = null;
                    if (fileDownloadMode != FileDownloadMode.MAIL && fileDownloadMode != FileDownloadMode.MMS) {
                        path = FileUtil.getFilePath(cloudFile.getName(), cloudFile, false);
                    } else {
                        path = FileUtil.getFilePath(cloudFile.getName(), cloudFile, true);
                    }
                    if (path != null) {
                        FileUtil.delete(path);
                    }
                }
            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode, String errorMessage, int accountId) {
                dismissProgressBar();
                dissmisProgessDialog();
                if (errorMessage.length() != 0)
                    Toast.makeText(HandleFileActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestDataError(Request request, String errorMessage, int accountId) {
                dismissProgressBar();
                dissmisProgessDialog();
                if (errorMessage.length() != 0)
                    Toast.makeText(HandleFileActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData, String errorMessage, int accountId) {
                dismissProgressBar();
                dissmisProgessDialog();
                // Error code 1201 gets its own fixed message in place of the server text. Other
                // custom errors fall back to the plain message toast.
                int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0);
                if (errorCode == 1201) {
                    showCentreToast(R.string.download_not_allowed);
                } else if (errorMessage.length() != 0) {
                    Toast.makeText(HandleFileActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Chooses what to do with a finished download from its mode. OFFLINE opens or confirms it.
     * MMS, and MAIL without a comment, share the raw file. Files with a comment are routed by
     * sensitivity to a refusal, identity verification or decryption. Files without a comment are
     * emailed or opened.
     */
    private void fileIsDownloaded(final CloudFile cloudFile, Request request, Bundle resultData, FileDownloadMode fileDownloadMode) {
        L.d(DownloadFileOperation.TAG, "onDownLoadFinished fired in activity");
        // The local path is read from the result under the DownloadFileOperation.PARAM_MESSENGER
        // key, and every branch below uses it.
        String filePath = resultData.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.PARAM_MESSENGER");
        if (fileDownloadMode == FileDownloadMode.OFFLINE) {
            dissmisProgessDialog();
            // "param open" on the request decides whether the offline copy is opened at once or
            // only reported with a toast that names the file.
            boolean needOpenFile = request.getBoolean("param open");
            if (needOpenFile) {
                openFileFromLocal(cloudFile);
            } else {
                String msg = getString(R.string.processing_fmt,
                        cloudFile.getFriendlyName());
                showCentreToast(msg);
            }
        } else if (fileDownloadMode == FileDownloadMode.MMS || (fileDownloadMode == FileDownloadMode.MAIL
                && TextUtils.isEmpty(resultData.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_COMMENT")))) {
            dissmisProgessDialog();
            File localFile = new File(filePath);
            // Types in the provider's reject list are copied next to the download under the cloud
            // name plus ".pdf" before sharing. For example, "Budget" becomes "Budget.pdf" in the
            // same folder, and the original download stays on disk.
            if (!GoogleDriveCloudProvider.GOOGLE_REJECT_MIME_TYPES.contains(cloudFile.mimeType)) {
                if (fileDownloadMode == FileDownloadMode.MAIL) {
                    emailFile(localFile);
                } else {
                    mmsFile(localFile);
                }
            } else {
                File parentFile = localFile.getParentFile();
                File newFile = new File(parentFile, cloudFile.getName() + ".pdf");
                FileUtil.copyFile(localFile, newFile);
                if (fileDownloadMode == FileDownloadMode.MAIL) {
                    emailFile(newFile);
                } else {
                    mmsFile(newFile);
                }
            }
        } else {
            String comment = resultData.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_COMMENT");
            if (!TextUtils.isEmpty(comment)) {
                // TOP or HIGH sensitivity is never decrypted directly. For organization files the
                // user only gets a cannot-open toast. Other files go through verifyIdentityDialog
                // with the VIEW action.
                if (Properties.getSensitivityFromComment(comment) == Properties.Sensitivity.TOP || Properties.getSensitivityFromComment(comment) == Properties.Sensitivity.HIGH) {
                    if (cloudFile.getProperties().isOrganization()) {
                        dissmisProgessDialog();
                        Toast.makeText(this, getString(R.string.cannot_open_file_fmt, FileUtil.modifyFileName(cloudFile)), Toast.LENGTH_LONG).show();
                    } else {
                        dismissProgressBar();
                        dissmisProgessDialog();
                        verifyIdentityDialog("android.intent.action.VIEW", filePath, cloudFile, fileDownloadMode, false);
                    }
                } else {
                    // Lower sensitivity decrypts at once. The progress dialog is left open here
                    // because decryptFile's callbacks close it.
                    decryptFile(filePath, cloudFile, fileDownloadMode == FileDownloadMode.MAIL, false);
                }
            } else {
                dissmisProgessDialog();
                File localFile = new File(filePath);
                // With no comment the file is treated as plain. MAIL emails it and DECRYPT opens
                // it with monitoring on. Any other mode only closes the dialog.
                switch (fileDownloadMode) {
                    case MAIL:
                        emailFile(localFile);
                        break;
                    case DECRYPT:
                        openFile(cloudFile, comment, filePath, localFile, true, true);
                        break;
                }
            }
        }
    }

    /**
     * Runs the decrypt request for a local encrypted file. On success it shows a key request
     * dialog, emails the result or opens it, depending on the result and the request. If the user
     * stopped the process, it deletes the decrypted output and, unless fromDisk is true, the
     * downloaded input too.
     */
    protected void decryptFile(final String localPath, final CloudFile file, boolean forMail, final boolean fromDisk) {
        file.decryptFile(localPath, forMail, null, new CloudFile.CloudFileRequestListener() {
            @Override
            public void onRequestFinished(Request request, Bundle resultData, String providerId, int accountId) {
                dissmisProgessDialog();
                if (!isDownloadProcessStopped) {
                    // A "request key id " key in the result (the name ends in a space) means no
                    // key was available, so the user is offered a key request instead of a file.
                    if (resultData.containsKey("request key id ")) {
                        if (file.isDirectory()) {
                            showRequestKeyDialog(resultData, R.string.request_key_folder_fmt);
                        } else {
                            showRequestKeyDialog(resultData, R.string.request_key_file_fmt);
                        }
                    } else {
                        boolean forMail = false;
                        // Mail mode is read back from the request rather than from the method's
                        // forMail argument, and it defaults to false when the request lacks "for
                        // mail".
                        if (request.contains("for mail")) {
                            forMail = request.getBoolean("for mail");
                        }
                        String filePath = resultData.getString("local path to decrypt file");
                        File localFile = new File(filePath);
                        if (forMail) {
                            emailFile(localFile);
                        } else {
                            CloudFile cloudFile = (CloudFile) request.getParcelable("param file");
                            // Decides whether opening should monitor the file. Offline-folder
                            // copies are never monitored. On the Offline screen, files from the
                            // "Shared" provider are not monitored. Everything else is monitored.
                            boolean monitorFile = false;
                            if (cloudFile.isFolderOffline) {
                                monitorFile = false;
                            } else {
                                if (activeScreen.screenState == WorkingScreenState.Offline) {
                                    if (cloudFile.getProviderType().equals("Shared")) {
                                        monitorFile = false;
                                    } else {
                                        monitorFile = true;
                                    }
                                } else {
                                    monitorFile = true;
                                }
                            }
                            openFile(cloudFile, resultData.getString("param comment"), filePath, localFile,
                                    monitorFile, true);
                        }
                    }
                } else {
                    String filePath = resultData.getString("local path to decrypt file");
                    File outputfile = new File(filePath);
                    if (outputfile != null) {
                        FileUtil.delete(outputfile);
                    }
                    // fromDisk protects the source. openFileFromLocal passes true so its offline
                    // copy survives a stop, while downloads pass false so their temporary download
                    // is removed as well.
                    if (!fromDisk) {
                        outputfile = new File(localPath);
                        if (outputfile != null) {
                            FileUtil.delete(outputfile);
                        }
                    }
                }
            }

            // Connection and data errors only close the dialog, with no message to the user.
            @Override
            public void onRequestConnectionError(Request request, int statusCode, String errorMessage, int accountId) {
                dissmisProgessDialog();
            }

            @Override
            public void onRequestDataError(Request request, String errorMessage, int accountId) {
                dissmisProgessDialog();
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData, String errorMessage, int accountId) {
                dissmisProgessDialog();
                int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0);
                // Custom error 1019 shows dialog id 7. Other custom errors close the dialog with
                // no further feedback.
                if (errorCode == 1019) {
                    showDialog(7);
                }
            }
        });
    }

    /**
     * Empty hook. The key-availability parser and decryptFile call it with the result bundle and a
     * folder or file string resource.
     */
    protected void showRequestKeyDialog(Bundle resultData, int res) {
    }

    /**
     * Packs everything the decrypt needs after verification into one bundle: action, local path,
     * file, the stayOnThisScreen flag under "param ownership", and "for mail", which is true only
     * in MAIL mode. It then lets checkLoginTypeBeforeVerifyDialog choose between password and SSO
     * verification.
     */
    protected void verifyIdentityDialog(String action, String localPath, CloudFile file,
                                        FileDownloadMode fileDownloadMode, boolean stayOnThisScreen) {
        Bundle bundleForDecrypt = new Bundle();
        bundleForDecrypt.putBoolean("param ownership", stayOnThisScreen);
        bundleForDecrypt.putString("param action", action);
        bundleForDecrypt.putString("local path to file", localPath);
        bundleForDecrypt.putParcelable("param file", file);
        FileDownloadMode isForMailOrSign = fileDownloadMode;
        bundleForDecrypt.putBoolean("for mail", isForMailOrSign == FileDownloadMode.MAIL);
        boolean isForView = action.equals("android.intent.action.VIEW");
        checkLoginTypeBeforeVerifyDialog(bundleForDecrypt, isForView);
    }

    protected void checkLoginTypeBeforeVerifyDialog(final Bundle bundle, final boolean forView) {
        // Verification needs the network, so offline it stops with an error message and nothing
        // else happens.
        if (!CommonUtil.isNetworkAvailable(this)) {
            showMessage("Error", getString(R.string.something_wrong));
        } else {
            String ssoToken = LocalStorage.getInstance().getSSOToken();
            // Without a stored SSO token the user types a login and password. These are added to
            // the bundle and sent by verifyDialog. Cancelling only closes the progress dialog.
            if (CommonUtil.isEmpty(ssoToken)) {
                VerifyDialog dlg = VerifyDialog.newInstance(getString(R.string.verify_identity), "");
                dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
                    @Override
                    public void onOkay(String value) {
                    }

                    @Override
                    public void onCancel(String value) {
                        dissmisProgessDialog();
                    }
                });
                dlg.setmVerifyCallback(new VerifyDialog.VerifyDialogCallback() {
                    @Override
                    public void onLogin(String login, String password) {
                        bundle.putString("result_login", login);
                        bundle.putString("result_password", password);
                        verifyDialog(bundle);
                    }
                });
                // The dialog is skipped while paused, which ends this flow with no callback at
                // all.
                if (!this.pause) {
                    dlg.show(this);
                }
            } else {
                // With an SSO token, the current identity's id is added when that identity can be
                // found. startSSOReAuth then looks the identity up again by this key.
                String identityId = LocalStorage.getInstance().getCurrentIdentityID();
                IdentityService identityService = IdentityService.from(this);
                Identity currentIdentity = identityService.getIdentityByID(identityId);
                if (currentIdentity != null) {
                    bundle.putString("param identity_id", currentIdentity.getIdentityId());
                }
                startSSOReAuth(bundle);
            }
        }
    }

    /**
     * Checks the network again, since time has passed while the dialog was open. It then sends an
     * authenticate request that carries the whole bundle and the action. It uses execute, which
     * does not show the progress bar.
     */
    protected void verifyDialog(Bundle bundleForDecrypt) {
        if (!CommonUtil.isNetworkAvailable(this)) {
            showMessage("Error", getString(R.string.something_wrong));
        } else {
            String action = bundleForDecrypt.getString("param action");
            String login = bundleForDecrypt.getString("result_login");
            String password = bundleForDecrypt.getString("result_password");
            Request request = CloudProviderRequestFactory.authenticate(login, password);
            request.put("param bundle", bundleForDecrypt);
            request.put("param action", action);
            execute(request);
        }
    }

    /**
     * Always uses the personal identity's id. Subclasses can change the screen that opens by
     * overriding the show method below.
     */
    protected void trustedShareRequestPublic(CloudFile cloudFile) {
        IdentityService identityService = IdentityService.from(this);
        Identity identity = identityService.getPersonalIdentity();
        showTrustedSharingActivity(cloudFile, identity.getIdentityId());
    }

    protected void showTrustedSharingActivity(CloudFile cloudFile, String identityId) {
        TrustedSharingActivity.start(this, cloudFile, identityId);
    }

    /**
     * Reads the comment, override and encryption flags from viewBundle and collects the recovery
     * keys named in the comment. When checkSecureView has not already taken over, it opens the
     * secure view directly, asks first, or recommends it, depending on the stored setting and the
     * override flag.
     */
    protected void prepareForSecureViewCheck(final CloudFile cloudFile, Bundle viewBundle, final Bundle resultData) {
        final String comment = viewBundle.getString("file_comment");
        final boolean override = viewBundle.getBoolean("file_override");
        final boolean isEncrypted = viewBundle.getBoolean("file_isencrypted");
        // FolderPolicy.getTargetKeyID fills this list from the comment. The initial capacity of 3
        // is only a sizing hint.
        List<NccKey> recoveryKeys = new ArrayList<NccKey>(3);
        FolderPolicy.getTargetKeyID(comment, recoveryKeys);
        boolean isForbidden = checkSecureView(cloudFile, recoveryKeys, comment);
        if (!isForbidden) {
            LocalStorage localStorage = LocalStorage.getInstance();
            SecureViewStatus secureViewStatus = localStorage.getSecureViewStatus();
            // The Always setting skips every prompt. The other settings show a dialog posted to
            // the main looper, so this method may be called from any thread.
            if (secureViewStatus == SecureViewStatus.Always) {
                openFileInSecureView(cloudFile, null);
            } else if (!override) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        NccAlertBuilder builder = new NccAlertBuilder(HandleFileActivity.this);
                        builder.setMessage(getString(R.string.open_in_secure_view));
                        builder.setNeutralButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openFileInSecureView(cloudFile, null);
                            }
                        });
                        builder.show();
                    }
                });
            } else {
                // With override set, the user may refuse the secure view. Yes opens the file
                // normally through prepareFileOpening with respectSettingsForFileOpeningMethod set
                // to false, No opens the secure view, and Cancel does nothing.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        NccAlertBuilder builder = new NccAlertBuilder(HandleFileActivity.this);
                        builder.setMessage(getString(R.string.secure_view_recommended));
                        builder.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prepareFileOpening(cloudFile, isEncrypted, comment, resultData, false);
                            }
                        });
                        builder.setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openFileInSecureView(cloudFile, null);
                            }
                        });
                        builder.setNeutralButton(R.string.cancel, null);
                        builder.show();
                    }
                });
            }
        }
    }

    /**
     * Returns true when this method has handled the open itself, so the caller must not open the
     * file. It scans the recovery keys for organization identities whose secure-view policy
     * applies, or which are disabled. A disabled one stops the scan and is handed to
     * onOpenDisableIdentity.
     */
    protected boolean checkSecureView(final CloudFile cloudFile, List<NccKey> recoveryKeys, String clientPolicy) {
        boolean isForbidden = false;
        IdentityService identityService = IdentityService.from(this);
        String companyName = null;
        for (NccKey recoveryKey : recoveryKeys) {
            Identity identity = identityService.getIdentityByRecoveryKey(recoveryKey.ID);
            // Only identities with an empty account name are checked here, and the last matching
            // key with the policy enabled sets companyName.
            if (identity != null && CommonUtil.isEmpty(identity.getAccountName())) {
                //Check identity is disabled or not
                Identity companyIdentity = identityService.getIdentityByCorporateID(identity.getIdentityId());
                // A missing company identity counts as enabled. Only a company identity whose
                // isEnable returns false makes the file forbidden.
                if (companyIdentity == null || companyIdentity.isEnable()) {
                    //Check secure view for this identity
                    if (organizationPolicyEngine.isWebKitPolicyEnabled(identity.getIdentityId())) {
                        companyName = identity.getFriendlyName();
                    }
                } else {
                    isForbidden = true;
                    onOpenDisableIdentity(cloudFile, clientPolicy, identity, companyIdentity);
                    break;
                }
            }
        }
        if (!isForbidden) {
            // Finding a company name always forbids normal opening. Online, TOP or HIGH files
            // first verify the user with the "action open in secure" action, and others open in
            // the secure view at once. Offline, the user is only told the file needs the secure
            // view.
            if (companyName != null) {
                isForbidden = true;
                if (CommonUtil.isNetworkAvailable(this)) {
                    if (cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.TOP
                            || cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.HIGH) {
                        Bundle bundleForDecrypt = new Bundle();
                        bundleForDecrypt.putString("param action", "action open in secure");
                        bundleForDecrypt.putString("param identity", companyName);
                        bundleForDecrypt.putParcelable("param file", cloudFile);
                        checkLoginTypeBeforeVerifyDialog(bundleForDecrypt, true);
                    } else {
                        openFileInSecureView(cloudFile, companyName);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.secure_view_only), Toast.LENGTH_LONG).show();
                }
            }
        }
        return isForbidden;
    }

    /**
     * Runs the same key scan as checkSecureView but returns the company name instead of opening
     * anything. null means no policy applies. A disabled identity is still handed to
     * onOpenDisableIdentity, and its name is returned so the caller sees a restriction.
     */
    protected String checkSecureViewExternalFiles(CloudFile cloudFile, List<NccKey> recoveryKeys, String clientPolicy) {
        IdentityService identityService = IdentityService.from(this);
        String companyName = null;
        for (NccKey recoveryKey : recoveryKeys) {
            Identity identity = identityService.getIdentityByRecoveryKey(recoveryKey.ID);
            if (identity != null && CommonUtil.isEmpty(identity.getAccountName())) {
                //Check identity is disabled or not
                Identity companyIdentity = identityService.getIdentityByCorporateID(identity.getIdentityId());
                if (companyIdentity == null || companyIdentity.isEnable()) {
                    //Check secure view for this identity
                    if (organizationPolicyEngine.isWebKitPolicyEnabled(identity.getIdentityId())) {
                        companyName = identity.getFriendlyName();
                    }
                } else {
                    onOpenDisableIdentity(cloudFile, clientPolicy, identity, companyIdentity);
                    companyName = identity.getFriendlyName();
                    break;
                }
            }
        }
        return companyName;
    }

    /**
     * Sends a server-token request carrying the action, the file and the company name through the
     * application's request manager. A "contacting server" dialog stays up until any of the four
     * callbacks closes it. Only a finished request reaches the onRequestDBXServerToken hook.
     */
    protected void openFileInSecureView(final CloudFile cloudFile, final String companyName) {
        if (companyName != null) {
            // company name shouldn't be empty
            Request request = CloudProviderRequestFactory.dropboxServerToken();
            request.put("param action", "action_view_secureview");
            request.put("param file", cloudFile);
            request.put("param identity", companyName);
            dialogShowContactingServer(getString(R.string.contacting_server_msg));
            NccApplication.getRequestManager().execute(request, new RequestManager.RequestListener() {
                @Override
                public void onRequestFinished(Request request, Bundle resultData) {
                    dialogDismissContactingServer();
                    onRequestDBXServerToken(request, resultData);
                }

                @Override
                public void onRequestConnectionError(Request request, int statusCode) {
                    dialogDismissContactingServer();
                }

                @Override
                public void onRequestDataError(Request request) {
                    dialogDismissContactingServer();
                }

                @Override
                public void onRequestCustomError(Request request, Bundle resultData) {
                    dialogDismissContactingServer();
                }
            });
        } else {
            // A null company name sends no request and only shows this toast.
            Toast.makeText(this, "Company name can not be empty", Toast.LENGTH_LONG).show();
        }
    }

    protected void onRequestDBXServerToken(Request request, Bundle resultData) {
    }

    /**
     * Disable reasons -1 and -2 can be fixed by signing in again, so they lead to the
     * re-authentication prompt with the VIEW action. Any other reason only names the recovery key
     * the user cannot use.
     */
    protected void onOpenDisableIdentity(CloudFile cloudFile, String comment, Identity identity, Identity companyIdentity) {
        switch (companyIdentity.getDisableReason()) {
            case -2:
            case -1:
                showReAuthenticateMessage(cloudFile, comment, "android.intent.action.VIEW", identity.getFriendlyName(), companyIdentity);
                break;
            default:
                showMessage(getString(R.string.title_error_numeric), getString(R.string.no_key_access_fmt,
                        companyIdentity.getRecoveryKeyLabel()));
                break;
        }
    }

    /**
     * Stores the file, action, comment and the company identity's id in a bundle. It then asks the
     * user to confirm re-authentication, and OK closes any open identity picker before
     * startIdentityReAuth. Cancelling drops the flow.
     */
    protected void showReAuthenticateMessage(final CloudFile cloudFile, final String comment, String action, String companyName, Identity identity) {
        L.d("BaseCheckPinDDActivity", "show reAuth:" + identity.getIdentityId() + " reason:" + identity.getDisableReason());
        final Bundle bundle = new Bundle();
        bundle.putParcelable("param file", cloudFile);
        bundle.putString("param action", action);
        bundle.putString("param comment", comment);
        bundle.putString("param identity_id", identity.getIdentityId());
        PromptDialogFragment dlg = PromptDialogFragment.newInstance(getString(R.string.app_name),
                getString(R.string.org_identity_prompt_fmt, companyName, identity.getFriendlyName()));
        dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
            @Override
            public void onOkay(String value) {
                SelectIdentityDialog dlgSelect = (SelectIdentityDialog) getSupportFragmentManager().findFragmentByTag("SelectIdentityDialog");
                if (dlgSelect != null) {
                    dlgSelect.dismissAllowingStateLoss();
                }
                startIdentityReAuth(bundle);
            }

            @Override
            public void onCancel(String value) {
            }
        });
        dlg.show(this);
    }

    /**
     * Looks up the identity by "param identity_id". Reason -2 goes through SSO. Any other reason
     * asks for a login and password and sends a reAuthenticate request that carries the
     * action-specific fields.
     */
    protected void startIdentityReAuth(final Bundle bundle) {
        String identityId = bundle.getString("param identity_id");
        IdentityService identityService = IdentityService.from(this);
        Identity identity = identityService.getIdentityByID(identityId);
        L.d("BaseCheckPinDDActivity", "start re auth:" + identity.getIdentityId() + " reason:" + identity.getDisableReason());
        if (identity.getDisableReason() == -2) {
            startSSOReAuth(bundle);
        } else {
            VerifyDialog dlg = VerifyDialog.newInstance(getString(R.string.verify_identity), "");
            dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
                @Override
                public void onOkay(String value) {
                }

                @Override
                public void onCancel(String value) {
                    dissmisProgessDialog();
                }
            });
            dlg.setmVerifyCallback(new VerifyDialog.VerifyDialogCallback() {
                @Override
                public void onLogin(String login, String password) {
                    dialogShowContactingServer(getString(R.string.contacting_server_msg));
                    bundle.putString("result_login", login);
                    bundle.putString("result_password", password);
                    Request request = CloudProviderRequestFactory.reAuthenticate(login, password);
                    String action = bundle.getString("param action");
                    request.put("param action", action);
                    // Each action copies only the fields its handler needs. "action change policy"
                    // and "action_create_menu" pass the whole bundle, which by this point also
                    // holds the login and password written just above.
                    if ("android.intent.action.VIEW".equals(action)) {
                        request.put("param file", (Parcelable) bundle.getParcelable("param file"));
                        request.put("param comment", bundle.getString("param comment"));
                    } else if ("action upload".equals(action)) {
                        request.put("param file", (Parcelable) bundle.getParcelable("param file"));
                        request.put("param folder", (Parcelable) bundle.getParcelable("param folder"));
                        request.put("param policy", (Parcelable) bundle.getParcelable("param policy"));
                        request.put("param original policy", (Parcelable) bundle.getParcelable("param original policy"));
                    } else if ("action change identity".equals(action)) {
                        request.put("param identity_id", bundle.getString("param identity_id"));
                        request.put("param folder", (Parcelable) bundle.getParcelable("param folder"));
                        request.put("param policy", (Parcelable) bundle.getParcelable("param policy"));
                    } else if ("action change policy".equals(action)) {
                        request.put("param bundle", bundle);
                    } else if ("action open in secure".equals(action)) {
                        String companyName = bundle.getString("param identity");
                        request.put("param identity", companyName);
                    } else if ("action_trusted_shared".equals(action)) {
                        request.put("param file", (Parcelable) bundle.getParcelable("param file"));
                        request.put("param policy", (Parcelable) bundle.getParcelable("param policy"));
                    } else if ("action auth disabled identity".equals(action)) {
                        request.put("param identity_id", bundle.getString("param identity_id"));
                    } else if ("action_create_menu".equals(action)) {
                        request.put("param bundle", bundle);
                    }
                    // executeWithProgress shows the progress bar, so the base request callbacks
                    // are expected to hide it along with the "contacting server" dialog.
                    executeWithProgress(request);
                }
            });
            dlg.show(this);
        }
    }

    /**
     * Opens SSOLoginActivity with request code 4. It passes the bundle, the identity's name as the
     * email extra and the stored SSO provider. The identity must exist under "param identity_id",
     * because its name is read without a check.
     */
    private void startSSOReAuth(Bundle bundle) {
        IdentityService identityService = IdentityService.from(this);
        Identity identity = identityService.getIdentityByID(bundle.getString("param identity_id"));
        Intent intentSSO = new Intent(this, SSOLoginActivity.class);
        intentSSO.putExtra("param bundle", bundle);
        intentSSO.putExtra("EXTRA_EMAIL", identity.getName());
        SSObj ssObj = new SSObj();
        ssObj.provider = getLocalStorage().getSSOProvider();
        intentSSO.putExtra("EXTRA_SSOBJ", ssObj);
        startActivityForResult(intentSSO, 4);
    }

    /**
     * Finds a free name for file in folder on a background thread and posts it, with whether the
     * first name clashed, to listener on the main thread. When changeFilePolicy is false, the
     * folder's policy is first reloaded from the provider, and an error there is only printed.
     */
    protected void resolveConflictName(final CloudFile file, final CloudFile folder, final boolean changeFilePolicy, final ConflictListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CloudFileService cfs = CloudFileService.from(HandleFileActivity.this);
                final long parentId = folder.getId();
                CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(folder);
                if (!changeFilePolicy) {
                    try {
                        String content = cloudProvider.getNCryptedBoxFileContent(folder.getFileId());
                        if (!TextUtils.isEmpty(content)) {
                            folder.parsePolicy(HandleFileActivity.this, content);
                        }
                    } catch (CloudStorageException e) {
                        e.printStackTrace();
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                    }
                }
                // The display name and its ".zip" twin are checked together. Which one counts
                // depends on encryption, as isConflict and the final choice below show.
                String altName = FileUtil.modifyFileName(file);
                String zipvariant = altName + ".zip";
                boolean conflict;
                if (changeFilePolicy) {
                    conflict = isConflict(cfs, parentId, altName, zipvariant, cloudProvider, !file.isNCryptedBox(), changeFilePolicy);
                } else {
                    conflict = isConflict(cfs, parentId, altName, zipvariant, cloudProvider, folder.isNCryptedBox(), changeFilePolicy);
                }
                final boolean finalConflict = conflict;
                boolean isNotFound = finalConflict;
                // Both names are incremented in step until the check passes, so the posted pair
                // always belongs to the same round. The loop has no upper bound and ends only when
                // no clash remains.
                while (isNotFound) {
                    altName = FileUtil.incrementFileName(altName);
                    zipvariant = FileUtil.incrementFileName(zipvariant);
                    if (changeFilePolicy) {
                        isNotFound = isConflict(cfs, parentId, altName, zipvariant, cloudProvider, !file.isNCryptedBox(), changeFilePolicy);
                    } else {
                        isNotFound = isConflict(cfs, parentId, altName, zipvariant, cloudProvider, folder.isNCryptedBox(), changeFilePolicy);
                    }
                }
                final String finalZipvariant = zipvariant;
                final String finalAltName = altName;
                //post to main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The returned name follows encryption. With changeFilePolicy, a file that
                        // is not an encrypted box gets the zip name. Otherwise an encrypted-box
                        // folder gets the zip name. finalConflict reports only whether the first
                        // candidate clashed.
                        if (listener != null) {
                            if (changeFilePolicy) {
                                listener.onFinished((!file.isNCryptedBox() ? finalZipvariant : finalAltName), finalConflict);
                            } else {
                                listener.onFinished((folder.isNCryptedBox() ? finalZipvariant : finalAltName), finalConflict);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * When the file policy changes, only the variant matching isNCBEncrypted is checked. Otherwise
     * either an existing zip or plain name counts as a clash. For example, with "a.txt.zip"
     * already in the folder, "a.txt" clashes when changeFilePolicy is false even if "a.txt" itself
     * is free.
     */
    protected boolean isConflict(CloudFileService cfs, long parentId, String altName, String zipvariant, CloudProvider cloudProvider, boolean isNCBEncrypted,
                                 boolean changeFilePolicy) {
        return changeFilePolicy
                ? (isNCBEncrypted && cfs.findFileByParentIdAndName(parentId, zipvariant, cloudProvider) != null) || (!isNCBEncrypted && cfs.findFileByParentIdAndName(parentId, altName, cloudProvider) != null)
                : (cfs.findFileByParentIdAndName(parentId, zipvariant, cloudProvider) != null) || (cfs.findFileByParentIdAndName(parentId, altName, cloudProvider) != null);

    }

    /**
     * Non-null only while a move is running. A type-22 success deletes this source instead of
     * reporting completion, and a type-30 custom error clears it.
     */
    protected CloudFile movedFile = null;

    /**
     * Reads the source and target from the selector result. It refuses targets that cannot be
     * accessed or are share-locked; a locked folder shows the no-permission text instead of the
     * locked-file text. Otherwise it starts the copy and records the source only for moves.
     */
    private void handleTargetSelection(Intent data, boolean copyFile) {
        CloudFile sourceFile = data.getParcelableExtra("com.vallavio.ui.targetselector.source file");
        CloudFile targetFile = data.getParcelableExtra("com.vallavio.ui.targetselector.target file");

        if (targetFile.canAccess()) {
            if (!targetFile.sharedLocked) {
                if (!copyFile) {
                    movedFile = sourceFile;
                } else {
                    movedFile = null;
                }
                initiateFileCopy(sourceFile, targetFile, false);
            } else {
                String msg = getString(R.string.file_locked_fmt, FileUtil.modifyFileName(targetFile));
                if (targetFile.isDirectory()) {
                    msg = getString(R.string.share_no_permission);
                }
                MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", msg);
                dlg.show(this);
            }
        } else {
            MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.share_no_permission));
            dlg.show(this);
        }
    }

    /**
     * When the target is the file's own parent on the same provider, the name is resolved first. A
     * clash offers only rename, through the dialog without Replace. Other targets go straight to
     * the prepare-upload request.
     */
    protected void initiateFileCopy(final CloudFile file, final CloudFile folder, boolean verifyChange) {
        // check if target is the current parent folder
        CloudFile currentFileParent = file.getParent(this);
        if (currentFileParent.getFileId().equals(folder.getFileId())
                && CloudProviderFactory.getCloudProvider(file).equals(CloudProviderFactory.getCloudProvider(folder))) {
            resolveConflictName(file, folder, false, new ConflictListener() {
                @Override
                public void onFinished(final String newName, boolean conflict) {
                    String existingNickName = FileUtil.modifyFileName(file);
                    String newNickName = FileUtil.modifyFileName(newName, file.isNCryptedBox() || folder.isNCryptedBox());
                    if (conflict) {
                        final ResolveConflictDialog dlg = ResolveConflictDialog.newInstanceNoReplace(getString(R.string.dlg_attention), getString(R.string.name_conflict_fmt, existingNickName, newNickName));
                        dlg.setmCallback(new ResolveConflictDialog.ConflictCallback() {
                            @Override
                            public void onRenameSelected() {
                                // Renaming changes the CloudFile object itself before the
                                // prepare-upload request is built, so later steps see the new
                                // name.
                                file.setName(newName);
                                Request request = CloudProviderRequestFactory.prepareUpload(file, folder);
                                executeWithProgress(request);
                            }

                            @Override
                            public void onReplaceSelected() {

                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        dlg.show(HandleFileActivity.this);
                    } else {
                        Request request = CloudProviderRequestFactory.prepareUpload(file, folder);
                        executeWithProgress(request);
                    }
                }
            });
        } else {
            Request request = CloudProviderRequestFactory.prepareUpload(file, folder);
            executeWithProgress(request);
        }
    }

    /**
     * Calls the base handler first, then handles two request types. Type 22 either reports
     * completion or, during a move, deletes the source through deleteSingleCloudFile. Type 30 goes
     * to onPrepareUploadFinished.
     */
    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        L.d("BaseCheckPinDDActivity", "onRequestFinished " + request.toString() + " result " + L.filter(resultData.toString()) + "type :" + request.getRequestType());
        super.onRequestFinished(request, resultData);
        switch (request.getRequestType()) {
            case 22:
                if (movedFile == null) {
                    dissmisProgessDialog();
                    dismissProgressBar();
                    CloudFile mFolder = (CloudFile) request.getParcelable("to");
                    if (mFolder != null) {
                        CloudProvider mCloudProvider = CloudProviderFactory.getCloudProvider(mFolder);
                        // A target on the MYSHARES or SHAREDWITHME provider gets a syncing message
                        // instead of the plain completion toast.
                        if (mCloudProvider.getCloudProviderType().name().equals(CloudProviderType.MYSHARES.name()) ||
                                mCloudProvider.getCloudProviderType().name().equals(CloudProviderType.SHAREDWITHME.name())) {
                            showCentreToast("The file is now being synced. It will take a couple of minutes for the file to be ready");
                        } else {
                            showCentreToast(R.string.operation_completed);
                        }
                    } else {
                        showCentreToast(R.string.operation_completed);
                    }
                } else {
                    deleteSingleCloudFile(movedFile, false);
                }
                break;
            case 30:
                onPrepareUploadFinished(request, resultData);
                break;
        }
    }

    /**
     * Closes the progress dialog for every custom error after the base handler has run. For type
     * 30, error 1023 shows an upload-failed message, and movedFile is cleared so a later success
     * cannot delete the source.
     */
    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        super.onRequestCustomError(request, resultData);
        dissmisProgessDialog();
        int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0);
        switch (request.getRequestType()) {
            case 22:
                dissmisProgessDialog();
                break;
            case 30:
                dismissProgressBar();
                if (errorCode == 1023) {
                    showMessage(getString(R.string.title_error_numeric), getString(R.string.upload_failed));
                }
                movedFile = null;
                break;
        }
    }

    protected void deleteSingleCloudFile(CloudFile cloudFile, boolean move_copy_operation) {
    }

    /**
     * Reads the file and folder from the request and the target policies from the result, then
     * checks access. Access, or OPEN shared access on the original policy, leads straight to
     * resolveNameAndCopy. Otherwise it fetches the key first and continues only when
     * parseServerResponseForKeyAvail allows it.
     */
    protected void onPrepareUploadFinished(Request request, Bundle resBundle) {
        resBundle.getBoolean("exists");
        dismissProgressBar();
        final CloudFile file = (CloudFile) request.getParcelable("PrepareUploadOperation/param file");
        final CloudFile folder = (CloudFile) request.getParcelable("PrepareUploadOperation/param folder");
        final FolderPolicy targetPolicy = resBundle.getParcelable("policy2");
        final FolderPolicy originalTargetPolicy = resBundle.getParcelable("original policy");
        boolean hasAccess = true;
        // hasAccess turns false only when originalTargetPolicy is non-null, so the sharedAccess
        // read below never meets a null policy.
        if (originalTargetPolicy != null && !originalTargetPolicy.isPublicPolicy() && !AccountUtil.checkAccesspolicy(this, originalTargetPolicy)) {
            hasAccess = false;
        }
        if (hasAccess || originalTargetPolicy.sharedAccess == Properties.SharedAccess.OPEN) {
            resolveNameAndCopy(file, folder, targetPolicy, originalTargetPolicy);
        } else {
            showProgressBar();
            final Request request2 = CloudProviderRequestFactory.getKey(targetPolicy.targetID, folder.getFileId(), false);
            RequestManager requestmanager = mRequestManager;
            requestmanager.execute(request2, new RequestManager.RequestListener() {

                @Override
                public void onRequestFinished(Request keyRequest, Bundle bundle) {
                    dismissProgressBar();
                    // The action is forced to VIEW so that a missing key on a forbidden policy
                    // still leads to the request-key dialog or message in
                    // parseServerResponseForKeyAvail.
                    keyRequest.put("param action", "android.intent.action.VIEW");
                    boolean canProcess = parseServerResponseForKeyAvail(true, keyRequest, bundle, originalTargetPolicy);
                    if (canProcess) {
                        resolveNameAndCopy(file, folder, targetPolicy, originalTargetPolicy);
                    }
                }

                @Override
                public void onRequestConnectionError(Request request, int statusCode) {
                    dismissProgressBar();
                    showMessage(getString(R.string.title_error_numeric),
                            getString(R.string.keys_not_available));
                }

                @Override
                public void onRequestDataError(Request request) {
                    dismissProgressBar();
                    showMessage(getString(R.string.title_error_numeric),
                            getString(R.string.keys_not_available));
                }

                @Override
                public void onRequestCustomError(Request request, Bundle resultData) {
                    dismissProgressBar();
                    showMessage(getString(R.string.title_error_numeric),
                            getString(R.string.keys_not_available));
                }

            });
        }
    }

    /**
     * Finds a free name and copies with overwrite set. On a clash, Rename keeps the old name in
     * oldName for the progress title and sends the new one as the destination name. Replace keeps
     * the current name. Cancel clears localFileIsBeingUploaded and hides the bar.
     */
    protected void resolveNameAndCopy(final CloudFile file, final CloudFile folder, final FolderPolicy policy, final FolderPolicy originalTargetPolicy) {
        file.getName();
        resolveConflictName(file, folder, false, new ConflictListener() {
            @Override
            public void onFinished(final String newName, boolean conflict) {
                String existingNickName = FileUtil.modifyFileName(file);
                String newNickName = FileUtil.modifyFileName(newName, file.isNCryptedBox() || folder.isNCryptedBox());
                if (conflict) {
                    final ResolveConflictDialog dlg = ResolveConflictDialog.newInstance(getString(R.string.dlg_attention), getString(R.string.name_conflict_fmt, existingNickName, newNickName));
                    dlg.setmCallback(new ResolveConflictDialog.ConflictCallback() {
                        @Override
                        public void onRenameSelected() {
                            file.oldName = file.getName();
                            file.setName(newName);
                            copyFile(file, folder, true, policy, originalTargetPolicy, true);
                        }

                        @Override
                        public void onReplaceSelected() {
                            copyFile(file, folder, true, policy, originalTargetPolicy, false);
                        }

                        @Override
                        public void onCancel() {
                            localFileIsBeingUploaded = false;
                            dismissProgressBar();
                        }
                    });
                    dlg.show(HandleFileActivity.this);
                } else {
                    copyFile(file, folder, true, policy, originalTargetPolicy, false);
                }
            }
        });
    }

    /**
     * Called on the main thread by resolveConflictName with the chosen name and whether the first
     * name was already taken.
     */
    public interface ConflictListener {
        void onFinished(String newName, boolean conflict);
    }

    /**
     * Calls back at once when the current identity belongs to an organization whose policy has the
     * "secure-email" feature set to true. In every other case it falls back to
     * selectIdentityForTS, which may end with no callback.
     */
    protected void pickIdentityForTS(final PickIdentity callback) {
        final IdentityService identityService = IdentityService.from(this);
        String identityID = LocalStorage.getInstance().getCurrentIdentityID();
        Identity identity = identityService.getIdentityByID(identityID);
        if (identity.getOrganizationIdentityId() == null || identity.getOrganizationIdentityId().length() == 0) {
            selectIdentityForTS(callback);
        } else {
            OrganizationPolicy organizationPolicy = getOrgPolicyFromIdentity(identity);
            // The feature counts only when the map has the key and its value is Boolean true. A
            // missing policy, a missing feature map or a false value all lead to selection.
            if (organizationPolicy == null || organizationPolicy.getFeatures() == null || !organizationPolicy.getFeatures().containsKey("secure-email") || !((Boolean) organizationPolicy.getFeatures().get("secure-email"))) {
                selectIdentityForTS(callback);
            } else {
                callback.onSelected(identity);
            }
        }
    }

    /**
     * Returns the first identity, in getAllForSelect order, that belongs to an organization with
     * "secure-email" enabled, or null when there is none.
     */
    protected Identity hasIdentityForTS() {
        final IdentityService identityService = IdentityService.from(this);
        ArrayList<Identity> allIdentities = identityService.getAllForSelect();
        Identity corpIdentity = null;
        for (Identity identity : allIdentities) {
            if (identity.getOrganizationIdentityId() == null || identity.getOrganizationIdentityId().length() == 0) {
            } else {
                OrganizationPolicy organizationPolicy = getOrgPolicyFromIdentity(identity);
                if (organizationPolicy != null && organizationPolicy.getFeatures() != null && organizationPolicy.getFeatures().containsKey("secure-email") && (Boolean) organizationPolicy.getFeatures().get("secure-email")) {
                    corpIdentity = identity;
                    break;
                }
            }
        }
        return corpIdentity;
    }

    /**
     * With no qualifying identity it shows an error and never calls the callback. Otherwise a
     * non-cancelable dialog names the identity, and only OK calls the callback.
     */
    private void selectIdentityForTS(final PickIdentity callback) {
        Identity corpIdentity = hasIdentityForTS();
        if (corpIdentity == null) {
            showMessage(getString(R.string.title_error_numeric), "You need to have a corporate account in order to use this feature");
            return;
        }
        NccAlertBuilder builder = new NccAlertBuilder(this);
        builder.setTitle("e-Share");
        builder.setMessage("This file will be shared using corporate identity \"" + corpIdentity.getFriendlyName() + "\".");
        builder.setCancelable(false);
        final Identity finalCorpIdentity = corpIdentity;
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onSelected(finalCorpIdentity);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Finds the policy whose organization identity id matches the identity's organization by a
     * linear search, or returns null. The organization identity must exist, because its id is read
     * without a check.
     */
    private OrganizationPolicy getOrgPolicyFromIdentity(Identity identity) {
        final IdentityService identityService = IdentityService.from(this);
        final Identity orgIdentity = identityService.getIdentityByID(identity.getOrganizationIdentityId());
        final Collection<OrganizationPolicy> orgPolicies = organizationPolicyEngine.getOrgPolicies();
        OrganizationPolicy organizationPolicy = null;
        for (OrganizationPolicy orgPolicy : orgPolicies) {
            if (orgPolicy.getOrganizationIdentityId().equals(orgIdentity.getIdentityId())) {
                organizationPolicy = orgPolicy;
                break;
            }
        }
        return organizationPolicy;
    }

    /**
     * Both branches upload the same way. The first applies when the policy is non-public, the file
     * is an encrypted box or the name ends in ".zip". For a policy identity disabled with reason
     * -1 or -2, it first asks for re-authentication with the "action upload" bundle and returns
     * without uploading.
     */
    protected void copyFile(final CloudFile cloudFile, final CloudFile cloudFolder, boolean overwrite, FolderPolicy policy, final FolderPolicy originalTargetPolicy, boolean rename) {
        // && binds tighter than ||, so this reads as (policy set and not public) or encrypted box
        // or ".zip" name.
        if (policy != null && !policy.isPublicPolicy() || cloudFile.isNCryptedBox() || cloudFile.getName().endsWith(".zip")) {
            if (policy != null && policy.identity != null) {
                IdentityService identityService = IdentityService.from(this);
                Identity identity = identityService.getIdentityByID(policy.identity.getIdentityId());
                if (identity != null && (identity.getDisableReason() == -1
                        || identity.getDisableReason() == -2)) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("param action", "action upload");
                    bundle.putParcelable("param file", cloudFile);
                    bundle.putParcelable("param folder", cloudFolder);
                    bundle.putParcelable("param policy", policy);
                    bundle.putParcelable("param original policy", originalTargetPolicy);
                    bundle.putString("param identity_id", identity.getIdentityId());
                    PromptDialogFragment dlg = PromptDialogFragment.newInstance(getString(R.string.dlg_attention),
                            getString(R.string.org_identity_prompt_fmt, policy.organizationFriendlyName, identity.getFriendlyName()));
                    dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
                        @Override
                        public void onOkay(String value) {
                            SelectIdentityDialog dlgSelect = (SelectIdentityDialog) getSupportFragmentManager().findFragmentByTag("SelectIdentityDialog");
                            if (dlgSelect != null) {
                                dlgSelect.dismissAllowingStateLoss();
                            }
                            startIdentityReAuth(bundle);
                        }

                        @Override
                        public void onCancel(String value) {
                        }
                    });
                    dlg.show(this);
                    return;
                }
            }
            // After a rename, oldName keeps the dialog title on the name the user recognises,
            // while the request carries the new destination name.
            if (cloudFile.oldName == null) {
                showProgressDialog(getString(R.string.uploading),
                        FileUtil.modifyFileName(cloudFile));
            } else {
                showProgressDialog(getString(R.string.uploading),
                        FileUtil.modifyFileName(cloudFile.oldName, cloudFile.isNCryptedBox()));
            }
            Messenger progressCallBack = new Messenger(mProgressHandler);
            Request downEncrUpRequest = CloudProviderRequestFactory.encryptCloudFile(
                    cloudFile, cloudFolder, progressCallBack, policy, originalTargetPolicy, overwrite);
            if (rename) {
                downEncrUpRequest.put("param file dest name", cloudFile.getName());
            }
            executeWithProgress(downEncrUpRequest);
            // Resets any reused progress dialog to 0 right after the request starts.
            setFileProgress(0);
        } else {
            if (cloudFile.oldName == null) {
                showProgressDialog(getString(R.string.uploading),
                        FileUtil.modifyFileName(cloudFile));
            } else {
                showProgressDialog(getString(R.string.uploading),
                        FileUtil.modifyFileName(cloudFile.oldName, cloudFile.isNCryptedBox()));
            }
            Messenger progressCallBack = new Messenger(mProgressHandler);
            Request downEncrUpRequest = CloudProviderRequestFactory.encryptCloudFile(
                    cloudFile, cloudFolder, progressCallBack, policy, originalTargetPolicy, overwrite);
            if (rename) {
                downEncrUpRequest.put("param file dest name", cloudFile.getName());
            }
            executeWithProgress(downEncrUpRequest);
            setFileProgress(0);
        }
    }

    /**
     * Moves an entry in the recent list. The old file is removed and the new one added, and a null
     * side is skipped.
     */
    protected void addNewlyCreatedFileToRecent(CloudFile fromFile, CloudFile toFile) {
        if (fromFile != null) {
            CloudFileService.from(this).deleteFromRecent(fromFile);
        }
        if (toFile != null) {
            CloudFileService.from(this).addToRecent(toFile);
        }
    }

    /**
     * Uploads a local file into cloudFolder under destName. The provider type comes from
     * location_id; an id not listed leaves the type unset. On success it saves the uploaded
     * record, removes a temporary local copy, updates the recent list, calls the hook and finishes
     * the activity.
     */
    protected void copyExternalFile(final CloudFile cloudFolder, String destName, int location_id, final String path, final CloudFile sourceFile) {
        final String filePath = FileUtil.appendToPath(cloudFolder.getPath(), destName);
        CloudFile cloudFileToUpload = new CloudFile(filePath);
        cloudFileToUpload.setName(destName);
        if (location_id == R.string.title_private_dropbox) {
            cloudFileToUpload.setProviderType(CloudProviderType.DROPBOX.name());
        } else if (location_id == R.string.title_palm_cloud) {
            cloudFileToUpload.setProviderType(CloudProviderType.BOX.name());
        } else if (location_id == R.string.title_private_drive) {
            cloudFileToUpload.setProviderType(CloudProviderType.GOOGLE_DRIVE.name());
        } else if (location_id == R.string.title_motorola_cloud) {
            cloudFileToUpload.setProviderType(CloudProviderType.ONEDRIVE.name());
        } else if (location_id == R.string.drive) {
            cloudFileToUpload.setProviderType(CloudProviderType.SHAREDWITHME.name());
        } else if (location_id == R.string.title_dropbox) {
            cloudFileToUpload.setProviderType(CloudProviderType.MYSHARES.name());
        }
        cloudFileToUpload.setAccountId(cloudFolder.getAccountId());
        Messenger progressCallBack = new Messenger(mProgressHandler);
        cloudFileToUpload.startUploadingFile(this, cloudFolder, new File(path), progressCallBack,
                new CloudFile.CloudFileRequestListener() {
                    @Override
                    public void onRequestFinished(Request request, Bundle resultData, String providerId, int accountId) {

                        CloudFile uploadFile = resultData.getParcelable("uploaded file");
                        if (uploadFile != null) {
                            CloudFileService.from(HandleFileActivity.this).save(uploadFile);
                        }
                        String decryptedFile = resultData.getString("local path");
                        // When the upload reports a local path different from the source, it
                        // worked from a temporary copy, which is deleted here. The user's own file
                        // is left in place.
                        if (!decryptedFile.equals(path)) {
                            FileUtil.delete(new File(decryptedFile));
                        }
                        // The record is saved a second time after the parent id is set to the
                        // target folder, so the stored entry points at the folder it was copied
                        // into.
                        if (uploadFile != null) {
                            uploadFile.setParentId(cloudFolder.getId());
                            CloudFileService.from(HandleFileActivity.this).save(uploadFile);
                        }
                        addNewlyCreatedFileToRecent(null, uploadFile);
                        copyingExternalFileIsFinished(filePath, path);
                        showCentreToast(R.string.operation_completed);
                        finish();
                    }

                    @Override
                    public void onRequestConnectionError(Request request, int statusCode, String errorMessage, int accountId) {
                        copyingExternalFileIsFinished(filePath, path);
                        showMessage(getString(R.string.title_error_numeric), errorMessage);
                    }

                    @Override
                    public void onRequestDataError(Request request, String errorMessage, int accountId) {
                        copyingExternalFileIsFinished(filePath, path);
                        showMessage(getString(R.string.title_error_numeric), errorMessage);
                    }

                    @Override
                    public void onRequestCustomError(Request request, Bundle resultData, String errorMessage, int accountId) {
                        copyingExternalFileIsFinished(filePath, path);
                        showMessage(getString(R.string.title_error_numeric), errorMessage);
                    }
                });

        // The progress dialog is shown after the upload has started. Progress that arrives before
        // the dialog exists is only logged by setFileProgress.
        showProgressDialog(getString(R.string.uploading), cloudFileToUpload.getFriendlyName());
        setFileProgress(0);
    }

    protected void copyingExternalFileIsFinished(String cloudFilePath, String localPath) {
    }

    /**
     * Opens the local copy of an offline file. Plain files open at once, monitored unless they
     * come from an offline folder or the "Shared" provider. Encrypted boxes are verified first for
     * TOP or HIGH sensitivity and are otherwise decrypted directly.
     */
    protected void openFileFromLocal(CloudFile cloudFile) {
        File localDecyptedFile = null;
        try {
            if (cloudFile.isFolderOffline) {
                localDecyptedFile = FileUtil.getOfflineFolderFile(cloudFile);
            } else {
                localDecyptedFile = FileUtil.getOfflineFile(this, cloudFile);
            }
        } catch (IOException e) {
            // A failure to locate the offline copy ends here with a toast. Nothing is opened or
            // deleted.
            L.e("BaseCheckPinDDActivity", e);
            showCentreToast(R.string.open_local_copy_failed);
            return;
        }
        boolean monitorFile = false;
        if (!cloudFile.isNCryptedBox()) {
            if (cloudFile.isFolderOffline) {
                monitorFile = false;
            } else {
                if (cloudFile.getProviderType().equals("Shared")) {
                    monitorFile = false;
                } else {
                    monitorFile = true;
                }
            }
            openFile(cloudFile, "", localDecyptedFile.getAbsolutePath(), localDecyptedFile,
                    monitorFile, true);
        } else {
            if (cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.TOP
                    || cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.HIGH) {
                Bundle bundleForDecrypt = new Bundle();
                bundleForDecrypt.putString("local path to file", localDecyptedFile.getPath());
                bundleForDecrypt.putParcelable("param file", cloudFile);
                bundleForDecrypt.putBoolean("for mail", false);
                bundleForDecrypt.putString("param action", "android.intent.action.VIEW");
                checkLoginTypeBeforeVerifyDialog(bundleForDecrypt, true);
            } else {
                // fromDisk is true, so stopping the process deletes only the decrypted output and
                // keeps the offline copy.
                decryptFile(localDecyptedFile.getPath(), cloudFile, false, true);
            }
        }
    }

    /**
     * Records the file for the delayed delete that runs after resume. It then sends it through
     * ACTION_SEND with type "message/rfc822" and a content URI from FileProvider. If no app can
     * take the intent, the exception becomes a toast.
     */
    protected void emailFile(File file) {
        attachmentFile = file;
        L.d("BaseCheckPinDDActivity", "for mail, rename: " + file);
        Uri path = FileProvider.getUriForFile(this, "com.vallavio.pro.fileprovider", file);
        Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        emailIntent.setType("message/rfc822");
        try {
            startActivity(emailIntent);
        } catch (Exception e) {
            L.e("BaseCheckPinDDActivity", e);
            Toast.makeText(this, "Can't find app to send mail...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works like emailFile but passes a file URI from Uri.fromFile with type "text/x-vcard". The
     * same delayed delete covers it.
     */
    protected void mmsFile(File file) {
        attachmentFile = file;
        L.d("BaseCheckPinDDActivity", "for mail, rename: " + file);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        emailIntent.setType("text/x-vcard");
        try {
            startActivity(emailIntent);
        } catch (Exception e) {
            L.e("BaseCheckPinDDActivity", e);
            Toast.makeText(this, "Can't find app to send mail...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty hook. It runs after a viewer or external app has been started for an opened file.
     */
    protected void postFileOpenedAction() {
    }

    /**
     * Adds the file to the recent list, renames the local copy to its display name unless the
     * screen is offline, and decides whether editing is allowed. Known image and text extensions
     * open in the internal viewer and PDFs in the PDF viewer. Everything else gets OpenFileDialog
     * with open, open-as-text, edit and export.
     */
    protected void openFile(final CloudFile cloudFile, final String comment, String outputfilePath, final File newNamefile, final boolean monitorFile, boolean respectSettingForm) {
        CloudFileService.from(this).addToRecent(cloudFile);
        String newName = FileUtil.modifyFileName(cloudFile);
        File compareFile = FileUtil.getFilePath(newName, cloudFile, true);
        String comparedFileName = compareFile.getName();
        File file = newNamefile;

        // Only the name of getFilePath's result is used. When it differs, the file is copied under
        // that name in the same folder and the original deleted. For example, a local "x9f2.tmp"
        // shown as "Plan.docx" becomes "Plan.docx" next to it.
        if (activeScreen.screenState != WorkingScreenState.Offline) {
            // unless working offline, rename the file to its display name
            if (!file.getName().equals(comparedFileName)) {
                File nickNameFile = new File(file.getParent(), comparedFileName);
                FileUtil.copyFile(file, nickNameFile);
                file.delete();
                file = nickNameFile;
            }
        }

        String fileName = newName;

        boolean allowedToEdit = false;
        boolean useInternalViewer = false;

        // Editing is never offered for offline-folder files, when mCloudProvider is null, or for
        // the two share provider types. Otherwise the caller's respectSettingForm decides.
        if (cloudFile.isFolderOffline || mCloudProvider == null
                || mCloudProvider.getCloudProviderType().name().equals(CloudProviderType.MYSHARES.name()) ||
                mCloudProvider.getCloudProviderType().name().equals(CloudProviderType.SHAREDWITHME.name())) {
            allowedToEdit = false;
        } else {
            allowedToEdit = respectSettingForm;
        }

        // The extension test is case-insensitive, so "PHOTO.JPG" and "notes.Txt" both go to the
        // internal viewer.
        if (fileName.toLowerCase().endsWith(".jpeg") || fileName.toLowerCase().endsWith(".png")
                || fileName.toLowerCase().endsWith(".webp")
                || fileName.toLowerCase().endsWith(".tif") || fileName.toLowerCase().endsWith(".bmpf")
                || fileName.toLowerCase().endsWith(".ico") || fileName.toLowerCase().endsWith(".bmp")
                || fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".tiff")
                || fileName.toLowerCase().endsWith(".gif")
                || fileName.toLowerCase().endsWith(".txt") || fileName.toLowerCase().endsWith(".html")
                || fileName.toLowerCase().endsWith(".php") || fileName.toLowerCase().endsWith(".text")
                || fileName.toLowerCase().endsWith(".conf") || fileName.toLowerCase().endsWith(".def")
                || fileName.toLowerCase().endsWith(".list") || fileName.toLowerCase().endsWith(".log")
                || fileName.toLowerCase().endsWith(".in") || fileName.toLowerCase().endsWith(".ini")
                || fileName.toLowerCase().endsWith(".sml") || fileName.toLowerCase().endsWith(".xml")
                || fileName.toLowerCase().endsWith(".json") || fileName.toLowerCase().endsWith(".c")
                || fileName.toLowerCase().endsWith(".cpp") || fileName.toLowerCase().endsWith(".java")
                || fileName.toLowerCase().endsWith(".m") || fileName.toLowerCase().endsWith(".mm")
                || fileName.toLowerCase().endsWith(".h") || fileName.toLowerCase().endsWith(".hpp")
                || fileName.toLowerCase().endsWith(".sh") || fileName.toLowerCase().endsWith(".swift")
                || fileName.toLowerCase().endsWith(".bat") || fileName.toLowerCase().endsWith(".vb")
                || fileName.toLowerCase().endsWith(".class") || fileName.toLowerCase().endsWith(".py")
                || fileName.toLowerCase().endsWith(".go") || fileName.toLowerCase().endsWith(".cs")
                || fileName.toLowerCase().endsWith(".asm") || fileName.toLowerCase().endsWith(".asp")
                || fileName.toLowerCase().endsWith(".jfif")
                || fileName.toLowerCase().endsWith(".jpe")) {
            useInternalViewer = true;
        }
        if (useInternalViewer) {
            openInternalViewer(cloudFile, file, fileName, comment, monitorFile, allowedToEdit);
        } else {
            String mimeTypeReturn = null;
            // The name-based guess can throw StringIndexOutOfBoundsException for some names, which
            // is treated the same as no guess.
            try {
                mimeTypeReturn = URLConnection.guessContentTypeFromName(fileName);
            } catch (StringIndexOutOfBoundsException exc) {
                mimeTypeReturn = null;
            }
            // Without a guess from the name, the file header is sniffed against the signature
            // list. A read error only leaves the type null.
            if (mimeTypeReturn == null) {
                try {
                    InputStream bis = new BufferedInputStream(new FileInputStream(file));
                    try {
                        String mimeType = getSignatureIdFromHeader(bis);
                        mimeTypeReturn = mimeType;
                    } finally {
                        bis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            boolean isPdfFile = false;
            if (mimeTypeReturn != null && mimeTypeReturn.equals("application/pdf")) {
                isPdfFile = true;
            } else {
                Uri fileNamePath = Uri.fromFile(file);
                // The path fallback is case-sensitive, so "doc.pdf" is treated as a PDF but
                // "doc.PDF" is not unless sniffing found it.
                if (fileNamePath.getPath().endsWith(".pdf")) {
                    isPdfFile = true;
                }
            }
            if (isPdfFile) {
                openPDFFile(cloudFile, file.getAbsolutePath(), comment);
                postFileOpenedAction();
            } else {
                OpenFileDialog oad = OpenFileDialog.newInstance(allowedToEdit, fileName);
                final boolean finalAllowedToEdit = allowedToEdit;
                final File finalFile = file;
                final String finalFileName = fileName;
                oad.setmCallback(new OpenFileDialog.OpenFileDialogCallback() {
                    @Override
                    public void onOpen() {
                        // Each open copies the file into a new folder named by a UUID without
                        // dashes, next to the file, and shares that copy through FileProvider with
                        // read access. The copy is deleted 20 seconds later.
                        String name = finalFile.getName();
                        String parentPath = finalFile.getParent();
                        File newParentFile = new File(parentPath, UUID.randomUUID().toString().replace("-", ""));
                        newParentFile.mkdirs();
                        final File newFile = new File(newParentFile, name);
                        if (!newFile.exists()) {
                            try {
                                newFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        FileUtil.copyFile(finalFile, newFile);
                        Uri path = FileProvider.getUriForFile(HandleFileActivity.this, "com.vallavio.pro.fileprovider", newFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, FileUtil.getFileMimeType(finalFileName));
                        intent.putExtra(Intent.EXTRA_STREAM, path);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        openAnyFileWithIntent(intent, finalFile, "", false, cloudFile, null, "Select application to open file", "Can't open");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                newFile.delete();
                            }
                        }, 20000);
                    }

                    @Override
                    public void onOpenAsText() {
                        // Starts the internal viewer with the same extras as openInternalViewer.
                        // Unlike that method, it does not check the pause flag.
                        Intent intent = new Intent(HandleFileActivity.this, InternalViewerActivity.class);
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(finalFile));
                        intent.putExtra(InternalViewerActivity.FILENAME, finalFileName);
                        intent.putExtra("param file", cloudFile);
                        intent.putExtra(InternalViewerActivity.PARAM_MONITOR, monitorFile);
                        intent.putExtra(InternalViewerActivity.PARAM_EDIT, finalAllowedToEdit);
                        intent.putExtra(InternalViewerActivity.PARAM_EXTERNAL_FILE, openedFileIsExternal);
                        intent.putExtra("param comment", comment);
                        startActivity(intent);
                        postFileOpenedAction();
                    }

                    @Override
                    public void onEdit() {
                        editFile(finalFile, finalFileName, cloudFile, comment);
                    }

                    @Override
                    public void onExport() {
                        // Exporting is allowed below API 23, or at 23 and above when
                        // READ_EXTERNAL_STORAGE is granted. Otherwise the user only gets the
                        // file-open-failed toast.
                        if ((Build.VERSION.SDK_INT >= 23
                                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                                || Build.VERSION.SDK_INT < 23) {
                            File dir = new File(Environment.getExternalStorageDirectory(), "ncc_export");
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            // An earlier export with the same name is deleted and recreated, so
                            // exportedFile always holds the latest copy before the app chooser
                            // opens.
                            exportedFile = new File(dir, finalFileName);
                            try {
                                exportedFile.delete();
                                exportedFile.createNewFile();
                                FileInputStream inputStream = new FileInputStream(finalFile);
                                FileOutputStream fileOutputStream = null;
                                try {
                                    fileOutputStream = new FileOutputStream(exportedFile);
                                    byte[] inbuf = new byte[8192];
                                    int n = 0;
                                    while ((n = inputStream.read(inbuf, 0, inbuf.length)) != -1) {
                                        fileOutputStream.write(inbuf, 0, n);
                                    }
                                    fileOutputStream.flush();
                                } finally {
                                    try {
                                        if (fileOutputStream != null) {
                                            fileOutputStream.close();
                                        }
                                    } finally {
                                        inputStream.close();
                                    }
                                }
                                exportFile(exportedFile, finalFileName);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(HandleFileActivity.this, getString(R.string.file_open_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                oad.show(this);
            }
        }
    }

    /**
     * A non-empty message is only toasted and nothing opens. Otherwise it lists the apps that can
     * handle the intent, leaving out this app's own package. With none it shows NoAvailAppDialog,
     * and with some it offers a chooser that launches the picked app explicitly.
     */
    protected void openAnyFileWithIntent(final Intent intent, final File file, String message, final boolean
            monitorFile, final CloudFile cloudFile, final String comment, String titleSuffix, String openFailedMsg) {
        this.intentChooserDialog = null;
        if (message.equals("")) {
            PackageManager pm = getPackageManager();
            // The list is walked from the end so that removing an entry does not skip the one
            // after it.
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            // remove this app from the intent list
            for (int i = list.size() - 1; i >= 0; i--) {
                ResolveInfo ri = list.get(i);
                if (ri.activityInfo.packageName.equals("com.vallavio.pro")) {
                    list.remove(ri);
                }
            }
            if (list.size() > 0) {
                final IntentChooseAdapter adapter = new IntentChooseAdapter(this, list.toArray());
                NccAlertBuilder builder = new NccAlertBuilder(this);
                builder.setTitle(titleSuffix + " " + file.getName());
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        ResolveInfo info = (ResolveInfo) adapter.getItem(item);
                        // The chosen app is set explicitly, so the intent goes to that activity
                        // without a system chooser.
                        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        if (monitorFile) {
                            boolean showMessageForUsingNotMSApp = false;
                            String type = intent.getType();
                            if (type != null) {
                                // For monitored files, a toast suggests the matching office app
                                // when a document, spreadsheet or presentation type is sent to any
                                // other package. The app still opens either way.
                                if ((type.equals("application/msword")
                                        || type.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                                        || type.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.template")
                                        || type.equals("application/vnd.ms-word.document.macroEnabled.12")) &&
                                        !info.activityInfo.packageName.equals("com.microsoft.office.word")) {
                                    showMessageForUsingNotMSApp = true;
                                } else if ((type.equals("application/vnd.ms-excel")
                                        || type.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                                        || type.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.template")
                                        || type.equals("application/vnd.ms-excel.sheet.macroEnabled.12")
                                        || type.equals("application/vnd.ms-excel.template.macroEnabled.12")
                                        || type.equals("application/vnd.ms-excel.addin.macroEnabled.12"))
                                        && !info.activityInfo.packageName.equals("com.microsoft.office.excel")) {
                                    showMessageForUsingNotMSApp = true;
                                } else if ((type.equals("application/vnd.ms-powerpoint")
                                        || type.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")
                                        || type.equals("application/vnd.openxmlformats-officedocument.presentationml.template")
                                        || type.equals("application/vnd.openxmlformats-officedocument.presentationml.slideshow")
                                        || type.equals("application/vnd.ms-powerpoint.addin.macroEnabled.12")
                                        || type.equals("application/vnd.ms-powerpoint.presentation.macroEnabled.12")
                                        || type.equals("application/vnd.ms-powerpoint.template.macroEnabled.12")
                                        || type.equals("application/vnd.ms-powerpoint.slideshow.macroEnabled.12"))
                                        && !info.activityInfo.packageName.equals("com.microsoft.office.powerpoint")) {
                                    showMessageForUsingNotMSApp = true;
                                }
                            }
                            if (showMessageForUsingNotMSApp) {
                                Toast.makeText(HandleFileActivity.this, getString(R.string.use_office_app), Toast.LENGTH_LONG).show();
                            }
                            // Monitored files give the chosen package write access to a
                            // FileProvider URI and are handed to handleOpenFile with the comment
                            // before the app starts.
                            Uri path = FileProvider.getUriForFile(HandleFileActivity.this, "com.vallavio.pro.fileprovider", file);
                            grantUriPermission(info.activityInfo.packageName, path, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            L.d("MFS", "open file");
                            handleOpenFile.saveToDisk(cloudFile, comment, file.getAbsolutePath(), HandleFileActivity.this);
                        }
                        startActivity(intent);
                        postFileOpenedAction();
                    }
                });
                builder.setNeutralButton(R.string.cancel, null);
                builder.setCancelable(true);
                this.intentChooserDialog = builder.create();
                // While paused the chooser is built and stored in intentChooserDialog but not
                // shown.
                if (!pause) {
                    intentChooserDialog.show();
                }
            } else {
                NoAvailAppDialog noAvailAppDialog = NoAvailAppDialog.newInstance(file.getName(), openFailedMsg);
                noAvailAppDialog.show(getSupportFragmentManager(), "");
            }
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens PDFViewActivity with the file, path and comment. While paused it asks first: No
     * deletes the local file, and Yes calls this method again, which checks the pause flag once
     * more.
     */
    private void openPDFFile(final CloudFile cloudFile, final String filePath, final String comment) {
        Intent intent = new Intent();
        intent.setClass(this, PDFViewActivity.class);
        intent.putExtra("param file", cloudFile);
        intent.putExtra("path", filePath);
        intent.putExtra("param comment", comment);
        if (!pause) {
            startActivity(intent);
        } else {
            NccAlertBuilder builder = new NccAlertBuilder(this);
            builder.setTitle(FileUtil.modifyFileName(cloudFile));
            builder.setMessage("File is downloaded. Would you like to view it?");
            builder.setNegativeButton(getString(R.string.dlg_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FileUtil.delete(new File(filePath));
                }
            });
            builder.setPositiveButton(getString(R.string.dlg_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    openPDFFile(cloudFile, filePath, comment);
                }
            });
            builder.show();
        }
    }


    /**
     * Starts InternalViewerActivity with the file URI, name, cloud file, monitor, edit and
     * external flags and the comment. ".txt" files use request code 101 and other files plain
     * startActivity. While paused it asks first, and No deletes the file as openPDFFile does.
     */
    private void openInternalViewer(final CloudFile cloudFile, final File file, final String fileName,
                                    final String comment, final boolean monitor, final boolean allowedToEdit
    ) {
        Intent intent = new Intent(this, InternalViewerActivity.class);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.putExtra(InternalViewerActivity.FILENAME, fileName);
        intent.putExtra("param file", cloudFile);
        intent.putExtra(InternalViewerActivity.PARAM_MONITOR, monitor);
        intent.putExtra(InternalViewerActivity.PARAM_EDIT, allowedToEdit);
        intent.putExtra(InternalViewerActivity.PARAM_EXTERNAL_FILE, openedFileIsExternal);
        intent.putExtra("param comment", comment);
        if (!pause) {
            if (fileName.toLowerCase().endsWith(".txt")) {
                startActivityForResult(intent, 101);
            } else {
                startActivity(intent);
            }
            postFileOpenedAction();
        } else {
            NccAlertBuilder builder = new NccAlertBuilder(this);
            builder.setTitle(fileName);
            builder.setMessage("File is downloaded. Would you like to view it?");
            builder.setNegativeButton(getString(R.string.dlg_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FileUtil.delete(file);
                }
            });
            builder.setPositiveButton(getString(R.string.dlg_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    openInternalViewer(cloudFile, file, fileName, comment, monitor, allowedToEdit);
                }
            });
            builder.show();
        }
    }

    /**
     * With no comment the user counts as owner. Otherwise ownership comes from the comment. Owners
     * edit ".txt" files in CreateTextActivity and other files through an external app on a copy in
     * "ncc_edit". Others are offered a view with no editing and no monitoring.
     */
    protected void editFile(final File finalFile, final String finalFileName, final CloudFile cloudFile, final String comment) {
        boolean myFile = true;
        if (CommonUtil.isNotEmpty(comment)) {
            myFile = CloudFile.isUserFileOwner(this, comment);
        }
        if (myFile) {
            //editable
            if (finalFileName.toLowerCase().endsWith(".txt")) {
                // The whole file is read into a String with the platform default charset. A
                // missing file gives an empty body.
                String body;
                try {
                    body = new String(CommonUtil.convertInputStreamToByte(new FileInputStream(finalFile)));
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    body = "";
                }
                try {
                    Intent intent = new Intent(this, CreateTextActivity.class);
                    intent.putExtra(CreateTextActivity.TEXT_NAME, finalFileName);
                    intent.putExtra(CreateTextActivity.TEXT_BODY, body);
                    intent.putExtra(CreateTextActivity.TEXT_PARAM_FILE, cloudFile);
                    startActivityForResult(intent, 102);
                } catch (Throwable t) {
                    Toast.makeText(HandleFileActivity.this, "The text file is too large to edit", Toast.LENGTH_SHORT).show();
                }
            } else {
                // A parent folder marked PRIVATE makes the file's properties PRIVATE too before
                // the edit copy is made.
                CloudFile parent = cloudFile.getParent(this);
                if (parent != null) {
                    Properties p = parent.getProperties();
                    if (p != null && p.getSecurityLevel() == Properties.SecurityLevel.PRIVATE) {
                        Properties p1 = cloudFile.getProperties();
                        p1.setSecurityLevel(Properties.SecurityLevel.PRIVATE);
                    }
                }
                File dir = new File(Environment.getExternalStorageDirectory(), "ncc_edit");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                final File editFile = new File(dir, finalFileName);
                // An existing edit copy with this name is treated as earlier edits. No reopens
                // that copy unchanged, Yes replaces it with a fresh copy of the file, and Cancel
                // does nothing.
                if (editFile.exists()) {
                    NccAlertBuilder builder = new NccAlertBuilder(this);
                    builder.setTitle(FileUtil.modifyFileName(cloudFile));
                    builder.setMessage("A copy of that file was edited. Would you like to override it? ");
                    builder.setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            String message = "";
                            Uri path = Uri.fromFile(editFile);
                            intent.setDataAndType(path, FileUtil.getFileMimeType(finalFileName));
                            intent.putExtra(Intent.EXTRA_STREAM, path);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            openAnyFileWithIntent(intent, editFile, message, true, cloudFile, comment, "Select application to edit file", "Can't edit");
                        }
                    });
                    builder.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                editFile.delete();
                                editFile.createNewFile();
                                FileUtil.copyFile(finalFile, editFile);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                String message = "";
                                Uri path = Uri.fromFile(editFile);
                                intent.setDataAndType(path, FileUtil.getFileMimeType(finalFileName));
                                intent.putExtra(Intent.EXTRA_STREAM, path);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                openAnyFileWithIntent(intent, editFile, message, true, cloudFile, comment, "Select application to edit file", "Can't edit");
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, null);
                    builder.show();
                } else {
                    // A first edit creates the copy and opens it with read and write grants and
                    // monitoring on, so handleOpenFile receives the path.
                    try {
                        editFile.createNewFile();
                        FileUtil.copyFile(finalFile, editFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String message = "";
                        Uri path = Uri.fromFile(editFile);
                        intent.setDataAndType(path, FileUtil.getFileMimeType(finalFileName));
                        intent.putExtra(Intent.EXTRA_STREAM, path);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        openAnyFileWithIntent(intent, editFile, message, true, cloudFile, comment, "Select application to edit file", "Can't edit");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            NccAlertBuilder builder = new NccAlertBuilder(this);
            builder.setMessage("You do not have permission to edit this file. Would you like to view it? ");
            builder.setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // Yes shares the original file read-only through FileProvider, with monitoring off and
            // no comment.
            builder.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Uri path = FileProvider.getUriForFile(HandleFileActivity.this, "com.vallavio.pro.fileprovider", finalFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, FileUtil.getFileMimeType(finalFileName));
                    intent.putExtra(Intent.EXTRA_STREAM, path);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String message = "";
                    openAnyFileWithIntent(intent, finalFile, message, false, cloudFile, null, "Select application to open file", "Can't open");
                }
            });
            builder.show();
        }

    }

    /**
     * Builds an export chooser. It lists ACTION_SEND targets other than this app, each with the
     * content URI and the file name as title, and places ACTION_CREATE_DOCUMENT targets at the
     * front. Whichever item is picked starts with EXPORTCODE, so a returned document URI is filled
     * from exportedFile in onActivityResult.
     */
    protected void exportFile(File file, String fileName) {
        ArrayList<IntentObj> arrayOfIntents = new ArrayList<IntentObj>();
        Uri path = FileProvider.getUriForFile(HandleFileActivity.this, "com.vallavio.pro.fileprovider", file);

        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, path);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        intent.setDataAndType(path, FileUtil.getFileMimeType(fileName));
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        // The query uses the typed intent, while the explicit intents built per app carry the
        // stream and title but no type.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo ri = list.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.equals("com.vallavio.pro"))
                continue;
            Intent intent1 = new Intent(Intent.ACTION_SEND);
            intent1.putExtra(Intent.EXTRA_STREAM, path);
            intent1.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            intent1.putExtra(Intent.EXTRA_TITLE, fileName);
            intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            IntentObj o = new IntentObj();
            o.intent = intent1;
            o.appName = (String) ri.loadLabel(pm);
            if (ri.loadIcon(pm) != null)
                o.appIcon = ri.loadIcon(pm);
            else
                o.appIcon = ri.activityInfo.applicationInfo.loadIcon(pm);
            arrayOfIntents.add(o);
        }
        Intent chooseFolderIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        chooseFolderIntent.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFolderIntent.setType("*/*");
        list = pm.queryIntentActivities(chooseFolderIntent, 0);
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo ri = list.get(i);
            String packageName = ri.activityInfo.packageName;
            Intent intent1 = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent1.setType("*/*");
            intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent1.putExtra(Intent.EXTRA_TITLE, fileName);
            IntentObj o = new IntentObj();
            o.intent = intent1;
            o.appName = (String) ri.loadLabel(pm);
            if (ri.loadIcon(pm) != null)
                o.appIcon = ri.loadIcon(pm);
            else
                o.appIcon = ri.activityInfo.applicationInfo.loadIcon(pm);
            // Each document target is inserted at index 0, so they end up first in reverse query
            // order. For example, document apps A then B with three send apps give B, A, then the
            // three send apps.
            arrayOfIntents.add(0, o);
        }
        final IntentExportAdapter adapter = new IntentExportAdapter(this, arrayOfIntents.toArray());
        NccAlertBuilder builder = new NccAlertBuilder(this);
        builder.setTitle("Select application to export file " + file.getName());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                IntentObj obj = (IntentObj) adapter.getItem(item);
                startActivityForResult(obj.intent, EXPORTCODE);
            }
        });
        builder.setNeutralButton(R.string.cancel, null);
        builder.setCancelable(true);
        this.intentChooserDialog = builder.create();
        // While paused the export chooser is stored but not shown, the same as in
        // openAnyFileWithIntent.
        if (!pause) {
            intentChooserDialog.show();
        }
    }

    /**
     * Holds the state of the current screen. onCreate fills screenState, netStatus and filter.
     * parentPath stays null and parentID 0 unless assigned from outside.
     */
    protected class WorkingScreen {
        public WorkingScreenState screenState;
        public boolean netStatus;
        public String filter;
        public String parentPath;
        public long parentID = 0;

        public WorkingScreen(WorkingScreenState aState, boolean aNetStatus, String aFilter) {
            screenState = aState;
            netStatus = aNetStatus;
            filter = aFilter;
        }
    }

    public enum WorkingScreenState {
        Online(0), Offline(1), Recent(2), Favourite(3), LongPress(4), Search(5);
        private int value;

        WorkingScreenState(int i) {
            this.value = i;
        }
    }

    /**
     * Filled once in onCreate by addKnownMimeTypes. Its order matters because
     * getSignatureIdFromHeader takes the first match.
     */
    private ArrayList<SignatureMimeTypes> knownSigMimeTypes;
    /**
     * The length of the longest signature string in characters. It is also the number of bytes
     * getSignatureIdFromHeader reads from the stream.
     */
    private int MAX_SIGNATURE_LENGTH;

    /**
     * Reads MAX_SIGNATURE_LENGTH bytes and returns the mime type of the first signature that
     * matches the start of their hex text, or null. The caller opens the stream and closes it
     * afterwards.
     */
    private String getSignatureIdFromHeader(InputStream is) throws IOException {
        String mimetype = null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < MAX_SIGNATURE_LENGTH; i++) {
            int b = is.read();
            // Integer.toHexString adds no padding, so 0x1F gives "1f", 0x05 gives "5" and an
            // end-of-stream -1 gives "ffffffff". Each read adds at least one character, so the
            // text is never shorter than MAX_SIGNATURE_LENGTH and the substring below stays in
            // range.
            sb.append(Integer.toHexString(b));
        }
        Log.d("BaseCheckPinDDActivity", "head bytes=" + sb.toString());
        for (SignatureMimeTypes sm : knownSigMimeTypes) {
            String fileSig;
            int h = sm.signature.length();
            fileSig = sb.toString().substring(0, h);
            // toHexString writes lowercase, so each signature is lowercased before the comparison.
            // That lets uppercase entries in the table match.
            if (fileSig.equals(sm.signature.toLowerCase())) {
                mimetype = sm.mimetype;
                break;
            }
        }
        return mimetype;
    }

    /**
     * Pairs a hex signature string with the mime type getSignatureIdFromHeader returns when a file
     * header starts with it.
     */
    private class SignatureMimeTypes {
        public SignatureMimeTypes(String sig, String mt) {
            signature = sig;
            mimetype = mt;
        }

        public String signature;
        public String mimetype;
    }

    /**
     * Entries are checked in the order added. When two entries share the same signature, only the
     * earlier one's mime type can ever be returned.
     */
    private void addKnownMimeTypes() {
        SignatureMimeTypes signatureMimeType = new SignatureMimeTypes("25504446", "application/pdf");
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("25504446", "application/pdf");
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("89504E47", "image/png");
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("FFD8FFE0", "image/jpeg");
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("FFD8FFE1", "image/jpeg");
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("FFD8FFE2", "image/jpeg");
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("FFD8FFE3", "image/jpeg");
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("FFD8FFE8 ", "image/jpeg");
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("474946", "image/gif");
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("d0cf11e0a1b11ae100000000000000003b030feff906000000000001000f", "application/msword");     //doc, xls, ppt
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("CF11E0A1B11AE100", "application/msword");     //doc, xls, ppt
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("DBA52D00", "application/msword");
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("504B0304", "application/msword");     //ZIP
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("504b34140608000210dfa4", "application/msword");
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("d0cf11e0a1b11ae100000000000000003b030feff9060000000000010001", "application/vnd.ms-excel");
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("504B0304", "application/vnd.ms-excel");
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("504b3414060800021062ee", "application/vnd.ms-excel");
        knownSigMimeTypes.add(signatureMimeType);
        signatureMimeType = new SignatureMimeTypes("504B0304", "application/vnd.ms-powerpoint");
        knownSigMimeTypes.add(signatureMimeType);
    }

    /**
     * Receives the identity chosen by pickIdentityForTS or confirmed in selectIdentityForTS. It is
     * never called when the user cancels or no identity qualifies.
     */
    public interface PickIdentity {
        void onSelected(Identity identity);
    }
}
