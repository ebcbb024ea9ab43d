/*
 * Shows a success message that closes itself 8000 ms after show, by sending a delayed MSG_DISMISS
 * message to a Handler. While the fragment is stopped, the pending message is removed and
 * remembered in dismissPostponed, and onStart schedules a new full delay. A saved "dismiss" flag
 * makes a recreated dialog schedule one too. onDismiss removes any pending message so it cannot
 * fire after the dialog has closed.
 */
package com.vallavio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.vallavio.R;

public class TrustedSharingSuccessDialog extends NccDialogFragment {

   private final static int MSG_DISMISS = 567;

   /**
    * True when onStop removed a pending dismiss that onStart must schedule again.
    */
   private boolean dismissPostponed;

   private Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
            case MSG_DISMISS:
               dismiss();
               break;
            default:
               break;
         }
      }
   };

   public static TrustedSharingSuccessDialog newInstance() {
      return new TrustedSharingSuccessDialog();
   }

   @Override
   public void show(Context context, String tag) {
      super.show(context, tag);
      scheduleAutoDismiss();
   }

   private void scheduleAutoDismiss() {
      // Each scheduling waits the full 8000 ms again, not just the time that was left before a
      // stop.
      handler.sendEmptyMessageDelayed(MSG_DISMISS, 8000);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      super.onCreateDialog(savedInstanceState);

      LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View contentView = inflater.inflate(R.layout.dialog_trusted_sharing_success, null, false);

      AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(contentView).create();
      dialog.setCanceledOnTouchOutside(true);
      setCancelable(true);

      if (savedInstanceState != null) {
         if (savedInstanceState.getBoolean("dismiss", false)) {
            scheduleAutoDismiss();
         }
      }

      return dialog;
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      handler.removeMessages(MSG_DISMISS);
   }

   @Override
   public void onStart() {
      super.onStart();

      if (dismissPostponed) {
         dismissPostponed = false;
         scheduleAutoDismiss();
      }
   }

   @Override
   public void onStop() {
      super.onStop();
      dismissPostponed = handler.hasMessages(MSG_DISMISS);
      handler.removeMessages(MSG_DISMISS);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Covers either order of save and stop: the dismiss is either still queued or has already
      // been moved into dismissPostponed by onStop.
      if (handler.hasMessages(MSG_DISMISS) || dismissPostponed) {
         outState.putBoolean("dismiss", true);
      }
   }
}
