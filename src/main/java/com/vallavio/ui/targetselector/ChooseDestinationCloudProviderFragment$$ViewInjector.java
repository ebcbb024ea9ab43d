/*
 * Binds the fragment's provider list view and wires its item clicks to onProviderSelected, casting
 * the clicked adapter view to the type that method declares.
 */
package com.vallavio.ui.targetselector;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.vallavio.ui.adapter.CloudProviderAdapter;

import com.vallavio.R;

public class ChooseDestinationCloudProviderFragment$$ViewInjector<T extends ChooseDestinationCloudProviderFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // One lookup serves both the field and the click listener, so a missing id fails once,
        // with a message naming both.
        view = finder.findRequiredView(source, R.id.cloud_providers, "field 'cloudProviders' and method 'onProviderSelected'");
        target.cloudProviders = finder.<ListView>castView(view, R.id.cloud_providers, "field 'cloudProviders'");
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
     * Only clears the field; the click listener stays on the view.
     */
    @Override public void reset(T target) {
        target.cloudProviders = null;
    }
}
