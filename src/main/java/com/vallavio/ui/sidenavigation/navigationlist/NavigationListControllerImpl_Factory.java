/*
 * Builds a new NavigationListControllerImpl on each get(), taking the Context and EventBus from
 * their providers at that moment; the constructor's asserts reject null providers only when Java
 * assertions are enabled.
 */
package com.vallavio.ui.sidenavigation.navigationlist;

import android.content.Context;

import dagger.internal.Factory;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class NavigationListControllerImpl_Factory implements Factory<NavigationListControllerImpl> {
  private final Provider<Context> ctxProvider;
  private final Provider<EventBus> busProvider;

  public NavigationListControllerImpl_Factory(Provider<Context> ctxProvider, Provider<EventBus> busProvider) {  
    assert ctxProvider != null;
    this.ctxProvider = ctxProvider;
    assert busProvider != null;
    this.busProvider = busProvider;
  }

  @Override
  public NavigationListControllerImpl get() {  
    return new NavigationListControllerImpl(ctxProvider.get(), busProvider.get());
  }

  /**
   * Only wraps the two providers; no controller is built until get() is called.
   */
  public static Factory<NavigationListControllerImpl> create(Provider<Context> ctxProvider, Provider<EventBus> busProvider) {  
    return new NavigationListControllerImpl_Factory(ctxProvider, busProvider);
  }
}
