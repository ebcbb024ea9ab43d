package com.vallavio.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Toast;
import butterknife.InjectView;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.shared.ShareFile;
import com.vallavio.dao.CloudFileService;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.dialog.EditBoxDialog;
import com.vallavio.ui.dialog.EnterFolderNameDialog;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.NccAlertBuilder;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.ui.scanner.ScannerActivity;
import com.vallavio.util.CommonUtil;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * Main file browser screen. It builds the toolbar menu from the UI state, the working screen state
 * and connectivity, and routes menu actions to sorting, folder creation, uploads, scanning and
 * text creation.
 */
public class MainActivity extends HandleTrustedSharingActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, MainActivityComponent.MainActivityComponentProvider, FileProgressDialog.OnStopProcessListener {

    @InjectView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefresh;
    @InjectView(R.id.toolbar)
    Toolbar toolbar;


    /**
     * Stays null until a state is set, and prepareMenuEntries does nothing while it is null.
     */
    private UIState mCurrentUIState;
    private SortingType sortingType;

    /**
     * When null, the sharedLocked checks are skipped and only the stored current file's share
     * options decide.
     */
    private CloudFile mParentFolder = null;

    /**
     * Set only when the user confirms a photo name, before the camera is launched.
     */
    private File photoFileExport = null;
    /**
     * An empty string means no cloud filter is active. The sort handlers compare its length with
     * 0, so it must not be null.
     */
    private String cloudSearchFilter = "";


    public enum UIState {
        NOT_LINK, LOADING_FILES, VIEW_FILES, VIEW_FILES_EMPTY_DIR, NO_INTERNET_CONNECTION, VIEW_FILES_OFFLINE
    }

    /**
     * The Desc variants reverse the direction of byName and byDate.
     */
    public enum SortingType {
        byCloudProvider, byName, byNameDesc, byDate, byDateDesc
    }


    private void prepareMenuEntries(Menu menu) {

        // With no UI state yet, the menu is left exactly as inflated.
        if (mCurrentUIState != null) {


            // && binds tighter than ||, so this hides the write actions when the parent folder is
            // marked offline or when the screen is in Offline state, whichever holds.
            if (mParentFolder != null && mParentFolder.isFolderOffline || activeScreen.screenState == HandleFileActivity.WorkingScreenState.Offline) {
                menu.findItem(R.id.trusted_share_action).setVisible(false);
                menu.findItem(R.id.refresh_menu_action).setVisible(false);
                menu.findItem(R.id.new_folder_menu_action).setVisible(false);
                menu.findItem(R.id.upload_existing_file_menu_action).setVisible(false);
                menu.findItem(R.id.upload_photo_menu_action).setVisible(false);
            } else {

                // Sharing the current folder is offered only online and never at the root.
                menu.findItem(R.id.trusted_share_action).setVisible(activeScreen.screenState == HandleFileActivity.WorkingScreenState.Online && !isCurrentFolderRoot());

                // The offline branch above does not touch swipe refresh, so it keeps its previous
                // enabled state there.
                swipeRefresh.setEnabled(activeScreen.screenState == HandleFileActivity.WorkingScreenState.Online);


                // NO_INTERNET_CONNECTION and VIEW_FILES_OFFLINE leave the refresh item's
                // visibility unchanged.
                switch (mCurrentUIState) {
                    case LOADING_FILES:
                    case NOT_LINK:
                        menu.findItem(R.id.refresh_menu_action).setVisible(false);
                        break;
                    case VIEW_FILES:
                    case VIEW_FILES_EMPTY_DIR:
                        boolean enableOps = activeScreen.screenState == HandleFileActivity.WorkingScreenState.Online;
                        menu.findItem(R.id.refresh_menu_action).setVisible(enableOps);
                        break;
                    default:
                        break;
                }

                // NOT_LINK never reveals the create and upload actions.
                if (mCurrentUIState != UIState.NOT_LINK && activeScreen.screenState == HandleFileActivity.WorkingScreenState.Online) {

                    MenuItem folderMenu = menu.findItem(R.id.new_folder_menu_action);
                    folderMenu.setVisible(true);

                    MenuItem fileMenu = menu.findItem(R.id.upload_existing_file_menu_action);
                    fileMenu.setVisible(true);

                    MenuItem photoMenu = menu.findItem(R.id.upload_photo_menu_action);
                    photoMenu.setVisible(true);
                }

                // This runs after the block above on purpose: lost connectivity hides folder, file
                // and photo actions even when the screen state is still Online.
                if (!activeScreen.netStatus || !CommonUtil.isNetworkAvailable(this)) {
                    MenuItem folderMenu = menu.findItem(R.id.new_folder_menu_action);
                    folderMenu.setVisible(false);

                    MenuItem fileMenu = menu.findItem(R.id.upload_existing_file_menu_action);
                    fileMenu.setVisible(false);

                    MenuItem photoMenu = menu.findItem(R.id.upload_photo_menu_action);
                    photoMenu.setVisible(false);

                }

                customizeMenuItemsForSorting(menu);
            }
        }

    }

