/*
 * Finishes a move by deleting the originals after the inherited copy has run. When the transfer
 * ends uncanceled, the selected files are walked from the head of the list one at a time, and each
 * transferred, unlocked item is deleted both locally and on the server. Only after the list is
 * empty does the service report the items that were not transferred and stop itself. A canceled
 * transfer skips all deletion and reports at once.
 */
package com.vallavio.service.MoveMultiItems;

import android.os.Build;
import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.CopyMultiItems.CopyService;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;

import java.io.IOException;

public class MoveService extends CopyService {

    /**
     * Assigned only on the uncanceled path and before the deletion walk starts, because
     * multiDeletionByStep calls it when the list runs empty.
     */
    private DeletionCallback deleteCallback;

    @Override
    protected void foregroundServiceName() {
        codeForO("Moving Files", 71);
    }

    @Override
    protected void transferIsFinished() {
        if (!downloadIsCanceled) {
            deleteCallback = new DeletionCallback() {
                @Override
                public void onFinish() {
                    // Builds a comma-separated list of display names: two failed items whose
                    // modified names are a and b give "a, b", and an empty list gives an empty
                    // string. The same report is sent under code 5 in both branches.
                    StringBuilder notTransferredItemNames = new StringBuilder();
                    for (CloudFile file : notTransferredItems){
                        if (notTransferredItemNames.length() > 0){
                            notTransferredItemNames.append(", ");
                        }
                        notTransferredItemNames.append(FileUtil.modifyFileName(file));
                    }
                    sendMessage(5, notTransferredItemNames.toString());
                    stopSelf();
                }
            };
            // in finished try to delete transferred items, but also check not transferred items list
            multiDeletionByStep();
        } else {
            StringBuilder notTransferredItemNames = new StringBuilder();
            for (CloudFile file : notTransferredItems){
                if (notTransferredItemNames.length() > 0){
                    notTransferredItemNames.append(", ");
                }
                notTransferredItemNames.append(FileUtil.modifyFileName(file));
            }
            sendMessage(5, notTransferredItemNames.toString());
            stopSelf();
        }
    }

    /**
     * Consumes selectedFiles from index 0. Skipped items (not transferred, so still needed at the
     * source, or sharedLocked) are removed and the walk recurses at once. A deletable item stays
     * at the head until its delete request answers, and the listener then removes it.
     */
    private void multiDeletionByStep() {
        if (selectedFiles.size() > 0) {
            final CloudFile current = selectedFiles.get(0);
            if (!notTransferredItems.contains(current)) { // means it's transferred and in origin folder
                if (current.sharedLocked) { // we can't remove file that has sharedLocked true
                    selectedFiles.remove(0);
                    multiDeletionByStep();
                } else {
                    boolean isDir = current.isDirectory();
                    deleteSingleCloudFile(current, isDir);
                }
            } else {
                selectedFiles.remove(0);
                multiDeletionByStep();
            }
        } else {
            deleteCallback.onFinish();
        }
    }

    /**
     * Removes any offline copy first, either a whole offline folder or a single offline file; an
     * I/O failure there is only logged, so the server delete still runs.
     */
    private void deleteSingleCloudFile(final CloudFile item, boolean isFolder) {
        try {
            if (item.isFolderOffline) {
                FileUtil.delete(FileUtil.getOfflineFolderFile(item));
            } else if (CommonUtil.isOffline(item.offlineFilePath)) {
                FileUtil.delete(FileUtil.getOfflineFile(this, item));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Shortcuts for offline files are removed on API 25 (N_MR1) and later, where the launcher
        // shortcut API exists.
        if (CommonUtil.isOffline(item.offlineFilePath) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            FileUtil.removeShortcut(this, item);
        }
        Request request = CloudProviderRequestFactory.delete(item.getFileId(), isFolder, item);
        // All four outcomes do the same thing: drop the head item and move on, so a failed delete
        // never stops the walk and the finish callback still fires. The size check keeps remove(0)
        // from throwing on an empty list.
        NccApplication.getRequestManager().execute(request, new RequestManager.RequestListener() {
            @Override
            public void onRequestFinished(Request request, Bundle resultData) {
                if (selectedFiles.size() > 0) {
                    selectedFiles.remove(0);
                }
                multiDeletionByStep();
            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode) {
                if (selectedFiles.size() > 0) {
                    selectedFiles.remove(0);
                }
                multiDeletionByStep();
            }

            @Override
            public void onRequestDataError(Request request) {
                if (selectedFiles.size() > 0) {
                    selectedFiles.remove(0);
                }
                multiDeletionByStep();
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData) {
                if (selectedFiles.size() > 0) {
                    selectedFiles.remove(0);
                }
                multiDeletionByStep();
            }
        });
    }

    private interface DeletionCallback {
        void onFinish();
    }
}
