/*
 * Fills LoginFragment's injected fields. injectMembers first runs the Fragment supertype injector,
 * then takes an EventBus and an SsoLoginCheckHelper from their providers and assigns them to the
 * fragment's package-private fields. create builds the injector from the three dependencies.
 * LoginFragment.onActivityCreated reaches this through its component and relies on bus being set
 * once it returns.
 */
package com.vallavio.ui.login;

import android.support.v4.app.Fragment;

import com.vallavio.ui.login.sso.SsoLoginCheckHelper;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class LoginFragment_MembersInjector implements MembersInjector<LoginFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<EventBus> busProvider;
  private final Provider<SsoLoginCheckHelper> ssoLoginCheckHelperProvider;

  public LoginFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<EventBus> busProvider,
      Provider<SsoLoginCheckHelper> ssoLoginCheckHelperProvider) {  
    // These checks run only with Java assertions enabled; with them off, a null provider is stored
    // as given.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert busProvider != null;
    this.busProvider = busProvider;  
    assert ssoLoginCheckHelperProvider != null;
    this.ssoLoginCheckHelperProvider = ssoLoginCheckHelperProvider;
  }

  @Override
  public void injectMembers(LoginFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype runs first so inherited members are set before this class's own.
    supertypeInjector.injectMembers(instance);
    // Each call asks the provider afresh; whether the same instance comes back depends on how it
    // is bound.
    instance.bus = busProvider.get();
    instance.ssoLoginCheckHelper = ssoLoginCheckHelperProvider.get();
  }

  public static MembersInjector<LoginFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<EventBus> busProvider,
      Provider<SsoLoginCheckHelper> ssoLoginCheckHelperProvider) {
    return new LoginFragment_MembersInjector(supertypeInjector, busProvider, ssoLoginCheckHelperProvider);
  }
}
