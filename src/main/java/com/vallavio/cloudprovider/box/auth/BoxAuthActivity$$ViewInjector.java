/*
 * Binds the activity's web view: inject looks the required view up by id and casts it into the
 * field, and reset clears that field again.
 */
package com.vallavio.cloudprovider.box.auth;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.vallavio.R;

public class BoxAuthActivity$$ViewInjector<T extends BoxAuthActivity> implements Injector<T> {
  @Override public void inject(Finder finder, final T target, Object source) {
    View view;
    // The quoted description names the field in the error raised when the layout has no view with
    // this id.
    view = finder.findRequiredView(source, R.id.auth_web_view, "field 'authWebView'");
    target.authWebView = finder.castView(view, R.id.auth_web_view, "field 'authWebView'");
  }

  @Override public void reset(T target) {
    target.authWebView = null;
  }
}
