/*
 * Binds the fragment's provider list view and routes its item clicks. inject looks up the
 * cloudProviders view in the given source, stores it in the target's field and installs a listener
 * that forwards every click to onProviderSelected; reset clears the field again.
 */
package com.vallavio.ui.targetselector;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.vallavio.pro.R;
import com.vallavio.ui.adapter.CloudProviderAdapter;

public class ChooseSaveToDestinationCloudProviderFragment$$ViewInjector<T extends ChooseSaveToDestinationCloudProviderFragment>
    implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cloudProviders, "field 'cloudProviders' and method 'onProviderSelected'");
    target.cloudProviders = finder.castView(view, R.id.cloudProviders, "field 'cloudProviders'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          target.onProviderSelected(
            finder.<AdapterView<CloudProviderAdapter>>castParam(p0, "onItemClick", 0, "onProviderSelected", 0), p1, p2, p3);
        }
      });
  }

  /**
   * Only the view field is cleared; the click listener set on the view stays attached to it.
   */
  @Override public void reset(T target) {
    target.cloudProviders = null;
  }
}
