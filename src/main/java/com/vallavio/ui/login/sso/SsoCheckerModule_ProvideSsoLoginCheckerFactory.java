/*
 * Dagger Factory for SsoLoginChecker. Each get first obtains an SsoLoginCheckerImpl from
 * implProvider, then passes it through the module's provideSsoLoginChecker, so whether instances
 * are shared depends on that provider.
 */
package com.vallavio.ui.login.sso;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SsoCheckerModule_ProvideSsoLoginCheckerFactory implements Factory<SsoLoginChecker> {
  private final SsoCheckerModule module;
  private final Provider<SsoLoginCheckerImpl> implProvider;

  public SsoCheckerModule_ProvideSsoLoginCheckerFactory(SsoCheckerModule module, Provider<SsoLoginCheckerImpl> implProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise a null argument shows
    // up at the first get.
    assert module != null;
    this.module = module;
    assert implProvider != null;
    this.implProvider = implProvider;
  }

  @Override
  public SsoLoginChecker get() {  
    SsoLoginChecker provided = module.provideSsoLoginChecker(implProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SsoLoginChecker> create(SsoCheckerModule module, Provider<SsoLoginCheckerImpl> implProvider) {  
    return new SsoCheckerModule_ProvideSsoLoginCheckerFactory(module, implProvider);
  }
}
