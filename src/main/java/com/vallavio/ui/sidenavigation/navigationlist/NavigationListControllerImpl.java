/*
 * Keeps the side navigation's selection state (which kind of item is picked and, for cloud
 * providers, which provider) and turns presenter events into navigation and list-update events on
 * the EventBus. prepare() must run first: it restores or picks the selection and registers the
 * onEvent handlers. onStart() then rebuilds the provider list, which also links the two shared
 * pseudo-providers if they are missing. Rename, unlink and add-provider requests change provider
 * storage and then refresh the list again, and unlinking first checks running offline services and
 * clears the account's offline files and rows.
 */
package com.vallavio.ui.sidenavigation.navigationlist;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.shared.myshares.MySharesCloudProvider;
import com.vallavio.cloudprovider.shared.sharedwithme.SharedWthMeCloudProvider;
import com.vallavio.provider.DatabaseHelper;
import com.vallavio.provider.NccContent;
import com.vallavio.service.OfflineFolders.OFAvailabilityIntentService;
import com.vallavio.service.OfflineFolders.OFSetIntentService;
import com.vallavio.service.OfflineFolders.OFSyncIntentService;
import com.vallavio.service.OfflineFolders.OFUnSetIntentService;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.SettingsFragmentActivity;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import javax.inject.Inject;

public class NavigationListControllerImpl implements NavigationListController {
    /**
     * Used for dialogs, system services, starting services and activities, and opening the
     * database.
     */
    private final Context ctx;
    private final EventBus bus;

    /**
     * Which kind of navigation item is selected; it starts on the cloud-provider kind and is the
     * key restoreSelectionState switches on.
     */
    private int selectedItemType = NavigationListContentUpdatedEvent.ITEM_CLOUD_PROVIDER;
    /**
     * Only meaningful while selectedItemType is the cloud-provider kind; the Offlines, Recent and
     * Favourites handlers set it to null.
     */
    private CloudProvider selectedProvider;

    @Inject
    public NavigationListControllerImpl(Context ctx, EventBus bus) {
        this.ctx = ctx;
        this.bus = bus;
    }

    @Override
    public void prepare(Bundle savedInstanceState) {
        // A null bundle means a fresh start, so the factory's active provider is taken; otherwise
        // the selection is rebuilt from the keys written by saveInstanceState.
        if(savedInstanceState == null) {
            selectActiveProvider();
        } else {
            restoreSelectionState(savedInstanceState);
        }
        // The onEvent handlers receive nothing before this registration, so prepare() must be
        // called before the presenter posts any event.
        bus.register(this);
    }

    /**
     * Leaves the current selection untouched when no provider is active; refreshProviders then
     * falls back to the first provider in the list.
     */
    private void selectActiveProvider() {
        CloudProvider provider = CloudProviderFactory.getActiveCloudProvider();
        if (provider != null) {
            selectedProvider = provider;
            selectedItemType = NavigationListContentUpdatedEvent.ITEM_CLOUD_PROVIDER;
        }
    }

    /**
     * Unlike makeProviderActive, this also stores the provider as the factory's active one, so the
     * fallback is what selectActiveProvider finds next time.
     */
    private void selectDefaultProvider(CloudProvider provider) {
        selectedItemType = NavigationListContentUpdatedEvent.ITEM_CLOUD_PROVIDER;
        selectedProvider = provider;
        CloudProviderFactory.setActiveCloudProvider(selectedProvider);
        issueNavigateToCloudProvider(selectedProvider);
    }

    private void restoreSelectionState(Bundle savedInstanceState) {
        // A saved type that matches no case below leaves selectedProvider null and posts no
        // navigation event.
        selectedItemType = savedInstanceState.getInt("selected item type");
        switch (selectedItemType) {
            case NavigationListContentUpdatedEvent.ITEM_CLOUD_PROVIDER:
                // Only the provider is restored here and no navigation event is posted for it,
                // unlike the other three kinds.
                restoreCloudProviderSelection(savedInstanceState);
                break;
            case NavigationListContentUpdatedEvent.ITEM_OFFLINES:
                issueNavigateToOfflines();
                break;
            case NavigationListContentUpdatedEvent.ITEM_RECENT_FILES:
                issueNavigateToRecentItems();
                break;
            case NavigationListContentUpdatedEvent.ITEM_FAVOURITE_FILES:
                issueNavigateToFavouriteItems();
                break;
        }
    }

