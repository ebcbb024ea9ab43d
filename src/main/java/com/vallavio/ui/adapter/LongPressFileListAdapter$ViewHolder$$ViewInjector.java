/*
 * Binds the long-press row's checkbox and front layout onto a LongPressFileListAdapter.ViewHolder,
 * after the parent injector has bound the shared row views. A click on either view calls the
 * holder's own handler for it, and reset clears both fields again.
 */
package com.vallavio.ui.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.vallavio.R;

public class LongPressFileListAdapter$ViewHolder$$ViewInjector<T extends LongPressFileListAdapter.ViewHolder> extends FileListAdapter$ViewHolder$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // The parent binding runs first, so the shared row fields are set before these extra views are
    // looked up.
    super.inject(finder, target, source);

    View view;
    // findRequiredView fails when the row layout has no such id; the text names the field and the
    // method for that error message.
    view = finder.findRequiredView(source, R.id.checkbox, "field 'checkBox' and method 'onCheckBoxClick'");
    target.checkBox = finder.castView(view, R.id.checkbox, "field 'checkBox'");
    // ButterKnife's debouncing listener drops a click that comes straight after another, so one
    // tap cannot toggle the selection twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onCheckBoxClick();
        }
      });
    view = finder.findRequiredView(source, R.id.front, "field 'front' and method 'onFrontClick'");
    target.front = finder.castView(view, R.id.front, "field 'front'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onFrontClick();
        }
      });
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.checkBox = null;
    target.front = null;
  }
}
