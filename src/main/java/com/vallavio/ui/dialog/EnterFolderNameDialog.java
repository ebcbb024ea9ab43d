/*
 * Collects a new folder name and an encrypt flag, then passes both to a listener set by the
 * caller. The flag comes from a checkbox that is shown and checked only when the parent is not
 * encrypted. OK starts disabled on each resume and is enabled by a text watcher once the trimmed
 * name is non-empty. The keyboard is opened after layout through a posted runnable. The fragment
 * is retained, and the listener is held in a field rather than in the arguments.
 */
package com.vallavio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.R;

public class EnterFolderNameDialog extends BaseRetainDialog {

	CheckBox mCheckBox;
	EditText mFolderName;

	/**
	 * Must be set by the caller with setmListener; if it is null, OK just dismisses.
	 */
	private NameSelectedListener mListener;

	public void setmListener(NameSelectedListener mListener) {
        this.mListener = mListener;

    }

    public interface NameSelectedListener {
        void onNameSelected(String name,boolean isEncrypt);
    }

    /**
     * The key "ISENRYPTED" must be spelled identically here and in onCreateDialog.
     */
    public static EnterFolderNameDialog newInstance(String title, String message,boolean isEncrypted) {
        EnterFolderNameDialog dlg = new EnterFolderNameDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("ISENRYPTED", isEncrypted);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog dialog = null;

        Bundle args = getArguments();

        // Without arguments, null is returned and no dialog is shown.
        if (EnterFolderNameDialog.this.getArguments() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(args.getString("title"));
            builder.setPositiveButton(R.string.create_button, onSet);
            builder.setNegativeButton(R.string.cancel, onCancel);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v = inflater.inflate(R.layout.dialog_enter_folder_name, null);
            mFolderName = ((EditText) v.findViewById(R.id.folder_name));
            mFolderName.addTextChangedListener(textWatcher);

            mFolderName.requestFocus();
            mCheckBox=(CheckBox)v.findViewById(R.id.folder_encrypt_checkbox);

            builder.setView(v);
            boolean isEncrypted=args.getBoolean("ISENRYPTED");

            // inside an encrypted folder the new folder is always encrypted
            mCheckBox.setVisibility((isEncrypted?View.GONE:View.VISIBLE));
            // With an encrypted parent the box is hidden and unchecked, so onNameSelected receives
            // false; otherwise it is visible and starts checked.
            mCheckBox.setChecked(!isEncrypted);
            dialog = builder.create();
        }
        return dialog;
	}

	DialogInterface.OnClickListener onSet=new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			// Trims before both the check and the callback, so "  docs " is reported as "docs".
			if (mFolderName.getText().toString().trim().length() > 0) 
			{
	           if(mListener!=null)
	           {
	               mListener.onNameSelected(mFolderName.getText().toString().trim(),mCheckBox.isChecked());
	           }
	          dismiss();
			} 
			else 
			{
	           Toast.makeText(getActivity(), "Please enter a name", Toast.LENGTH_SHORT).show();
			}

		}
	};

	public void show(Context context)
	{
	    super.show(context, "CreateFolderDialog");
	}

	 TextWatcher textWatcher = new TextWatcher() {
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	        @Override
	        public void afterTextChanged(Editable s) {
	             boolean enabled = (s.toString().trim().length() > 0);
	             ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
	        }
	  };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps mListener, which is not in the arguments, across configuration changes.
		setStyle(STYLE_NORMAL, 0);
		setRetainInstance(true);
	}
	
	
	  @Override
	    public void onResume() {
	        super.onResume();
	        if (mFolderName != null) {
	            // Posted so the keyboard request runs after the view is attached and laid out.
	            mFolderName.post(new Runnable() {
	                @Override
	                public void run() {
	                    showSoftKeyBoard();
	                }
	            });
	        }
	        Button button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
	        if (button != null) {
	            // Disabled on every resume, including after rotation with text already entered,
	            // until the next edit runs the watcher.
	            button.setEnabled(false);
	        }
	    }

	    private void showSoftKeyBoard() {
	        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.showSoftInput(mFolderName, InputMethodManager.SHOW_IMPLICIT);
	    }

}
