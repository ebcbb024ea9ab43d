/*
 * Asks for a single line of text, typically a file name, prefilled from the arguments, and hands
 * the trimmed text to the inherited callback on OK. When no hint is given, a text watcher disables
 * OK while the text is blank or contains a slash. When a hint is given, blank input falls back to
 * the hint at confirmation time. Focus is requested on resume, and the focus listener then forces
 * the soft keyboard visible.
 */
package com.vallavio.ui.dialog;

import com.vallavio.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.vallavio.ui.dialog.base.BaseRetainDialog;

public class EditBoxDialog extends BaseRetainDialog {

	EditText mEditText;
	
	/**
	 * Read only while the dialog is being built, so changes must happen before onCreateDialog.
	 */
	public String yesButtonName="Yes";
	public String noButtonName="No";
	
	private void createArg(String title, String message,String fileName) {
		createArg(title, message);
		Bundle args = getArgs();
		args.putString("file name", fileName);
		setArguments(args);
	}

	public static EditBoxDialog newInstance(String title, String message,String fileName) {
		EditBoxDialog ad = new EditBoxDialog();
		ad.createArg(title, message,fileName);
		return ad;
	}
	
	/**
	 * Builds its own bundle instead of calling createArg, adding the hint under "HINT".
	 */
	public static EditBoxDialog newInstance(String title, String message,String fileName,String hint) {
		EditBoxDialog dialog=new EditBoxDialog();

		    Bundle args = new Bundle();
	      args.putString("title", title);
	      args.putString("message", message);
	      args.putString("file name", fileName);
	      args.putString("HINT",hint);
	      dialog.setArguments(args);
		return dialog;
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	  AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
	  builder.setTitle(getArgs().getString("title"));
    builder.setMessage(getArgs().getString("message"));
    
    View view=View.inflate(getActivity(), R.layout.dialog_edit_box, null);
    
    mEditText=(EditText)view.findViewById(R.id.edit_box_text);
    mEditText.setText(getArgs().getString("file name"));
    mEditText.setHint(getArgs().getString("HINT","")); 
    
    
    // without a hint an empty name cannot be confirmed
    if(mEditText.getHint().toString().length()==0){
        // The watcher runs only on edits, so the OK button's state is not checked against the
        // prefilled text until the user types.
        mEditText.addTextChangedListener(textWatcher);
     }
    mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
    
    builder.setView(view);
    builder.setPositiveButton(yesButtonName, onYes);
    builder.setNegativeButton(noButtonName, onCancel);
    

		return builder.create();
	}

	/**
	 * Focusing the field here triggers the focus listener, which forces the keyboard open.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mEditText.requestFocus();
	}

	public void show(Context context){
		super.show(context, "EditBoxDialog");
	}

	DialogInterface.OnClickListener onYes=new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
		  	// Blank input falls back to the hint; for example, with hint "Copy" and an empty
		  	// field, "Copy" is passed to onOkay.
		  	if (mEditText.getText().toString().trim().length() == 0) {
			    mEditText.setText(getArgs().getString("HINT", ""));
			}
			
			if (mEditText.getText().toString().trim().length() > 0) {
		    if(mCallback!=null){
			    mCallback.onOkay(mEditText.getText().toString().trim());
		    }
		    dismiss();
			} else {
		    // Reached only when both the text and the hint are blank.
		    Toast.makeText(getActivity(), "Please enter a name", Toast.LENGTH_SHORT).show();
			}

		}
	};
	
	
	 TextWatcher textWatcher = new TextWatcher() {
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	        @Override
	        public void afterTextChanged(Editable s) {
	             // For example, "a/b" or "   " disables OK, and "ab" enables it.
	             boolean enabled = ((s.toString().trim().length() > 0) && (!s.toString().contains("/"))); 
	             ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
	        }
	  };
	
}
