package com.vallavio.ui.activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AdapterView;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.dao.CloudFileService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.NccAlertBuilder;
import com.vallavio.ui.scanner.ScannerActivity;
import com.vallavio.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class MainActivity extends HandleTrustedSharingActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, MainActivityComponent.MainActivityComponentProvider, FileProgressDialog.OnStopProcessListener {

    /**
     * Receives a resolved local path on the main thread.
     */
    public interface ConvertUrlToPathListener {
        public void onFinish(String path);
    }

    public enum UIState {
        NOT_LINK,
        LOADING_FILES,
        VIEW_FILES,
        VIEW_FILES_EMPTY_DIR,
        NO_INTERNET_CONNECTION, VIEW_FILES_OFFLINE
    }

    /**
     * Upload queue. Index 0 is the file currently being prepared or sent.
     */
    private ArrayList<CloudFile> selectedLocalFilesToUpload = new ArrayList<CloudFile>();
    /**
     * Copy of the file in progress, kept for retries after it has been removed from the queue.
     */
    private CloudFile currentLocalFileUploading = null;
    private CloudFile selectedLocalFileToFolder = null;
    private FolderPolicy selectedLocalFileToTargetPolicy = null;
    private FolderPolicy selectedLocalFileToOriginalTargetPolicy = null;

    private UIState mCurrentUIState;

    private File photoFileExport = null;

    /**
     * Shows that the folder is gone and moves to its parent. If the parent cannot be found, the
     * error is only logged and the view stays where it is.
     */
    private void parentFolderIsDeleted(CloudFile currentFolder) {
        Toast.makeText(this, "Folder " + currentFolder.getName() + " does not exist", Toast.LENGTH_SHORT).show();
        String folderId = currentFolder.getFileId();
        try {
            CloudFile parentFolder = mCloudProvider.getParentCloudFile(folderId);
            moveToDir(parentFolder);
        } catch (CloudStorageException | ConnectionException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Unlinks when the user leaves with no cloud providers remaining.
                if (CloudProviderFactory.myCloudProvidersSize() == 0)
                    unlink();
                break;
            case 4:
                if (RESULT_OK == resultCode) {
                    Bundle bundle = data.getBundleExtra("param bundle");
                    String email = data.getStringExtra("RESULT_EMAIL");
                    String loggedEmail = getLocalStorage().getEmail();
                    // The re-authentication result is accepted only for the account already signed
                    // in; any other email shows a message instead.
                    if (loggedEmail.equals(email)) {
                        onSsoReAuthFinished(bundle);
                    } else {
                        showMessage(getString(2131362063), getString(2131362132));
                    }
                }
                break;
            case 101:
                if (resultCode == RESULT_OK) {
                    // Each result replaces the pending queue instead of adding to it.
                    this.selectedLocalFilesToUpload.clear();
                    fileIsModified = data.getBooleanExtra(CreateTextActivity.TEXT_MODIFIED, false);
                    // The text is written in UTF-8 to a file in the app's files directory. Both
                    // writers are closed before the length check, so the size reflects the flushed
                    // data.
                    final File file = new File(getFilesDir(), data.getStringExtra(CreateTextActivity.TEXT_NAME));
                    String body = data.getStringExtra(CreateTextActivity.TEXT_BODY);
                    try {
                        FileOutputStream os = new FileOutputStream(file);
                        Writer w = new BufferedWriter(new OutputStreamWriter(os, Charset.forName("UTF-8")));
                        w.write(body);
                        w.flush();
                        w.close();
                        os.flush();
                        os.close();
                        // An empty body is not queued; only a toast is shown.
                        if (file.length() != 0) {
                            CloudFile cloudFile;
                            if (data.hasExtra(CreateTextActivity.TEXT_PARAM_FILE)) {
                                // Keeps the CloudFile passed by the editor, but points it at the
                                // newly written local file and refreshes its name and size.
                                cloudFile = data.getParcelableExtra(CreateTextActivity.TEXT_PARAM_FILE);
                                cloudFile.setPath(file.getPath());
                            } else {
                                cloudFile = new CloudFile(file);
                            }
                            cloudFile.setName(file.getName());
                            cloudFile.setSize(file.length());
                            this.selectedLocalFilesToUpload.add(cloudFile);
                        } else {
                            Toast.makeText(this, "The length of the file is 0 bytes", Toast.LENGTH_LONG).show();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 42:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        this.selectedLocalFilesToUpload.clear();
                        Uri uploadLocalFileUri = data.getData();
                        final ArrayList<String> uriData = FileUtil.getFileNameFromUri(this, uploadLocalFileUri);
                        convertUriToPath(uploadLocalFileUri, new MainActivity.ConvertUrlToPathListener() {
                            @Override
                            public void onFinish(final String path) {
                                if (new File(path).length() != 0) {
                                    CloudFile file = new CloudFile(path);
                                    String comment = NccClientAndroid.getFileComment(file.getPath());
                                    file.getProperties().setPolicy(comment);
                                    file.parsePolicy(MainActivity.this);
                                    // A display name from the URI takes precedence over the local
                                    // file name. A second entry, when present, is taken as the
                                    // size.
                                    if (uriData.size() > 0) {
                                        file.setName(uriData.get(0));
                                    } else {
                                        file.setName(new File(path).getName());
                                    }
                                    if (uriData.size() == 2) {
                                        // Integer.parseInt throws NumberFormatException for a size
                                        // string above 2147483647 or one that is not a number.
                                        file.setSize(Integer.parseInt(uriData.get(1)));
                                    }
                                    MainActivity.this.selectedLocalFilesToUpload.add(file);
                                } else {
                                    Toast.makeText(MainActivity.this, "We can not access this file", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(this, "We can not access this file", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 43:
                if (resultCode == RESULT_OK) {
                    this.selectedLocalFilesToUpload.clear();
                    if (data != null) {
                        String[] all_path = data.getStringArrayExtra("all_path");
                        StringBuilder failedFiles = new StringBuilder();
                        for (String path : all_path) {
                            if (new File(path).length() != 0) {
                                // The file comment is read natively and stored as the policy
                                // before parsing, so the queued file carries its folder policy.
                                CloudFile file = new CloudFile(path);
                                String comment = NccClientAndroid.getFileComment(file.getPath());
                                file.getProperties().setPolicy(comment);
                                file.parsePolicy(this);
                                file.setName(new File(path).getName());
                                file.setSize(new File(path).length());
                                this.selectedLocalFilesToUpload.add(file);
                            } else {
                                File f = new File(path);
                                // Builds a comma-separated list of rejected names, for example
                                // "a.txt, b.txt".
                                if (failedFiles.length() == 0) {
                                    failedFiles.append(f.getName());
                                } else {
                                    failedFiles.append(", " + f.getName());
                                }
                            }
                        }
                        if (failedFiles.length() != 0) {
                            Toast.makeText(this, "We can not access the following file(s): " + failedFiles.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 44:
                if (resultCode == RESULT_OK) {
                    this.selectedLocalFilesToUpload.clear();
                    if (data != null) {
                        // ClipData is present when several documents were picked; otherwise the
                        // single URI comes from getData().
                        if (data.getClipData() != null) {
                            //Multiple
                            final ClipData mClipData = data.getClipData();
                            final StringBuilder failedFiles = new StringBuilder();
                            for (int i = 0; i < mClipData.getItemCount(); i++) {
                                ClipData.Item item = mClipData.getItemAt(i);
                                Uri uri = item.getUri();
                                // The index is captured so the callback for the last clip item can
                                // report the collected failures.
                                final int finalI = i;
                                convertUriToPath(uri, new MainActivity.ConvertUrlToPathListener() {
                                    @Override
                                    public void onFinish(String path) {
                                        if (new File(path).length() != 0) {
                                            CloudFile file = new CloudFile(path);
                                            String comment = NccClientAndroid.getFileComment(file.getPath());
                                            file.getProperties().setPolicy(comment);
                                            file.parsePolicy(MainActivity.this);
                                            file.setName(new File(path).getName());
                                            file.setSize(new File(path).length());
                                            MainActivity.this.selectedLocalFilesToUpload.add(file);
                                        } else {
                                            File f = new File(path);
                                            if (failedFiles.length() == 0) {
                                                failedFiles.append(f.getName());
                                            } else {
                                                failedFiles.append(", " + f.getName());
                                            }
                                        }
                                        // Each finished conversion restarts a one-second timer, so
                                        // uploading starts once, a second after the last callback
                                        // in a burst, not once per file. Nothing is scheduled
                                        // while pause is set.
                                        if (!pause) {
                                            uploadFilesHandler.removeCallbacks(uploadFilesRunnable);
                                            uploadFilesHandler.postDelayed(uploadFilesRunnable, 1000);
                                        }
                                        if (finalI == mClipData.getItemCount() - 1) {
                                            if (failedFiles.length() != 0) {
                                                Toast.makeText(MainActivity.this, "We can not access the following file(s): " + failedFiles.toString(), Toast.LENGTH_LONG).show();
                                            }
                                        }

                                    }
                                });
                            }
                        } else {
                            //Single
                            this.selectedLocalFilesToUpload.clear();
                            Uri uploadLocalFileUri = data.getData();
                            if (uploadLocalFileUri != null) {
                                final ArrayList<String> uriData = FileUtil.getFileNameFromUri(this, uploadLocalFileUri);
                                convertUriToPath(uploadLocalFileUri, new MainActivity.ConvertUrlToPathListener() {
                                    @Override
                                    public void onFinish(String path) {
                                        if (new File(path).length() != 0) {
                                            CloudFile file = new CloudFile(path);
                                            String comment = NccClientAndroid.getFileComment(file.getPath());
                                            file.getProperties().setPolicy(comment);
                                            file.parsePolicy(MainActivity.this);
                                            if (uriData.size() > 0) {
                                                file.setName(uriData.get(0));
                                            } else {
                                                file.setName(new File(path).getName());
                                            }
                                            if (uriData.size() == 2) {
                                                file.setSize(Integer.parseInt(uriData.get(1)));
                                            }
                                            MainActivity.this.selectedLocalFilesToUpload.add(file);
                                            if (!pause) {
                                                uploadFilesHandler.removeCallbacks(uploadFilesRunnable);
                                                uploadFilesHandler.postDelayed(uploadFilesRunnable, 1000);
                                            }
                                        } else {
                                            Toast.makeText(MainActivity.this, "We can not access this file", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 45:
                if (resultCode == RESULT_OK) {
                    this.selectedLocalFilesToUpload.clear();
                    // photoFileExport must have been set before the camera was launched. It is
                    // reset afterwards so a later result cannot reuse it.
                    CloudFile file = new CloudFile(photoFileExport.getAbsolutePath());
                    String comment = NccClientAndroid.getFileComment(file.getPath());
                    file.getProperties().setPolicy(comment);
                    file.parsePolicy(this);
                    file.setName(photoFileExport.getName());
                    file.setSize(photoFileExport.length());
                    this.selectedLocalFilesToUpload.add(file);
                    photoFileExport = null;
                }
                break;
            case 99:
                if (resultCode == RESULT_OK) {
                    this.selectedLocalFilesToUpload.clear();
                    Uri uri = data.getParcelableExtra(ScannerActivity.DOC_PATH_URI);
                    String path = uri.getPath();
                    // An empty or missing scanned file is dropped without a message.
                    if (new File(path).length() != 0) {
                        CloudFile file = new CloudFile(path);
                        file.setName(new File(path).getName());
                        file.setSize(new File(path).length());
                        this.selectedLocalFilesToUpload.add(file);
                    }
                }
                break;
            case 255:
                // Reloads only if the screen is still waiting for files. Providers that do not
                // auto-refresh are reloaded without network and shown at once.
                if (RESULT_OK == resultCode && mCurrentUIState == UIState.LOADING_FILES) {
                    if (mCloudProvider != null && !mCloudProvider.shouldAutoRefresh()) {
                        getCurrentCloudFileUsingFileId(false, false);
                        switchUIState(UIState.VIEW_FILES);
                    } else {
                        getCurrentCloudFileUsingFileId(activeScreen.netStatus, false);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resolves a URI to a readable local path off the main thread and hands the path to the
     * callback on the main thread. A path that reads as zero bytes (missing or empty) makes the
     * content be copied into a temporary file instead.
     */
    private void convertUriToPath(final Uri uri, final ConvertUrlToPathListener callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> uriData = FileUtil.getFileNameFromUri(MainActivity.this, uri);
                String path = null;
                try {
                    path = FileUtil.getRealPathFromUri(MainActivity.this, uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (path == null) {
                    path = uri.getPath();
                }
                // Content that can't be read as a plain file is copied to a temporary file
                if (new File(path).length() == 0) {
                    // Copy buffer of 1024 * 1024 = 1,048,576 bytes.
                    int bufferSize = 1024 * 1024;
                    File tempFile = FileUtil.getFilePath(new File(uriData.get(0)).getName(), null, false);
                    if (!tempFile.exists()) {
                        try {
                            tempFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    InputStream inputStream;

                    try {
                        inputStream = MainActivity.this.getContentResolver().openInputStream(uri);
                        FileOutputStream fos = new FileOutputStream(tempFile);
                        byte[] dataFile = new byte[bufferSize];
                        int nRead;
                        while ((nRead = inputStream.read(dataFile, 0, dataFile.length)) != -1) {
                            fos.write(dataFile, 0, nRead);
                        }
                        fos.flush();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    path = tempFile.getAbsolutePath();
                }
                final String finalPath = path;
                // Posting to the main looper keeps every callback, and so every change to
                // selectedLocalFilesToUpload and every Toast, on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFinish(finalPath);
                        }
                    }
                });
            }
        }).start();
    }

    private void uploadFirstLocalFile() {
        if (selectedLocalFilesToUpload.size() > 0) {
            currentLocalFileUploading = selectedLocalFilesToUpload.get(0).copy();
            CloudFile moveToFolder;
            // Online, files go to the folder currently shown. Otherwise each file goes back to its
            // own parent folder.
            if (this.activeScreen.screenState == HandleFileActivity.WorkingScreenState.Online) {
                String fileId = getLocalStorage().getCurrentFileId();
                moveToFolder = CloudFileService.from(this).findFileByFileId(fileId);
            } else {
                moveToFolder = currentLocalFileUploading.getParent(this);
            }

            showProgressBar();

            // Blocks uploadFilesRunnable from starting a second preparation while this one is in
            // flight. uploadNextLocalFile and cancelUploadLocalFiles clear it again.
            localFileIsBeingUploaded = true;

            // The head of the queue stays in the list during preparation. It is removed only in
            // uploadNextLocalFile after being handed on, which is why the cancel path for the
            // first file removes index 0 itself.
            Request prepareUpload = CloudProviderRequestFactory.prepareUpload(selectedLocalFilesToUpload.get(0), moveToFolder);
            NccApplication.getRequestManager().execute(prepareUpload, new RequestManager.RequestListener() {
                @Override
                public void onRequestFinished(Request request, Bundle resultData) {
                    // Keeps the resolved folder and the target and original policies so they are
                    // available for the upload that follows.
                    selectedLocalFileToFolder = (CloudFile) request.getParcelable("PrepareUploadOperation/param folder");
                    selectedLocalFileToTargetPolicy = resultData.getParcelable("policy2");
                    selectedLocalFileToOriginalTargetPolicy = resultData.getParcelable("original policy");

                    uploadNextLocalFile();
                }

                @Override
                public void onRequestConnectionError(Request request, int statusCode) {
                    // Every failure of the prepare request leads to the same retry or cancel
                    // dialog, flagged as the first file.
                    dismissProgressBar();

                    uploadLocalFileError(getString(2131362064), true);
                }

                @Override
                public void onRequestDataError(Request request) {
                    dismissProgressBar();

                    uploadLocalFileError(getString(2131362064), true);
                }

                @Override
                public void onRequestCustomError(Request request, Bundle resultData) {
                    dismissProgressBar();

                    uploadLocalFileError(getString(2131362064), true);
                }
            });
        } else {
            currentLocalFileUploading = null;
        }
    }

    /**
     * Copies the head before handing it on and removing it, so currentLocalFileUploading still
     * holds the file for a retry after it has left the list. An empty queue leaves
     * currentLocalFileUploading null.
     */
    private void uploadNextLocalFile() {
        localFileIsBeingUploaded = false;
        if (selectedLocalFilesToUpload.size() > 0) {
            currentLocalFileUploading = selectedLocalFilesToUpload.get(0).copy();

            uploadNextLocalFile(selectedLocalFilesToUpload.get(0));

            selectedLocalFilesToUpload.remove(0);
        } else {
            currentLocalFileUploading = null;
        }
    }

    private void uploadLocalFileError(String errorMsg, final boolean isFirstFile) {
        // Ignored when nothing is in progress, unless it is the first file. A null message shows
        // no dialog and moves straight on to the next file.
        if (currentLocalFileUploading != null || isFirstFile) {
            if (errorMsg != null) {
                NccAlertBuilder builder = new NccAlertBuilder(this);
                builder.setMessage(errorMsg);
                builder.setPositiveButton("Retry file", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // For the first file, retrying repeats preparation. For later files, it
                        // resends the copy kept in currentLocalFileUploading.
                        if (isFirstFile) {
                            uploadFirstLocalFile();
                        } else {
                            uploadNextLocalFile(currentLocalFileUploading);
                        }
                    }
                });
                builder.setNegativeButton("Cancel upload", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancelUploadLocalFiles(isFirstFile);
                    }
                });
                builder.show();
            } else {
                uploadNextLocalFile();
            }
        }
    }

    /**
     * Asks for confirmation. Confirming skips the current file, declining retries it, and "Apply
     * to all files" empties the queue without starting anything else.
     */
    private void cancelUploadLocalFiles(final boolean isFirstFile) {
        this.localFileIsBeingUploaded = false;
        NccAlertBuilder builder = new NccAlertBuilder(this);
        builder.setMessage("Are you sure you want to cancel the upload?");
        builder.setPositiveButton(2131361898, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Later files were already removed from the list when handed on. The first file is
                // still at index 0 and must be removed here before moving on.
                if (!isFirstFile) {
                    uploadNextLocalFile();
                } else {
                    selectedLocalFilesToUpload.remove(0);
                    uploadFirstLocalFile();
                }
            }
        });
        builder.setNegativeButton(2131361864, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (isFirstFile) {
                    uploadFirstLocalFile();
                } else {
                    uploadNextLocalFile(currentLocalFileUploading);
                }
            }
        });
        // Offered only when other files would remain: more than the head for the first file, and
        // at least one for later files.
        if ((selectedLocalFilesToUpload.size() > 0 && !isFirstFile) || (selectedLocalFilesToUpload.size() > 1 && isFirstFile)) {
            builder.setNeutralButton("Apply to all files", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    selectedLocalFilesToUpload.clear();
                }
            });
        }
        builder.show();
    }

    private boolean fileIsModified = false;
    /**
     * Created on the thread that builds the activity, so the runnable runs on the main thread.
     */
    private Handler uploadFilesHandler = new Handler();
    private Runnable uploadFilesRunnable = new Runnable() {
        @Override
        public void run() {
            // Starts the queue only when no preparation is running. Repeated posts therefore never
            // start two uploads at once.
            if (!localFileIsBeingUploaded) {
                uploadFirstLocalFile();
            }
        }
    };

}