    private void restoreCloudProviderSelection(Bundle savedInstanceState) {
        // These keys must match those written in saveInstanceState; the type string is the enum
        // name() stored there.
        String cloudProviderType = savedInstanceState.getString("selected provider type");
        String cloudProviderAccountId = savedInstanceState.getString("selected provider id");
        selectedProvider = CloudProviderFactory.getCloudProvider(cloudProviderType, cloudProviderAccountId);
    }

    @Override
    public void onStart() {
        // Each start rebuilds the provider list, so providers added or removed while the screen
        // was hidden show up.
        refreshProviders();
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        outState.putInt("selected item type", selectedItemType);
        // After Offlines, Recent or Favourites is chosen selectedProvider is null, so only the
        // item type is saved.
        if (selectedProvider != null) {
            outState.putString("selected provider type", selectedProvider.getCloudProviderType().name());
            outState.putString("selected provider id", selectedProvider.getAccountId());
        }
    }

    @Override
    public void navigateToActiveCloudProvider() {
        // Selects whatever the factory reports as active and posts navigation to it before the
        // list is rebuilt with that selection.
        makeProviderActive(CloudProviderFactory.getActiveCloudProvider());
        refreshProviders();
    }

    /**
     * Rebuilds the provider list and posts NavigationListContentUpdatedEvent with a selection
     * index; if the list ends up empty, the add-provider screen is requested instead and no list
     * event is posted.
     */
    private void refreshProviders() {
        Set<CloudProvider> allCloudProviders = CloudProviderFactory.getMyCloudProviders();
        MySharesCloudProvider sharedCP = (MySharesCloudProvider) CloudProviderFactory.createCloudProvider(CloudProviderType.MYSHARES);
        // The MyShares pseudo-provider is linked and stored when missing; if onLinkSuccessful
        // throws, the trace is printed and it is not added, so the next refresh tries again.
        if (!CloudProviderFactory.isCloudProviderLinked(sharedCP)) {
                {
                try {
                    sharedCP.onLinkSuccessful();
                    CloudProviderFactory.addMyCloudProvider(sharedCP);
                } catch (ConnectionException e) {
                    e.printStackTrace();
                } catch (CloudStorageException e) {
                    e.printStackTrace();
                }
            }
        }
        // Same linking step for the shared-with-me pseudo-provider.
        SharedWthMeCloudProvider sharedWthMeCloudProvider = (SharedWthMeCloudProvider) CloudProviderFactory.createCloudProvider(CloudProviderType.SHAREDWITHME);
        if (!CloudProviderFactory.isCloudProviderLinked(sharedWthMeCloudProvider)) {
            try {
                sharedWthMeCloudProvider.onLinkSuccessful();
                CloudProviderFactory.addMyCloudProvider(sharedWthMeCloudProvider);
            } catch (ConnectionException e) {
                e.printStackTrace();
            } catch (CloudStorageException e) {
                e.printStackTrace();
            }
        }
        // Read again so the list includes any pseudo-provider just added.
        allCloudProviders = CloudProviderFactory.getMyCloudProviders();
        if(allCloudProviders.isEmpty()) {
            startAddCloudProviderScreen();
        } else {

            LocalStorage storage = LocalStorage.getInstance();

            // Copied into a list so positions can serve as the selection index; the order is
            // whatever the set's iterator yields.
            ArrayList<CloudProvider> newProviders = new ArrayList<CloudProvider>(allCloudProviders);
            int selectedIndex = 0;
            if(selectedItemType == NavigationListContentUpdatedEvent.ITEM_CLOUD_PROVIDER) {
                // Example: if selectedProvider is null or was unlinked, indexOf returns -1, so
                // index 0 is used and that provider becomes active with a navigation event.
                selectedIndex = newProviders.indexOf(selectedProvider);
                if(selectedIndex == -1) {
                    selectedIndex = 0;
                    selectDefaultProvider(newProviders.get(selectedIndex));
                }
                // With the storage flag off, more than two providers, and a shared pseudo-provider
                // selected, the selection moves to position 2; e.g. with four providers and
                // MyShares selected, the third entry becomes selected and active.
                if(!storage.isShowMeEnabled()) {
                    if(newProviders.size() > 2 && (selectedProvider instanceof MySharesCloudProvider
                            || selectedProvider instanceof SharedWthMeCloudProvider)) {
                        selectedIndex = 2;
                        selectDefaultProvider(newProviders.get(selectedIndex));
                    }
                }
            }
            // With exactly two providers and the flag off, the flag is switched on; this runs for
            // every item type, not only for provider selections.
            if(newProviders.size() == 2 && !storage.isShowMeEnabled()) {
                storage.setShowShareMe(true);
            }

            // For Offlines, Recent or Favourites the posted index stays 0.
            bus.post(new NavigationListContentUpdatedEvent(newProviders, selectedItemType, selectedIndex));

        }
    }

