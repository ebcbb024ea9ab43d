/*
 * Adapter for search results, built on the standard list. Rows and items are read from the cursor
 * as SearchCloudFile, so each result has a search path that fills the info line. Section header
 * text is cleared, and the screen state is marked as Search.
 */
package com.vallavio.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.SearchCloudFile;
import com.vallavio.ui.activity.HandleFileActivity;
import com.vallavio.ui.policysync.PolicySync;

import de.greenrobot.event.EventBus;

public class SearchFileListAdapter extends NormalFileListAdapter {
    public SearchFileListAdapter(Context context, EventBus bus) {
        super(context, bus);
    }

    @Override
    protected NormalFileListAdapter.ViewHolder buildProvider(View view, Context ctx) {
        return new ViewHolder(view, ctx);
    }

    @Override
    public HandleFileActivity.WorkingScreenState isOfflineFiles() {
        return HandleFileActivity.WorkingScreenState.Search;
    }

    @Override
    public CloudFile getItem(int position) {
        // A missing cursor, or any exception while building the SearchCloudFile, makes this return
        // null instead of throwing.
        Cursor c = getCursor(position);
        CloudFile file = null;
        if (c != null) {
            try {
                file = new SearchCloudFile(c);
            } catch (Exception ex) {
            }
        }
        return file;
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
        public void populateView(Cursor cursor) {
            // Replaces the base populateView. An IllegalStateException thrown at any step below
            // ends binding there, and whatever was set before it stays on the row.
            try {
                this.file = new SearchCloudFile(cursor);
                if (this.file.isDirectory()) {
                    // Folders load into the item view through PolicySync, tagged with the holder's
                    // context; the folder binding runs after the load is started.
                    PolicySync.with(
                            this.ctx)
                            .load(this.file)
                            .tag(this.ctx)
                            .into(this.item);
                    this.populateViewOnFolder(this.file);
                } else {
                    this.populateViewOnFile(this.file);
                    // Files cancel any pending load for the item view, so a reused row that showed
                    // a folder does not receive that folder's late result.
                    PolicySync.with(
                            this.ctx)
                            .cancelRequest(this.item);
                }

                // The cast holds because file was set to a SearchCloudFile at the start of this
                // method.
                SearchCloudFile searchCloudFile = (SearchCloudFile) this.file;
                // An empty or null search path hides the info line; otherwise the line shows the
                // path as given.
                if (TextUtils.isEmpty(searchCloudFile.searchPath)) {
                    info.setVisibility(View.GONE);
                } else {
                    info.setVisibility(View.VISIBLE);
                    info.setText(searchCloudFile.searchPath);
                }
            } catch (IllegalStateException ignore) {
            }
        }
    }

}
