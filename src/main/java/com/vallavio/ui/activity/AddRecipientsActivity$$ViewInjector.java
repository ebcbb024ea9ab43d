/*
 * Binds AddRecipientsActivity's views and click handlers: inject fetches each required view by
 * numeric id from the finder, stores it in the matching package-visible field, and forwards list
 * item clicks and two button clicks to the activity's methods, while reset nulls the four fields.
 * findRequiredView fails when a view is absent, and the quoted text names the field or method for
 * that failure message.
 */
package com.vallavio.ui.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.ButterKnife;

public class AddRecipientsActivity$$ViewInjector<T extends com.vallavio.ui.activity.AddRecipientsActivity> implements ButterKnife.Injector<T> {

  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131820726, "field 'search'");
    target.search = finder.castView(view, 2131820726, "field 'search'");
    view = finder.findRequiredView(source, 2131820727, "field 'list' and method 'onItemClick'");
    target.list = finder.castView(view, 2131820727, "field 'list'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          target.onItemClick(p0, p1, p2, p3);
        }
      });
    view = finder.findRequiredView(source, 2131820728, "field 'empty'");
    target.empty = view;
    view = finder.findRequiredView(source, 2131820730, "field 'doneLayout' and method 'onDoneClick'");
    target.doneLayout = finder.castView(view, 2131820730, "field 'doneLayout'");
    // DebouncingOnClickListener ignores clicks that arrive in quick succession, so a rapid double
    // tap does not call onDoneClick twice.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onDoneClick();
        }
      });
    // This view only gets a listener and no field keeps it, so reset has nothing to clear for it.
    view = finder.findRequiredView(source, 2131820729, "method 'onCancelClick'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onCancelClick();
        }
      });
  }

  @Override public void reset(T target) {
    target.search = null;
    target.list = null;
    target.empty = null;
    target.doneLayout = null;
  }
}
