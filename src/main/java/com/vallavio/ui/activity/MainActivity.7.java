package com.vallavio.ui.activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AdapterView;
import android.widget.Toast;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FileModel;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.operation.vallavio.DecryptOperation;
import com.vallavio.provider.DatabaseHelper;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.settings.SecureViewStatus;
import com.vallavio.ui.dialog.CheckBoxDialog;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.NccAlertBuilder;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;
import com.radaee.viewlib.R;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends HandleTrustedSharingActivity
        implements SwipeRefreshLayout.OnRefreshListener,
                   AdapterView.OnItemClickListener,
                   MainActivityComponent.MainActivityComponentProvider,
                   FileProgressDialog.OnStopProcessListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * The local offline copy is opened only when the refreshed revision equals the stored local
     * revision and the offline file exists. A different revision, a failure to resolve the path,
     * or a missing file all lead to a fresh download that opens afterwards. rev must be non-null.
     */
    private void onRevisionRefreshed(final CloudFile cloudFile,
                                     final String rev) {
        if (rev.equals(cloudFile.getLocalRevision())) {
            File favFile = null;
            try {
                // The IOException is only logged. favFile stays null, so the method falls through
                // to the download.
                favFile = FileUtil.getOfflineFile(this, cloudFile);
            } catch (IOException e) {
                L.e(TAG, e);
            }
            if (favFile != null && favFile.exists()) {
                openFileFromLocal(cloudFile);
                return;
            }
        }
        downloadInOffline(cloudFile, true);
    }

    /**
     * A non-empty comment is handed to onGetFileComment, which reports back through the listener
     * below. A null or empty comment means the file is opened as unencrypted. The progress bar
     * shown here is dismissed by each finish and error callback, and by the else branch.
     */
    private void onGetCommentFromLocal(Request request, Bundle resultData) {
        showProgressBar();

        final String comment = resultData.getString("comment");
        final CloudFile cloudFile = (CloudFile) request.getParcelable("param file");
        request.getString("local path");

        if (!CommonUtil.isEmpty(comment)) {
            Bundle extra = new Bundle();
            extra.putString("IsFileEncryptedOperation/file comment", comment);
            // The file hash is stored under the revision key so that prepareFileOpening can read
            // it back as rev when the file turns out to be encrypted.
            extra.putString("IsFileEncryptedOperation/file revision", cloudFile.getHash());

            cloudFile.onGetFileComment(this, Intent.ACTION_VIEW, comment,
                                       true, organizationPolicyManager,
                                       null, extra,
                                       new CloudFile.CloudFileInformViewRequestListener() {
                                           @Override
                                           public void executeOnView(Bundle arg, Bundle resultData){
                                               // A null arg leaves nothing to check. The progress
                                               // bar is left as it is.
                                               if (arg == null) {
                                                   return;
                                               }

                                               // "Shared" files get the external-file policy check,
                                               // and all other providers get the regular secure
                                               // view check.
                                               if (cloudFile.getProviderType().equals("Shared")) {
                                                   prepareForSecureViewCheckForExternalFiles(cloudFile,
                                                                                             arg, resultData);
                                               } else {
                                                   prepareForSecureViewCheck(cloudFile, arg, resultData);
                                               }
                                           }

                                           @Override
                                           public void prepareFileOnView(boolean isEncrypted, String comment,
                                                                         Bundle resultData) {
                                               prepareFileOpening(cloudFile, isEncrypted, comment, resultData, true);
                                           }

                                           @Override
                                           public void onRequestFinished(Request request, Bundle resultData,
                                                                         String errorMessage, int upIdx) {
                                               dismissProgressBar();
                                           }

                                           @Override
                                           public void onRequestConnectionError(Request request, int statusCode,
                                                                                String errorMessage, int upIdx) {
                                               dismissProgressBar();
                                           }

                                           @Override
                                           public void onRequestDataError(Request request, String errorMessage,
                                                                          int upIdx) {
                                               dismissProgressBar();
                                           }

                                           @Override
                                           public void onRequestCustomError(Request request, Bundle resultData,
                                                                            String errorMessage, int upIdx) {
                                               dismissProgressBar();
                                               // When the result carries no error code, it reads as
                                               // 0 and is ignored. Only an explicit 1041 reaches
                                               // handleUnlinkedProvider.
                                               final int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0);
                                               // 1041: the cloud provider is no longer linked
                                               if (errorCode == 1041) {
                                                   handleUnlinkedProvider();
                                               }
                                           }
                                       });
        } else {
            dismissProgressBar();
            prepareFileOpening(cloudFile, false, comment, resultData, true);
        }
    }

    /**
     * Decides whether a "Shared" external file may be opened from local storage. A non-null result
     * from checkSecureViewExternalFiles is the identity name whose policy blocks it, and it is
     * shown to the user. With a null result and no override, the activity finishes after the
     * toast. With an override, the user must confirm, and the prompt cannot be dismissed by
     * cancelling.
     */
    private void prepareForSecureViewCheckForExternalFiles(final CloudFile cloudFile, Bundle arg, final Bundle resultData) {
        final String comment = arg.getString("file_comment");
        final boolean override = arg.getBoolean("file_override");
        final boolean isEncrypted = arg.getBoolean("file_isencrypted");
        // 3 is only the initial capacity. getTargetKeyID adds the recovery keys found in the
        // comment.
        List<NccKey> recoveryKeys = new ArrayList<NccKey>(3);
        FolderPolicy.getTargetKeyID(comment, recoveryKeys);

        String webKitBlockIdentityName = checkSecureViewExternalFiles(cloudFile, recoveryKeys, comment);
        if (webKitBlockIdentityName == null) {
            if (!override) {
                String msg =  getString(2131361999, cloudFile.getName());
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                NccAlertBuilder alertBuilder = new NccAlertBuilder(this);
                alertBuilder.setMessage(getString(2131361998));
                alertBuilder.setPositiveButton(2131361898, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prepareFileOpening(cloudFile, isEncrypted, comment, resultData, true);
                    }
                });
                alertBuilder.setNegativeButton(2131361864, null);
                alertBuilder.setCancelable(false);
                alertBuilder.show();
            }
        } else {
            Toast.makeText(this, "In order to comply with " + webKitBlockIdentityName +
                                 " policies, this file cannot be opened from your device's local memory",
                           Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Encrypted files go through the key and policy checks, using the revision stored by
     * onGetCommentFromLocal. Unencrypted files dismiss the contacting-server dialog first. Only
     * "Shared" files that are already offline open straight from local storage. Every other
     * unencrypted case goes through checkSecureView_Download.
     */
    @Override
    protected void prepareFileOpening(final CloudFile cloudFile,
                                      final boolean isEncrypted,
                                      final String comment, final Bundle resultData,
                                      final boolean respectSettingsForFileOpeningMethod) {

        if (isEncrypted) {
            String rev = resultData.getString("IsFileEncryptedOperation/file revision");
            openEncryptedFile(comment, rev, cloudFile, respectSettingsForFileOpeningMethod);
        } else {
            dialogDismissContactingServer();
            if (!CommonUtil.isOffline(cloudFile.offlineFilePath) && !cloudFile.isFolderOffline) {
                checkSecureView_Download(cloudFile, comment, respectSettingsForFileOpeningMethod);
            } else if (CommonUtil.isOffline(cloudFile.offlineFilePath) &&
                       cloudFile.getProviderType().equals("Shared")) {
                openFileFromLocal(cloudFile);
            } else {
                checkSecureView_Download(cloudFile, comment, respectSettingsForFileOpeningMethod);
            }
        }
    }

    /**
     * Chooses between secure view and a local open or download. When
     * respectSettingsForFileOpeningMethod is false, the setting is ignored. A type the server
     * supports, on a file that is not offline, follows the setting: Always means secure view,
     * Never means local, and Ask shows a prompt. An unsupported or unknown type opens locally
     * under Never or Ask, and asks for confirmation under Always.
     */
    private void checkSecureView_Download(final CloudFile cloudFile,
                                          final String comment,
                                          final boolean respectSettingsForFileOpeningMethod) {
        LocalStorage localStorage = LocalStorage.getInstance();
        SecureViewStatus svs = localStorage.getSecureViewStatus();

        String fileName = FileUtil.modifyFileName(cloudFile);
        String type = null;
        try {
            type = URLConnection.guessContentTypeFromName(fileName);
        } catch (StringIndexOutOfBoundsException e) {
        }
        if (respectSettingsForFileOpeningMethod) {
            if (type != null && FileUtil.mimetypeSupportedByServer(type)) {
                if (!CommonUtil.isOffline(cloudFile.offlineFilePath) && !cloudFile.isFolderOffline) {
                    if (svs == SecureViewStatus.Always) {
                        checkIfFileCanBeOpened(cloudFile, comment);
                    } else if (svs == SecureViewStatus.Never) {
                        if (CommonUtil.isOffline(cloudFile.offlineFilePath) || cloudFile.isFolderOffline) {
                            openFileFromLocal(cloudFile);
                        } else {
                            checkIfFileIsAlreadyDownloaded(cloudFile);
                        }
                    } else if (svs == SecureViewStatus.Ask) {
                        NccAlertBuilder alertBuilder = new NccAlertBuilder(this);
                        alertBuilder.setMessage(getString(2131362194));
                        alertBuilder.setPositiveButton(2131361898, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkIfFileCanBeOpened(cloudFile, comment);
                            }
                        });
                        alertBuilder.setNegativeButton(2131361864, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (CommonUtil.isOffline(cloudFile.offlineFilePath) || cloudFile.isFolderOffline) {
                                    openFileFromLocal(cloudFile);
                                } else {
                                    checkIfFileIsAlreadyDownloaded(cloudFile);
                                }
                            }
                        });
                        // The neutral button dismisses the prompt without opening anything.
                        alertBuilder.setNeutralButton(R.string.cancel, null);
                        alertBuilder.show();
                    }
                } else {
                    // A file or folder that is offline and has a server-supported type opens
                    // locally, whatever the secure view setting.
                    openFileFromLocal(cloudFile);
                }
            } else if (svs == SecureViewStatus.Never || svs == SecureViewStatus.Ask) {
                if (CommonUtil.isOffline(cloudFile.offlineFilePath) || cloudFile.isFolderOffline) {
                    openFileFromLocal(cloudFile);
                } else {
                    checkIfFileIsAlreadyDownloaded(cloudFile);
                }
            } else {
                NccAlertBuilder alertBuilder = new NccAlertBuilder(this);
                alertBuilder.setMessage(getString(2131361957));
                alertBuilder.setPositiveButton(2131361898, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (CommonUtil.isOffline(cloudFile.offlineFilePath) || cloudFile.isFolderOffline) {
                            openFileFromLocal(cloudFile);
                        } else {
                            checkIfFileIsAlreadyDownloaded(cloudFile);
                        }
                    }
                });
                alertBuilder.setNegativeButton(2131361864, null);
                alertBuilder.show();
            }
        } else {
            if (CommonUtil.isOffline(cloudFile.offlineFilePath) || cloudFile.isFolderOffline) {
                openFileFromLocal(cloudFile);
            } else {
                checkIfFileIsAlreadyDownloaded(cloudFile);
            }
        }
    }

    /**
     * Opens a file already known to be encrypted. The hash is set to rev before any check, so
     * later steps work with the revision read alongside the comment. If the file is not sent to
     * secure view, organization files of TOP or HIGH sensitivity are refused with a toast.
     * Otherwise, a user who is not the owner of a PRIVATE_SHARED file fetches the key first. The
     * request carries the action, the policy and the file so the result handler can resume
     * opening. Everyone else goes straight to the key check.
     */
    private void openEncryptedFile(String comment,
                                   String rev,
                                   CloudFile cloudFile, boolean respectSettingsForFileOpeningMethod) {
        List<NccKey> recoveryKeys = new ArrayList<NccKey>(3);
        String targetID = FolderPolicy.getTargetKeyID(comment, recoveryKeys);

        IdentityService.from(this);

        cloudFile.setHash(rev);

        if (cloudFile.openFileInSecureView(comment, this)) {
            checkSecureView(cloudFile, recoveryKeys, comment);
        } else {
            boolean isCorporate = cloudFile.getProperties().isOrganization();
            boolean isTopSensitive;

            if (Properties.getSensitivityFromComment(comment) == Properties.Sensitivity.TOP ||
                Properties.getSensitivityFromComment(comment) == Properties.Sensitivity.HIGH) {
                isTopSensitive = true;
            } else {
                isTopSensitive = false;
            }

            if (isCorporate && isTopSensitive) {
                String message = getString(2131361999, FileUtil.modifyFileName(cloudFile));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                // Download the key before continuing
                if (!CloudFile.isUserFileOwner(this, comment) &&
                    cloudFile.getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE_SHARED) {
                    Request req = CloudProviderRequestFactory.getKey(targetID, cloudFile.getFileId(), false);
                    req.put("param action", Intent.ACTION_VIEW);
                    req.put("param policy", comment);
                    req.put("param file", cloudFile);
                    executeWithProgress(req);
                } else {
                    checkIfKeyIsAvailable(cloudFile, comment, respectSettingsForFileOpeningMethod);
                }
            }
        }
    }

    /**
     * Works out whether a valid key for the comment's target ID is already in KeyStorage. If it
     * is, "Shared" files open from local storage and others go through checkSecureView_Download.
     * If not, the user is only told why, in this order of precedence. First comes a disabled owner
     * identity. Next comes a forbidden key that has a friendly name, where the message depends on
     * network availability and, offline, on the parent folder's policy. Any other case gets a
     * generic message.
     */
    private void checkIfKeyIsAvailable(CloudFile cloudFile, String comment, boolean respectSettingsForFileOpeningMethod) {
        List<NccKey> recoveryKeys = new ArrayList<NccKey>(3);
        String targetID = FolderPolicy.getTargetKeyID(comment, recoveryKeys);
        IdentityService identityService = IdentityService.from(this);
        boolean valid = KeyStorage.getInstance().findValidKeys(recoveryKeys, targetID);
        if (valid) {
            if (cloudFile.getProviderType().equals("Shared"))  {
                dialogDismissContactingServer();
                openFileFromLocal(cloudFile);
            } else {
                checkSecureView_Download(cloudFile, comment, respectSettingsForFileOpeningMethod);
            }
        } else {
            dialogDismissContactingServer();

            String identityID = FolderPolicy.ownerIdentityIdFromComment(comment);
            Identity ownerIdentity = identityService.getIdentityByID(identityID);
            if (ownerIdentity != null && !ownerIdentity.isEnable()) {
                String msg = getString(2131361962,
                                       ownerIdentity.getRecoveryKeyLabel());
                showMessage(getString(2131362063), msg);
                return;
            }

            Bundle bundle = DecryptOperation.onForbiddenKey(this, comment);
            if (bundle != null && bundle.getString("request friendly name") != null) {
                if (CommonUtil.isNetworkAvailable(this)) {
                    showMessage(getString(2131362063), getString(2131362082,
                                (Object[]) new String[] {bundle.getString("request friendly name")}));
                } else {

                    long parentFileId = cloudFile.getParentId();
                    CloudFile parentFile = null;
                    // A parent id of 0 means there is no parent row to look up. parentFile stays
                    // null, and the key-request dialog is shown.
                    if (parentFileId != 0L) {
                        SQLiteDatabase db = new DatabaseHelper(this, "NccProvider.db")
                                .getWritableDatabase();
                        // Only the first matching row is used. The cursor is closed whether or not
                        // a row was found.
                        Cursor cursor = db.query("cloudStorage",
                                                 NccContent.CloudStorage.PROJECTION,
                                                 NccContent.CloudStorage.Columns.ID.getName() + " = ? ",
                                                 new String[] { String.valueOf(parentFileId) },
                                                 null, null, null);

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                parentFile = new CloudFile(cursor);
                            }
                            cursor.close();
                        }
                    }

                    // Offline case. A missing parent leads to the key-request dialog. A parent
                    // whose policy has OPEN shared access gets a message instead. A policy that
                    // fails to parse gets the same message as the online case.
                    if (parentFile == null) {
                        showRequestKeyDialog(bundle, 2131362113);
                    } else {
                        FolderPolicy policy = FolderPolicy.fromXML(parentFile.getProperties().getPolicy());
                        if (policy != null) {
                            if (policy.sharedAccess == Properties.SharedAccess.OPEN) {
                                showMessage(getString(2131362063),
                                            getString(2131362081, (Object[]) new String[] {bundle.getString("request friendly name")}));
                            } else {
                                showRequestKeyDialog(bundle, 2131362113);
                            }
                        } else {
                            showMessage(getString(2131362063), getString(2131362082,
                                        (Object[]) new String[] {bundle.getString("request friendly name")}));
                        }
                    }
                }
            } else {
                showMessage(getString(2131362063), getString(2131362072));
            }
        }
    }

    /**
     * TOP or HIGH sensitivity is refused for organization files. Otherwise it needs the login
     * check and verification before secure view opens. Lower sensitivity opens in secure view
     * directly. A null Properties counts as non-organization.
     */
    private void checkIfFileCanBeOpened(CloudFile cloudFile, String comment) {
        if (Properties.getSensitivityFromComment(comment) == Properties.Sensitivity.TOP ||
            Properties.getSensitivityFromComment(comment) == Properties.Sensitivity.HIGH) {

            if (cloudFile.getProperties() != null && cloudFile.getProperties().isOrganization()) {
                String message = getString(2131361999, FileUtil.modifyFileName(cloudFile));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                Bundle bundleForDecrypt = new Bundle();
                bundleForDecrypt.putString("param action", "action_view_secureview");
                bundleForDecrypt.putParcelable("param file", cloudFile);
                checkLoginTypeBeforeVerifyDialog(bundleForDecrypt, true);
            }
        } else {
            openInSecureViewWithEditing(cloudFile);
        }
    }

    private void openInSecureViewWithEditing(CloudFile cloudFile) {
        preSendRequestToCheckToken(cloudFile, "action_view_secureview", null);
    }

    /**
     * A decrypting download runs only when neither the file nor its folder is offline. Otherwise
     * the local copy opens.
     */
    private void checkIfFileIsAlreadyDownloaded(CloudFile cloudFile) {
        if (!CommonUtil.isOffline(cloudFile.offlineFilePath) && !cloudFile.isFolderOffline) {
            downloadFile(cloudFile, FileDownloadMode.DECRYPT, true);
        } else {
            openFileFromLocal(cloudFile);
        }
    }

    /**
     * An empty comment downloads for offline use without any policy check. Otherwise the download
     * proceeds only when checkDisabledIdentity returns false.
     */
    private void onGetCommentFavorites(final String comment,
                                       final CloudFile cloudFile, final boolean openAfter) {
        if (CommonUtil.isEmpty(comment)) {
            downloadInOffline(cloudFile, openAfter);
        } else {
            FolderPolicy policy = FolderPolicy.fromComment(comment, MainActivity.this);
            CloudProvider cp = CloudProviderFactory.getCloudProvider(cloudFile);
            Bundle bundle = new Bundle();
            bundle.putParcelable("param file", cloudFile);
            bundle.putString("param comment", comment);
            bundle.putBoolean("param_file_access", true);

            if (!checkDisabledIdentity(policy, bundle, 2, "action_create_menu", cp, false)) {
                downloadInOffline(cloudFile, openAfter);
            }
        }
    }

    /**
     * Filters the folder's files before a policy change. Files with no policy or a public policy
     * are always kept. Files with other policies are kept only if the account passes
     * checkAccesspolicy. The filtered list replaces "files" in resultData. The request parameters
     * are then copied into resultData so the next step needs only that bundle.
     */
    private void onNestedReceived(final Request request, final Bundle resultData) {
        DialogFragment progressDlg = (DialogFragment) getSupportFragmentManager()
                                    .findFragmentByTag("PromptDialogFragment");
        if (progressDlg != null) {
            progressDlg.dismiss();
        }
        ArrayList<FileModel> sameIndentityFiles = new ArrayList<FileModel>();
        ArrayList<FileModel> files = resultData.getParcelableArrayList("files");
        // The result is expected to carry a "files" list.
        for (FileModel fModel : files) {
            if (fModel.policy != null && !fModel.policy.isPublicPolicy()) {
                if (!AccountUtil.checkAccesspolicy(this, fModel.policy)) {
                    continue;
                }
            }
            sameIndentityFiles.add(fModel);
        }
        resultData.putParcelableArrayList("files", sameIndentityFiles);
        final String path = request.getString("path");
        String cloudProviderType = request.getString("param cloud provider type");
        String cloudProviderAccountId = request.getString("param cloud provider account id");
        CloudProvider cp = CloudProviderFactory.getCloudProvider(cloudProviderType, cloudProviderAccountId);
        CloudFile cloudFolder = CloudFileService.from(this).findFileByFileId(path, cp);
        final String dialogTitle = cloudFolder.getName();
        resultData.putString("param path", new File(request.getString("path")).getPath());
        // The count and the formatted byte total feed the dialog message. getFileSizeStr turns the
        // raw total from "files size" into readable text.
        final String count = String.valueOf(resultData.getLong("count files"));
        final long filesSize = resultData.getLong("files size");
        final String size = CloudFile.getFileSizeStr(filesSize);
        resultData.putParcelable("param policy", request.getParcelable("param policy"));
        resultData.putInt("param action", request.getInt("param action"));
        resultData.putString("param identity_id", request.getString("param identity_id"));
        resultData.putString("param cloud provider type", cloudProviderType);
        resultData.putString("param cloud provider account id", cloudProviderAccountId);
        // A total size of 0 skips the prompt and starts the policy change at once. Cancelling the
        // prompt starts nothing.
        if (filesSize > 0) {
            CheckBoxDialog dlg = CheckBoxDialog.newInstance(dialogTitle,
                                                            getString(2131361965, count, size),
                                                            getString(2131361966));
            dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
                @Override
                public void onOkay(String selectedValue) {
                    // Conflicts are renamed only when the selected value equals
                    // CheckBoxDialog.YES.
                    resultData.putBoolean("FolderPolicyOperation/rename conflicts",
                                          selectedValue.equals(CheckBoxDialog.YES));
                    showSharedSubfoldersPrompt(resultData);
                }

                @Override
                public void onCancel(String selectedValue) {

                }
            });
            dlg.show(this);
        } else {
            startChangePolicyService(resultData);
        }
    }

}
