/*
 * Dagger Factory that constructs a new SsoLoginCheckerImpl on every get from the current API and
 * EventBus providers. Each instance owns its own worker thread and handlers, so repeated get calls
 * yield independent checkers that still share the static domain cache.
 */
package com.vallavio.ui.login.sso;

import dagger.internal.Factory;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class SsoLoginCheckerImpl_Factory implements Factory<SsoLoginCheckerImpl> {
  private final Provider<SsoLoginChecker.SsoCheckApi> apiProvider;
  private final Provider<EventBus> busProvider;

  public SsoLoginCheckerImpl_Factory(Provider<SsoLoginChecker.SsoCheckApi> apiProvider, Provider<EventBus> busProvider) {  
    assert apiProvider != null;
    this.apiProvider = apiProvider;
    assert busProvider != null;
    this.busProvider = busProvider;
  }

  @Override
  public SsoLoginCheckerImpl get() {  
    return new SsoLoginCheckerImpl(apiProvider.get(), busProvider.get());
  }

  public static Factory<SsoLoginCheckerImpl> create(Provider<SsoLoginChecker.SsoCheckApi> apiProvider, Provider<EventBus> busProvider) {  
    return new SsoLoginCheckerImpl_Factory(apiProvider, busProvider);
  }
}
