/*
 * Shares several cloud files at once from a trusted-sharing screen built on
 * TSForExternalFilesActivity. start packs the file list, the two identities and one display file
 * into the launching intent, and onCreate reads the list back. share sends the list, options and
 * recipients to MultiFilesService, shows a progress dialog and binds to the service.
 * shareIsFinished reports the result unless the user cancelled. The downloadIsCanceled flag
 * connects the dialog's cancel callback with shareIsFinished.
 */
package com.vallavio.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.service.TrustedSharing.MultiFilesService;
import com.vallavio.service.TrustedSharing.SingleFileService;
import com.vallavio.ui.dialog.ProgressDialogWithSubtitle;
import com.vallavio.ui.externalfiles.TSForExternalFilesActivity;

import java.util.ArrayList;

public class TrustedSharingMultiItemsActivity extends TSForExternalFilesActivity {
    /**
     * Holds the files to share. It is filled once in onCreate and sent whole to the service.
     */
    private ArrayList<CloudFile> selectedFiles = new ArrayList<>();
    /**
     * Set by the dialog's cancel callback and cleared at the start of each share.
     */
    private boolean downloadIsCanceled = false;

    public static void start(Activity context, ArrayList<CloudFile> cloudFiles, String operatorIdentityId, String topSensitiveIdentityID) {
        Intent starter = new Intent(context, TrustedSharingMultiItemsActivity.class);
        starter.putExtra("TrustedSharingActivity.PARAM_CLOUD_ITEMS", cloudFiles);
        starter.putExtra("TrustedSharingActivity.OPERATOR_IDENTITY", operatorIdentityId);
        starter.putExtra("TrustedSharingActivity.PARAM_TOP_SENSITIVE_IDENTITY", topSensitiveIdentityID);
        // A list of exactly one file shows that file itself. Any other size, including an empty
        // list, falls to the placeholder folder named Files.
        if( cloudFiles.size() == 1) {
            starter.putExtra("TrustedSharingActivity.PARAM_CLOUD_FILE", cloudFiles.get(0));

        } else {
            // Several items are shown as a single placeholder folder
            CloudFile cloudFile = new CloudFile("dummypath");
            cloudFile.setName("Files");
            cloudFile.setDirectory(true);
            starter.putExtra("TrustedSharingActivity.PARAM_CLOUD_FILE", cloudFile);
        }
        // Started for a result with request code 6, so the calling activity's onActivityResult
        // receives the outcome.
        context.startActivityForResult(starter, 6);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Filled before super.onCreate, so the list is ready during the base setup. addAll throws
        // NullPointerException if the intent lacks this extra.
        selectedFiles.addAll(getIntent().getParcelableArrayListExtra("TrustedSharingActivity.PARAM_CLOUD_ITEMS"));

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void share() {
        // A null result from checkForShare ends share here, with no dialog shown and no service
        // started.
        ArrayList<String> to = checkForShare();

        if (to != null) {

            // Cleared so a cancel from an earlier share does not hide this share's result.
            downloadIsCanceled = false;

            // Called before optionsList is placed on the intent below.
            createOptionsList();
            fileProgressDialog = ProgressDialogWithSubtitle.newInstance("Sharing...", "Preparing files", true, true);
            fileProgressDialog.setCancelable(false);
            fileProgressDialog.show(TrustedSharingMultiItemsActivity.this);
            fileProgressDialog.setCallback(new ProgressDialogWithSubtitle.ProgressDialogWithSubtitleCallback() {
                @Override
                public void onCancel() {
                    // Ask the service to cancel the running share
                    Message msg = Message.obtain(null,
                            9, null);
                    // Before the binding completes, mService is null and no cancel message reaches
                    // the service. The flag is still set, so the result is hidden anyway.
                    if (mService != null) {
                        try {
                            mService.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    downloadIsCanceled = true;
                }
            });

            Intent intent = new Intent(this, MultiFilesService.class);
            intent.putExtra(MultiFilesService.SE_CLOUD_FILES, selectedFiles);
            intent.putExtra(SingleFileService.SE_OPTIONS, optionsList);
            intent.putExtra(SingleFileService.SE_EMAIL, to);
            intent.putExtra(SingleFileService.SE_IDENTITY, getIntent().getStringExtra("TrustedSharingActivity.OPERATOR_IDENTITY"));
            intent.putExtra(SingleFileService.SE_MESSAGE, customMessage.getText().toString());
            intent.putExtra(SingleFileService.SE_NAME, fileInfoFirst.name.getText().toString());
            intent.putExtra(SingleFileService.SE_CUSTOM_PRESET, shareOptionRuleSet.isCustomPreset);
            intent.putExtra(SingleFileService.SE_OPTION_ID, shareOptionRuleSet.id);
            intent.putExtra(MultiFilesService.SE_TOP_SENSITIVE_IDENTITY, getIntent().getStringExtra("TrustedSharingActivity.PARAM_TOP_SENSITIVE_IDENTITY"));

            // From Android O on, background starts are limited, so startForegroundService is used.
            // The service must then promptly call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intent);
            else
                startService(intent);

            // Binding through boundServiceConnection is what later gives the cancel callback a
            // non-null mService to message.
            bindService(intent, boundServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void shareIsFinished(String errorMessage) {
        // After a cancel, the base result handling is skipped and only the dialog and keyboard are
        // hidden.
        if (!downloadIsCanceled) {
            super.shareIsFinished(errorMessage);
        } else {
            hideProgressDialog();
            hideKeyboard();
        }
    }

}
