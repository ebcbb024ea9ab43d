/*
 * Binds the view with id progress_bar into the target's progressBar field when inject runs,
 * failing if that view is absent; reset sets the field back to null so the view is no longer held.
 */
package com.vallavio.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.vallavio.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class HandleFileActivity$$ViewInjector<T extends HandleFileActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
  }

  @Override public void reset(T target) {
    target.progressBar = null;
  }
}
