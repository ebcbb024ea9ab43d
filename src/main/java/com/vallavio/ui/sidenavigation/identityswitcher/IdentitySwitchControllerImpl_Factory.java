/*
 * Creates IdentitySwitchControllerImpl for dependency injection and holds one provider for each
 * constructor argument. Every get call asks each provider for a value and builds a new controller.
 * Whether two controllers share a LoaderManager, Context or EventBus therefore depends on how
 * those providers are scoped.
 */
package com.vallavio.ui.sidenavigation.identityswitcher;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.vallavio.storage.LocalStorage;

import dagger.internal.Factory;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class IdentitySwitchControllerImpl_Factory implements Factory<IdentitySwitchControllerImpl> {
  private final Provider<LocalStorage> localStorageProvider;
  private final Provider<LoaderManager> loaderManagerProvider;
  private final Provider<Context> ctxProvider;
  private final Provider<EventBus> busProvider;

  public IdentitySwitchControllerImpl_Factory(Provider<LocalStorage> localStorageProvider, Provider<LoaderManager> loaderManagerProvider, Provider<Context> ctxProvider, Provider<EventBus> busProvider) {  
    // The null checks are JVM asserts, so they only run when assertions are enabled; otherwise a
    // null provider fails later, when get calls it.
    assert localStorageProvider != null;
    this.localStorageProvider = localStorageProvider;  
    assert loaderManagerProvider != null;
    this.loaderManagerProvider = loaderManagerProvider;  
    assert ctxProvider != null;
    this.ctxProvider = ctxProvider;  
    assert busProvider != null;
    this.busProvider = busProvider;
  }

  @Override
  public IdentitySwitchControllerImpl get() {  
    return new IdentitySwitchControllerImpl(localStorageProvider.get(), loaderManagerProvider.get(), ctxProvider.get(), busProvider.get());
  }

  /**
   * Static entry point that bundles the four providers into a new factory.
   */
  public static Factory<IdentitySwitchControllerImpl> create(Provider<LocalStorage> localStorageProvider, Provider<LoaderManager> loaderManagerProvider, Provider<Context> ctxProvider, Provider<EventBus> busProvider) {  
    return new IdentitySwitchControllerImpl_Factory(localStorageProvider, loaderManagerProvider, ctxProvider, busProvider);
  }
}
