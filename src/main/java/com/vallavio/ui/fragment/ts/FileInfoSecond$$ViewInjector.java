/*
 * Binds the path, owner and organization text views of the second info fragment and nulls them on
 * reset.
 */
package com.vallavio.ui.fragment.ts;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class FileInfoSecond$$ViewInjector<T extends FileInfoSecond> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Required lookups fail at once if the layout lacks one of these ids, so all three fields
        // are non-null after inject.
        view = finder.findRequiredView(source, 2131821000, "field 'path'");
        target.path = finder.castView(view, 2131821000, "field 'path'");
        view = finder.findRequiredView(source, 2131821001, "field 'owner'");
        target.owner = finder.castView(view, 2131821001, "field 'owner'");
        view = finder.findRequiredView(source, 2131821002, "field 'organization'");
        target.organization = finder.castView(view, 2131821002, "field 'organization'");
    }

    @Override public void reset(T target) {
        target.path = null;
        target.owner = null;
        target.organization = null;
    }
}