    /**
     * A newly linked provider becomes the selection at once, and the refresh then finds it in the
     * list and posts its index.
     */
    public void onEvent(NewProviderLinked event) {
        makeProviderActive(event.provider);
        refreshProviders();
    }

    public void onEvent(NavigationListPresenter.OnCloudProviderSelected event) {
        handleProviderSelection(event);
    }

    private void handleProviderSelection(NavigationListPresenter.OnCloudProviderSelected event) {
        // Picking the already selected provider does nothing; after Offlines, Recent or Favourites
        // selectedProvider is null, so any provider counts as a change and the factory's active
        // provider is updated too.
        if(!event.provider.equals(selectedProvider)) {
            CloudProviderFactory.setActiveCloudProvider(event.provider);
            makeProviderActive(event.provider);
        }
    }

    /**
     * Leaving favourites returns to the factory's active provider, which the Favourites handler
     * does not change.
     */
    public void onEvent(ExitFavorites event) {
        navigateToActiveCloudProvider();
    }

    /**
     * Updates only this controller's selection and posts navigation; the factory's active provider
     * is left as is, so callers that need it changed set it themselves.
     */
    private void makeProviderActive(CloudProvider provider) {
        selectedItemType = NavigationListContentUpdatedEvent.ITEM_CLOUD_PROVIDER;

        selectedProvider = provider;
        issueNavigateToCloudProvider(selectedProvider);
    }

    private void issueNavigateToCloudProvider(CloudProvider provider) {
        bus.post(new NavigateToCloudProvider(provider));
    }

