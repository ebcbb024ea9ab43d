/*
 * Binds authWebView by looking up the required view by id and casting it to the field's type;
 * reset nulls the field so the activity drops its reference to the view.
 */
package com.vallavio.cloudprovider.onedrive.auth;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

public class OneDriveAuthActivity$$ViewInjector<T extends OneDriveAuthActivity> implements ButterKnife.Injector<T>
{

    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source)
    {
        View view;
        // The field description is used in the error raised when the layout lacks this view.
        view = finder.findRequiredView(source, 2131820757, "field 'authWebView'");
        target.authWebView = finder.castView(view, 2131820757, "field 'authWebView'");
    }

    @Override
    public void reset(T target)
    {
        target.authWebView = null;
    }
}
