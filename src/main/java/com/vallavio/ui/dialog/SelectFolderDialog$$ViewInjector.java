/*
 * Binds the folder-selection screen's views to a SelectFolderDialog's fields. inject looks up each
 * required view by resource id, casts it to the field's type and stores it, and wires the select
 * button to onMoveClick; reset sets the same six fields back to null so the target stops holding
 * the views.
 */
package com.vallavio.ui.dialog;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.vallavio.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectFolderDialog$$ViewInjector<T extends SelectFolderDialog> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The last argument names the field in the error ButterKnife raises when a required view is
    // missing from the layout.
    view = finder.findRequiredView(source, R.id.empty_folder_list, "field 'mEmptyTextView'");
    target.mEmptyTextView = finder.castView(view, R.id.empty_folder_list, "field 'mEmptyTextView'");
    // One lookup serves both the field and the click binding, so the description names both for
    // the missing-view error.
    view = finder.findRequiredView(source, R.id.select_folder_select, "field 'mSelectButton' and method 'onMoveClick'");
    target.mSelectButton = finder.castView(view, R.id.select_folder_select, "field 'mSelectButton'");
    // DebouncingOnClickListener drops rapid repeat taps, so a double tap does not run onMoveClick
    // twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onMoveClick();
        }
      });
    view = finder.findRequiredView(source, R.id.folder_list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.folder_list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.target_file_name, "field 'targetFileName'");
    target.targetFileName = finder.castView(view, R.id.target_file_name, "field 'targetFileName'");
    view = finder.findRequiredView(source, R.id.bottom_bar, "field 'bottomBar'");
    // bottomBar is declared as a plain View, so it is stored without a cast.
    target.bottomBar = view;
    view = finder.findRequiredView(source, R.id.locations_list_swipe_refresh, "field 'swipeRefresh'");
    target.swipeRefresh = finder.castView(view, R.id.locations_list_swipe_refresh, "field 'swipeRefresh'");
  }

  @Override public void reset(T target) {
    target.mEmptyTextView = null;
    target.mSelectButton = null;
    target.mListView = null;
    target.targetFileName = null;
    target.bottomBar = null;
    target.swipeRefresh = null;
  }
}
