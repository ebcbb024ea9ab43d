/*
 * Builds a cancelable OK/Cancel prompt whose custom view holds one checkbox. The checkbox result
 * is written into the inherited defaultValue as YES or NO, so the inherited OK handler sees the
 * user's choice.
 */
package com.vallavio.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.vallavio.R;

/**
 * Prompt dialog with an extra checkbox. The checkbox state is kept in
 * defaultValue as {@link #YES} or {@link #NO}.
 */
public class CheckBoxDialog extends PromptDialogFragment {

	/**
	 * Compared by the caller against defaultValue after OK; these fields are not final, so
	 * reassigning them changes what later dialogs write.
	 */
	static public String YES="YES";
	static public String NO="NO";
	
	/**
	 * Adds the checkbox label under "check_msg" to the bundle built by the inherited two-argument
	 * createArg.
	 */
	private void createArg(String title, String message, String checkMessage) {
		createArg(title, message);
		Bundle args = getArgs();
		args.putString("check_msg", checkMessage);
		setArguments(args);
	}

	public static CheckBoxDialog newInstance(String title, String message,String checkMessage) {
		CheckBoxDialog ad = new CheckBoxDialog();
		ad.createArg(title, message,checkMessage);
		return ad;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = null;
		Bundle args = getArgs();
		if (args != null) {
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(args.getString("title"));
			builder.setMessage(args.getString("message"));
			builder.setCancelable(true);
			builder.setNegativeButton(R.string.cancel, onCancel);
			builder.setPositiveButton(R.string.ok, onOkey);

			// Reset on every build, so only a check change made in this dialog instance can set
			// YES.
			defaultValue=NO;
			//checkbox panel
			View v=android.view.View.inflate(getActivity(), R.layout.dialog_checkbox, null);
			CheckBox check=(CheckBox) v.findViewById(android.support.design.R.id.checkbox);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					defaultValue=isChecked?YES:NO;
				}
			});
			check.setText(args.getString("check_msg"));
			builder.setView(v);
		}

		// No dialog is built when there are no arguments.
		return builder != null ? builder.create() : null;
	}
	
	
	

}
