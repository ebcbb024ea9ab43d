/*
 * Binds the login screen's view pager and tab strip fields, and clears both on reset.
 */
package com.vallavio.ui.login;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

public class LoginActivity2$$ViewInjector<T extends LoginActivity2> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Required lookups fail immediately if the layout lacks either view, so onCreate can use
        // both fields.
        view = finder.findRequiredView(source, 2131820772, "field 'pager'");
        target.pager = finder.castView(view, 2131820772, "field 'pager'");
        view = finder.findRequiredView(source, 2131820771, "field 'slidingTabs'");
        target.slidingTabs = finder.castView(view, 2131820771, "field 'slidingTabs'");
    }

    @Override public void reset(T target) {
        target.pager = null;
        target.slidingTabs = null;
    }
}
