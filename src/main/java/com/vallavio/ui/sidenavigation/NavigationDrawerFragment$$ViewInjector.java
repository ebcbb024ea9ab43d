/*
 * Binds and clears the fragment's mDrawerListView: inject looks up a required view in source and
 * casts it to ListView, and reset nulls the field so the fragment keeps no reference to the view.
 */
package com.vallavio.ui.sidenavigation;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

public class NavigationDrawerFragment$$ViewInjector<T extends NavigationDrawerFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, 2131820983, "field 'mDrawerListView'");
    target.mDrawerListView = (ListView) finder.castView(view, 2131820983, "field 'mDrawerListView'");
  }

  @Override public void reset(T target) {
    target.mDrawerListView = null;
  }
}
