/*
 * Drives the side navigation list. Cloud providers from the adapter fill the first rows, and fixed
 * footer entries follow them: add provider, dividers, optional recent items, offline, favourites
 * and settings. Clicks become event bus posts: provider rows post a selection, and footer rows are
 * mapped by their index past the adapter count. The presenter also listens on the same bus for
 * content updates, unlink and rename requests. For a rename it runs a dialog that checks the new
 * name as the user types. Footer views are tracked in footers so they can be removed before the
 * list is rebuilt.
 */
package com.vallavio.ui.sidenavigation.navigationlist;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NavigationListPresenterImpl implements NavigationListPresenter {
    private final LayoutInflater inflater;
    private final EventBus bus;
    private final Context ctx;

    private NavigationCloudProviderAdapter adapter;

    @InjectView(R.id.navigation_list)
    ListView list;

    /**
     * Footer-relative index of the last extra entry chosen, or -1 after a provider row is chosen;
     * settings clicks leave it unchanged.
     */
    private int selectedPosition;
    /**
     * Every footer view added so far, kept so setupNavigationList can remove them again.
     */
    private ArrayList<View> footers = new ArrayList<View>();

    public NavigationListPresenterImpl(Context ctx, View parent, EventBus bus, NavigationCloudProviderAdapter adapter)
    {
        this.ctx = ctx;
        this.bus = bus;
        this.adapter = adapter;

        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        bus.register(this);

        // Fills the list field; this must run before setupNavigationList, which adds footers to
        // list.
        ButterKnife.inject(this, parent);
        setupNavigationList();

        // Footers are added before the adapter is set, which older ListView versions require for
        // footer views.
        list.setAdapter(adapter);
    }

    /**
     * Removes each recorded footer, then adds entries in the order handleAdditionalItemClick
     * relies on: add provider, divider, recent (when enabled), offline, favourites, divider,
     * settings.
     */
    private void setupNavigationList() {
        for(View view: footers) {
            list.removeFooterView(view);
        }

        includeAddCloudProviderEntry();
        includeSectionDivider();
        includeFavoritesEntry();
        includeSectionDivider();
        includeSettingsEntry();
    }

    @Override
    public void redrawList() {
        setupNavigationList();
    }

    @Override
    public void recentFilesIsDisabled() {
        // 2 is the recent entry's index while recent items are enabled; if it was selected,
        // selection falls back to the first provider row and selectedPosition is reset.
        if (selectedPosition == 2) {
            list.setItemChecked(0, true);
            bus.post(new OnCloudProviderSelected(adapter.getItem(0)));
            selectedPosition = -1;
        }
    }

    @OnItemClick(R.id.navigation_list)
    void handleItemClick(int position) {
        // Rows below adapter.getCount() are providers; the rest are footers, rebased to start at
        // 0. For example, with 3 providers position 7 becomes footer index 4.
        if(position >= adapter.getCount())
        {
            handleAdditionalItemClick(position - adapter.getCount());
        }
        else
        {
            selectedPosition = -1;
            bus.post(new OnCloudProviderSelected(adapter.getItem(position)));
        }
    }

    private void handleAdditionalItemClick(int position) {
        // Footer indices with recent items enabled: 0 add provider, 1 divider, 2 recent, 3
        // offline, 4 favourites, 5 divider, 6 settings.
        int l_settings = 6;
        int l_favourites = 4;
        int l_offlines = 3;
        int l_recent = 2;

        // Without the recent entry, the later indices shift down by one, and l_recent becomes 100,
        // an index no footer reaches, so the recent branch never matches.
        if(!LocalStorage.getInstance().isRecentItemsEnabled())
        {
            l_favourites = 3;
            l_settings = 5;
            l_offlines = 2;
            l_recent = 100;
        }

        // Divider indices are recorded here too, though no branch below handles them.
        if(position != l_settings) selectedPosition = position;

        if(position == 0) {
            bus.post(new OnAddCloudProviderClicked());
        } else if(position == l_offlines) {
            bus.post(new OnOfflinesClicked());
        } else if(position == l_recent) {
            bus.post(new OnRecentItemsClicked());
        } else if(position == l_favourites) {
            bus.post(new OnFavouriteItemsClicked());
        } else if(position == l_settings) {
            bus.post(new OnSettingsClicked());
        }
    }

    private void includeSectionDivider() {
        View view = inflater.inflate(R.layout.nav_section_divider, list, false);
        list.addFooterView(view);
        footers.add(view);
    }

    private void includeAddCloudProviderEntry() {
        TextView view = (TextView) inflater.inflate(R.layout.nav_item_text, list, false);
        view.setText(R.string.nav_add_provider);
        view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_ic_add_provider, 0, 0, 0);
        footers.add(view);
        list.addFooterView(view);
    }

    private void includeFavoritesEntry() {

        if(LocalStorage.getInstance().isRecentItemsEnabled()) {
            View  view = inflater.inflate(R.layout.nav_item_recent, list, false);
            list.addFooterView(view);
            footers.add(view);
        }

        View view = inflater.inflate(R.layout.nav_item_offline, list, false);
        list.addFooterView(view);
        footers.add(view);

        view = inflater.inflate(R.layout.nav_item_favorites, list, false);
        list.addFooterView(view);
        footers.add(view);
    }

    private void includeSettingsEntry() {
        TextView view = (TextView) inflater.inflate(R.layout.nav_item_text, list, false);
        view.setText(R.string.nav_settings);
        view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_ic_settings, 0, 0, 0);
        footers.add(view);
        list.addFooterView(view);
    }

    @Override
    public void updateProvidersList(List<CloudProvider> dummyDataForDrawer) {
        adapter.updateCloudProviderData(dummyDataForDrawer);
    }

    @Override
    public void selecteProvide(CloudProvider cloudProvider) {
        // Linear search for the first row with a matching account id; if none matches, the checked
        // row stays as it was.
        int count = adapter.getCount();
        int selectedItemIndex = -1;
        for (int i = 0; i < count; i++) {
            CloudProvider provider = adapter.getItem(i);
            if(provider.getAccountId().equals(cloudProvider.getAccountId())) {
                selectedItemIndex = i;
                break;
            }
        }
        if(selectedItemIndex != -1) list.setItemChecked(selectedItemIndex, true);
    }

    public void onEvent(NavigationListController.NavigationListContentUpdatedEvent e) {
        // The adapter returns an offset from the update. For type 0, a selectedItem at or past it
        // is shifted back: offset 2 and selectedItem 5 check row 3. Other types change no check
        // state.
        int offset = adapter.updateCloudProviderData(e.providers);

        switch (e.selectedItemType)
        {
            case 0:
                if(e.selectedItem >= offset)
                    list.setItemChecked(e.selectedItem - offset, true);
                else
                    list.setItemChecked(e.selectedItem, true);
            break;
        }
    }

    public void onEvent(OnUnlinkCloudProvider e) {
        showUnlinkProviderDialog(e.provider);
    }

    public void onEvent(OnRenameCloudProvider e) {
        showRenameProviderDialog(e.provider);
    }

    private void showUnlinkProviderDialog(final CloudProvider cloudProvider) {
        // Shows no dialog: the confirmation event is posted at once.
        bus.post(new OnUnlinkCloudProviderConfirmed(cloudProvider));
    }

    private void showRenameProviderDialog(final CloudProvider cloudProvider) {
        // list is passed only for layout params; the view is not attached to it.
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_rename_provider, list, false);
        final EditText providerName = ButterKnife.findById(view, R.id.providerNameField);
        final TextView errorView = ButterKnife.findById(view, R.id.providerNameFieldError);

        providerName.setText(cloudProvider.getDisplayName());
        providerName.setSelection(cloudProvider.getDisplayName().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setView(R.layout.dialog_rename_provider)
                .setTitle(R.string.rename_account)
                .setPositiveButton(R.string.save_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The trimmed text is checked again on save; the dialog closes either way,
                        // so an empty name only shows a toast.
                        if (providerName.getText().toString().trim().length() > 0) {
                            bus.post(new OnRenameCloudProviderConfirmed(cloudProvider, providerName.getText().toString().trim()));
                        }
                        else {
                            Toast.makeText(ctx, "Please, give a name", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        // Replaces the layout id set above, so the dialog shows this inflated view, whose fields
        // were captured and prefilled.
        builder.setView(view);

        // Fetched once when the dialog opens; every name check uses this set for the dialog's
        // lifetime.
        final Set<CloudProvider> myCloudProviders = CloudProviderFactory.getMyCloudProviders();

        AlertDialog dialog = builder.show();
        // Taken after show(), since the dialog's buttons exist only once it is shown.
        final Button btnSubmit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // Added after the prefill, so the initial name is never validated and Save starts enabled.
        providerName.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable editable) {

                // strip leading spaces from the typed name
                String newString = editable.toString();
                // Example: '  ab' loses one space per pass and ends as 'ab'; a lone ' ' is trimmed
                // to empty.
                while(newString.indexOf(" ") == 0){
                    if(newString.length() <= 1) {
                        newString = newString.trim();
                        break;
                    }
                    newString = newString.substring(1);
                }

                if(newString.length() != editable.toString().length()){
                    // setText fires this watcher again, and that pass finds no leading space, so
                    // it stops. onTextChanged also validates the stripped text.
                    providerName.setText(newString);
                    providerName.setSelection(newString.length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateNewProviderName(s, myCloudProviders, cloudProvider, btnSubmit, errorView);
            }
        });

        dialog.show();
    }

    private void validateNewProviderName(CharSequence newProviderName, Set<CloudProvider> myCloudProviders, CloudProvider renamedCloudProvider,
                                         Button btnSubmit, TextView errorView) {
        if(newProviderName.toString().trim().length() == 0){
            updateSubmitButton(btnSubmit, errorView, false, R.string.provider_name_empty);
        } else {
            boolean isUnique = true;

            for(CloudProvider cloudProvider : myCloudProviders){
                // A name clashes only with another account of the same provider type; the renamed
                // account is skipped by its account id, so keeping its current name passes.
                if(renamedCloudProvider.getCloudProviderType() == cloudProvider.getCloudProviderType() &&
                        !renamedCloudProvider.getAccountId().equals(cloudProvider.getAccountId()) &&
                        cloudProvider.getDisplayName().equals(newProviderName.toString().trim())){
                    isUnique = false;
                    break;
                }
            }

            updateSubmitButton(btnSubmit, errorView, isUnique, R.string.provider_name_exists);
        }
    }

    /**
     * visible means the name is valid, so Save is enabled and the error hidden; otherwise Save is
     * disabled and errorRes is shown.
     */
    private void updateSubmitButton(Button btnSubmit, TextView errorView, boolean visible, int errorRes) {
        if(visible){
            btnSubmit.setEnabled(true);
            errorView.setVisibility(View.GONE);
        } else {
            btnSubmit.setEnabled(false);
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(errorRes);
        }
    }
}
