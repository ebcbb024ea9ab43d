/*
 * Supplies NavigationListPresenter the same way: an implementation from implProvider goes through
 * the module's provideNavigationListView and comes back as the interface.
 */
package com.vallavio.ui.sidenavigation.navigationlist;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NavigationListModule_ProvideNavigationListViewFactory implements Factory<NavigationListPresenter> {
  private final NavigationListModule module;
  private final Provider<NavigationListPresenterImpl> implProvider;

  public NavigationListModule_ProvideNavigationListViewFactory(NavigationListModule module, Provider<NavigationListPresenterImpl> implProvider) {  
    assert module != null;
    this.module = module;
    assert implProvider != null;
    this.implProvider = implProvider;
  }

  @Override
  public NavigationListPresenter get() {  
    NavigationListPresenter result = module.provideNavigationListView(implProvider.get());
    // A null from the provide method is refused with NullPointerException because that method is
    // not @Nullable; the constructor's asserts guard null arguments only when assertions are on.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<NavigationListPresenter> create(NavigationListModule module, Provider<NavigationListPresenterImpl> implProvider) {  
    return new NavigationListModule_ProvideNavigationListViewFactory(module, implProvider);
  }
}
