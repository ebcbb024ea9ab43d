/*
 * Progress dialog with a title, subtitle, message, progress bar and optional cancel button, built
 * from the arguments newInstance stores. onCreateDialog reads those arguments, wires the cancel
 * button to the callback, and keeps the views in fields so setProgress, setSubTitle and setMessage
 * can update them later. The fragment is retained across configuration changes, and the built
 * dialog is not cancelable.
 */
package com.vallavio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallavio.R;

public class ProgressDialogWithSubtitle extends NccDialogFragment {
    /**
     * Runs when the user taps the cancel button, which is only wired when showCancelBtn was true.
     */
    public interface ProgressDialogWithSubtitleCallback {
        public void onCancel();
    }

    private ProgressBar progressBar;
    private TextView titleTextView,subtitleTextView;
    private TextView messageTextView;
    private Button cancelButton;
    private ProgressDialogWithSubtitleCallback callback;

    public void setCallback(ProgressDialogWithSubtitleCallback callback) {
        this.callback = callback;
    }

    /**
     * Create a new instance with the given title and message, optionally
     * showing the subtitle and the cancel button.
     */
    public static ProgressDialogWithSubtitle newInstance(String title, String msg, boolean showSubtitle, boolean showCancelBtn) {
        ProgressDialogWithSubtitle dlg = new ProgressDialogWithSubtitle();

        Bundle args = new Bundle();
        // These keys must match the ones read in onCreateDialog. Progress always starts at 0.
        args.putString("msg", msg);
        args.putString("title", title);
        args.putInt("progress", 0);
        args.putBoolean("SHOW_CANCEL_BUTTON", showCancelBtn);
        args.putBoolean("SHOW_SUBTITLE", showSubtitle);


        dlg.setArguments(args);

        return dlg;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        Dialog dlg = null;
        // Without arguments, meaning the fragment was not made through newInstance, a null dialog
        // is returned.
        if (args != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress_with_subtitle, null);

            builder.setView(view);
            builder.setCancelable(false);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            titleTextView = (TextView) view.findViewById(R.id.title);
            subtitleTextView = (TextView) view.findViewById(R.id.subtitle);
            // The message view is found by the design library's message id, so the layout must use
            // that id.
            messageTextView = (TextView) view.findViewById(android.support.design.R.id.message);
            cancelButton = (Button) view.findViewById(R.id.cancel_btn);

            boolean cancelButtonVisibility=args.getBoolean("SHOW_CANCEL_BUTTON",false);

            if(cancelButtonVisibility){
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hides the button after the first tap, so the same dialog cannot send
                        // onCancel twice.
                        cancelButton.setVisibility(View.INVISIBLE);
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                });
            }else {
                // INVISIBLE, unlike GONE, keeps the button's space in the layout.
                cancelButton.setVisibility(View.INVISIBLE);
            }
            titleTextView.setText(args.getString("title"));
            messageTextView.setText(args.getString("msg"));
            boolean showSubtitle=args.getBoolean("SHOW_SUBTITLE", true);
            subtitleTextView.setVisibility(showSubtitle?View.VISIBLE:View.INVISIBLE);
            // The subtitle starts empty until setSubTitle fills it.
            subtitleTextView.setText("");
            progressBar.setProgress(args.getInt("progress", 0));
            setRetainInstance(true);
            dlg = builder.create();
        }

        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the callback and fields through configuration changes. The
        // view fields are filled again when onCreateDialog runs.
        setRetainInstance(true);
    }

    /**
     * Valid only after onCreateDialog has set the view fields, since these setters use them
     * directly.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setSubTitle(String subTitle){
        subtitleTextView.setText(subTitle);
    }

    public void setMessage(String message){
        messageTextView.setText(message);
    }

    public void show(Context context) {
        super.show(context, "ProgressDialogWithSubtitle");
    }
}
