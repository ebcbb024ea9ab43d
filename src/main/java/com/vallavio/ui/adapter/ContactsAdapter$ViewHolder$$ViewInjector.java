/*
 * Binds the name, value and checkbox views of a contact row into the holder's fields by resource
 * id, failing when any is missing; reset sets the three fields back to null.
 */
package com.vallavio.ui.adapter;

import com.vallavio.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ContactsAdapter$ViewHolder$$ViewInjector<T extends ContactsAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131820861, "field 'name'");
    target.name = finder.castView(view, 2131820861, "field 'name'");
    view = finder.findRequiredView(source, 2131820862, "field 'value'");
    target.value = finder.castView(view, 2131820862, "field 'value'");
    view = finder.findRequiredView(source, R.id.checkbox, "field 'checkbox'");
    target.checkbox = finder.castView(view, R.id.checkbox, "field 'checkbox'");
  }

  @Override public void reset(T target) {
    target.name = null;
    target.value = null;
    target.checkbox = null;
  }
}
