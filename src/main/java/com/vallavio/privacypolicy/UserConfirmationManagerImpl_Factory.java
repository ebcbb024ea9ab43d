/*
 * Dagger Factory that builds a new UserConfirmationManagerImpl on every get(), taking Resources
 * from the injected provider at that moment.
 */
package com.vallavio.privacypolicy;

import android.content.res.Resources;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserConfirmationManagerImpl_Factory implements Factory<UserConfirmationManagerImpl> {
  private final Provider<Resources> resProvider;

  public UserConfirmationManagerImpl_Factory(Provider<Resources> resProvider) {  
    assert resProvider != null;
    this.resProvider = resProvider;
  }

  @Override
  public UserConfirmationManagerImpl get() {  
    // Nothing is cached here, so each call yields a separate manager with its own handler and
    // presenter slot.
    return new UserConfirmationManagerImpl(resProvider.get());
  }

  public static Factory<UserConfirmationManagerImpl> create(Provider<Resources> resProvider) {  
    return new UserConfirmationManagerImpl_Factory(resProvider);
  }
}
