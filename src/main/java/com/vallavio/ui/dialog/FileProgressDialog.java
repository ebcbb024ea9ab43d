/*
 * Shows a horizontal progress dialog for a numbered operation and lets the host activity stop it.
 * The title, message and progress are mirrored into the fragment arguments, so a rebuilt dialog
 * shows the latest values. Every cancel route, whether the button, the dialog cancel listener or
 * the fragment's own onCancel, ends in onCancel(), which passes the id and the caller bundle to
 * the activity when it implements OnStopProcessListener.
 */
package com.vallavio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.vallavio.operation.cloudprovider.DownloadFileOperation;
import com.vallavio.ui.widget.AppCompatProgressDialog;
import com.vallavio.util.L;
import com.vallavio.R;

public class FileProgressDialog extends NccDialogFragment {
  /**
   * Implemented by the host activity to stop the operation identified by the id and bundle given
   * at creation.
   */
  public static interface OnStopProcessListener {
    public void onStopProcess(int id, Bundle arg);
  }

  public static FileProgressDialog newInstance(int id, String title, String message, Bundle obj) {
    FileProgressDialog dlg = new FileProgressDialog();
    Bundle args = new Bundle();
    args.putString("msg", message);
    args.putString("title", title);
    args.putBundle("bundle", obj);
    args.putInt("progress", 0);
    args.putInt("id", id);
    dlg.setArguments(args);
    return dlg;
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArgs();
    if (args == null) {
      return null;
    }

    AppCompatProgressDialog mProgressDialog = new AppCompatProgressDialog(getActivity());
    // horizontal bar style
    mProgressDialog.setProgressStyle(1);
    mProgressDialog.setTitle(args.getString("title"));
    mProgressDialog.setMessage(args.getString("msg"));
    mProgressDialog.setCancelable(true);

    // Absent from this class's factory, so it defaults to true and the cancel button is shown.
    boolean showCancelButton = getArgs().getBoolean("SHOW_CANCEL_BUTTON", true);
    if (showCancelButton) {
      mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), onCancelListener);
      mProgressDialog.setOnCancelListener(onCancelDialogListener);
    }

    // Restores the last value stored by setProgress when the dialog is rebuilt after a
    // configuration change.
    mProgressDialog.setProgress(args.getInt("progress", 0));
    setRetainInstance(true);

    return mProgressDialog;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }

  DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
      L.d(DownloadFileOperation.TAG,
          "on Cancel onCancelListener ");
      onCancel();
    }
  };

  DialogInterface.OnCancelListener onCancelDialogListener = new DialogInterface.OnCancelListener() {
    @Override
    public void onCancel(DialogInterface dialogInterface) {
      L.d(DownloadFileOperation.TAG,
          "on Cancel onCancelDialogListener ");
      FileProgressDialog.this.onCancel();
    }
  };

  /**
   * Writes the argument first so a dialog rebuilt later shows the value, then updates the live
   * dialog if one exists.
   */
  public void setProgress(int progress) {
    getArgs().putInt("progress", progress);
    AppCompatProgressDialog dlg = (AppCompatProgressDialog) getDialog();
    if (dlg != null) {
      dlg.setProgress(progress);
    }
  }

  public void setTitle(String title) {
    getArgs().putString("title", title);
    AppCompatProgressDialog dlg = (AppCompatProgressDialog) getDialog();
    if (dlg != null) {
      dlg.setTitle(title);
    }
  }

  public void setMessage(String message) {
    getArgs().putString("msg", message);
    AppCompatProgressDialog dlg = (AppCompatProgressDialog) getDialog();
    if (dlg != null) {
      dlg.setMessage(message);
    }
  }

  /**
   * Attaches a new bundle when arguments are missing, so the put calls in the setters are kept.
   */
  protected Bundle getArgs() {
    Bundle bundle = getArguments();
    if (bundle == null) {
      bundle = new Bundle();
      setArguments(bundle);
    }
    return bundle;
  }

  public void show(Context context) {
    super.show(context, "FileProgressDialog");
  }

  /**
   * Does nothing when the host activity does not implement OnStopProcessListener.
   */
  protected void onCancel() {
    if (getActivity() instanceof OnStopProcessListener) {
      ((OnStopProcessListener) getActivity()).onStopProcess(getArgs().getInt("id"), getArgs().getBundle("bundle"));
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
  }

  /**
   * Clears the dismiss message so a retained dialog is not dismissed when its view is destroyed on
   * rotation.
   */
  @Override public void onDestroyView() {
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Routes the fragment-level cancel to the same stop notification as the button and the dialog
   * listener.
   */
  @Override public void onCancel(DialogInterface dialog) {
    onCancel();
  }
}