    /**
     * byCloudProvider and a null sorting type both clear the name and date icons.
     */
    private void customizeMenuItemsForSorting(Menu menu) {
        if (MainActivity.this.sortingType == SortingType.byName) {
            menu.findItem(R.id.order_by_name_action).setIcon(R.drawable.list_selected_ascending);
            menu.findItem(R.id.order_by_date_action).setIcon(null);
        } else if (MainActivity.this.sortingType == SortingType.byNameDesc) {
            menu.findItem(R.id.order_by_name_action).setIcon(R.drawable.list_selected_descending);
            menu.findItem(R.id.order_by_date_action).setIcon(null);
        } else if (MainActivity.this.sortingType == SortingType.byDate) {
            menu.findItem(R.id.order_by_date_action).setIcon(R.drawable.list_selected_ascending);
            menu.findItem(R.id.order_by_name_action).setIcon(null);
        } else if (MainActivity.this.sortingType == SortingType.byDateDesc) {
            menu.findItem(R.id.order_by_date_action).setIcon(R.drawable.list_selected_descending);
            menu.findItem(R.id.order_by_name_action).setIcon(null);
        } else {
            menu.findItem(R.id.order_by_date_action).setIcon(null);
            menu.findItem(R.id.order_by_name_action).setIcon(null);
        }
    }

