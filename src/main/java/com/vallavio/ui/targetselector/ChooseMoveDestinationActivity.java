/*
 * Reuses the copy destination flow for moving a file, changing only the request code and the final
 * flag given to the folder chooser.
 */
package com.vallavio.ui.targetselector;

import android.app.Activity;
import android.content.Intent;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.ui.dialog.SelectFolderDialog;

/**
 * Concrete choose destination activity allowing user to select a move target.
 */
public class ChooseMoveDestinationActivity extends ChooseCopyDestinationActivity {

    public static void startForResult(Activity ctx, CloudFile fileToPlace) {
        Intent intent = new Intent(ctx, ChooseMoveDestinationActivity.class);
        intent.putExtra("com.vallavio.pro.file_to_place", fileToPlace);
        // Callers tell a move result from a copy result by this request code.
        ctx.startActivityForResult(intent, 2222);
    }

    @Override
    protected void prepareFolderSelectionScreen(CloudProvider provider, CloudFile root) {
        // Passes false where the copy activity passes true.
        SelectFolderDialog folderSelectionFragment = SelectFolderDialog.getInstance(fileToPlace, root, provider, false);
        setupFolderChooser(folderSelectionFragment);

    }
}
