/*
 * Supplies NavigationListPresenterImpl instances for dependency injection. It holds one provider
 * per constructor argument, and each get call asks all four for a value and builds a new
 * presenter; nothing is cached here. The constructor's non-null asserts are checked only when Java
 * assertions are enabled. create is a static shortcut for the constructor.
 */
package com.vallavio.ui.sidenavigation.navigationlist;

import android.content.Context;
import android.view.View;

import dagger.internal.Factory;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class NavigationListPresenterImpl_Factory implements Factory<NavigationListPresenterImpl> {
  private final Provider<Context> ctxProvider;
  private final Provider<View> parentProvider;
  private final Provider<EventBus> busProvider;
  private final Provider<NavigationCloudProviderAdapter> adapterProvider;

  public NavigationListPresenterImpl_Factory(Provider<Context> ctxProvider, Provider<View> parentProvider, Provider<EventBus> busProvider, Provider<NavigationCloudProviderAdapter> adapterProvider) {  
    assert ctxProvider != null;
    this.ctxProvider = ctxProvider;
    assert parentProvider != null;
    this.parentProvider = parentProvider;
    assert busProvider != null;
    this.busProvider = busProvider;
    assert adapterProvider != null;
    this.adapterProvider = adapterProvider;
  }

  @Override public NavigationListPresenterImpl get() {  
    // Arguments are pulled in constructor order: context, parent view, bus, adapter. Building the
    // presenter registers it on that bus.
    return new NavigationListPresenterImpl(ctxProvider.get(), parentProvider.get(), busProvider.get(), adapterProvider.get());
  }

  public static Factory<NavigationListPresenterImpl> create(Provider<Context> ctxProvider, Provider<View> parentProvider, Provider<EventBus> busProvider, Provider<NavigationCloudProviderAdapter> adapterProvider) {  
    return new NavigationListPresenterImpl_Factory(ctxProvider, parentProvider, busProvider, adapterProvider);
  }
}
