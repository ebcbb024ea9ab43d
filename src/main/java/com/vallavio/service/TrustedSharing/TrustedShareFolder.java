/*
 * Shares the contents of a list of cloud folders one folder at a time, then reports once through a
 * callback. For each folder, a worker thread lists the children and splits them into files and
 * subfolders. Back on the main thread, the files go to a TrustedShareFile. After that step reports
 * back, the subfolders go to a nested TrustedShareFolder whose path prefix extends this one. Each
 * step ends by calling handleNextFolder, so folders run in sequence, and failures from every depth
 * gather in notSharedFiles for one comma-separated result.
 */
package com.vallavio.service.TrustedSharing;

import android.os.Handler;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.ui.externalfiles.ShareRequestObj;
import com.vallavio.ui.externalfiles.TrustedShare;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.util.ArrayList;

public class TrustedShareFolder {

    private FolderPolicy folderPolicy;
    private MultiFilesService multiFilesService;
    private TrustedShare trustedShare;
    protected ShareRequestObj shareRequestObj;
    /**
     * Index into folders of the folder being handled; starts at -1 so the first handleNextFolder
     * moves it to 0.
     */
    protected int folderProgress;
    /**
     * The running file step and nested folder walk are kept so that cancel can reach them; each is
     * replaced for every folder that needs one.
     */
    private TrustedShareFile trustedShareFile;
    private TrustedShareFolder trustedShareFolder;
    protected TrustedShareFolderInterface callback;
    private ArrayList<CloudFile> folders = new ArrayList<CloudFile>();
    /**
     * Path prefix passed down from the enclosing walk; at the top it is null or empty and the
     * folder name is used alone.
     */
    private String origParentFolderName = null;
    private String topSensitiveidentityID;
    private boolean shouldEncryptFiles;
    /**
     * Checked when moving to the next folder or before starting subfolders, so a cancel lets the
     * step already running reach its own callback first.
     */
    public boolean downloadIsCanceled;

