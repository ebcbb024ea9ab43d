/*
 * Dagger Factory that yields the SSO check API by calling provideSsoCheckApi on the held module on
 * every get, without keeping the result.
 */
package com.vallavio.ui.login.sso;

import dagger.internal.Factory;

public final class SsoCheckerModule_ProvideSsoCheckApiFactory implements Factory<SsoLoginChecker.SsoCheckApi> {
  private final SsoCheckerModule module;

  public SsoCheckerModule_ProvideSsoCheckApiFactory(SsoCheckerModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public SsoLoginChecker.SsoCheckApi get() {  
    SsoLoginChecker.SsoCheckApi provided = module.provideSsoCheckApi();
    // A null from the module becomes a NullPointerException here rather than reaching the caller.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SsoLoginChecker.SsoCheckApi> create(SsoCheckerModule module) {  
    return new SsoCheckerModule_ProvideSsoCheckApiFactory(module);
  }
}
