/*
 * Shows a spinner-style progress dialog with a title, a message and a cancel button that reports
 * to the host through the inherited cancel path. It reads its message from the "message" key,
 * while the inherited setMessage writes "msg", so setMessage changes only the live dialog text and
 * are not used when this dialog is rebuilt.
 */
package com.vallavio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.vallavio.ui.widget.AppCompatProgressDialog;
import com.vallavio.R;

public class FileCountProgressDialog extends FileProgressDialog {
  public static FileCountProgressDialog newInstance(int id, String title, String message, Bundle bundle) {
    FileCountProgressDialog dlg = new FileCountProgressDialog();
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("message", message);
    args.putInt("id", id);
    args.putBundle("bundle", bundle);
    // Always true from this factory, so the cancel button is shown.
    args.putBoolean("SHOW_CANCEL_BUTTON", true);
    dlg.setArguments(args);
    return dlg;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Called for its side effect of setRetainInstance(true); the dialog it builds is discarded.
    super.onCreateDialog(savedInstanceState);

    AppCompatProgressDialog mDownloadFileProgressDialog = new AppCompatProgressDialog(getActivity());
    // spinner style
    mDownloadFileProgressDialog.setProgressStyle(0);
    mDownloadFileProgressDialog.setTitle(getArgs().getString("title"));
    mDownloadFileProgressDialog.setMessage(getArgs().getString("message"));


    boolean showCancelButton = getArgs().getBoolean("SHOW_CANCEL_BUTTON", true);
    if (showCancelButton) {
      mDownloadFileProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), onCancelListener);
      mDownloadFileProgressDialog.setOnCancelListener(onCancelDialogListener);
      mDownloadFileProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
          getString(R.string.cancel),
          onCancelListener);
    }
    return mDownloadFileProgressDialog;
  }

  /**
   * Attaches the new bundle so that values put later are kept with the fragment.
   */
  @Override
  protected Bundle getArgs() {
    Bundle bundle = getArguments();
    if (bundle == null) {
      bundle = new Bundle();
      setArguments(bundle);
    }
    return bundle;
  }

  @Override
  public void show(Context context) {
    // Shown under the tag "PromptDialogFragment", which lookups by tag must use.
    super.show(context, "PromptDialogFragment");
  }
}
