/*
 * Lists shared subfolders, each with a checkbox that starts checked, and on Accept passes the
 * folders the user unchecked to the callback. setFilesList must be called before the view is
 * created. The adapter is handed that same list, so tapping a row or its checkbox flips the
 * object's selected flag, and a refresh then redraws it. Cancel only closes the dialog; back
 * presses and outside taps do not, because the dialog is not cancelable.
 */
package com.vallavio.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavio.model.FileModel;
import com.vallavio.R;

import java.util.ArrayList;

/**
 * NccDialogFragment subclass listing shared subfolders; the unchecked ones are returned on accept.
 */

public class SharedSubFoldersDialog extends NccDialogFragment {

	public SharedSubFoldersDialog() {
	}

	private SharedSubFoldersDialogCallback callback;
	public void setCallback(SharedSubFoldersDialogCallback callback) {
		this.callback = callback;
	}

	private ListView listView;
	private SharedSubFoldersDialogAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE, 0);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dialog_shared_subfolders, container);
		Button acceptBtn = (Button) view.findViewById(R.id.accept_btn);
		acceptBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SharedSubFoldersDialog.this.dismiss();

				//Return only not-selected elements
				ArrayList<SharedFoldersObj> selectedFolders = new ArrayList<SharedFoldersObj>();
				// Despite the variable name, it is the unchecked folders that are collected. For
				// example, with three folders and only the second unchecked, the callback receives
				// a one-element list.
				for (SharedFoldersObj sharedFoldersObj: filesList) {
				    if (! sharedFoldersObj.selected) {
				        selectedFolders.add(sharedFoldersObj);
                    }
                }
				// Return the list
				if (callback != null) {
					callback.onFinish(selectedFolders);
				}
			}
		});
		Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SharedSubFoldersDialog.this.dismiss();
			}
		});


		listView = (ListView) view.findViewById(R.id.list_view);
		// The adapter is created without items. getCount and getItem read its own values list
		// instead, and setArray points that list at filesList itself.
		adapter = new SharedSubFoldersDialogAdapter(getActivity(), R.layout.file_browser_row_files);
		listView.setAdapter(adapter);
		if(filesList != null){
			adapter.setArray(filesList);
			adapter.notifyDataSetChanged();
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes filesList directly because the adapter displays that same
                // list.
                final SharedFoldersObj folder = filesList.get(i);
                folder.selected = !folder.selected;
                adapter.notifyDataSetChanged();
			}
		});
		setCancelable(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return view;
	}
	public ArrayList<SharedFoldersObj> filesList;

	public void setFilesList(ArrayList<SharedFoldersObj> _filesList) {
		// The entries are copied into a new list, so later changes to the caller's list do not
		// reach the dialog. The SharedFoldersObj objects themselves are shared, and their selected
		// flags are changed in place.
		filesList = new ArrayList<SharedFoldersObj>();
		filesList.addAll(_filesList);
	}

	public void show(android.content.Context context) {
		super.show(context, "SharedSubFoldersDialog");
	}

	public interface SharedSubFoldersDialogCallback {
		void onFinish(ArrayList<SharedFoldersObj> folders);
	}

	public class SharedSubFoldersDialogAdapter extends ArrayAdapter {
		private final Context context;
		private ArrayList<SharedFoldersObj> values;
		int layoutResourceId;

		public SharedSubFoldersDialogAdapter(Context context, int layoutResourceId) {
			super(context, layoutResourceId);
			this.context = context;
			this.values = new ArrayList<SharedFoldersObj>();
			this.layoutResourceId = layoutResourceId;
		}

		public void setArray(ArrayList<SharedFoldersObj> _value) {
			values = _value;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				convertView = inflater.inflate(layoutResourceId, parent, false);

				holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_folder);
				// The listener is attached once per inflated row. It finds its folder through the
				// checkbox tag, which getView resets on every bind, so a recycled row toggles the
				// folder it currently shows.
				holder.checkBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						final SharedFoldersObj mo = (SharedFoldersObj) view.getTag();
						mo.selected = !mo.selected;
						notifyDataSetChanged();
					}
				});

				// The holder is stored under the layout resource ID as the tag key, and the lookup
				// for recycled rows must use the same key.
				convertView.setTag(layoutResourceId, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(layoutResourceId);
			}
			final SharedFoldersObj mObj = values.get(position);
			holder.fileName.setText(mObj.fileModel.name);
			holder.checkBox.setChecked( mObj.selected);
			holder.checkBox.setTag(mObj);
			return convertView;
		}

		@Override
		public int getCount() {
			return values.size();
		}

		@Override
		public SharedFoldersObj getItem(int position) {
			return values.get(position);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

        class ViewHolder {
			TextView fileName;
			CheckBox checkBox;
		}
	}

	public static class SharedFoldersObj{
		public FileModel fileModel;
		/**
		 * New entries start checked, meaning kept. An entry is returned on accept only after the
		 * user unchecks it.
		 */
		public boolean selected = true;
	}
}
