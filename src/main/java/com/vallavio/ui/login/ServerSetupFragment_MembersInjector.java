/*
 * Fills ServerSetupFragment's LocalStorage field for dependency injection. injectMembers rejects
 * null, runs the Fragment supertype injector first, and then assigns the result of a new get()
 * from the provider on each call.
 */
package com.vallavio.ui.login;

import android.support.v4.app.Fragment;

import com.vallavio.storage.LocalStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ServerSetupFragment_MembersInjector implements MembersInjector<ServerSetupFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<LocalStorage> mLocalStorageProvider;

  public ServerSetupFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector, Provider<LocalStorage> mLocalStorageProvider) {  
    // These null checks run only when Java assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mLocalStorageProvider != null;
    this.mLocalStorageProvider = mLocalStorageProvider;
  }

  @Override
  public void injectMembers(ServerSetupFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.localStorage = mLocalStorageProvider.get();
  }

  public static MembersInjector<ServerSetupFragment> create(MembersInjector<Fragment> supertypeInjector, Provider<LocalStorage> mLocalStorageProvider) {  
      return new ServerSetupFragment_MembersInjector(supertypeInjector, mLocalStorageProvider);
  }
}
