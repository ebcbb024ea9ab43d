package com.vallavio.ui.targetselector;

import android.app.Activity;
import android.content.Intent;

import com.vallavio.cloudprovider.CloudFile;

/**
 * Activity that is used to show the destination folder chooser dialog for moving multiple items.
 */
public class ChooseMultiItemsMoveDestinationActivity extends ChooseMoveDestinationActivity {

    /**
     * No single item is passed, so the extra holds a non-directory file with a one-space name.
     * That keeps fileToPlace set for the chooser, and request code 4444 marks the result.
     */
    public static void startForResult(Activity ctx) {
        CloudFile fileToPlace =  new CloudFile("dummypath");
        fileToPlace.setName(" ");
        fileToPlace.setDirectory(false);

        Intent intent = new Intent(ctx, ChooseMultiItemsMoveDestinationActivity.class);
        intent.putExtra("com.vallavio.pro.file_to_place", fileToPlace);
        ctx.startActivityForResult(intent, 4444);
    }

}
