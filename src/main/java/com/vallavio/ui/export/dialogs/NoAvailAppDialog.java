/*
 * Shows a small untitled dialog telling the user that no app is available for a file. The text is
 * built from a title and a file name passed in the fragment arguments, and a single button
 * dismisses the dialog.
 */
package com.vallavio.ui.export.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.vallavio.R;
import com.vallavio.ui.dialog.NccDialogFragment;

public class NoAvailAppDialog extends NccDialogFragment {

    /**
     * Both strings go into the arguments bundle so they survive fragment recreation; onCreateView
     * reads them back by the same keys.
     */
    public static NoAvailAppDialog newInstance(String fileName, String title) {
        Bundle args = new Bundle();
        args.putString("PARAM_FILE_NAME", fileName);
        args.putString("PARAM_TITLE", title);
        NoAvailAppDialog dialog = new NoAvailAppDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_no_available_apps,
                container);

        Bundle args = getArguments();
        TextView pathView = (TextView) rootView.findViewById(R.id.no_available_text);
        // Joins the title and the file name with one space, e.g. "Cannot open" and "a.bin" give
        // "Cannot open a.bin"; a missing key becomes an empty string.
        pathView.setText(args.getString("PARAM_TITLE", "")+ " " + args.getString("PARAM_FILE_NAME", ""));

        Button ok = (Button) rootView.findViewById(R.id.close_button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return rootView;
    }

}
