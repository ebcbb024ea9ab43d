/*
 * Keeps the recent files list behavior but reports the Favourite working screen state, so shared
 * code treats it as the favourites list.
 */
package com.vallavio.ui.adapter;

import android.content.Context;

import com.vallavio.ui.activity.HandleFileActivity;

import de.greenrobot.event.EventBus;

public class FavouriteFileListAdapter extends RecentFileListAdapter {
    public FavouriteFileListAdapter(Context context, EventBus bus) {
        super(context, bus);
    }

    @Override
    public HandleFileActivity.WorkingScreenState isOfflineFiles() {
        return HandleFileActivity.WorkingScreenState.Favourite;
    }
}
