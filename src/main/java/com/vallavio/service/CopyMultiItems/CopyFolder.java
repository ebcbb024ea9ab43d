/*
 * Copies a list of folders, one at a time, into a target folder, including their contents. For
 * each folder it reads the folder's children from the local content provider on a worker thread
 * and picks a name that does not clash under the target. It then asks the request manager to
 * create the folder, copies the child files with CopyFile, and recurses into the child folders
 * with a nested CopyFolder. Each step ends in handleNextFolder, which advances folderProgress or
 * reports the failed folders and the running transferred-file count through the callback. Work
 * starts in the constructor, and the callback is read only when a step completes.
 */
package com.vallavio.service.CopyMultiItems;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.dao.CloudFileService;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.activity.HandleFileActivity;
import com.vallavio.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class CopyFolder {
    /**
     * Private copy of the folders to process, filled by addAll in the constructor, so later
     * changes to the caller's list do not affect this run.
     */
    private ArrayList<CloudFile> folders = new ArrayList<>();
    private CopyService copyService;
    private String topSensitiveidentityID;
    /**
     * Index into folders of the folder being copied. It starts at -1 so that the first
     * handleNextFolder call moves it to 0.
     */
    protected int folderProgress;

    ArrayList<CloudFile> childFiles = new ArrayList<>();
    ArrayList<CloudFile> childFolders = new ArrayList<>();

    /**
     * Collects folders that failed, plus any failed files reported by CopyFile or by nested
     * copiers, for the final onFinish.
     */
    protected ArrayList<CloudFile> notTransferredFolders = new ArrayList<>();
    private ArrayList<CloudFile> children = new ArrayList<>();
    protected CloudFile workingFolder;
    private CloudFile targetFolder;

    public boolean downloadIsCanceled;
    private CopyFile copyFile = null;
    /**
     * The nested copier for the current folder's subfolders, kept so that cancel can reach it.
     */
    private CopyFolder copyFolder = null;

    private int numberOfFilesToBeTransferred = 0;
    private int numberOfFilesThatAreTransferred = 0;
    private CopyFolderInterface callback;
    /**
     * Calls handleNextFolder at once, which for a non-empty list starts listing the first folder;
     * both counters are carried in so totals keep accumulating across nested copiers.
     */
    public CopyFolder(CopyService context, ArrayList<CloudFile> _folders, CloudFile _target, String _topSensitiveidentityID, boolean _downloadIsCanceled, int _numberOfFilesToBeTransferred, int _numberOfFilesThatAreTransferred) {
        if(_folders != null)
            folders.addAll(_folders);
        targetFolder = _target;
        folderProgress = -1;
        downloadIsCanceled = _downloadIsCanceled;
        copyService = context;
        topSensitiveidentityID = _topSensitiveidentityID;
        numberOfFilesThatAreTransferred = _numberOfFilesThatAreTransferred;
        numberOfFilesToBeTransferred = _numberOfFilesToBeTransferred;
        handleNextFolder();
    }

    public  void setCallback(CopyFolderInterface callback){
        this.callback = callback;
    }

    /**
     * Sets the flag here and on the active CopyFile, and recurses through the nested CopyFolder
     * chain so every level stops at its next check.
     */
    public  void cancel(){
        downloadIsCanceled = true;
        if(copyFile != null)
            copyFile.downloadIsCanceled = true;
        if(copyFolder != null)
            copyFolder.cancel();
    }

    /**
     * Single advance point: each folder, whether it succeeded or failed, comes back here. With 3
     * folders, progress goes 0, 1, 2, and at 3 onFinish reports the failures; if canceled,
     * onFinish gets null instead of a list.
     */
    private void handleNextFolder() {
        if(!downloadIsCanceled) {
            folderProgress++;
            if(folderProgress < folders.size()){
                workingFolder = folders.get(folderProgress);
                getFiles();
            }else {
                if(callback != null)
                callback.onFinish(notTransferredFolders, numberOfFilesThatAreTransferred);
            }

        }else {
            if(callback != null)
            callback.onFinish(null, numberOfFilesThatAreTransferred);
        }
    }

    /**
     * Lists workingFolder's children on a background thread. A folder with no children is still
     * created at the target. A missing provider marks the
     * folder as failed.
     */
    private void getFiles() {
        final CloudProvider cloudProvider = CloudProviderFactory.
                getCloudProvider(workingFolder.getProviderType(), workingFolder.getAccountId());
        if (cloudProvider == null) {
            failedToTransferFolder();
        } else {
            // The list is cleared before the thread starts because getFolderChildren's results are
            // appended to it.
            children.clear();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread, because it does a content-resolver query.
                    List<CloudFile> existsChildren = getFolderChildren(workingFolder, cloudProvider);
                    children.addAll(existsChildren);
                    if (children.size() > 0) {
                        childFiles.clear();
                        childFolders.clear();
                        for (CloudFile cf : children) {
                            // Children inherit the parent's NCryptedBox flag before they are split
                            // into files and folders.
                            cf.setNCryptedBox(workingFolder.isNCryptedBox());
                            if (!cf.isDirectory()) {
                                childFiles.add(cf);
                            } else {
                                childFolders.add(cf);
                            }
                        }
                        resolveNameAndCopy();
                    } else {
                        childFiles.clear();
                        childFolders.clear();
                        resolveNameAndCopy();
                    }
                }
            }).start();
        }
    }

    /**
     * Builds CloudFile objects from the cached rows whose PARENT_ID equals the folder's id, using
     * the provider's cursor mapping; it returns an empty list when the query yields no cursor or
     * no rows.
     */
    private List<CloudFile> getFolderChildren(CloudFile folder, CloudProvider cloudProvider) {
        ContentResolver resolver = copyService.getContentResolver();
        Cursor cursor = resolver.query(NccContent.CloudStorage.CONTENT_URI,
                NccContent.CloudStorage.PROJECTION,
                NccContent.CloudStorage.Columns.PARENT_ID.getName() + "=" + folder.getId(),
                null, null);

        List<CloudFile> res = new ArrayList<>();
        if (cursor != null) {
            // moveToNext on a fresh cursor moves to the first row, so the do-while reads every row
            // exactly once.
            if (cursor.moveToNext()) {
                do {
                    res.add(cloudProvider.getCloudFileFromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return res;
    }

    /**
     * Renames workingFolder in place when there is a name clash, keeping the previous name in
     * oldName, then creates the folder.
     */
    private void resolveNameAndCopy() {
        resolveConflictName(new HandleFileActivity.ConflictListener() {
            @Override
            public void onFinished(String newName, boolean conflicted) {
                if (conflicted) {
                    // oldName is later copied onto the created folder object before its contents
                    // are copied.
                    workingFolder.oldName = workingFolder.getName();
                    workingFolder.setName(newName);
                }
                createFolder(); }
        });
    }

    /**
     * Runs on the calling thread (the worker started by getFiles) and delivers the result on the
     * main looper.
     */
    protected void resolveConflictName(final HandleFileActivity.ConflictListener listener) {
        CloudFileService cfs = CloudFileService.from(copyService);
        long parentId = targetFolder.getId();
        CloudProvider provider = CloudProviderFactory.getCloudProvider(targetFolder);
        boolean finalConflict;
        boolean conflict;
        String name = FileUtil.modifyFileName(workingFolder);
        conflict = isConflict(cfs, parentId, name, provider);
        // Records only whether the first candidate clashed; the loop below keeps calling
        // incrementFileName until isConflict finds no file with that name under targetFolder's id.
        finalConflict = conflict;
        while (conflict) {
            name = FileUtil.incrementFileName(name);
            conflict = isConflict(cfs, parentId, name, provider);
        }
        final String finalName = name;
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFinished(finalName, finalConflict);
                }
            }
        });
    }

    protected boolean isConflict(CloudFileService cfs, long parentId, String name, CloudProvider provider) {
        return cfs.findFileByParentIdAndName(parentId, name, provider) != null;
    }

    /**
     * Creates workingFolder's name under targetFolder; on success, copies the files first, then
     * the subfolders, and then moves on; any error marks the folder as failed.
     */
    private void createFolder() {
        Request createFolderRequest = CloudProviderRequestFactory.newFolder(targetFolder.getFileId(),
                workingFolder.getName(),
                targetFolder, targetFolder.isNCryptedBox());

        NccApplication.getRequestManager().execute(createFolderRequest, new RequestManager.RequestListener() {
            @Override
            public void onRequestFinished(Request request, Bundle resultData) {
                // The new folder returned by the request under the "result folder" key becomes the
                // target for this folder's children.
                CloudFile folder = resultData.getParcelable("result folder");

                // The following steps are posted to the service's main looper, so CopyFile and
                // CopyFolder are built and their callbacks run there.
                new android.os.Handler(copyService.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (childFiles.size() > 0) {
                            if (workingFolder.oldName != null)
                                folder.oldName = workingFolder.oldName;
                            copyFile = new CopyFile(copyService, childFiles, folder, topSensitiveidentityID, downloadIsCanceled, numberOfFilesToBeTransferred, numberOfFilesThatAreTransferred);
                            copyFile.setCallback(new CopyFile.CopyFileInterface() {
                                @Override
                                public void onFinish(ArrayList<CloudFile> notTransferredFiles, int _numberOfFilesThatAreTransferred) {
                                    numberOfFilesThatAreTransferred = _numberOfFilesThatAreTransferred;
                                    // When any child file fails, the working folder is also
                                    // recorded as failed, alongside those files.
                                    if(notTransferredFiles != null && notTransferredFiles.size() > 0 ) {
                                        notTransferredFolders.addAll(notTransferredFiles);
                                        notTransferredFolders.add(workingFolder);
                                    }
                                    // Subfolders are started only after every child file is done,
                                    // so at most one copier is active at each level.
                                    if (childFolders.size() > 0)
                                        uploadFolders(folder);
                                    else
                                        handleNextFolder();
                                }

                                @Override
                                public void onCancel(int _numberOfFilesThatAreTransferred) {
                                    numberOfFilesThatAreTransferred = _numberOfFilesThatAreTransferred;
                                    if(callback != null)
                                        callback.onCancel(numberOfFilesThatAreTransferred);
                                }
                            });
                        } else if (childFolders.size() > 0) {
                            uploadFolders(folder);
                        } else {
                            handleNextFolder();
                        }

                    }
                });

            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode) {
                failedToTransferFolder();
            }

            @Override
            public void onRequestDataError(Request request) {
                failedToTransferFolder();
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData) {
                failedToTransferFolder();
            }
        });
    }

    /**
     * The nested copier gets the newly created folder as its target. If canceling, it skips to
     * handleNextFolder, which reports null.
     */
    private void uploadFolders(CloudFile folder) {
        if(!downloadIsCanceled){
            if(workingFolder.oldName != null)
                folder.oldName = workingFolder.oldName;
            // The nested constructor copies childFolders into its own list, so this instance can
            // clear childFolders for its next folder without disturbing it.
            copyFolder = new CopyFolder(copyService, childFolders, folder, topSensitiveidentityID, downloadIsCanceled, numberOfFilesToBeTransferred, numberOfFilesThatAreTransferred);
            copyFolder.setCallback(new CopyFolderInterface() {
                @Override
                public void onFinish(ArrayList<CloudFile> notTransferredFiles, int _numberOfFilesThatAreTransferred) {
                    numberOfFilesThatAreTransferred = _numberOfFilesThatAreTransferred;
                    if(notTransferredFiles != null && notTransferredFiles.size() > 0 )
                        notTransferredFolders.addAll(notTransferredFiles);
                    handleNextFolder();
                }
                @Override
                public void onCancel(int _numberOfFilesThatAreTransferred) {
                    numberOfFilesThatAreTransferred = _numberOfFilesThatAreTransferred;
                    if(callback != null)
                        callback.onCancel(numberOfFilesThatAreTransferred);
                }
            });
        }else {
            handleNextFolder();
        }
    }

    /**
     * Records the folder as failed and continues with the next one on the main looper, whether the
     * failure came from the caller's thread or a request callback.
     */
    private void failedToTransferFolder() {
        notTransferredFolders.add(workingFolder);
        new android.os.Handler(copyService.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handleNextFolder();
            }
        });
    }

    /**
     * onFinish receives null instead of a list when the copier stopped because of cancellation.
     */
    public interface CopyFolderInterface {
        void onFinish(ArrayList<CloudFile> notTransferredFiles, int _numberOfFilesThatAreTransferred);
        void onCancel(int _numberOfFilesThatAreTransferred);
    }

}
