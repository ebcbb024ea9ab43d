/*
 * Fills the registration fragment's two Dagger-injected fields. injectMembers first runs the
 * Fragment supertype injector, then takes one value from each provider into bus and
 * ssoLoginCheckHelper. create is a static factory that wraps the constructor.
 */
package com.vallavio.ui.login;

import android.support.v4.app.Fragment;

import com.vallavio.ui.login.sso.SsoLoginCheckHelper;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class RegistrationFragment_MembersInjector implements MembersInjector<RegistrationFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<EventBus> busProvider;
  private final Provider<SsoLoginCheckHelper> ssoLoginCheckHelperProvider;
  /**
   * The asserts reject null arguments only when Java assertions are enabled.
   */
  public RegistrationFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector, Provider<EventBus> busProvider, Provider<SsoLoginCheckHelper> ssoLoginCheckHelperProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert busProvider != null;
    this.busProvider = busProvider;
    assert ssoLoginCheckHelperProvider != null;
    this.ssoLoginCheckHelperProvider = ssoLoginCheckHelperProvider;
  }

  @Override
  public void injectMembers(RegistrationFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype injector runs first, so the fragment's own fields are set last.
    supertypeInjector.injectMembers(instance);
    instance.bus = busProvider.get();
    instance.ssoLoginCheckHelper = ssoLoginCheckHelperProvider.get();
  }

  public static MembersInjector<RegistrationFragment> create(MembersInjector<Fragment> supertypeInjector, Provider<EventBus> busProvider, Provider<SsoLoginCheckHelper> ssoLoginCheckHelperProvider) {  
      return new RegistrationFragment_MembersInjector(supertypeInjector, busProvider, ssoLoginCheckHelperProvider);
  }
}
