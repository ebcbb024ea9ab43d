/*
 * Extends the base row injector so navigation rows also bind the overflow ImageView. inject lets
 * the superclass bind the inherited fields first, then finds the overflow by id and casts it.
 * reset clears the inherited fields before it nulls overflow.
 */
package com.vallavio.ui.sidenavigation.navigationlist;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.vallavio.ui.adapter.CloudProviderAdapter$CloudProviderRowViewHolder$$ViewInjector;

public class NavigationCloudProviderAdapter$CloudProviderRowViewHolder$$ViewInjector<T extends NavigationCloudProviderAdapter.CloudProviderRowViewHolder> extends CloudProviderAdapter$CloudProviderRowViewHolder$$ViewInjector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    super.inject(finder, target, source);

    View view;
    view = (View) finder.findRequiredView(source, 2131820877, "field 'overflow'");
    target.overflow = (ImageView) finder.castView(view, 2131820877, "field 'overflow'");
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.overflow = null;
  }
}
