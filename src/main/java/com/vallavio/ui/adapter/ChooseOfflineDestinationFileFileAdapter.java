/*
 * Lists files when choosing an offline destination. It reports the Offline working state, inflates
 * the item_file layout, and builds its own holder whose info line shows a file path in place of
 * other file details.
 */
package com.vallavio.ui.adapter;

import com.vallavio.R;
import android.content.Context;
import android.view.View;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.ui.activity.HandleFileActivity;
import com.vallavio.util.Utils;

public class ChooseOfflineDestinationFileFileAdapter extends FileListAdapter {

    public ChooseOfflineDestinationFileFileAdapter(Context context) {
        super(context);
    }

    /**
     * The Offline state is what tells shared file list code that this adapter serves the offline
     * destination screen.
     */
    @Override
    public HandleFileActivity.WorkingScreenState isOfflineFiles() {
        return HandleFileActivity.WorkingScreenState.Offline;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_file;
    }

    @Override
    protected FileListAdapter.ViewHolder buildProvider(View v, Context ctx) {
        return new ViewHolder(v, ctx);
    }

    class ViewHolder extends FileListAdapter.ViewHolder {

        public ViewHolder(View rootView, Context context) {
            super(rootView, context);
        }

        @Override
        protected void populateFileMetaInfo(CloudFile cloudFile) {
            // shows the path of the holder's current file
            String filePath = Utils.getFilePath(mContext, file);
            info.setText(filePath);
            // Visibility is set on every bind, so the path line stays shown on reused rows.
            info.setVisibility(View.VISIBLE);
        }
    }
}
