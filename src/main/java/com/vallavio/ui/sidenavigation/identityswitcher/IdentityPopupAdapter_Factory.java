/*
 * Builds IdentityPopupAdapter instances for dependency injection. get takes a Context from its
 * provider, constructs the adapter and then runs the members injector on it before returning it.
 */
package com.vallavio.ui.sidenavigation.identityswitcher;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class IdentityPopupAdapter_Factory implements Factory<IdentityPopupAdapter> {
  private final MembersInjector<IdentityPopupAdapter> membersInjector;
  private final Provider<Context> ctxProvider;

  public IdentityPopupAdapter_Factory(MembersInjector<IdentityPopupAdapter> membersInjector, Provider<Context> ctxProvider) {  
    // These asserts only run when JVM assertions are enabled; otherwise null arguments pass
    // unchecked.
    assert membersInjector != null;
    this.membersInjector = membersInjector;  
    assert ctxProvider != null;
    this.ctxProvider = ctxProvider;
  }

  @Override
  public IdentityPopupAdapter get() {  
    IdentityPopupAdapter instance = new IdentityPopupAdapter(ctxProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Static entry point that wraps the given injector and provider in a new factory.
   */
  public static Factory<IdentityPopupAdapter> create(MembersInjector<IdentityPopupAdapter> membersInjector, Provider<Context> ctxProvider) {  
    return new IdentityPopupAdapter_Factory(membersInjector, ctxProvider);
  }
}
