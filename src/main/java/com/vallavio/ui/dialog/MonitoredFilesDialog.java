/*
 * Shows a checklist of monitored files, each one ticked at first, and when the user accepts it
 * stops monitoring every entry they unticked. setFilesList has to run before the view is built: it
 * turns FileMonitorObj records into MonitorObj rows. The inner adapter draws those rows, and both
 * a row tap and a checkbox tap flip the row's flag in place. On accept, each unticked entry is
 * sent to MonitorFileService as a delete action, and its file is removed from disk unless its path
 * lies inside the favorites directory. The dialog has no title, cannot be cancelled, and has a
 * transparent window background.
 */
package com.vallavio.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavio.R;
import com.vallavio.service.FileMonitorObj;
import com.vallavio.service.MonitorFileService;
import com.vallavio.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class MonitoredFilesDialog extends NccDialogFragment {

    /**
     * Rows drawn by the adapter. The adapter is given this same list object, so flipping selected
     * here changes what it draws. Stays null until setFilesList runs.
     */
    public ArrayList<MonitorObj> filesList;

    private ListView listView;
    private MonitoredFilesDialogAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    /* Initialize basic view */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_file_monitor_dailog, container);

        //accept button
        Button acceptBtn = (Button) view.findViewById(R.id.accept_button);
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss goes through NccDialogFragment, which may wait while the host is paused.
                // The loop below runs right away either way.
                dismiss();

                // filesList is not kept across recreation, so with no list there is nothing to do.
                if(filesList == null) {
                    return;
                }
                for(MonitorObj mo : filesList) {
                    // Only unticked rows are acted on. Ticked rows, the default, stay monitored.
                    if(!mo.selected) {
                        Intent monitorIntent = new Intent(getActivity(), MonitorFileService.class);
                        monitorIntent.putExtra(MonitorFileService.MFS_ACTION, MonitorFileService.MFS_ACTION_DELETE);
                        monitorIntent.putExtra(MonitorFileService.MFS_PARAM_PATH, mo.path);

                        // startForegroundService exists only from API 26 (O), so older releases
                        // fall back to startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // oreo
                            getActivity().startForegroundService(monitorIntent);
                        } else {
                            getActivity().startService(monitorIntent);
                        }

                        // This is a substring test, so any path that contains the favorites
                        // directory's absolute path stays on disk. For example, with favorites at
                        // /a/fav, /a/fav/x.pdf is kept and /a/other/x.pdf is deleted.
                        if(!mo.path.contains(FileUtil.getsFavoriteDirectory().getAbsolutePath())) {
                            FileUtil.delete(new File(mo.path));
                        }
                    }
                }
            }
        });

        //cancel button
        Button cancelBtn = (Button) view.findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        listView = (ListView) view.findViewById(R.id.list_view);
        // The adapter starts with an empty list and gets filesList only when one was set, so a
        // recreated dialog shows no rows.
        adapter = new MonitoredFilesDialogAdapter(getActivity(), R.layout.activity_file_monitor_dailog_row);
        listView.setAdapter(adapter);
        if(filesList != null) {
            adapter.setArray(filesList);
            adapter.notifyDataSetChanged();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes filesList directly. This matches the adapter's rows because
                // both hold the same list object.
                MonitorObj mo = filesList.get(position);
                mo.selected = !mo.selected;
                // Redraws so the row's checkbox shows the flipped flag.
                adapter.notifyDataSetChanged();
            }
        });

        // Back presses and outside taps cannot close the dialog, so only the two buttons do.
        setCancelable(false);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    public void show(Context context) {
        super.show(context, "MonitoredFilesDialog");
    }
    /**
     * Rebuilds the row list from scratch. It skips null entries, entries without a cloudFile, and
     * entries still marked toBeUploaded. For example, the inputs [null, A with an upload pending,
     * B] give one row, for B.
     */
    public void setFilesList(ArrayList<FileMonitorObj> _filesList) {
        this.filesList = new ArrayList<>();
        for (int i = 0; i < _filesList.size(); i++) {
            FileMonitorObj fmo = _filesList.get(i);
            if(fmo == null || fmo.cloudFile == null)
                continue;
            MonitorObj mo = new MonitorObj();
            mo.name = FileUtil.modifyFileName(fmo.cloudFile);
            mo.path = fmo.filePath;
            mo.accountId = fmo.cloudFile.getAccountId();

            if(!fmo.toBeUploaded) {
                filesList.add(mo);
            }
        }
    }

    /********************** ArrayAdapter ******************/

    public class MonitoredFilesDialogAdapter extends ArrayAdapter {
        /**
         * Must be an Activity, because getView casts it to get a layout inflater.
         */
        private final Context context;
        /**
         * setArray replaces this list as a whole. getCount, getItem and getView all read it
         * instead of the ArrayAdapter's own storage.
         */
        private ArrayList<MonitorObj> values;
        int layoutResourceId;

        public MonitoredFilesDialogAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            this.context = context;
            this.values = new ArrayList<>();
            this.layoutResourceId = layoutResourceId;
        }

        /**
         * Keeps a reference, not a copy, so later changes to the passed list appear after
         * notifyDataSetChanged.
         */
        public void setArray(ArrayList<MonitorObj> _value) {
            this.values = _value;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Use a ViewHolder pattern here to optimize the rendering
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                // It's important to use a layout inflater with our context,
                // to inflate the row for this Activity
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);

                // Store references to our views inside the view holder
                holder.fileName = (TextView) convertView.findViewById(R.id.mObj_name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.file_check);
                // The listener reads the row's MonitorObj from the checkbox tag, which is set on
                // every bind below. A recycled row therefore toggles the item it currently shows.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MonitorObj mo = (MonitorObj)v.getTag();
                        mo.selected = !mo.selected;
                        notifyDataSetChanged();
                    }
                });

                // Cache the ViewHolder object inside the recycled fileView
                convertView.setTag(layoutResourceId, holder);
            } else {
                // Restore references to our views from the recycled fileView
                holder = (ViewHolder) convertView.getTag(layoutResourceId);
            }

            // fileView data using the object
            MonitorObj mObj = values.get(position);

            // The label is the parent folder name, a slash, then the item name; the folder name is
            // dropped when it equals the account id. For example, /x/acc1/doc.txt with accountId
            // acc1 shows "/" plus the name, while /x/photos/doc.txt shows "photos/" plus the name.
            File f = new File(mObj.path);
            File fp = new File(f.getParent());
            String parentName = fp.getName();
            if(mObj.accountId != null && parentName.equals(mObj.accountId)) {
                parentName = "";
            }
            holder.fileName.setText(parentName+"/"+mObj.name);
            holder.checkBox.setChecked(mObj.selected);
            // Ties the checkbox to the item bound to it, for the click listener above.
            holder.checkBox.setTag(mObj);

            return convertView;
        }

        @Override
        public int getCount() {
            return (values.size());
        }

        @Override
        public MonitorObj getItem(int position) {
            return (values.get(position));
        }

        @Override
        public long getItemId(int position) {
            return (super.getItemId(position));
        }

        // Our ViewHolder pattern implementation
        class ViewHolder {
            TextView fileName;

            CheckBox checkBox;
        }
    }

    public class MonitorObj {
        /**
         * New rows start ticked, which means kept. Only rows the user unticks are removed on
         * accept.
         */
        public boolean selected = true;
        public String name = "";
        public String path = "";
        public String accountId = "";
    }
}
