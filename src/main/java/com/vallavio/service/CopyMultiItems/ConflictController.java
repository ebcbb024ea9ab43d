/*
 * Checks the selected cloud items one at a time, in list order, for a name clash inside a target
 * folder, and stops at the first clash. check() advances a shared index and starts the lookup for
 * that item on a new background thread. The result is posted back to the main looper, where the
 * listener either reports the clashing name through the callback or calls check() again for the
 * next item. Callers set the callback and call check() once to begin; once the index passes the
 * end of the list, the callback receives a null message.
 */
package com.vallavio.service.CopyMultiItems;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.dao.CloudFileService;
import com.vallavio.ui.activity.HandleFileActivity;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.util.FileUtil;

import java.util.ArrayList;

public class ConflictController {

    /**
     * onFinish receives a null message when no item clashes; otherwise it receives the modified
     * name of the first clashing item, with is_folder true when that item is a directory.
     */
    public interface ConflictControllerCallback {
        public void onFinish(String errorMessage, boolean is_folder);
    }

    private ConflictControllerCallback callback;

    public void setCallback(ConflictControllerCallback callback) {
        this.callback = callback;
    }

    private BaseDataDroidActivity parentActivity;
    /**
     * The caller's items are copied into this list, so later changes to the caller's list do not
     * change which items get checked.
     */
    private ArrayList<CloudFile> selectedFiles = new ArrayList<CloudFile>();
    private CloudFile targetFolder = null;

    public ConflictController(BaseDataDroidActivity parentActivity, ArrayList<CloudFile> selectedFiles, CloudFile targetFolder) {
        this.parentActivity = parentActivity;
        this.selectedFiles.addAll(selectedFiles);
        this.targetFolder = targetFolder;

        // Starts at -1 because check() increments before reading, so the first call lands on item
        // 0.
        this.itemProgress = -1;
    }

    private int itemProgress;
    /**
     * Each call handles one item and returns at once, since the lookup is asynchronous. With two
     * items, the calls move the index -1→0, 0→1, then 1→2, which equals the size and finishes with
     * onFinish(null, false). An empty list finishes on the first call.
     */
    public void check() {
        itemProgress++;
        if (itemProgress < selectedFiles.size()) {
            final CloudFile file = selectedFiles.get(itemProgress);
            if (!file.isDirectory()) {
                resolveFileNameAndCopy(file);
            } else {
                resolveFolderNameAndCopy(file);
            }
        } else {
            if (callback != null) {
                callback.onFinish(null, false);
            }
        }
    }

    /**
     * On a clash this reports the item's own modified name, not the free incremented name the
     * listener also receives; with no clash it moves on to the next item.
     */
    private void resolveFileNameAndCopy(final CloudFile file) {
        resolveFileConflictName(file, false, new HandleFileActivity.ConflictListener() {
            @Override
            public void onFinished(String modifiedFileName, boolean isConflict) {
                if (isConflict) {
                    callback.onFinish(FileUtil.modifyFileName(file), false);
                } else {
                    check();
                }
            }
        });
    }

    /**
     * Works off the main thread: it optionally refreshes the target folder's policy, finds the
     * first free name by incrementing, and then posts the result to the main thread. This class
     * always passes changeFilePolicy as false, so the target folder's encryption flag decides
     * which names are checked.
     */
    private void resolveFileConflictName(
            final CloudFile file,
            final boolean changeFilePolicy,
            final HandleFileActivity.ConflictListener listener
    ) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CloudFileService cfs = CloudFileService.from(parentActivity);
                long toFolderId = targetFolder.getId();

                CloudProvider provider = CloudProviderFactory.getCloudProvider(targetFolder);

                // The policy is fetched and parsed into targetFolder before isNCryptedBox() is
                // read below. If the fetch fails, the exception is printed and the check goes on
                // with targetFolder as it was.
                if (!changeFilePolicy) {
                    try {
                        String toFolderPolicy = provider.getNCryptedBoxFileContent(targetFolder.getFileId());
                        if (!TextUtils.isEmpty(toFolderPolicy)) {
                            targetFolder.parsePolicy(parentActivity, toFolderPolicy);
                        }
                    } catch (CloudStorageException e) {
                        e.printStackTrace();
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                    }
                }

                // The plain name and its .zip form are tracked together because isFileConflict may
                // look up either one, for example "report" and "report.zip".
                String originFileName = FileUtil.modifyFileName(file);
                String originZipFileName = originFileName + ".zip";

                boolean isConflict = false;
                if (changeFilePolicy) {
                    isConflict = isFileConflict(cfs, toFolderId, originFileName, originZipFileName, provider, !file.isNCryptedBox(), changeFilePolicy);
                } else {
                    isConflict = isFileConflict(cfs, toFolderId, originFileName, originZipFileName, provider, targetFolder.isNCryptedBox(), changeFilePolicy);
                }

