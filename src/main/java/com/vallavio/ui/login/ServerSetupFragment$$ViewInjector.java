/*
 * Binds the fragment's four view fields from a layout and attaches text watchers to the host and
 * port fields, so each change calls back into the fragment. inject must run once the views exist,
 * and reset clears the field references again.
 */
package com.vallavio.ui.login;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.vallavio.R;

public class ServerSetupFragment$$ViewInjector<T extends com.vallavio.ui.login.ServerSetupFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an exception naming the field when the id is absent from the
    // source, so a layout that lacks any of these four ids stops injection.
    view = finder.findRequiredView(source, R.id.server, "field 'server'");
    target.server = finder.castView(view, R.id.server, "field 'server'");
    view = finder.findRequiredView(source, R.id.scheme, "field 'scheme'");
    target.scheme = finder.castView(view, R.id.scheme, "field 'scheme'");
    view = finder.findRequiredView(source, R.id.host, "field 'host' and method 'onHostChanged'");
    target.host = finder.castView(view, R.id.host, "field 'host'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      // Fires on every change, including setText from code, so fields filled by the program also
      // rebuild the custom URL.
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onHostChanged();
      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void afterTextChanged(Editable s) {
      }
    });
    view = finder.findRequiredView(source, R.id.port, "field 'port' and method 'onPortChanged'");
    target.port = finder.castView(view, R.id.port, "field 'port'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onPortChanged();
      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void afterTextChanged(Editable s) {
      }
    });
  }

  /**
   * Only the field references are cleared here; the text watchers stay attached to the views.
   */
  @Override public void reset(T target) {
    target.server = null;
    target.scheme = null;
    target.host = null;
    target.port = null;
  }
}
