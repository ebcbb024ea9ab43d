/*
 * Adapter for offline files, built on the standard list. It swaps in a holder whose info line
 * shows the provider and the file's name instead of the base metadata, and it marks the screen
 * state as Offline. Overflow and folder handling come from the parent holder.
 */
package com.vallavio.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.ui.activity.HandleFileActivity;
import com.vallavio.util.FileUtil;
import com.vallavio.util.Utils;

import de.greenrobot.event.EventBus;

public class OfflineFileListAdapter extends NormalFileListAdapter {

    public OfflineFileListAdapter(Context context, EventBus bus) {
        super(context, bus);
    }

    @Override
    protected NormalFileListAdapter.ViewHolder buildProvider(View view, Context ctx) {
        return new ViewHolder(view, ctx);
    }

    @Override
    public HandleFileActivity.WorkingScreenState isOfflineFiles() {
        return HandleFileActivity.WorkingScreenState.Offline;
    }

    class ViewHolder extends NormalFileListAdapter.ViewHolder {
        public ViewHolder(View view, Context ctx) {
            super(view, ctx);
        }

        @Override
        protected void populateFileMetaInfo(CloudFile cloudFile) {
            // The base metadata step is replaced, not extended: super is never called, so only the
            // overflow button and the info line are set here.
            if (cloudFile.isFolderOffline) {
                this.overflow.setVisibility(View.GONE);
            } else {
                this.overflow.setVisibility(View.VISIBLE);
            }

            // This path only decides whether the info line is shown; the shown text is built
            // separately from FileUtil.modifyFileName.
            String path = Utils.modifyFileName(cloudFile.getFile().getAbsolutePath(), cloudFile);
            if (TextUtils.isEmpty(path)) {
                info.setVisibility(View.GONE);
            } else {
                info.setVisibility(View.VISIBLE);

                CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(cloudFile);
                // The info line reads "title (display name)/name", where title is the provider
                // type's title and display name is the provider's own name.
                String displayName = cloudProvider.getCloudProviderType().getTitle() + " (" + cloudProvider.getDisplayName() + ")";

                info.setText(displayName + "/" + FileUtil.modifyFileName(cloudFile));
            }
        }
    }

}
