/*
 * Shows file rows with a checkbox and keeps a list of the selected CloudFiles. A tap on the
 * checkbox or on the row body goes to itemIsChecked, which flips the file's place in
 * selectedFiles, sets the checkbox and posts a SelectFileMenu event on the EventBus. Each time a
 * row is bound, populateProperties reads the same list back into the checkbox, so recycled rows
 * show the right state. setSelectedFile replaces the whole selection from outside.
 */
package com.vallavio.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import butterknife.InjectView;
import butterknife.OnClick;

import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.ui.activity.HandleFileActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class LongPressFileListAdapter extends FileListAdapter {
    private final EventBus bus;
    /**
     * Holds the current selection; contains and remove match entries through CloudFile equality.
     */
    private ArrayList<CloudFile> selectedFiles = new ArrayList<CloudFile>();

    public LongPressFileListAdapter(Context context, EventBus bus) {
        super(context);
        this.bus = bus;
    }

    /**
     * Copies into the existing list instead of keeping the caller's list, so later changes to the
     * argument do not reach the adapter.
     */
    public void setSelectedFile(ArrayList<CloudFile> importedFiles) {
        this.selectedFiles.clear();
        this.selectedFiles.addAll(importedFiles);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.list_item_longpress_file;
    }

    @Override
    protected FileListAdapter.ViewHolder buildProvider(View view, Context ctx) {
        return new ViewHolder(view, ctx);
    }

    @Override
    public HandleFileActivity.WorkingScreenState isOfflineFiles() {
        return HandleFileActivity.WorkingScreenState.LongPress;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag holds the holder made by buildProvider; syncingFolder is copied in before
        // populateView so the row sees the adapter's current value.
        FileListAdapter.ViewHolder v = (FileListAdapter.ViewHolder) view.getTag();
        v.syncingFolder = this.syncingFolder;
        v.populateView(cursor);
    }

    /**
     * Toggles the file: a file not yet in the list is added and its box checked, while one already
     * there is removed and unchecked. The event is posted in both cases and carries only the file,
     * so listeners must ask the adapter or track the selection themselves.
     */
    private void itemIsChecked(CloudFile file, ViewHolder viewHolder) {
        boolean checked;
        if (selectedFiles.contains(file)) {
            selectedFiles.remove(file);
            checked = false;
        } else {
            selectedFiles.add(file);
            checked = true;
        }

        viewHolder.checkBox.setChecked(checked);
        bus.post(new SelectFileMenu(file));
    }

    class ViewHolder extends FileListAdapter.ViewHolder {
        @InjectView(R.id.checkbox)
        public CheckBox checkBox;

        @InjectView(R.id.front)
        LinearLayout front;

        public ViewHolder(View view, Context ctx) {
            super(view, ctx);
        }

        @OnClick(R.id.checkbox)
        void onCheckBoxClick() {
            itemIsChecked(file, this);
        }

        @OnClick(R.id.front)
        void onFrontClick() {
            itemIsChecked(file, this);
        }

        @Override
        protected void populateProperties(CloudFile cloudFile,
                                          Properties providerProperties) {
            super.populateProperties(cloudFile, providerProperties);
            // The checkbox state is read from selectedFiles each time a row is bound, because a
            // reused holder would otherwise keep the previous file's state.
            this.checkBox.setChecked(selectedFiles.contains(cloudFile));
        }
    }

    public static class SelectFileMenu {
        public final CloudFile file;

        public SelectFileMenu(CloudFile file) {
            this.file = file;
        }
    }

}
