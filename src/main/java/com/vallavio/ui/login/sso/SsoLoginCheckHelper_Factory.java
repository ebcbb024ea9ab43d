/*
 * Dagger Factory that builds a new SsoLoginCheckHelper on every get, wiring in whatever
 * SsoLoginChecker the provider returns at that moment.
 */
package com.vallavio.ui.login.sso;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SsoLoginCheckHelper_Factory implements Factory<SsoLoginCheckHelper> {
  private final Provider<SsoLoginChecker> ssoLoginCheckerProvider;

  public SsoLoginCheckHelper_Factory(Provider<SsoLoginChecker> ssoLoginCheckerProvider) {  
    assert ssoLoginCheckerProvider != null;
    this.ssoLoginCheckerProvider = ssoLoginCheckerProvider;
  }

  @Override
  public SsoLoginCheckHelper get() {  
    // Nothing is cached here, so two get calls give two helpers.
    return new SsoLoginCheckHelper(ssoLoginCheckerProvider.get());
  }

  public static Factory<SsoLoginCheckHelper> create(Provider<SsoLoginChecker> ssoLoginCheckerProvider) {  
    return new SsoLoginCheckHelper_Factory(ssoLoginCheckerProvider);
  }
}
