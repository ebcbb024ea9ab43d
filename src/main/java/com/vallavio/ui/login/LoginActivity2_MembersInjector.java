/*
 * Injects a LoginActivity2 by first running the injector for its base activity and then setting
 * bus from the provider.
 */
package com.vallavio.ui.login;

import com.vallavio.ui.activity.base.BaseDataDroidActivity;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class LoginActivity2_MembersInjector implements MembersInjector<LoginActivity2> {
  private final MembersInjector<BaseDataDroidActivity> supertypeInjector;
  private final Provider<EventBus> busProvider;

  public LoginActivity2_MembersInjector(
      MembersInjector<BaseDataDroidActivity> supertypeInjector, Provider<EventBus> busProvider) {
    // The asserts check for non-null arguments only when assertions are enabled; otherwise a null
    // surfaces later, at injection.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert busProvider != null;
    this.busProvider = busProvider;
  }

  @Override
  public void injectMembers(LoginActivity2 instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class fields are injected before bus; whether bus is a shared instance depends on how
    // the provider is bound.
    supertypeInjector.injectMembers(instance);
    instance.bus = busProvider.get();
  }

  public static MembersInjector<LoginActivity2> create(
      MembersInjector<BaseDataDroidActivity> supertypeInjector, Provider<EventBus> busProvider) {
    return new LoginActivity2_MembersInjector(supertypeInjector, busProvider);
  }
}
