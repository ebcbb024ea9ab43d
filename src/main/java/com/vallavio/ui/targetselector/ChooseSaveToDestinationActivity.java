/*
 * Runs the destination flow for saving the intent's data URI. The provider list is always shown,
 * its SaveToTargetProviderSelected event opens a folder chooser for that URI, and the folder pick
 * returns location, names, URI, folder, file and account details.
 */
package com.vallavio.ui.targetselector;

import android.app.Activity;
import android.content.Intent;
import com.vallavio.R;

import com.vallavio.ui.dialog.SelectFolderDialog;

public class ChooseSaveToDestinationActivity extends ChooseCopyDestinationActivity {

    @Override
    protected boolean shouldShowProviderSelector() {
        return true;
    }

    @Override
    protected void setupProviderSelector() {

        ChooseSaveToDestinationCloudProviderFragment fragment = ChooseSaveToDestinationCloudProviderFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    public void onEvent(SaveToTargetProviderSelected event) {

        // Offline selections use the offline files title; otherwise the provider type supplies the
        // location string.
        int locationId = event.offline ? R.string.title_offline_files : event.provider.getCloudProviderType().getLocationStringId();
        SelectFolderDialog folderSelectionFragment = SelectFolderDialog.getInstance(getIntent().getData(), event.provider, locationId, event.root);
        setupFolderChooser(folderSelectionFragment);
    }

    @Override
    public void onEvent(DestinationSelected event) {
        Intent intent = new Intent();
        intent.putExtra("param location", event.locationId);
        intent.putExtra("param file name", event.source.getName());
        intent.putExtra("param uri", getIntent().getData());
        intent.putExtra("param folder", event.target);
        intent.putExtra("param file", event.source);
        intent.putExtra("param account id", event.provider.getAccountId());
        intent.putExtra("param account type", event.provider.getCloudProviderType().name());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
