package com.vallavio.ui.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.AdapterView;
import android.widget.Toast;
import butterknife.InjectView;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.HandleOpenFile;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.dao.CloudFileService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.operation.vallavio.DecryptOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.adapter.FavouriteFileListAdapter;
import com.vallavio.ui.adapter.FileListAdapter;
import com.vallavio.ui.adapter.LongPressFileListAdapter;
import com.vallavio.ui.adapter.NormalFileListAdapter;
import com.vallavio.ui.adapter.OfflineFileListAdapter;
import com.vallavio.ui.adapter.RecentFileListAdapter;
import com.vallavio.ui.adapter.SearchFileListAdapter;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.PromptDialogFragment;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListPresenter;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;
import com.radaee.viewlib.R;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists the current screen's cloud files from a single cursor loader (id 1), picks the list
 * adapter that matches the screen state, and turns request errors into messages, dialogs or state
 * resets.
 */
public class MainActivity extends HandleTrustedSharingActivity implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, MainActivityComponent.MainActivityComponentProvider, FileProgressDialog.OnStopProcessListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    @InjectView(android.R.id.list)
    StickyListHeadersListView mListView;
    @InjectView(R.id.swipe_to_refresh)
    SwipeRefreshLayout swipeRefresh;
    /**
     * Maps a folder's row id (cast to int) to the first visible list position to restore when that
     * folder is shown again; entries are removed once applied.
     */
    private SparseArray<Integer> mFirstRows;
    private FileListAdapter mFileListAdapter;
    private CloudFile mParentFolder = null;


    public enum UIState {
        NOT_LINK, LOADING_FILES, VIEW_FILES,
        VIEW_FILES_EMPTY_DIR,
        NO_INTERNET_CONNECTION,
        VIEW_FILES_OFFLINE
    }

    private UIState mCurrentUIState; // indicate current UI state
    public enum SortingType {byCloudProvider, byName, byNameDesc,
        byDate, byDateDesc}
    private SortingType sortingType;
    private boolean tapOnceOnOverflow = false;
    private CloudFile currentLocalFileUploading = null;
    private ArrayList<CloudFile> selectedFiles = new ArrayList<CloudFile>();
    private boolean longPressOnList = false;
    private CloudFile selectedRecentFile = null;
    EventBus bus;
    /**
     * Saved list scroll state, restored after the next finished load and then cleared so it
     * applies only once.
     */
    private Parcelable listState = null;

    @Override
    public void onRequestCustomError(
            Request request, Bundle resultData) {
        super.onRequestCustomError(request, resultData);

        // The progress dialog is dismissed for every error, including the silently ignored one,
        // before any code-specific handling.
        dissmisProgessDialog();
        int errorCode = resultData
                .getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE");
        // Only the matching codes here return early; code 1053 shows its message and still goes on
        // to the per-request handling below.
        switch (errorCode) {
            case 3000:
                return;
            case 1013:
                showMessage(getString(2131362063), getString(2131362070));
                // Reloads the listing after showing the message.
                onRefresh();
                return;
            case 1041:
                handleUnlinkedProvider();
                return;
            case 1053:
                showMessage(getString(2131362063),
                        getString(2131362075));
                break;
        }

        L.e(TAG,
                "onRequestCustomError " + errorCode + " request " + request.toString());
        // Any request type not listed falls to the default and shows the generic unknown-error
        // dialog.
        switch (request.getRequestType()) {
            case 1:
                swipeRefresh.setRefreshing(false);
                break;
            case 22:
                // Both calls run when no local file is uploading, so the error is reported twice;
                // with a local upload only uploadLocalFileError runs.
                if (currentLocalFileUploading == null) {
                    onEncryptInCloudError(errorCode, request);
                }
                uploadLocalFileError(errorMessage(errorCode, request), false);
                break;
            case 18:
                String action = request.getString("param action");
                if(action != null && action.equals("action delete uploaded file")){
                    HandleOpenFile.deleteFile();
                }
                // Chain for types 18, 17 and 19: 18 may delete the uploaded file, then stops on
                // 1014; 17 stops on 1015; everything else reaches 19, which hides the progress bar
                // and shows a message for only three codes.
                if (errorCode == 1014) return;
                // falls through
            case 17:
                if (errorCode == 1015) break;
                // falls through
            case 19:
                dismissProgressBar();
                if (errorCode == 1030) {
                    showMessage(getString(2131362063), getString(2131362029));
                } else if (errorCode == 1100) {
                    showMessage(getString(2131362063), getString(2131362031));
                } else if (errorCode == 1043) {
                    showMessage(getString(2131362063), getString(2131362030));
                }
                break;
            case 50:
            case 51:
                // Any error on these request types turns off fingerprint login and clears the
                // stored fingerprint password, whatever the error code.
                LocalStorage.getInstance().setFingerPrintForLoginEnabled(false);
                LocalStorage.getInstance().setPasswordFingerPrint("");
                String actionName = request.getString("param action");
                if("action_create_menu".equals(actionName)){
                    tapOnceOnOverflow = false;
                }
                // Reads the same error code again; codes 10 and 11 get their own message, others
                // show nothing more.
                switch (resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE")) {
                    case 10:
                        dissmisProgessDialog();
                        showMessage(getString(2131362063), getString(2131362133));
                        break;
                    case 11:
                        dissmisProgessDialog();
                        showMessage(getString(2131362063), getString(2131362132));
                        break;
                }
                break;
            case 36:
                dismissProgressBar();
                // Code 1031 only hides the progress bar, with no dialog.
                if (errorCode != 1031) {
                    dialogShowUnknownError();
                }
                break;
            case 44:
                dialogDismissContactingServer();
                // Code 13 stops here; every other code for type 44 falls into the type 46
                // handling.
                if (errorCode == 13) {
                    showDialog(6);
                    break;
                }
                // falls through
            case 46:
                // The folder id comes from the result bundle, not from the request.
                String folderId = resultData.getString("GetParentFolderOperation/param folder id");
                CloudFile currentFolder = CloudFileService.from(this).findFileByFileId(folderId);
                parentFolderIsDeleted(currentFolder);
                break;
            default:
                dialogShowUnknownError();
                break;
        }
    }

    private void handleUnlinkedProvider() {
        // The provider title is read before the provider is unlinked.
        Toast.makeText(this, "You are no longer connected to " +mCloudProvider.getCloudProviderType().getTitle() +" provider. Please connect again", Toast.LENGTH_LONG).show();
        AccountUtil.unlinkProvider(this, mCloudProvider);
        // Asks the navigation list to start adding a provider again.
        bus.post(new NavigationListPresenter.OnAddCloudProviderClicked());
        swipeRefresh.setRefreshing(false);

    }

    @Override
    protected void showRequestKeyDialog(final Bundle data, int message) {
        String msg = "";

        // With a friendly name, it is passed as the format argument of the given message; without
        // one, the given message id is ignored and a fixed string is used.
        if (data.getString("request friendly name") != null) {
            msg = this.getString(message,
                    (Object[]) new String[]{
                            data.getString("request friendly name")});
        } else msg = this.getString(2131362115);
        PromptDialogFragment dlg = PromptDialogFragment.newInstance(this.getString(R.string.app_name),msg);
        dlg.setmCallback(new BaseRetainDialog.DialogCallback() {
            @Override
            public void onOkay(String selectedValue) {
                // Without a network the tap does nothing and gives no feedback.
                if(!CommonUtil.isNetworkAvailable(MainActivity.this)){
                    return;
                }
                // The bundle key ends with a space and must match the writer's key exactly.
                String key = data.getString("request key id ");
                Request requestKey = CloudProviderRequestFactory
                        .requestKey(key);
                MainActivity.this.execute(requestKey);
            }

            @Override
            public void onCancel(String selectedValue) {
            }
        });
        dlg.show(this);
    }

    /**
     * Shows the user-facing reaction to an encrypt-in-cloud error; unknown codes show the generic
     * dialog.
     */
    private void onEncryptInCloudError(int errorCode, Request request) {
        switch (errorCode) {
            case 13:
                showDialog(6);
                break;
            case 1001:
            case 1002:
            case 1003:
            case 1004:
                showCentreToast(2131362052);
                break;
            case 1005:
                showCentreToast(2131362268);
                break;
            case 1006:
                showMessage(getString(2131362063), getString(2131362073));
                break;
            case 1011:
                showCentreToast(2131362041);
                break;
            case 1012:
                showCentreToast(2131362042);
                break;
            case 1014:
                showCentreToast(2131362326);
                break;
            case 1015:
                showCentreToast(2131362051);
                break;
            case 1019:
                showMessage(getString(2131362063), getString(2131362015));
                break;
            case 1023:
                showMessage(getString(2131362063), getString(2131362064));
                break;
            case 1033:
                showMessage(getString(2131362063), getString(2131362073));
                break;
            case 1043:
                // With a folder policy, a key-request dialog is offered; if onForbiddenKey returns
                // null, nothing is shown.
                FolderPolicy folderPolicy = (FolderPolicy) request.getParcelable("policy");
                if (folderPolicy != null) {
                    Bundle promptData = DecryptOperation.onForbiddenKey(this, folderPolicy);
                    if (promptData != null) {
                        showRequestKeyDialog(promptData,
                                2131362113);
                    }
                } else {
                    showMessage(getString(2131362063),getString(2131362073));
                }
                break;
            case 1099:
                showMessage(getString(2131362063), "Upload to this folder is restricted");
                break;
            case 1100:
                showMessage(getString(2131362063), "Please check your network");
                break;
            case 1200:
                CloudFile cloudFile = (CloudFile) request.getParcelable(
                        "cDownloadFileOperation.PARAM_CLOUD_FILE");
                if (cloudFile != null) {
                    downloadFailedRaw(cloudFile);
                } else showCentreToast(2131362042);
                break;
            case 1201:
                showCentreToast(2131362043);
                break;
            default:
                dialogShowUnknownError();
                break;
        }
    }

    /**
     * Returns the text for an upload error, or "Unknown error" for unlisted codes. Some codes also
     * act directly: 1043 may open the key-request dialog and then returns null, and 1200 and 1201
     * show a toast or mark the download failed while still returning "Unknown error".
     */
    private String errorMessage(int errorCode, Request request) {
        String message = "Unknown error";
        switch (errorCode) {
            case 1001:
            case 1002:
            case 1003:
            case 1004:
                message = getResources().getString(2131362052);
                break;
            case 1005:
                message = getResources().getString(2131362268);
                break;
            case 1006:
                message = getResources().getString(2131362073);
                break;
            case 1011:
                message = getResources().getString(2131362041);
                break;
            case 1012:
                message = getResources().getString(2131362042);
                break;
            case 1014:
                message = getResources().getString(2131362326);
                break;
            case 1015:
                message = getResources().getString(2131362051);
                break;
            case 1023:
                message = getResources().getString(2131362064);
                break;
            case 1033:
                message = getResources().getString(2131362073);
                break;
            case 1043:
                FolderPolicy folderPolicy = (FolderPolicy) request.getParcelable("policy");
                if (folderPolicy != null) {
                    Bundle promptData = DecryptOperation.onForbiddenKey(this, folderPolicy);
                    if (promptData != null) {
                        showRequestKeyDialog(promptData,
                                2131362113);
                    }
                    message = null;
                } else {
                    message = getResources().getString(2131362073);
                }
                break;
            case 1053:
                message = getResources().getString(2131362075);
                break;
            case 1099:
                message = "Upload to this folder is restricted";
                break;
            case 1100:
                message = "Please check your network";
                break;
            case 1200:
                CloudFile cloudFile = (CloudFile) request.getParcelable(
                        "cDownloadFileOperation.PARAM_CLOUD_FILE");
                if (cloudFile != null) {
                    downloadFailedRaw(cloudFile);
                } else showCentreToast(2131362042);
                break;
            case 1201:
                showCentreToast(2131362043);
                break;
            default:
                break;
        }
        return message;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                boolean isRootFolder = isCurrentFolderRoot();
                String searchKey = activeScreen.filter;
                // The offline flag is stored before branching, so it always reflects the screen
                // this loader was built for.
                getLocalStorage().setOfflinesView(activeScreen.screenState == HandleFileActivity.WorkingScreenState.Offline);
                if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Offline) {
                    return CloudFileService.from(this).getOfflineFiles(searchKey,
                            sortingType);
                } else if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Search) {
                    return CloudFileService.from(this).getSearchFiles(sortingType);
                } else if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Recent
                        && activeScreen.parentPath.equals("/")) {// not in a folder
                    return CloudFileService.from(this).getRecentFiles(searchKey,
                            sortingType);
                } else if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Favourite
                        && activeScreen.parentPath.equals("/")){
                    return CloudFileService.from(this).getFavouriteFiles(searchKey, sortingType);
                } else {
                    if (!activeScreen.netStatus) {
                        CursorLoader offlineCursor;
                        String where;
                        String[] searchArgs = null;
                        String sortString;

                        String parentId = String.valueOf(activeScreen.parentID);
                        // A parent id of -1 means the top of the offline view, which lists only
                        // offline directories that contain offline files; otherwise, children of
                        // the parent that are marked offline are listed.
                        if (!parentId.equals("-1")) {
                            where = NccContent.CloudStorage.Columns.PARENT_ID.getName() + " = ? and "
                                    + NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName() + " = 1 ";
                        } else {
                            where = NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName() + " = 1 and "
                                    + NccContent.CloudStorage.Columns.IS_DIRECTORY.getName() + " = 1 and "
                                    + NccContent.CloudStorage.Columns.CONTAINS_OFFLINEFILE.getName() + " = 1 ";
                        }

                        // The bound arguments must follow the order of the ? placeholders: the
                        // parent id first (when used), then the search key.
                        if (!parentId.equals("-1")) {
                            if (!TextUtils.isEmpty(searchKey)) {
                                where = where + " and " + NccContent.CloudStorage.Columns.NAME.getName() + " like '%'||?||'%'";
                                searchArgs = new String[]{parentId, searchKey};
                            } else {
                                searchArgs = new String[]{parentId};
                            }
                        } else {
                            if (!TextUtils.isEmpty(searchKey)) {
                                where = where + " and " + NccContent.CloudStorage.Columns.NAME.getName() + " like '%'||?||'%'";
                                searchArgs = new String[]{searchKey};
                            }
                        }

                        sortString = "SortName COLLATE NOCASE";

                        // For byCloudProvider without a provider, the default case-insensitive
                        // name sort is kept.
                        if(sortingType == SortingType.byCloudProvider){
                            if(mCloudProvider != null)
                                sortString = mCloudProvider.sortItemsFromDB(isRootFolder);
                        }else
                            if (sortingType == SortingType.byName)
                                sortString = "SortName COLLATE NOCASE";
                            else if (sortingType == SortingType.byNameDesc)
                                sortString = "SortName COLLATE NOCASE desc";
                            else if (sortingType == SortingType.byDateDesc)
                                sortString = NccContent.CloudStorage.Columns.LAST_MODIFIED.getName() + " desc";
                            else if (sortingType == SortingType.byDate)
                                sortString = NccContent.CloudStorage.Columns.LAST_MODIFIED.getName();

                        offlineCursor = new CursorLoader(this,
                                NccContent.CloudStorage.CONTENT_URI,
                                NccContent.CloudStorage.PROJECTION, where, searchArgs, sortString);
                        return offlineCursor;
                    }else {
                        CursorLoader loader;
                        String where;
                        ArrayList<String> searchArgs = new ArrayList<>();
                        String sortString;

                        String parentId = String.valueOf(activeScreen.parentID);
                        where = NccContent.CloudStorage.Columns.PARENT_ID.getName() + " = ? ";

                        if (!TextUtils.isEmpty(searchKey)) {
                            where = where + " and " + NccContent.CloudStorage.Columns.NAME.getName() + " like '%'||?||'%'";
                            searchArgs.add(parentId);
                            searchArgs.add(searchKey);
                        } else {
                            searchArgs.add(parentId);
                        }

                        sortString = "SortName COLLATE NOCASE";
                        if(mCloudProvider != null) {
                            sortString = mCloudProvider.sortItemsFromDB(isRootFolder);
                            // A non-empty result is used as a clause plus one argument; its
                            // placeholder comes after the parent id and search key, so the
                            // argument is added last.
                            String[] extra = mCloudProvider.extraSQLArgs(isRootFolder);
                            if(extra.length != 0){
                                where = where + " and " + extra[0];
                                searchArgs.add(extra[1]);
                            }
                        }

                        // An explicit sort choice replaces the provider's sort; only
                        // byCloudProvider keeps it.
                        if (sortingType == SortingType.byName)
                                sortString = "SortName COLLATE NOCASE";
                            else if (sortingType == SortingType.byNameDesc)
                                sortString = "SortName COLLATE NOCASE desc";
                            else if (sortingType == SortingType.byDateDesc)
                                sortString = NccContent.CloudStorage.Columns.LAST_MODIFIED.getName() + " desc";
                            else if (sortingType == SortingType.byDate)
                                sortString = NccContent.CloudStorage.Columns.LAST_MODIFIED.getName();

                        String[] args = searchArgs.toArray(new String[searchArgs.size()]);

                        loader = new CursorLoader(this,
                                NccContent.CloudStorage.CONTENT_URI,
                                NccContent.CloudStorage.PROJECTION, where, args, sortString);
                        return loader;
                    }
                }
            default:
                throw new IllegalArgumentException("Invalid loader id");

        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        L.d(TAG, "onLoadFinished ");
        // A cursor that is already closed is ignored.
        if (data.isClosed()) return;
        switch (loader.getId()) {
            case 1:
                if(!longPressOnList) {
                    // The adapter is replaced only when its screen state differs from the current
                    // one, so a reload on the same screen keeps the adapter and its scroll
                    // position.
                    if (mFileListAdapter.isOfflineFiles() != activeScreen.screenState) {
                        if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Offline) {
                            mFileListAdapter = new OfflineFileListAdapter(this, bus);
                        } else if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Recent) {
                            mFileListAdapter = new RecentFileListAdapter(this, bus);
                        } else if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Search) {
                            mFileListAdapter = new SearchFileListAdapter(this, bus);
                        } else if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Favourite){
                            mFileListAdapter = new FavouriteFileListAdapter(this, bus);
                        } else {
                            mFileListAdapter = new NormalFileListAdapter(this, bus);
                        }
                        mListView.setAdapter(mFileListAdapter);
                    }
                }else {
                    // In long-press mode a single LongPressFileListAdapter is kept across reloads
                    // and is given the selected-files list.
                    if (mFileListAdapter.isOfflineFiles() != HandleFileActivity.WorkingScreenState.LongPress) {
                        mFileListAdapter = new LongPressFileListAdapter(this, bus);
                        ((LongPressFileListAdapter)mFileListAdapter).setSelectedFile(selectedFiles);
                        mListView.setAdapter(mFileListAdapter);
                    }
                }

                // These are set on every load because the adapter may have just been replaced.
                mFileListAdapter.mCloudProvider = mCloudProvider;
                mFileListAdapter.mParentFolder = mParentFolder;
                mFileListAdapter.mSelectedFile = selectedRecentFile;
                if (selectedRecentFile != null){
                    data.moveToFirst();
                    // The do-while runs its body at least once, even on an empty cursor;
                    // exceptions while reading a row are ignored. Every row whose id matches
                    // starts a smooth scroll.
                    do {
                        try {
                            CloudFile file = new CloudFile(data);
                            if (file.getFileId().equals(selectedRecentFile.getFileId())){
                                mListView.smoothScrollToPosition(data.getPosition());
                            }
                        } catch (Exception e){

                        }
                    }
                    while (data.moveToNext());
                    // The cursor is rewound before the adapter receives it.
                    data.moveToFirst();
                }
                mFileListAdapter.changeCursor(data);
                // While loading or showing the no-connection state, the UI state is left as it is;
                // only the cursor is swapped.
                if (!(mCurrentUIState == UIState.LOADING_FILES ||
                        mCurrentUIState == UIState.NO_INTERNET_CONNECTION)) {
                    if (data.getCount() > 0) {
                        switchUIState(UIState.VIEW_FILES);
                        //load last file position at current folder
                        CloudFile currentFile = CloudFileService.from(this).findFileByFileId(getLocalStorage().getCurrentFileId());
                        if (currentFile != null) {
                            // A stored position of 0 (or no entry) needs no restore. The selection
                            // is posted so it runs after the list has taken the new cursor, and
                            // the entry is removed so it applies only once.
                            final int firstPos = mFirstRows.get((int) currentFile.getId(), 0);
                            if (firstPos > 0) {
                                mListView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mListView.setSelection(firstPos);
                                    }
                                });

                                mFirstRows.remove((int)currentFile.getId());
                            }
                        }
                    } else {
                        switchUIState(UIState.VIEW_FILES_EMPTY_DIR);
                    }
                }

                if(listState != null){
                    mListView.onRestoreInstanceState(listState);
                    listState = null;
                }

                break;
            default:
                throw new IllegalArgumentException("Invalid loader id");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        L.d("LOADER", "onLoaderReset");
        switch (loader.getId()) {
            case 1:
                // The adapter drops its cursor reference here, because the loader is about to
                // release that cursor.
                mFileListAdapter.changeCursor(null);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid loader id: " + loader.getId());
        }
    }
}
