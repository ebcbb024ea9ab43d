/*
 * Fills the fragment's event bus and file service fields from their providers, after the Fragment
 * supertype injector handles inherited members.
 */
package com.vallavio.ui.targetselector;

import android.support.v4.app.Fragment;

import com.vallavio.dao.CloudFileService;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class ChooseDestinationCloudProviderFragment_MembersInjector implements MembersInjector<ChooseDestinationCloudProviderFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<EventBus> busProvider;
  private final Provider<CloudFileService> cloudFileServiceProvider;

  public ChooseDestinationCloudProviderFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector, Provider<EventBus> busProvider, Provider<CloudFileService> cloudFileServiceProvider) {  
    // Checks hold only with Java assertions enabled; without them, a null provider is stored and
    // fails on first use.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert busProvider != null;
    this.busProvider = busProvider;
    assert cloudFileServiceProvider != null;
    this.cloudFileServiceProvider = cloudFileServiceProvider;
  }

  @Override
  public void injectMembers(ChooseDestinationCloudProviderFragment instance) {
    // A null target is rejected at once, before the supertype injector runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Each call to injectMembers asks the providers again, so the values depend on the providers'
    // own scoping.
    instance.bus = busProvider.get();
    instance.cloudFileService = cloudFileServiceProvider.get();
  }

  /**
   * Builds an injector from the three dependencies, the same as calling the constructor.
   */
  public static MembersInjector<ChooseDestinationCloudProviderFragment> create(MembersInjector<Fragment> supertypeInjector, Provider<EventBus> busProvider, Provider<CloudFileService> cloudFileServiceProvider) {  
      return new ChooseDestinationCloudProviderFragment_MembersInjector(supertypeInjector, busProvider, cloudFileServiceProvider);
  }
}
