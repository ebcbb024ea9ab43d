/*
 * Builds the crash report dialog in code from ACRA's configured texts: a message, an optional
 * comment prompt and a two-line comment field. OK sends the report with the typed comment, Cancel
 * discards the pending reports, and both finish with RESULT_OK. Closing the dialog without a
 * button only finishes the activity. The comment survives recreation through the saved state, and
 * onDestroy detaches the dismiss listener before closing the dialog.
 */
package com.vallavio.ui.acra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.acra.config.ACRAConfiguration;
import org.acra.dialog.BaseCrashReportDialog;

/**
 * Shown at start when an earlier crash left a report: the user may add a comment and send the
 * report, or discard it. Either way the splash screen is told (RESULT_OK) to start the app anew.
 */
public class NCCCrashReportDialog extends BaseCrashReportDialog implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {

    private static final String STATE_COMMENT = "comment";

    private EditText mComment;
    private AlertDialog mDialog;

    @Override
    protected void init(Bundle savedInstanceState) {
        ACRAConfiguration config = getConfig();
        // 16 dp converted to pixels; at a density of 2.0 this gives 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(this);
        // A resource id of 0 means ACRA has no text configured, so the message view stays empty
        // and the prompt label is left out.
        if (config.resDialogText() != 0) {
            text.setText(config.resDialogText());
        }
        root.addView(text);
        if (config.resDialogCommentPrompt() != 0) {
            TextView label = new TextView(this);
            label.setText(config.resDialogCommentPrompt());
            label.setPadding(0, padding, 0, 0);
            root.addView(label);
        }
        mComment = new EditText(this);
        mComment.setLines(2);
        if (savedInstanceState != null) {
            // Restores a comment typed before the activity was recreated; onSaveInstanceState
            // stores it under the same key.
            mComment.setText(savedInstanceState.getString(STATE_COMMENT));
        }
        root.addView(mComment);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (config.resDialogTitle() != 0) {
            builder.setTitle(config.resDialogTitle());
        }
        builder.setView(root);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        mDialog = builder.create();
        // A touch outside would close the dialog without a choice, which here only finishes the
        // activity and keeps the report.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnDismissListener(this);
        mDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The second argument is the user e-mail passed to ACRA, left empty.
            sendCrash(mComment.getText().toString(), "");
        } else {
            cancelReports();
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Back closes the dialog: the report is kept for the next start.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // After a button click finish() has already run, so isFinishing() is true and nothing more
        // happens.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mComment != null) {
            outState.putString(STATE_COMMENT, mComment.getText().toString());
        }
    }

    @Override
    protected void onDestroy() {
        if (mDialog != null) {
            // Without removing the listener, this dismiss would call onDismiss and finish() on an
            // activity already being destroyed.
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
