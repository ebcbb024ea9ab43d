/*
 * Dagger factory for NavigationCloudProviderAdapter. On each call, get builds a new adapter from
 * the context and bus providers, then lets the members injector fill any injected fields.
 */
package com.vallavio.ui.sidenavigation.navigationlist;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Factory;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class NavigationCloudProviderAdapter_Factory implements Factory<NavigationCloudProviderAdapter> {
  private final MembersInjector<NavigationCloudProviderAdapter> membersInjector;
  private final Provider<Context> ctxProvider;
  private final Provider<EventBus> busProvider;

  public NavigationCloudProviderAdapter_Factory(MembersInjector<NavigationCloudProviderAdapter> membersInjector, Provider<Context> ctxProvider, Provider<EventBus> busProvider) {  
    // These null checks run only when assertions are enabled.
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert ctxProvider != null;
    this.ctxProvider = ctxProvider;
    assert busProvider != null;
    this.busProvider = busProvider;
  }

  @Override
  public NavigationCloudProviderAdapter get() {  
    NavigationCloudProviderAdapter instance = new NavigationCloudProviderAdapter(ctxProvider.get(), busProvider.get());
    // Member injection has to follow construction because it works on the finished instance, so
    // the fields it sets are not yet available inside the constructor.
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Static entry point that only wraps the constructor.
   */
  public static Factory<NavigationCloudProviderAdapter> create(MembersInjector<NavigationCloudProviderAdapter> membersInjector, Provider<Context> ctxProvider, Provider<EventBus> busProvider) {  
    return new NavigationCloudProviderAdapter_Factory(membersInjector, ctxProvider, busProvider);
  }
}
