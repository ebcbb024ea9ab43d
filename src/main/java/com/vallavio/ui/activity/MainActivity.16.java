package com.vallavio.ui.activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.SearchCloudFile;
import com.vallavio.cloudprovider.googledrive.GoogleDriveCloudProvider;
import com.vallavio.cloudprovider.shared.ShareFile;
import com.vallavio.cloudprovider.shared.generic.GenericShareCloudProvider;
import com.vallavio.cloudprovider.shared.myshares.MySharesCloudProvider;
import com.vallavio.cloudprovider.shared.myshares.RecipientsCallback;
import com.vallavio.model.FolderPolicy;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.NccAlertBuilder;
import com.vallavio.ui.sidenavigation.NavigationDrawerFragment;
import com.vallavio.util.CommonUtil;
import com.radaee.viewlib.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends HandleTrustedSharingActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, MainActivityComponent.MainActivityComponentProvider,
        FileProgressDialog.OnStopProcessListener {
    private NavigationDrawerFragment navigationDrawerFragment;
    private boolean tapOnceOnOverflow = false;
    private CloudFile selectedRecentFile = null;
    private String previousLocation = null;
    private String previousFileID = null;

    private void showShareFileMenu(CloudFile cloudFile, String comment, View overflow) {
        tapOnceOnOverflow = false;
        PopupMenu popup = new PopupMenu(MainActivity.this, overflow);

        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(2131886093, popup.getMenu());

        if (!CommonUtil.isOffline(cloudFile.offlineFilePath)) {
            popup.getMenu().findItem(R.id.online).setChecked(true);
        } else popup.getMenu().findItem(R.id.offline).setChecked(true);
        popup.getMenu().findItem(R.id.favorite).setTitle(CommonUtil.isFavourite(cloudFile.isFavouriteFile)
                ? MainActivity.this.getString(2131361985)
                : MainActivity.this.getString(2131361983));
        if (activeScreen.screenState != HandleFileActivity.WorkingScreenState.Recent) {
            popup.getMenu().findItem(R.id.locate).setVisible(false);
            popup.getMenu().findItem(R.id.remove_from_list).setVisible(false);
        } else {
            CloudFile parentFile = cloudFile.getParent(MainActivity.this);
            if (parentFile != null) {
                int len = parentFile.getName().length();
                if (len > 30) {
                    String folderName = parentFile.getName().substring(0, 8) + "...";
                    folderName += parentFile.getName().substring(len - 8);
                    popup.getMenu().findItem(R.id.locate).setTitle("Locate in '" + folderName + "'");
                } else
                    popup.getMenu().findItem(R.id.locate).setTitle("Locate in '" + parentFile.getName() + "'");
            }
        }

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;
                ShareFile shareFile = (ShareFile) cloudFile;
                GenericShareCloudProvider.getIdsfromFileID(cloudFile.getFileId());
                switch (item.getItemId()) {
                    case R.id.online:
                        if (!CommonUtil.isOffline(cloudFile.offlineFilePath))
                            makeShareOffline(cloudFile, comment);
                        break;
                    case R.id.offline:
                        if (CommonUtil.isOffline(cloudFile.offlineFilePath))
                            makeShareOffline(cloudFile, comment);
                        break;
                    case R.id.open:
                        if (shareFile.sharedOptions != null && !cloudFile.getAccountId().equals(CloudProviderType.MYSHARES.getTitle())
                                && (!shareFile.sharedOptions.optBoolean("can_download") || !cloudFile.getAccountId().equals(CloudProviderType.SHAREDWITHME.getTitle()))) {
                            if (shareFile.sharedOptions != null && !shareFile.sharedOptions.optBoolean("can_read")) {
                                Toast.makeText(MainActivity.this, "According to share options you are not allowed to download and view this file", Toast.LENGTH_LONG).show();
                            } else {
                                NccAlertBuilder builder = new NccAlertBuilder(MainActivity.this);
                                builder.setMessage("According to share options you are not allowed to download this file. Would you like to view it online?");
                                builder.setCancelable(true);
                                builder.setNegativeButton(R.string.cancel, null);

                                builder.setPositiveButton(2131361898, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        viewShareOnline(cloudFile);
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }


                        } else
                            onDownloadSharedFile(cloudFile, comment);
                        break;
                    case R.id.view:
                        if (shareFile.sharedOptions != null && !shareFile.sharedOptions.optBoolean("can_read"))
                            Toast.makeText(MainActivity.this, "According to share options you are not allowed to view this file", Toast.LENGTH_LONG).show();
                        else
                            viewShareOnline(cloudFile);
                        break;
                    case R.id.locate:
                        onLocateAction(cloudFile);
                        break;
                    case R.id.remove_from_list:
                        onRemoveFromRecentListAction(cloudFile);
                        break;
                    case R.id.favorite:
                        onFavouritesAction(cloudFile);
                        break;
                    default:
                        result = false;
                        break;
                }

                return result;
            }
        });
        popup.show();
    }

    private void getShareRecipients(CloudFile cloudFile) {
        MySharesCloudProvider cloudProvider = (MySharesCloudProvider) CloudProviderFactory.getCloudProvider(cloudFile);
        cloudProvider.getRecipients(cloudFile, new RecipientsCallback() {
            @Override
            public void onGetSuccessful(ArrayList<String> emails, String identityID) {
                Intent intent = new Intent(MainActivity.this, AddTSRecipientsActivilty.class);
                intent.putExtra("TrustedSharingActivity.PARAM_CLOUD_FILE", cloudFile);
                intent.putExtra("TrustedSharingActivity.PARAM_EMAILS", emails);
                intent.putExtra("TrustedSharingActivity.PARAM_IDENTITY_ID", identityID);
                startActivity(intent);
            }

            @Override
            public void onPatchSuccessful(boolean status, String error) {

            }
        });
    }

    private void viewShareOnline(CloudFile cloudFile) {

        String[] folderType = GenericShareCloudProvider.getIdsfromFileID(cloudFile.getFileId());
        dialogShowContactingServer(getString(2131362210));
        if (folderType.length == 1) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        CloudProvider provider = CloudProviderFactory.getCloudProvider(cloudFile);
                        final ShareFile newFile = (ShareFile) provider.getFile(cloudFile.getFileId());
                        if (newFile.errorMessage == null) {
                            String preview_Url = provider.viewFile(cloudFile.getFileId(), null, null);

                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onViewSharedFile(newFile, preview_Url);
                                        }
                                    });
                        } else {
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogDismissContactingServer();
                                            Toast.makeText(MainActivity.this, newFile.errorMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                    } catch (CloudStorageException e) {
                        e.printStackTrace();
                    }
                }
            }).start();


        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CloudProvider provider = CloudProviderFactory.getCloudProvider(cloudFile);
                    try {
                        String preview_Url = provider.viewFile(cloudFile.getFileId(), null, null);

                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onViewSharedFile(cloudFile, preview_Url);
                                    }
                                });
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                    } catch (CloudStorageException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    private void onDownloadSharedFile(CloudFile cloudFile, final String comment) {
        String[] folderType = GenericShareCloudProvider.getIdsfromFileID(cloudFile.getFileId());
        if (folderType.length == 1) {
            if (!CommonUtil.isOffline(cloudFile.offlineFilePath)) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CloudProvider provider = CloudProviderFactory.getCloudProvider(cloudFile);
                            final ShareFile newFile = (ShareFile) provider.getFile(cloudFile.getFileId());
                            if (newFile.errorMessage == null) {
                                new Handler(Looper.getMainLooper())
                                        .post(new Runnable() {
                                            @Override
                                            public void run() {
                                                addTOfflines(newFile, comment, true);
                                            }
                                        });
                            } else {
                                new Handler(Looper.getMainLooper())
                                        .post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dissmisProgessDialog();
                                                Toast.makeText(MainActivity.this, newFile.errorMessage, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        } catch (ConnectionException e) {
                            e.printStackTrace();
                        } catch (CloudStorageException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();


            } else {
                openFileFromLocal(cloudFile);
            }
        } else {
            if (!CommonUtil.isOffline(cloudFile.offlineFilePath)) {
                addTOfflines(cloudFile, comment, true);
            } else {
                openFileFromLocal(cloudFile);
            }
        }
    }

    private void onViewSharedFile(final CloudFile cloudFile, final String preview_Url) {
        dialogDismissContactingServer();
        try {
            File local = new File(Environment.getExternalStorageDirectory(), "ncc_export");
            if (!local.exists()) local.mkdirs();
            final File newFile = new File(local, "index.html");
            newFile.delete();
            newFile.createNewFile();
            FileOutputStream os = new FileOutputStream(newFile);
            os.write(preview_Url.getBytes());
            os.flush();
            os.close();
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= 29) {
                uri = FileProvider.getUriForFile(
                        this,
                        "com.vallavio.pro.fileprovider",
                        newFile);
            } else uri = Uri.fromFile(newFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "text/html");

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
            startActivity(intent);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    newFile.delete();
                }
            }, 20000);

        } catch (ActivityNotFoundException e1) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, ShareWebActivity.class);
            intent.putExtra("param file", cloudFile);
            intent.putExtra("HTML_STRING", preview_Url);
            startActivity(intent);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private void showFileMenu(final CloudFile file, final String comment, final boolean access, final int identityStatus, final boolean accountIsVerified) {
        tapOnceOnOverflow = false;
        final Bundle bundle = new Bundle();
        bundle.putParcelable("param file", file);
        bundle.putString("param comment", comment);
        bundle.putBoolean("param_file_access", access);
        final ArrayList<String> menuEntries = new ArrayList<String>();
        if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Search) {
            SearchCloudFile searchCloudFolder = (SearchCloudFile) file;
            menuEntries.add("Locate in '" + searchCloudFolder.parentFolderName + "'");
            menuEntries.add(CommonUtil.isFavourite(file.isFavouriteFile)
                    ? MainActivity.this.getString(2131361985)
                    : MainActivity.this.getString(2131361983));
        } else {
            if (!file.isFolderOffline) {

                if (GoogleDriveCloudProvider.GOOGLE_REJECT_MIME_TYPES.contains(file.mimeType)) {
                    menuEntries.add(getString(2131361989));
                    menuEntries.add(getString(2131361988));
                    menuEntries.add(getString(2131361980));
                    menuEntries.add(getString(2131362046));
                } else {
                    menuEntries.add(getString(2131361989));
                    menuEntries.add(getString(2131362138));
                    menuEntries.add(CommonUtil.isOffline(file.offlineFilePath) ? getString(2131361987) : getString(2131361984));
                    menuEntries.add(CommonUtil.isFavourite(file.isFavouriteFile) ? getString(2131361985) : getString(2131361983));
                    menuEntries.add(getString(2131361992));
                    menuEntries.add(getString(2131362160));
                    if (!file.isFolderOffline) {
                        menuEntries.add(getString(2131361988));
                        menuEntries.add(getString(2131361980));
                        menuEntries.add(getString(2131362046));
                    }
                }
            }
            if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Recent) {
                CloudFile parentFile = file.getParent(this);
                if (parentFile != null) {
                    menuEntries.add("Locate in '" + parentFile.getName() + "'");
                }
                menuEntries.add("Remove from list");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Offline || CommonUtil.isOffline(file.offlineFilePath)) {

                    String shortcurID = file.getAccountId() + "_" + file.getFileId();
                    boolean shortcutIsCreated = false;
                    boolean shortcutIsEnabled = true;
                    ShortcutManager shortcutManager = this.getSystemService(ShortcutManager.class);
                    List<ShortcutInfo> shortcutInfos = shortcutManager.getDynamicShortcuts();
                    for (ShortcutInfo si : shortcutInfos) {
                        if (si.getId().equals(shortcurID)) {
                            shortcutIsCreated = true;
                            break;
                        }
                    }
                    if (!shortcutIsCreated) {
                        List<ShortcutInfo> pinnedShortcutInfos = shortcutManager.getPinnedShortcuts();
                        for (ShortcutInfo si : pinnedShortcutInfos) {
                            if (si.getId().equals(shortcurID)) {
                                shortcutIsCreated = true;
                                shortcutIsEnabled = si.isEnabled();
                                break;
                            }
                        }
                    }

                    if (shortcutIsEnabled) {
                        if (!shortcutIsCreated)
                            menuEntries.add(getString(2131362258));
                        else
                            menuEntries.add(getString(2131362224));
                    } else
                        menuEntries.add(getString(2131362050));


                }
        }

        final String[] contextMenuItems = menuEntries.toArray(new String[menuEntries.size()]);
        NccAlertBuilder builder = new NccAlertBuilder(this);
        builder.setTitle(file.getFriendlyName())
                .setItems(contextMenuItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        String selectedEntry = contextMenuItems[which];
                        if (!selectedEntry.equals(getString(2131361984)) && !selectedEntry.equals(getString(2131361987))) {
                            if (selectedEntry.equals(getString(2131361983)) ||
                                    selectedEntry.equals(getString(2131361985))) {
                                onFavouritesAction(file);
                            } else if (CommonUtil.isNetworkAvailable(MainActivity.this)) {
                                if (selectedEntry.equals(getString(2131361989))) {
                                    if (identityStatus == 1) {
                                        FolderPolicy policy = FolderPolicy.fromComment(comment, MainActivity.this);
                                        onTrustedSharingAction(file, policy, accountIsVerified);
                                    } else if (identityStatus == -3 ||
                                            identityStatus == -4) {
                                        showMessage(getString(2131362063), getString(2131361960, getString(2131362018)));
                                    } else {
                                        FolderPolicy policy = FolderPolicy.fromComment(comment, MainActivity.this);
                                        CloudProvider cp = CloudProviderFactory.getCloudProvider(file);
                                        checkDisabledIdentity(policy, bundle, 0, "action_create_menu", cp, false);
                                    }
                                } else if (selectedEntry.equals(getString(2131362138))) {
                                    if (identityStatus == 1) {
                                        onChangeFilePolicyAction(file, access, accountIsVerified, Properties.getSensitivityFromComment(comment));
                                    } else if (identityStatus == -3 ||
                                            identityStatus == -4) {
                                        showMessage(getString(2131362063), getString(2131362018));
                                    } else {
                                        FolderPolicy policy = FolderPolicy.fromComment(comment, MainActivity.this);
                                        CloudProvider cp = CloudProviderFactory.getCloudProvider(file);
                                        checkDisabledIdentity(policy, bundle, 1, "action_create_menu", cp, false);
                                    }
                                } else if (selectedEntry.equals(getString(2131361992))) {
                                    onCopyAction(file);
                                } else if (selectedEntry.equals(getString(2131362160))) {
                                    onMoveAction(file);
                                } else if (selectedEntry.equals(getString(2131361988))) {
                                    onRenameAction(file);
                                } else if (selectedEntry.equals(getString(2131361980))) {
                                    onDeleteAction(file, false);
                                } else if (selectedEntry.equals(getString(2131361980))) {
                                    onDeleteAction(file, false);
                                } else if (selectedEntry.equals(getString(2131362046))) {
                                    onEmailAction(file);
                                } else if (selectedEntry.equals(getString(2131362157))) {
                                    onMMSAction(file);
                                } else if (selectedEntry.equals(getString(2131362258)) ||
                                        selectedEntry.equals(getString(2131362224))) {
                                    onShortcutAction(file, selectedEntry.equals(getString(2131362258)));
                                } else if (selectedEntry.equals(getString(2131362050))) {
                                    onShortcutAction(file, true);
                                } else if (selectedEntry.contains("Locate in")) {
                                    onLocateAction(file);
                                } else if (selectedEntry.contains("Remove from list")) {
                                    onRemoveFromRecentListAction(file);
                                }
                            } else
                                MainActivity.this.showMessage(MainActivity.this.getString(2131362063),
                                        MainActivity.this.getString(2131362143));
                        } else if (selectedEntry.equals(getString(2131361987))
                                || selectedEntry.equals(getString(2131361984))) {
                            onOffline(file, comment);
                        }
                    }
                });
        builder.show();
    }


    private void onLocateAction(CloudFile file) {
        CloudFile parentFile = file.getParent(this);
        if (null != parentFile) {
            if (activeScreen.screenState == HandleFileActivity.WorkingScreenState.Search) {
                previousFileID = getLocalStorage().getCurrentFileId();
                previousLocation = getLocalStorage().getCurrentLocation();
            }
            activeScreen.screenState = HandleFileActivity.WorkingScreenState.Online;
            selectedRecentFile = file;
            CloudProvider provider = CloudProviderFactory.getCloudProvider(parentFile);
            navigationDrawerFragment.selecteProvide(provider);

            moveToDir(parentFile);
        }
    }


}
