/*
 * Binds the expiration dialog's two NumberPicker fields to views looked up by resource id, and
 * clears them again on reset.
 */
package com.vallavio.ui.fragment;

import android.view.View;
import android.widget.NumberPicker;

import butterknife.ButterKnife;

public class SetExpireShareAfterDialogFragment$$ViewInjector<T extends SetExpireShareAfterDialogFragment> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // A required lookup fails when the view is absent, and the quoted field name identifies
        // the binding in that failure.
        view = (View) finder.findRequiredView(source, 2131820925, "field 'durationPicker'");
        target.durationPicker = finder.castView(view, 2131820925, "field 'durationPicker'");
        view = (View) finder.findRequiredView(source, 2131820926, "field 'unitPicker'");
        target.unitPicker = finder.castView(view, 2131820926, "field 'unitPicker'");
    }

    @Override
    public void reset(T target) {
        target.durationPicker = null;
        target.unitPicker = null;
    }
}
