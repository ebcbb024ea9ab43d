/*
 * Binds NavigationListController to NavigationListControllerImpl as a singleton, and
 * NavigationListPresenter to NavigationListPresenterImpl with no scope annotation on that binding.
 */
package com.vallavio.ui.sidenavigation.navigationlist;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class NavigationListModule {
    @Provides @Singleton NavigationListController provideNavigationListController(NavigationListControllerImpl impl) {
        return impl;
    }

    @Provides NavigationListPresenter provideNavigationListView(NavigationListPresenterImpl impl) {
        return impl;
    }
}
