/*
 * Binds the fragment's icon, name and edit button fields to views in the inflated layout, and
 * clears those references again in reset.
 */
package com.vallavio.ui.fragment.ts;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.vallavio.R;

public class FileInfoFirst$$ViewInjector<T extends FileInfoFirst> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each lookup is required, so a layout missing any of these ids fails here instead of
        // leaving a field null; the cast then matches the view to the field's declared type.
        view = finder.findRequiredView(source, R.id.icon, "field 'icon'");
        target.icon = finder.castView(view, R.id.icon, "field 'icon'");
        view = finder.findRequiredView(source, 2131820861, "field 'name'");
        target.name = finder.castView(view, 2131820861, "field 'name'");
        view = finder.findRequiredView(source, 2131820998, "field 'editImageButton'");
        target.editImageButton = finder.castView(view, 2131820998, "field 'editImageButton'");
    }

    @Override public void reset(T target) {
        target.icon = null;
        target.name = null;
        target.editImageButton = null;
    }
}
