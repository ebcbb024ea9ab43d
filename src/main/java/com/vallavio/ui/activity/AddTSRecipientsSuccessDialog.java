/*
 * Shows a success dialog, built from a layout, that the user cannot cancel and that closes itself
 * two seconds after each start. onStart schedules message 567, and the handler then calls the
 * registered callback's onClose, if one is set, before dismissing the fragment.
 */
package com.vallavio.ui.activity;

import com.vallavio.R;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.vallavio.ui.dialog.NccDialogFragment;

public class AddTSRecipientsSuccessDialog extends NccDialogFragment{
    private AddTSRecipientsSuccessDialogCallback callback;

    public void setCallback(AddTSRecipientsSuccessDialogCallback callback) {
        this.callback = callback;
    }

    public static AddTSRecipientsSuccessDialog newInstance() {
        AddTSRecipientsSuccessDialog frag = new AddTSRecipientsSuccessDialog();
        return frag;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    /**
     * Built with the no-argument constructor, the handler uses the looper of the thread that
     * creates the fragment; only message 567 does anything.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 567: {
                    if(callback != null)
                        callback.onClose();
                    dismiss();
                }
                break;
            }
        }
    };

    private void scheduleAutoDismiss(){
        handler.sendEmptyMessageDelayed(567, 2000);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_add_ts_recipients_success, null, false);

        // Build the dialog
        AlertDialog success = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        success.setCanceledOnTouchOutside(false);
        // With the fragment not cancelable and outside touches ignored, the timed message is the
        // only way the code here closes the dialog.
        this.setCancelable(false);
        return success;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing first keeps a single pending close, so a stop and restart begins a fresh 2000
        // ms wait instead of stacking messages.
        handler.removeMessages(567);
        scheduleAutoDismiss();
    }

    @Override
    public void onStop() {
        // Removing the pending message keeps the dialog from closing, and the callback from
        // running, while the fragment is stopped.
        handler.removeMessages(567);
        super.onStop();
    }

    public interface AddTSRecipientsSuccessDialogCallback {
        public void onClose();
    }
}
