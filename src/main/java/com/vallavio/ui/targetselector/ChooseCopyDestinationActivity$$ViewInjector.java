/*
 * Binds the activity's toolbar and title views from a layout root into its fields; the finder
 * fails if either id is absent. reset clears both fields again.
 */
package com.vallavio.ui.targetselector;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.vallavio.R;

public class ChooseCopyDestinationActivity$$ViewInjector<T extends ChooseCopyDestinationActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
        target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
        view = finder.findRequiredView(source, R.id.title, "field 'titleView'");
        target.titleView = finder.castView(view, R.id.title, "field 'titleView'");
    }

    /**
     * Drops both view references so the activity no longer holds views after unbinding.
     */
    @Override public void reset(T target) {
        target.toolbar = null;
        target.titleView = null;
    }
}