                // Holds only the result for the original name, so the listener learns whether that
                // name clashed even after the loop below has found a free one.
                boolean finalIsConflict = isConflict;
                // Both names are incremented together on each round, and the store is queried
                // again until neither relevant name exists in the target folder.
                while (isConflict) {

                    originFileName = FileUtil.incrementFileName(originFileName);
                    originZipFileName = FileUtil.incrementFileName(originZipFileName);

                    if (changeFilePolicy) {
                        isConflict = isFileConflict(cfs, toFolderId, originFileName, originZipFileName, provider, !file.isNCryptedBox(), changeFilePolicy);
                    } else {
                        isConflict = isFileConflict(cfs, toFolderId, originFileName, originZipFileName, provider, targetFolder.isNCryptedBox(), changeFilePolicy);
                    }
                }

                final String finalOriginZipFileName = originZipFileName;
                final String finalOriginFileName = originFileName;

                // Posting to the main looper makes the listener, and therefore the callback and
                // the next check(), run on the UI thread. The worker thread ends after this post.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            if (changeFilePolicy) {
                                listener.onFinished(!file.isNCryptedBox() ?  finalOriginZipFileName : finalOriginFileName, finalIsConflict);
                            } else {
                                listener.onFinished(targetFolder.isNCryptedBox() ? finalOriginZipFileName : finalOriginFileName, finalIsConflict);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * With changeFilePolicy set, only one name is looked up: the .zip name when srcIsEncrypted is
     * true, otherwise the plain name. Without it, both are looked up and either match counts as a
     * clash. For example, if "a.txt" is absent but "a.txt.zip" exists, the result is true.
     */
    private boolean isFileConflict(
        CloudFileService cfs,
        long toFolderId,
        String originFileName,
        String originZipFileName,
        CloudProvider provider,
        boolean srcIsEncrypted,
        boolean changeFilePolicy
    ) {
        boolean isConflict = false;

        if (changeFilePolicy) {
            if (srcIsEncrypted && cfs.findFileByParentIdAndName(toFolderId, originZipFileName, provider) != null) {
                isConflict = true;
            } else if (!srcIsEncrypted && cfs.findFileByParentIdAndName(toFolderId, originFileName, provider) != null) {
                isConflict = true;
            }
        } else {
            if (cfs.findFileByParentIdAndName(toFolderId, originZipFileName, provider) != null) {
                isConflict = true;
            } else if (cfs.findFileByParentIdAndName(toFolderId, originFileName, provider) != null) {
                isConflict = true;
            }
        }
        return isConflict;
    }

    /**
     * Follows the same flow as files, but has no .zip variant and does not load the target
     * folder's policy.
     */
    private void resolveFolderNameAndCopy(CloudFile folder) {
        resolveFolderConflictName(folder, new HandleFileActivity.ConflictListener() {
            @Override
            public void onFinished(String modifiedFileName, boolean isConflict) {
                if (isConflict) {
                    callback.onFinish(FileUtil.modifyFileName(folder), true);
                } else {
                    check();
                }
            }
        });
    }

    /**
     * Runs the folder-name lookup on a new thread. The listener gets the first free folder name
     * and whether the original name clashed.
     */
    protected void resolveFolderConflictName(
            final CloudFile folder,
            final HandleFileActivity.ConflictListener listener
    ) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CloudFileService cfs = CloudFileService.from(parentActivity);
                long toFolderId = targetFolder.getId();

                CloudProvider provider = CloudProviderFactory.getCloudProvider(targetFolder);

                String originFolderName = FileUtil.modifyFileName(folder);

                boolean isConflict = isFolderConflict(cfs, toFolderId, originFolderName, provider);
                boolean finalIsConflict = isConflict;
                // Each round increments the name and queries the target folder again until no
                // entry with that name is found.
                while (isConflict) {
                    originFolderName = FileUtil.incrementFileName(originFolderName);

                    isConflict = isFolderConflict(cfs, toFolderId, originFolderName, provider);
                }

                final String finalOriginFolderName = originFolderName;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFinished(finalOriginFolderName, finalIsConflict);
                        }
                    }
                });
            }
        }).start();
    }

    //check if folder conflict
    protected boolean isFolderConflict(
            CloudFileService cfs,
            long toFolderId,
            String originFolderName,
            CloudProvider provider
    ) {
        boolean isConflict = false;

        if (cfs.findFileByParentIdAndName(toFolderId, originFolderName, provider) != null) {
            isConflict = true;
        }
        return isConflict;
    }

}
