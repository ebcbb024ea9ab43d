/*
 * Binds the identity switcher presenter's three view fields from a view hierarchy and clears them
 * again. inject looks up each view by its numeric id as a required view and stores it, and casts
 * only the current-identity view to RTextView. reset sets all three fields back to null so the
 * presenter holds no views.
 */
package com.vallavio.ui.sidenavigation.identityswitcher;

import android.view.View;

import butterknife.ButterKnife;

import com.vallavio.ui.widget.RTextView;

public class IdentitySwitcherPresenterImpl$$ViewInjector<T extends IdentitySwitcherPresenterImpl> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, 2131820980, "field 'identitySwitcher'");
    target.identitySwitcher = view;
    view = (View) finder.findRequiredView(source, 2131820981, "field 'currentIdentityView'");
    target.currentIdentityView = (RTextView) finder.castView(view, 2131820981, "field 'currentIdentityView'");
    view = (View) finder.findRequiredView(source, 2131820982, "field 'changeIdentityOverflow'");
    target.changeIdentityOverflow = view;
  }

  @Override public void reset(T target) {
    target.identitySwitcher = null;
    target.currentIdentityView = null;
    target.changeIdentityOverflow = null;
  }
}
