/*
 * Adapter for recently used files, built on the standard list. Section header text is cleared, and
 * each row's info line shows the provider followed by the folder that holds the file. It marks the
 * screen state as Recent.
 */
package com.vallavio.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.ui.activity.HandleFileActivity;
import com.vallavio.util.Utils;

import de.greenrobot.event.EventBus;

public class RecentFileListAdapter extends NormalFileListAdapter {

    public RecentFileListAdapter(Context context, EventBus bus) {
        super(context, bus);
    }

    @Override
    protected NormalFileListAdapter.ViewHolder buildProvider(View view, Context ctx) {
        return new ViewHolder(view, ctx);
    }

    @Override
    public HandleFileActivity.WorkingScreenState isOfflineFiles() {
        return HandleFileActivity.WorkingScreenState.Recent;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The header is cast to TextView and emptied, so the header views stay but show no text.
        TextView view = (TextView) super.getHeaderView(position, convertView, parent);

        view.setText("");
        return view;
    }

    class ViewHolder extends NormalFileListAdapter.ViewHolder {

        public ViewHolder(View view, Context ctx) {
            super(view, ctx);
        }

        @Override
        protected void populateFileMetaInfo(CloudFile cloudFile) {
            // Like the offline list, an empty modified name hides the info line. The base metadata
            // step is not called.
            String path = Utils.modifyFileName(cloudFile.getFile().getAbsolutePath(), cloudFile);
            if (TextUtils.isEmpty(path)) {
                info.setVisibility(View.GONE);
            } else {
                info.setVisibility(View.VISIBLE);

                CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(cloudFile);
                String displayName = cloudProvider.getCloudProviderType().getTitle() + " (" + cloudProvider.getDisplayName() + ")";

                // Parent folder path without the file name
                String[] split = Utils.getFilePath(mContext, cloudFile).split("/");
                // Parts are rejoined with "/" except the last one. Example: "a/b/c.txt" splits
                // into [a, b, c.txt] and gives "a/b". "/a/b.txt" splits into ["", a, b.txt]; the
                // empty first part adds nothing and no slash goes before "a", so the result is
                // "a". A path with no "/" gives an empty string, and the info line shows only the
                // provider followed by "/".
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < split.length - 1; i++) {
                    if (sb.length() > 0) {
                        sb.append("/");
                    }

                    sb.append(split[i]);
                }

                info.setText(displayName + "/" + sb.toString());
            }
        }
    }

}
