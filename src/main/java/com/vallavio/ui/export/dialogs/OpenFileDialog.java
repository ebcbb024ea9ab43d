/*
 * Presents an untitled menu of four actions for a file (open, open as text, export and edit) and
 * reports the chosen one through a caller-supplied callback. The file name and an edit flag travel
 * in the fragment arguments set by newInstance. The callback lives only in a field, so it must be
 * set again on every new instance, including one the system recreates. onCreateView wires each row
 * to dismiss the dialog and then notify the callback. It also hides rows that do not apply: edit
 * unless the flag is set, and open-as-text for a fixed set of office-style extensions.
 */
package com.vallavio.ui.export.dialogs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vallavio.R;
import com.vallavio.ui.dialog.NccDialogFragment;

public class OpenFileDialog extends NccDialogFragment {
    /**
     * Receiver of the row choices; while it is null, every row just closes the dialog.
     */
    private OpenFileDialogCallback mCallback;

    public void setmCallback(OpenFileDialogCallback pCallback) {
        mCallback = pCallback;
    }

    /**
     * Keeps both values in the arguments bundle so they are restored with the fragment. The file
     * name should be non-null, since onCreateView calls toLowerCase on it whenever arguments
     * exist.
     */
    public static OpenFileDialog newInstance(boolean pCanBeEdited, String pFileName) {
        OpenFileDialog res = new OpenFileDialog();
        Bundle args = new Bundle();
        args.putBoolean("PARAM_CAN_BE_EDITED", pCanBeEdited);
        args.putString("PARAM_FILENAME", pFileName);
        res.setArguments(args);
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title bar; theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_open_attachment,
                container);

        LinearLayout openLayout = (LinearLayout) rootView.findViewById(R.id.item_open);
        openLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every row follows the same order: close the dialog first, then notify the
                // callback if one is set.
                dismiss();
                if (mCallback != null) {
                    mCallback.onOpen();
                }
            }
        });

        LinearLayout openAsTextLayout = (LinearLayout) rootView.findViewById(R.id.item_open_text);
        openAsTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (mCallback != null) {
                    mCallback.onOpenAsText();
                }
            }
        });

        // Export is always shown; only the edit and open-as-text rows can be hidden below.
        LinearLayout exportLayout = (LinearLayout) rootView.findViewById(R.id.item_export);
        exportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (mCallback != null) {
                    mCallback.onExport();
                }
            }
        });

        LinearLayout editLayout = (LinearLayout) rootView.findViewById(R.id.item_edit);
        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (mCallback != null) {
                    mCallback.onEdit();
                }
            }
        });

        Bundle args = getArguments();
        // Without arguments, every row keeps the visibility set in the layout.
        if (args != null) {
            // getBoolean returns false when the key is missing, so the edit row is hidden by
            // default.
            boolean canBeEdited = args.getBoolean("PARAM_CAN_BE_EDITED");
            editLayout.setVisibility(canBeEdited ? View.VISIBLE : View.GONE);

            // The name is lower-cased before each check, so "Budget.XLSX" matches ".xlsx" and
            // hides the open-as-text row, while "notes.txt" keeps it. Only the ending is compared,
            // so "old.doc.txt" stays viewable as text.
            String fileName = args.getString("PARAM_FILENAME");

            // Office documents cannot be shown as plain text
            if (fileName.toLowerCase().endsWith(".doc") ||
                    fileName.toLowerCase().endsWith(".dot") ||
                    fileName.toLowerCase().endsWith(".wbk") ||
                    fileName.toLowerCase().endsWith(".docx") ||
                    fileName.toLowerCase().endsWith(".docm") ||
                    fileName.toLowerCase().endsWith(".dotx") ||
                    fileName.toLowerCase().endsWith(".dotm") ||
                    fileName.toLowerCase().endsWith(".docb") ||
                    fileName.toLowerCase().endsWith(".xls") ||
                    fileName.toLowerCase().endsWith(".xlt") ||
                    fileName.toLowerCase().endsWith(".xlm") ||
                    fileName.toLowerCase().endsWith(".xlsx") ||
                    fileName.toLowerCase().endsWith(".xlsm") ||
                    fileName.toLowerCase().endsWith(".xltx") ||
                    fileName.toLowerCase().endsWith(".xltm") ||
                    fileName.toLowerCase().endsWith(".xlsb") ||
                    fileName.toLowerCase().endsWith(".xla") ||
                    fileName.toLowerCase().endsWith(".xlam") ||
                    fileName.toLowerCase().endsWith(".xll") ||
                    fileName.toLowerCase().endsWith(".xlw") ||
                    fileName.toLowerCase().endsWith(".ppt") ||
                    fileName.toLowerCase().endsWith(".pot") ||
                    fileName.toLowerCase().endsWith(".pps") ||
                    fileName.toLowerCase().endsWith(".pptx") ||
                    fileName.toLowerCase().endsWith(".pptm") ||
                    fileName.toLowerCase().endsWith(".potx") ||
                    fileName.toLowerCase().endsWith(".potm") ||
                    fileName.toLowerCase().endsWith(".ppam") ||
                    fileName.toLowerCase().endsWith(".ppsx") ||
                    fileName.toLowerCase().endsWith(".ppsm") ||
                    fileName.toLowerCase().endsWith(".sldx") ||
                    fileName.toLowerCase().endsWith(".sldm") ||
                    fileName.toLowerCase().endsWith(".pub") ||
                    fileName.toLowerCase().endsWith(".xps") ||
                    fileName.toLowerCase().endsWith(".adn") ||
                    fileName.toLowerCase().endsWith(".accdb") ||
                    fileName.toLowerCase().endsWith(".accdr") ||
                    fileName.toLowerCase().endsWith(".accdt") ||
                    fileName.toLowerCase().endsWith(".accda") ||
                    fileName.toLowerCase().endsWith(".mdw") ||
                    fileName.toLowerCase().endsWith(".accde") ||
                    fileName.toLowerCase().endsWith(".mam") ||
                    fileName.toLowerCase().endsWith(".maq") ||
                    fileName.toLowerCase().endsWith(".mar") ||
                    fileName.toLowerCase().endsWith(".mat") ||
                    fileName.toLowerCase().endsWith(".maf") ||
                    fileName.toLowerCase().endsWith(".laccdb") ||
                    fileName.toLowerCase().endsWith(".ade") ||
                    fileName.toLowerCase().endsWith(".adp") ||
                    fileName.toLowerCase().endsWith(".mdb") ||
                    fileName.toLowerCase().endsWith(".cdb") ||
                    fileName.toLowerCase().endsWith(".mda") ||
                    fileName.toLowerCase().endsWith(".mdn") ||
                    fileName.toLowerCase().endsWith(".mdt") ||
                    fileName.toLowerCase().endsWith(".mdf") ||
                    fileName.toLowerCase().endsWith(".mde") ||
                    fileName.toLowerCase().endsWith(".ldb")) {
                openAsTextLayout.setVisibility(View.GONE);
            }
        }

        // Lets the user cancel the dialog, e.g. with back; in that case no callback method is
        // called.
        setCancelable(true);
        // Color 0 is a fully transparent background, so only the inflated layout is drawn instead
        // of the default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return rootView;
    }

    /**
     * One method per row; each is called once per tap, after dismiss.
     */
    public interface OpenFileDialogCallback {
        void onOpen();
        void onOpenAsText();
        void onEdit();
        void onExport();
    }

    /**
     * Shows the dialog under the fixed tag "OpenAttachmentDialog" through the parent's tag-taking
     * show.
     */
    public void show(Context context) {
        super.show(context, "OpenAttachmentDialog");
    }
}
