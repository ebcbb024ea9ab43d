/*
 * Binds the display name, email and logo views of a cloud provider row into the holder's fields by
 * resource id, and fails when a required view is missing. reset sets the three fields back to
 * null, so the holder no longer points at the row's views.
 */
package com.vallavio.ui.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.vallavio.ui.widget.RTextView;

public class CloudProviderAdapter$CloudProviderRowViewHolder$$ViewInjector<T extends CloudProviderAdapter.CloudProviderRowViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131821004, "field 'displayName'");
    target.displayName = finder.castView(view, 2131821004, "field 'displayName'");
    view = finder.findRequiredView(source, 2131821005, "field 'email'");
    target.email = finder.castView(view, 2131821005, "field 'email'");
    view = finder.findRequiredView(source, 2131821003, "field 'providerLogo'");
    target.providerLogo = finder.castView(view, 2131821003, "field 'providerLogo'");
  }

  @Override public void reset(T target) {
    target.displayName = null;
    target.email = null;
    target.providerLogo = null;
  }
}
