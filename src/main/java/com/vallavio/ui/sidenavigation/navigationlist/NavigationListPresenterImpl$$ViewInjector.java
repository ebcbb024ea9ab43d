/*
 * Binds the presenter's navigation list from a source view: inject finds the required list, stores
 * it in the target's list field and routes each item click to handleItemClick; reset clears that
 * field again.
 */
package com.vallavio.ui.sidenavigation.navigationlist;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.vallavio.R;

public class NavigationListPresenterImpl$$ViewInjector<T extends com.vallavio.ui.sidenavigation.navigationlist.NavigationListPresenterImpl> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.navigation_list, "field 'list' and method 'handleItemClick'");
    target.list = finder.castView(view, R.id.navigation_list, "field 'list'");
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(
        AdapterView<?> p0,
        View p1,
        int p2,
        long p3
      ) {
        // Only the clicked position is forwarded; the parent view, row view and row id are
        // dropped.
        target.handleItemClick(p2);
      }
    });
  }

  @Override public void reset(T target) {
    target.list = null;
  }
}
