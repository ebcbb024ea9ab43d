/*
 * Binds the overflow view onto a NormalFileListAdapter.ViewHolder on top of the shared row
 * bindings and sends its clicks to onOverflowClick; reset clears that field.
 */
package com.vallavio.ui.adapter;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.vallavio.R;

public class NormalFileListAdapter$ViewHolder$$ViewInjector<T extends NormalFileListAdapter.ViewHolder> extends FileListAdapter$ViewHolder$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.overflow, "field 'overflow' and method 'onOverflowClick'");
    // The field is a plain View, so no cast is needed.
    target.overflow = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onOverflowClick();
        }
      });
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.overflow = null;
  }
}
