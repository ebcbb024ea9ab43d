/*
 * Supplies a LoaderManager through Dagger's Factory interface by calling provideLoaderManager on
 * the NavigationDrawerModule it was built with, on every get. A null result is turned into a
 * NullPointerException, so an injection site never receives null.
 */
package com.vallavio.ui.sidenavigation;

import android.support.v4.app.LoaderManager;

import dagger.internal.Factory;

public final class NavigationDrawerModule_ProvideLoaderManagerFactory implements Factory<LoaderManager> {
  private final NavigationDrawerModule module;

  public NavigationDrawerModule_ProvideLoaderManagerFactory(NavigationDrawerModule module) {  
    // The assert only runs with assertions enabled; otherwise a null module fails at the first
    // get.
    assert module != null;
    this.module = module;
  }

  @Override
  public LoaderManager get() {  
    LoaderManager provided = module.provideLoaderManager();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<LoaderManager> create(NavigationDrawerModule module) {  
    return new NavigationDrawerModule_ProvideLoaderManagerFactory(module);
  }
}
