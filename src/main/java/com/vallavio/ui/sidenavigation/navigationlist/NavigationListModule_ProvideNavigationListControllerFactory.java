/*
 * Supplies NavigationListController by taking an implementation from implProvider and passing it
 * through the module's provide method, which returns it as the interface type.
 */
package com.vallavio.ui.sidenavigation.navigationlist;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NavigationListModule_ProvideNavigationListControllerFactory implements Factory<NavigationListController> {
  private final NavigationListModule module;
  private final Provider<NavigationListControllerImpl> implProvider;

  public NavigationListModule_ProvideNavigationListControllerFactory(NavigationListModule module, Provider<NavigationListControllerImpl> implProvider) {  
    assert module != null;
    this.module = module;
    assert implProvider != null;
    this.implProvider = implProvider;
  }

  @Override
  public NavigationListController get() {  
    NavigationListController result = module.provideNavigationListController(implProvider.get());
    // The provide method is not marked @Nullable, so a null result stops with NullPointerException
    // instead of reaching the injection site.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<NavigationListController> create(NavigationListModule module, Provider<NavigationListControllerImpl> implProvider) {  
    return new NavigationListModule_ProvideNavigationListControllerFactory(module, implProvider);
  }
}