    /**
     * Processing starts on the next main-thread turn, so a callback set right after construction is
     * in place before any result is reported. cloudFiles is copied into this object's own list, so
     * later changes to the caller's list do not affect this walk.
     */
    public TrustedShareFolder(MultiFilesService multiFilesService, TrustedShare trustedShare, ShareRequestObj shareRequestObj, FolderPolicy folderPolicy, ArrayList<CloudFile> cloudFiles, String parentFolderName, String topSensitiveidentityID, boolean shouldEncryptFiles, boolean downloadIsCanceled) {
        this.folderPolicy = folderPolicy;
        this.multiFilesService = multiFilesService;
        this.trustedShare = trustedShare;
        this.shareRequestObj = shareRequestObj;
        if (cloudFiles != null) {
            folders.addAll(cloudFiles);
        }
        this.origParentFolderName = parentFolderName;
        folderProgress = -1;
        this.topSensitiveidentityID = topSensitiveidentityID;
        this.shouldEncryptFiles = shouldEncryptFiles;
        this.downloadIsCanceled = downloadIsCanceled;
        (new Handler(multiFilesService.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                handleNextFolder();
            }
        });
    }

    public void setCallback(TrustedShareFolderInterface callback) {
        this.callback = callback;
    }

    /**
     * Marks this walk and its running file step as cancelled and recurses into the nested walk, so
     * the whole tree stops at its next check. The walk still ends with onFinish, called with an
     * empty string.
     */
    public void cancel() {
        downloadIsCanceled = true;
        if (trustedShareFile != null) {
            trustedShareFile.downloadIsCanceled = true;
        }
        if (trustedShareFolder != null) {
            trustedShareFolder.cancel();
        }
    }

    /**
     * Moves to the next folder, or once the list is used up joins the failures, e.g. entries a and
     * b become "a, b" and no entries give "". On cancel, collected failures are dropped and "" is
     * reported.
     */
    private void handleNextFolder() {
        if (!downloadIsCanceled) {
            folderProgress++;
            if (folderProgress < folders.size()) {
                workingFolder = folders.get(folderProgress);
                getFiles();
            } else {
                StringBuilder error = new StringBuilder();
                for (String file : notSharedFiles) {
                    if (error.length() > 0) {
                        error.append(", ");
                    }
                    error.append(file);
                }
                if (callback != null) {
                    callback.onFinish(error.toString());
                }
            }
        } else {
            if (callback != null) {
                callback.onFinish("");
            }
        }
    }

    /**
     * Folder being listed; it is set before the worker thread that reads it is started.
     */
    protected CloudFile workingFolder;

    /**
     * Lists workingFolder's children with the provider for its type and account. A missing
     * provider, an empty folder or a listing error each skip to the next folder.
     */
    private void getFiles() {
        final CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(workingFolder.getProviderType(), workingFolder.getAccountId());
        if (cloudProvider == null) {
            handleNextFolder();
            return;
        }
        // The child lists are reused for every folder, so they are emptied before each listing.
        children.clear();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final CloudFile cloudFiles = cloudProvider.getFiles(workingFolder);
                    children.addAll(cloudFiles.getChildren());
                    if (children.size() > 0) {
                        // Builds the path the shared files go under, e.g. prefix "A" and folder
                        // name "B" give "A/B".
                        String parentFolderName = FileUtil.modifyFileName(workingFolder);
                        if (origParentFolderName != null && origParentFolderName.length() > 0) {
                            parentFolderName = origParentFolderName + "/" + parentFolderName;
                        }
                        childFiles.clear();
                        childFolders.clear();
                        for (CloudFile cf : children) {
                            // Each child takes the setNCryptedBox flag of the listing result it
                            // came from.
                            cf.setNCryptedBox(cloudFiles.isNCryptedBox());
                            if (!cf.isDirectory()) {
                                childFiles.add(cf);
                            } else {
                                childFolders.add(cf);
                            }
                        }
                        final String finalParentFolderName = parentFolderName;
                        (new Handler(multiFilesService.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                if (childFiles.size() > 0) {
                                    // The cancel state is copied at creation; later cancels reach
                                    // this step through cancel().
                                    trustedShareFile = new TrustedShareFile(multiFilesService, trustedShare, shareRequestObj, folderPolicy, childFiles, finalParentFolderName, topSensitiveidentityID, shouldEncryptFiles, downloadIsCanceled);
                                    trustedShareFile.setCallback(new TrustedShareFile.TrustedShareFileInterface() {
                                        @Override
                                        public void onFinish(String error) {
                                            if (error.length() > 0) {
                                                // A file step's error is already a joined list and
                                                // is stored as one entry.
                                                notSharedFiles.add(error);
                                            }
                                            if (childFolders.size() > 0) {
                                                uploadFolders(finalParentFolderName);
                                            } else {
                                                handleNextFolder();
                                            }
                                        }
                                    });
                                } else if (childFolders.size() > 0) {
                                    uploadFolders(finalParentFolderName);
                                }
                            }
                        });
                    } else {
                        handleNextFolder();
                    }
                } catch (CloudStorageException e) {
                    L.d("TrustedShareFolder", "Can not get folder's items: " + workingFolder.getName() + ". Error: " + e.getMessage());
                    handleNextFolder();
                } catch (ConnectionException e) {
                    L.d("TrustedShareFolder", "Can not get folder's items: " + workingFolder.getName() + ". Error: " + e.getMessage());
                    handleNextFolder();
                }
            }
        });
        thread.start();
    }

    /**
     * Working lists refilled for each folder; childFolders is handed to the nested walk, whose
     * constructor copies it.
     */
    ArrayList<CloudFile> childFiles = new ArrayList<>();
    ArrayList<CloudFile> childFolders = new ArrayList<>();
    protected ArrayList<String> notSharedFiles = new ArrayList<>();
    private ArrayList<CloudFile> children = new ArrayList<>();

    /**
     * Starts a nested walk over childFolders with parentFolderName as its prefix. Its result is
     * added to notSharedFiles and this walk then moves to its next folder. If cancelled, the
     * subfolders are skipped and handleNextFolder reports the cancel.
     */
    private void uploadFolders(String parentFolderName) {
        if (!downloadIsCanceled) {
            trustedShareFolder = new TrustedShareFolder(multiFilesService, trustedShare, shareRequestObj, folderPolicy, childFolders, parentFolderName, topSensitiveidentityID, shouldEncryptFiles, downloadIsCanceled);
            trustedShareFolder.setCallback(new TrustedShareFolderInterface() {
                @Override
                public void onFinish(String error) {
                    if (error.length() > 0) {
                        notSharedFiles.add(error);
                    }

                    handleNextFolder();
                }
            });
        } else {
            handleNextFolder();
        }
    }

    /**
     * Receives the comma-joined names that could not be shared, or "" when there were no failures
     * or the walk was cancelled.
     */
    public interface TrustedShareFolderInterface {
        void onFinish(String error);
    }
}