    /**
     * Scans every running service (the limit passed is Integer.MAX_VALUE) and matches by fully
     * qualified class name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        boolean result = false;
        ActivityManager manager = (ActivityManager) ctx.getSystemService(ctx.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()) ) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Handles a confirmed unlink in three stages: refuse while an offline sync for this account
     * runs, collect the account's offline folders and files, then ask the user and clear them
     * before unlinking.
     */
    public void onEvent(NavigationListPresenter.OnUnlinkCloudProviderConfirmed event) {
        final CloudProvider cloudProvider = event.provider;

        boolean syncServiceIsRunning = false;
        // Blocking needs one of the set, availability or sync services running and the global sync
        // account id equal to this provider's; a sync for another account does not block.
        if ((isMyServiceRunning(OFSetIntentService.class)
                || isMyServiceRunning(OFAvailabilityIntentService.class) || isMyServiceRunning(OFSyncIntentService.class))
                &&  NccApplication.syncAccountID.equals(cloudProvider.getAccountId()))
            syncServiceIsRunning = true;

        if (syncServiceIsRunning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder
                    .setMessage("You can not unlink this provider because the folders are being synced. Please, try again, when this process is over")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNeutralButton("OK", null)
                    .show();
        } else {
            // Each dialog branch below closes this helper: the plain confirmation closes it before
            // showing, and the offline one closes it on dismiss, after its OK handler has used db.
            final DatabaseHelper databaseHelper = new DatabaseHelper(ctx, "NccProvider.db");
            final SQLiteDatabase db = databaseHelper.getWritableDatabase();

            final ArrayList<CloudFile> itemsToDelete = new ArrayList<CloudFile>();
            // First pass: directories of this provider type and account marked as offline folders;
            // the OK handler later hands these to OFUnSetIntentService.
            Cursor cursor = db.query(true,
                    "cloudStorage",
                    NccContent.CloudStorage.PROJECTION,
                    NccContent.CloudStorage.Columns.PROVIDER_TYPE.getName() + "=? and " + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName() + "=? and " + NccContent.CloudStorage.Columns.IS_DIRECTORY.getName() + " =1 and " + NccContent.CloudStorage.Columns.IS_FOLDER_OFFLINE.getName() + "=1",
                    new String[]{cloudProvider.getCloudProviderType().name(), cloudProvider.getAccountId()},
                    null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        CloudFile folder = new CloudFile(cursor);
                        itemsToDelete.add(folder);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            // Second pass joins offlineStorage to cloudStorage on file id and account id;
            // extractColumns qualifies _id with cs, and COALESCE turns a missing local name into
            // 'empty' in the OfflineFilePath column.
            String selectROfflineStorage = "SELECT " + extractColumns(NccContent.CloudStorage.PROJECTION, "cs") + ", COALESCE ("
                    + NccContent.OfflineStorage.Columns.LOCAL_NAME.getName() + ",'empty') as OfflineFilePath  FROM "
                    + "offlineStorage" + " as os  INNER JOIN " + "cloudStorage" + " as cs on  os."
                    + NccContent.OfflineStorage.Columns.FILE_ID.getName() + " =  cs."
                    + NccContent.CloudStorage.Columns.FILE_ID.getName() + " and os."
                    + NccContent.OfflineStorage.Columns.ACCOUNT_ID.getName() + " =  cs." + NccContent.CloudStorage.Columns.ACCOUNT_ID.getName()
                    + " where  cs.account_id=?";
            cursor = db.rawQuery(selectROfflineStorage, new String[]{cloudProvider.getAccountId()});

            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    do {
                        CloudFile fileToDelete = new CloudFile(cursor);
                        // Forced false so the OK handler deletes this row's local file directly
                        // instead of starting the unset service for it.
                        fileToDelete.isFolderOffline = false;
                        // Only rows whose path CommonUtil.isOffline accepts are collected.
                        if (CommonUtil.isOffline(fileToDelete.offlineFilePath)) {
                            itemsToDelete.add(fileToDelete);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // With nothing stored offline, a plain confirmation shows the provider's name in bold,
            // and unlinking happens only on the positive button.
            if (itemsToDelete.size() == 0) {
                databaseHelper.close();
                new AlertDialog.Builder(ctx)
                        .setMessage(Html.fromHtml(String.format(ctx.getString(R.string.confirm_unlink_provider),
                                "<b>" + cloudProvider.getDisplayName() + "</b>")))
                        .setPositiveButton(R.string.unlink, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                unlinkProvider(cloudProvider);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle("Unlinking account");
                builder.setMessage(ctx.getString(R.string.offline_while_unlinking_account));
                builder.setNegativeButton(ctx.getString(R.string.cancel), null);
                // Dismissal after either button closes the helper, so db is still open while the
                // OK handler runs.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) {
                        databaseHelper.close();
                    }
                });
                builder.setPositiveButton(ctx.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Folders go to the unset service with a flag marking the unlink; files
                        // are deleted locally, and their parent directory is removed when it is
                        // left empty.
                        for (CloudFile fileToDelete : itemsToDelete) {
                            File file;
                            if (fileToDelete.isFolderOffline) {
                                Intent intent = new Intent(ctx, OFUnSetIntentService.class);
                                intent.putExtra("param folder", (Parcelable) fileToDelete);
                                intent.putExtra("offline_unlinking_provider", true);
                                ctx.startService(intent);

                            } else {
                                try {
                                    file = FileUtil.getOfflineFile(ctx, fileToDelete);
                                    FileUtil.delete(file);

                                    File parent = file.getParentFile();
                                    // list() returns null when the parent is not a readable
                                    // directory, and that case also attempts the delete.
                                    if (parent.list() == null || parent.list().length == 0)
                                        parent.delete();
                                } catch (IOException e) {
                                    // A failed lookup or delete is printed and the loop continues
                                    // with the next item.
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Removes every offlineStorage row of the account in one statement before
                        // the provider itself is unlinked.
                        db.delete("offlineStorage", "offline_account_id=?", new String[]{cloudProvider.getAccountId()});

                        unlinkProvider(cloudProvider);
                    }
                });

                builder.create().show();
            }
        }
    }

    /**
     * Joins column names with ", ". With an alias, only _id is qualified and the rest stay bare:
     * {"_id","name"} with "cs" gives "cs._id as _id, name", and a null alias gives "_id, name".
     */
    private String extractColumns(String columns[], String table) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (table != null) {
                if (columns[i].equals("_id"))
                    result.append(table + "." + columns[i] + " as " + columns[i]);
                else
                    result.append(columns[i]);
            } else {
                result.append(columns[i]);
            }
            if (i < columns.length - 1) {
                result.append(", ");
            }
        }
        return result.toString();
    }

