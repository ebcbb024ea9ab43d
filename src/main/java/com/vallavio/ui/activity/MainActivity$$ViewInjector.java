/*
 * Binds MainActivity's views and click handlers by resource ID after the parent class's bindings,
 * and clears them again in reset. Each lookup goes through findRequiredView, so a view missing
 * from the layout fails the injection rather than leaving a null field. The cloud, local and
 * learn-more views get debounced click listeners that call the matching methods on the target. The
 * learn-more link is wired only to a method, so reset has no field to clear for it.
 */
package com.vallavio.ui.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.vallavio.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MainActivity$$ViewInjector<T extends MainActivity> extends HandleFileActivity$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // Parent bindings come first, so the shared fields are set before these.
    super.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
    target.mListView = (StickyListHeadersListView) finder.castView(view, android.R.id.list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.message_box, "field 'mMessageTextView'");
    target.mMessageTextView = (TextView) finder.castView(view, R.id.message_box, "field 'mMessageTextView'");
    view = finder.findRequiredView(source, R.id.search_layout, "field 'mSearchLayout'");
    target.mSearchLayout = (LinearLayout) finder.castView(view, R.id.search_layout, "field 'mSearchLayout'");
    view = finder.findRequiredView(source, R.id.cloud_btn, "field 'mCloudBtn' and method 'onCloudBtn'");
    target.mCloudBtn = (Button) finder.castView(view, R.id.cloud_btn, "field 'mCloudBtn'");
    // Debouncing drops rapid repeated clicks, so a double tap does not run onCloudBtn twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onCloudBtn();
      }
    });
    view = finder.findRequiredView(source, R.id.local_btn, "field 'mLocalBtn' and method 'onLocalBtn'");
    target.mLocalBtn = (Button) finder.castView(view, R.id.local_btn, "field 'mLocalBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onLocalBtn();
      }
    });
    view = finder.findRequiredView(source, R.id.no_internet_banner, "field 'mNoInternetBanner'");
    // These views are stored as plain View, so no cast is needed.
    target.mNoInternetBanner = view;
    view = finder.findRequiredView(source, R.id.no_storage_access, "field 'mNoStorageAccess'");
    target.mNoStorageAccess = view;
    view = finder.findRequiredView(source, R.id.empty_favorite_view, "field 'mEmptyFavoriteFilesView'");
    target.mEmptyFavoriteFilesView = view;
    view = finder.findRequiredView(source, R.id.empty_offline_folder_view, "field 'mEmptyOfflineFolderView'");
    target.mEmptyOfflineFolderView = view;
    view = finder.findRequiredView(source, R.id.folder_no_internet_container, "field 'mFolderNoInternetContainer'");
    target.mFolderNoInternetContainer = view;
    view = finder.findRequiredView(source, R.id.no_internet_connection_container, "field 'mNoIternetConnectionContainer'");
    target.mNoIternetConnectionContainer = view;
    view = finder.findRequiredView(source, R.id.offline_file_swipe_refresh_layout, "field 'swipeRefresh'");
    target.swipeRefresh = (SwipeRefreshLayout) finder.castView(view, R.id.offline_file_swipe_refresh_layout, "field 'swipeRefresh'");
    view = finder.findRequiredView(source, R.id.learn_about_offline_files_link, "method 'handleLearnMoreAbourOfflineFilesClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.handleLearnMoreAbourOfflineFilesClick(view);
      }
    });
  }

  @Override public void reset(T target) {
    // Clears the parent's fields first, then nulls every field set in inject; the click listeners
    // stay attached to the views.
    super.reset(target);

    target.toolbar = null;
    target.mListView = null;
    target.mMessageTextView = null;
    target.mSearchLayout = null;
    target.mCloudBtn = null;
    target.mLocalBtn = null;
    target.mNoInternetBanner = null;
    target.mNoStorageAccess = null;
    target.mEmptyFavoriteFilesView = null;
    target.mEmptyOfflineFolderView = null;
    target.mFolderNoInternetContainer = null;
    target.mNoIternetConnectionContainer = null;
    target.swipeRefresh = null;
  }
}
