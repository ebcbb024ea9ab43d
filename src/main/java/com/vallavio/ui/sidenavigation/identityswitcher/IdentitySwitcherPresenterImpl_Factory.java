/*
 * Dagger factory that builds an IdentitySwitcherPresenterImpl from four providers: the parent
 * view, the context, the event bus and the popup adapter. Each get call pulls a value from every
 * provider and constructs a new presenter. Nothing is cached here, and each instance registers
 * itself on the bus.
 */
package com.vallavio.ui.sidenavigation.identityswitcher;

import android.content.Context;
import android.view.View;

import dagger.internal.Factory;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class IdentitySwitcherPresenterImpl_Factory implements Factory<IdentitySwitcherPresenterImpl> {
  private final Provider<View> parentProvider;
  private final Provider<Context> ctxProvider;
  private final Provider<EventBus> busProvider;
  private final Provider<IdentityPopupAdapter> adapterProvider;

  public IdentitySwitcherPresenterImpl_Factory(Provider<View> parentProvider, Provider<Context> ctxProvider, Provider<EventBus> busProvider, Provider<IdentityPopupAdapter> adapterProvider) {  
    // These null checks run only when assertions are enabled.
    assert parentProvider != null;
    this.parentProvider = parentProvider;
    assert ctxProvider != null;
    this.ctxProvider = ctxProvider;
    assert busProvider != null;
    this.busProvider = busProvider;
    assert adapterProvider != null;
    this.adapterProvider = adapterProvider;
  }

  @Override
  public IdentitySwitcherPresenterImpl get() {  
    return new IdentitySwitcherPresenterImpl(parentProvider.get(), ctxProvider.get(), busProvider.get(), adapterProvider.get());
  }

  /**
   * Static entry point that only wraps the constructor.
   */
  public static Factory<IdentitySwitcherPresenterImpl> create(Provider<View> parentProvider, Provider<Context> ctxProvider, Provider<EventBus> busProvider, Provider<IdentityPopupAdapter> adapterProvider) {  
    return new IdentitySwitcherPresenterImpl_Factory(parentProvider, ctxProvider, busProvider, adapterProvider);
  }
}
