/*
 * Provides the root view and LoaderManager given to its constructor so that the drawer
 * subcomponent can inject them; NavigationDrawerFragment builds it in onActivityCreated from
 * getView() and getLoaderManager().
 */
package com.vallavio.ui.sidenavigation;

import android.support.v4.app.LoaderManager;
import android.view.View;

import dagger.Module;
import dagger.Provides;

@Module
public class NavigationDrawerModule {

    private final View rootView;
    private final LoaderManager loaderManager;

    public NavigationDrawerModule(final View rootView, final LoaderManager loaderManager) {
        this.rootView = rootView;
        this.loaderManager = loaderManager;
    }

    @Provides
    View provideViewRoot() {
        return rootView;
    }

    @Provides
    LoaderManager provideLoaderManager() {
        return loaderManager;
    }
}