    /**
     * Returns true when the item id was handled here.
     */
    private boolean handleMenuItemClick(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.trusted_share_action:
                trustedShareCurrentFolder();
                break;
            case R.id.multi_sharing_menu:
                onMultiSharingAction();
            break;
            case R.id.select_all_menu:
                onSelectAllAction();
                break;
            case R.id.copy_all_menu:
                onCopyAllAction();
                break;
            case R.id.move_all_menu:
                onMoveAllAction();
                break;
            case R.id.multi_delete_menu:
                onMultiDeletionAction();
                break;
            // The first tap sorts by date ascending and later taps toggle the direction. In Search
            // state, loader 1 is restarted. With a cloud filter active, the filter is reapplied
            // instead of reloading. Otherwise the menu is rebuilt and the folder is fetched again.
            case R.id.order_by_date_action:
                if (MainActivity.this.sortingType == SortingType.byDate) {
                    MainActivity.this.sortingType = SortingType.byDateDesc;
                } else if (MainActivity.this.sortingType == SortingType.byDateDesc) {
                    MainActivity.this.sortingType = SortingType.byDate;
                } else {
                    MainActivity.this.sortingType = SortingType.byDate;
                }
                if (MainActivity.this.activeScreen.screenState == HandleFileActivity.WorkingScreenState.Search) {
                    startLoader(1, null);
                    customizeMenuItemsForSorting(toolbar.getMenu());
                } else {
                    if (cloudSearchFilter.length() != 0) {
                        updateFilter(cloudSearchFilter);
                        customizeMenuItemsForSorting(toolbar.getMenu());
                    } else {
                        refreshMenu();
                        onRefresh();
                    }
                }
                break;
            case R.id.order_by_name_action:
                if (MainActivity.this.sortingType == SortingType.byName) {
                    MainActivity.this.sortingType = SortingType.byNameDesc;
                } else if (MainActivity.this.sortingType == SortingType.byNameDesc) {
                    MainActivity.this.sortingType = SortingType.byName;
                } else {
                    MainActivity.this.sortingType = SortingType.byName;
                }
                if (MainActivity.this.activeScreen.screenState == HandleFileActivity.WorkingScreenState.Search) {
                    startLoader(1, null);
                    customizeMenuItemsForSorting(toolbar.getMenu());
                } else {
                    if (cloudSearchFilter.length() != 0) {
                        updateFilter(cloudSearchFilter);
                        customizeMenuItemsForSorting(toolbar.getMenu());
                    } else {
                        refreshMenu();
                        onRefresh();
                    }
                }
                break;
            // Sorting by provider has no direction, so every tap sets the same value.
            case R.id.order_by_cloud_provider_action:
                MainActivity.this.sortingType = SortingType.byCloudProvider;
                if (MainActivity.this.activeScreen.screenState == HandleFileActivity.WorkingScreenState.Search) {
                    startLoader(1, null);
                    customizeMenuItemsForSorting(toolbar.getMenu());
                } else {
                    if (cloudSearchFilter.length() != 0) {
                        updateFilter(cloudSearchFilter);
                        customizeMenuItemsForSorting(toolbar.getMenu());
                    } else {
                        refreshMenu();
                        onRefresh();
                    }
                }
                break;
            // Switching between all files and own files resets the current folder to the provider
            // root. When offline, the spinner is only stopped and nothing is fetched.
            case R.id.all_files:
                NccApplication.getAllFiles = true;
                if (mCloudProvider != null) {
                    getLocalStorage().setCurrentFileId(mCloudProvider.getRootFileId());
                }

                if (activeScreen.screenState != HandleFileActivity.WorkingScreenState.Offline) {
                    getCurrentCloudFileUsingFileId(false, true);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
                refreshMenu();
                break;
            case R.id.my_files:
                NccApplication.getAllFiles = false;
                if (mCloudProvider != null) {
                    getLocalStorage().setCurrentFileId(mCloudProvider.getRootFileId());
                }

                if (activeScreen.screenState != HandleFileActivity.WorkingScreenState.Offline) {
                    getCurrentCloudFileUsingFileId(false, true);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
                refreshMenu();
                break;

            case R.id.new_folder_menu_action:
                showNewFolderDialog();
                break;
            case R.id.upload_existing_file_menu_action:
                checkUploadFileDialog();
                break;
            case R.id.text_create_menu_action:
                checkCreateText();
                break;
            case R.id.upload_photo_menu_action:
                checkUploadPhotoDialog();
                break;

            case R.id.scan_document_menu_action:
                checkScanDoc();
                break;
            case R.id.refresh_menu_action:
                onRefresh();
                break;
            default:
                // Unknown ids return false so the caller can pass them on. Every handled id
                // returns true.
                return false;
        }
        return handled;
    }

    private void trustedShareCurrentFolder() {

        String fileId = getLocalStorage().getCurrentFileId();
        CloudFile file = CloudFileService.from(this).findFileByFileId(fileId);

        prepareDirectoryMenu(file, 0);
    }

    /**
     * A locked parent, or a share without "can_create", shows a message instead of the name
     * dialog.
     */
    private void showNewFolderDialog() {
        //check permissions


        if (mParentFolder != null) {
            // A locked parent folder refuses creation before the stored file is looked up at all.
            if (mParentFolder.sharedLocked) {
                MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                dlg.show(this);
                return;
            }
        }

        String fileId = getLocalStorage().getCurrentFileId();
        CloudFile file = CloudFileService.from(this).findFileByFileId(fileId);
        ShareFile shareFile = null;
        // A file that is not a ShareFile throws ClassCastException here and leaves shareFile null,
        // so it is treated as having no share restrictions. A null file casts to null without
        // throwing.
        try {
            shareFile = (ShareFile) file;
        } catch (Exception e) {
        }

        if (shareFile != null) {
            if (shareFile.sharedOptions != null) {
                // optBoolean gives false when "can_create" is absent, so a share with options but
                // no such key refuses creation. A share with no options at all is allowed.
                if (!shareFile.sharedOptions.optBoolean("can_create")) {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                    dlg.show(this);
                } else {
                    showCreateFolderDialog(file);
                }
            } else {
                showCreateFolderDialog(file);
            }
        } else {
            showCreateFolderDialog(file);
        }

    }

    /**
     * file must not be null, since isNCryptedBox is called on it. The encryption choice is offered
     * for boxes and shared files.
     */
    private void showCreateFolderDialog(final CloudFile file) {
        ShareFile shareFile = null;
        try {
            shareFile = (ShareFile) file;
        } catch (Exception e) {
        }
        EnterFolderNameDialog enterFolderDialog = EnterFolderNameDialog.newInstance(getString(R.string.enter_folder_title), getString(R.string.enter_folder_text), file.isNCryptedBox() || shareFile != null);
        enterFolderDialog.setmListener(new EnterFolderNameDialog.NameSelectedListener() {
            @Override
            public void onNameSelected(String folderName, boolean encrypted) {

                // Names containing / or \ are rejected with a message and no request is sent.
                if (folderName.contains("/") || folderName.contains("\\")) {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", "It is not allowed to use \\ or / in the name of a folder");
                    dlg.show(MainActivity.this);
                } else {
                    String fileId = getLocalStorage().getCurrentFileId();
                    Request childRequest = CloudProviderRequestFactory.getParentFolder(fileId, folderName, encrypted);
                    executeWithProgress(childRequest);
                }
            }
        });
        enterFolderDialog.show(this);
    }

    private void checkUploadFileDialog() {

        //check permissions
        if (mParentFolder != null) {
            if (mParentFolder.sharedLocked) {
                MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                dlg.show(this);
                return;
            }
        }

        String fileId = getLocalStorage().getCurrentFileId();
        CloudFile file = CloudFileService.from(this).findFileByFileId(fileId);
        ShareFile shareFile = null;
        try {
            shareFile = (ShareFile) file;
        } catch (Exception e) {
        }
        if (shareFile != null) {
            if (shareFile.sharedOptions != null) {
                if (!shareFile.sharedOptions.optBoolean("can_create")) {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                    dlg.show(this);
                } else {
                    showUploadFileDialog();
                }
            } else {
                showUploadFileDialog();
            }
        } else {
            showUploadFileDialog();
        }
    }

    private void showUploadFileDialog() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Request code 44 means multiple selection is allowed (API 21+), and 42 means a single
        // pick. The result handler has to tell them apart by this code.
        if (Build.VERSION.SDK_INT >= 21) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(intent, "Select File"), 44);
        } else {
            startActivityForResult(Intent.createChooser(intent, "Select File"), 42);
        }
    }

    private void checkUploadPhotoDialog() {
        //check permissions
        if (mParentFolder != null) {
            if (mParentFolder.sharedLocked) {
                MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                dlg.show(this);
                return;
            }
        }

        String fileId = getLocalStorage().getCurrentFileId();
        CloudFile file = CloudFileService.from(this).findFileByFileId(fileId);
        ShareFile shareFile = null;
        try {
            shareFile = (ShareFile) file;
        } catch (Exception e) {
        }
        if (shareFile != null) {
            if (shareFile.sharedOptions != null) {
                if (!shareFile.sharedOptions.optBoolean("can_create")) {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                    dlg.show(this);
                } else {
                    showUploadPhotoDialog();
                }
            } else {
                showUploadPhotoDialog();
            }
        } else {
            showUploadPhotoDialog();
        }

    }

    private void showUploadPhotoDialog() {
        final CharSequence[] items = {"Take a Photo", "Library", "Cancel"};

        NccAlertBuilder builder = new NccAlertBuilder(this);
        builder.setTitle("Upload Photo from...");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    useCamera();
                } else if (item == 1) {
                    loadPhotoFromAlbum();
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void loadPhotoFromAlbum() {

        // On API 23+ without CAMERA permission, this only asks for it under request code 1011 and
        // returns. The picker is not opened in this call.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1011);
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 44);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 42);
        }
    }

    private void useCamera() {
        // At most one permission is requested per call, and the call returns without opening the
        // camera. Request codes 1012 and 1013 are shared with scanDocDialog.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1012);
                return;
            }

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1013);
                return;
            }
        }

        // One timestamp feeds both the date and time parts, so they cannot disagree if the clock
        // crosses midnight between two reads. The name has the form IMG_yyyyMMdd_HHmmss.jpg.
        final long curTime = Calendar.getInstance().getTimeInMillis();
        String date = DateFormat.format("yyyyMMdd", curTime).toString();
        String time = DateFormat.format("HHmmss", curTime).toString();
        String fileName = "IMG_" + date + "_" + time + ".jpg";

        EditBoxDialog editBox = EditBoxDialog.newInstance(getString(R.string.title_new_photo), null, fileName);
        editBox.setmCallback(new BaseRetainDialog.DialogCallback() {
            @Override
            public void onOkay(String selectedValue) {
                // The chosen name goes into the app's own Pictures directory. If createNewFile
                // fails, the error is only printed and the camera is still launched.
                photoFileExport = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), selectedValue);

                try {
                    if (!photoFileExport.exists())
                        photoFileExport.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri photoURI = Uri.fromFile(photoFileExport);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request code 45 marks a camera result. photoFileExport is kept in a field so the
                // result can find the file the camera wrote to.
                startActivityForResult(intent, 45);
            }

            @Override
            public void onCancel(String selectedValue) {

            }
        });
        editBox.yesButtonName = "Take photo";
        editBox.noButtonName = "Cancel";
        editBox.show(this);
    }

    private void checkScanDoc() {
        //check permissions
        if (mParentFolder != null) {
            if (mParentFolder.sharedLocked) {
                MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                dlg.show(this);
                return;
            }
        }

        String fileId = getLocalStorage().getCurrentFileId();
        CloudFile file = CloudFileService.from(this).findFileByFileId(fileId);
        ShareFile shareFile = null;
        try {
            shareFile = (ShareFile) file;
        } catch (Exception e) {
        }
        if (shareFile != null) {
            if (shareFile.sharedOptions != null) {
                if (!shareFile.sharedOptions.optBoolean("can_create")) {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                    dlg.show(this);
                } else {
                    scanDocDialog();
                }
            } else {
                scanDocDialog();
            }
        } else {
            scanDocDialog();
        }
    }

    private void scanDocDialog() {
        // Scanning needs API 21 or later. Older systems only get a toast.
        if (Build.VERSION.SDK_INT >= 21) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1012);
                    return;
                }

                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1013);
                    return;
                }
            }

            final long curTime = Calendar.getInstance().getTimeInMillis();
            String date = DateFormat.format("yyyyMMdd", curTime).toString();
            String time = DateFormat.format("HHmmss", curTime).toString();
            // Unlike photos, the scan name carries no extension.
            String fileName = "SCAN_" + date + "_" + time;

            EditBoxDialog editBox = EditBoxDialog.newInstance(getString(R.string.title_new_scan), null, fileName);
            editBox.setmCallback(new BaseRetainDialog.DialogCallback() {
                @Override
                public void onOkay(String selectedValue) {
                    Intent scanIntent = new Intent(MainActivity.this, ScannerActivity.class);
                    scanIntent.putExtra(ScannerActivity.DOC_NAME, selectedValue);
                    // Request code 99 marks a scan result.
                    startActivityForResult(scanIntent, 99);
                }

                @Override
                public void onCancel(String selectedValue) {

                }
            });
            editBox.yesButtonName = "Scan document";
            editBox.noButtonName = "Cancel";
            editBox.show(this);
        } else {
            Toast.makeText(this, "This feature is not supported in the version of the OS", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkCreateText() {
        //check permissions
        if (mParentFolder != null) {
            if (mParentFolder.sharedLocked) {
                MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                dlg.show(this);

                return;
            }
        }

        String fileId = getLocalStorage().getCurrentFileId();
        CloudFile file = CloudFileService.from(this).findFileByFileId(fileId);
        ShareFile shareFile = null;
        try {
            shareFile = (ShareFile) file;
        } catch (Exception e) {
        }
        if (shareFile != null) {
            if (shareFile.sharedOptions != null) {
                if (!shareFile.sharedOptions.optBoolean("can_create")) {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share", getString(R.string.no_create_perm));
                    dlg.show(this);
                } else {
                    createTextDialog();
                }
            } else {
                createTextDialog();
            }
        } else {
            createTextDialog();
        }
    }

    private void createTextDialog() {
        // "myfile.txt" is the fallback name used below when the entry ends up empty.
        EditBoxDialog editBox = EditBoxDialog.newInstance(getString(R.string.title_create_text), null, "", "myfile.txt");
        editBox.setmCallback(new BaseRetainDialog.DialogCallback() {
            @Override
            public void onOkay(String selectedValue) {

                // Name rules: empty becomes "myfile.txt"; "notes" becomes "notes.txt"; "notes.txt"
                // is kept; "notes." becomes "notes" with no extension added. Only one trailing dot
                // is removed, so "a.." becomes "a.".
                if (selectedValue.length() == 0) {
                    selectedValue = "myfile.txt";
                } else {
                    if (!selectedValue.endsWith(".")) {
                        if (!selectedValue.endsWith(".txt")) {
                            selectedValue = selectedValue + ".txt";
                        }
                    } else {
                        selectedValue = selectedValue.substring(0, selectedValue.length() - 1);
                    }
                }
                // Catches the single "." input, which the dot-stripping above turns into an empty
                // name.
                selectedValue = selectedValue.length() == 0 ? "myfile.txt" : selectedValue;
                Intent createTextIntent = new Intent(MainActivity.this, CreateTextActivity.class);
                createTextIntent.putExtra(CreateTextActivity.TEXT_NAME, selectedValue);
                // Request code 101 marks a created text file.
                startActivityForResult(createTextIntent, 101);
            }

            @Override
            public void onCancel(String selectedValue) {

            }
        });
        editBox.yesButtonName = "Create file";
        editBox.noButtonName = "Cancel";
        editBox.show(this);
    }


    private void createNewFolder(String folderName, CloudFile file, boolean encrypted) {
        Request folderRequest = CloudProviderRequestFactory.newFolder(file.getFileId(), folderName, file, encrypted);
        executeWithProgress(folderRequest);
    }


}