    /**
     * Removes the account through AccountUtil; with no providers left the add-provider screen
     * opens, otherwise the refresh picks index 0 if the removed provider was the selected one.
     */
    private void unlinkProvider(CloudProvider cloudProvider) {
        AccountUtil.unlinkProvider(ctx, cloudProvider);

        if(CloudProviderFactory.myCloudProvidersSize() == 0) {
            startAddCloudProviderScreen();
        } else {
            refreshProviders();
        }
    }

    public void onEvent(NavigationListPresenter.OnRenameCloudProviderConfirmed event) {
        updateCloudProviderName(event.provider, event.name);
    }

    /**
     * The new name is persisted through the factory before the refresh, so the reposted list shows
     * it; the local broadcast carries the account id to receivers outside the bus.
     */
    private void updateCloudProviderName(CloudProvider cloudProvider, String name) {
        cloudProvider.setDisplayName(name);
        CloudProviderFactory.updateMyCloudProvider(cloudProvider);

        refreshProviders();
        Intent msg = new Intent("ACTION_RENAME_PROVIDER");
        msg.putExtra("REQUEST_PARAM_PROVIDER_ID", cloudProvider.getAccountId());
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(msg);
    }

    public void onEvent(NavigationListPresenter.OnSettingsClicked event) {
        startSettingsScreen();
    }

    private void startSettingsScreen() {
        ctx.startActivity(new Intent(ctx, SettingsFragmentActivity.class));
    }

    /**
     * Clearing selectedProvider keeps saveInstanceState from writing provider keys and makes any
     * later provider pick count as a change; the Recent and Favourites handlers below do the same.
     */
    public void onEvent(NavigationListPresenter.OnOfflinesClicked event) {
        selectedItemType = NavigationListContentUpdatedEvent.ITEM_OFFLINES;
        selectedProvider = null;
        issueNavigateToOfflines();
    }

    public void onEvent(NavigationListPresenter.OnRecentItemsClicked event) {
        selectedItemType = NavigationListContentUpdatedEvent.ITEM_RECENT_FILES;
        selectedProvider = null;
        issueNavigateToRecentItems();
    }

    public void onEvent(NavigationListPresenter.OnFavouriteItemsClicked event) {
        selectedItemType = NavigationListContentUpdatedEvent.ITEM_FAVOURITE_FILES;
        selectedProvider = null;
        issueNavigateToFavouriteItems();
    }

    private void issueNavigateToOfflines() {
        bus.post(new NavigateToOfflines());
    }

    private void issueNavigateToRecentItems() {
        bus.post(new NavigateToRecentItems());
    }

    private void issueNavigateToFavouriteItems() {
        bus.post(new NavigateToFavouriteItems());
    }

    public void onEvent(NavigationListPresenter.OnAddCloudProviderClicked event) {
        startAddCloudProviderScreen();
    }

    private void startAddCloudProviderScreen() {
        bus.post(new NavigateToAddCloudProvider());
    }
}
