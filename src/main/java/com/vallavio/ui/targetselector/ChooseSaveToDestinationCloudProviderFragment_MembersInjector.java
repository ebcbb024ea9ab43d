/*
 * Fills the fragment's injected fields. The constructor keeps a supertype injector and providers
 * for the event bus and file service. injectMembers first runs the Fragment supertype injection,
 * then assigns bus and cloudFileService from a fresh get() on each provider. create is a static
 * factory wrapping the constructor.
 */
package com.vallavio.ui.targetselector;

import android.support.v4.app.Fragment;

import com.vallavio.dao.CloudFileService;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class ChooseSaveToDestinationCloudProviderFragment_MembersInjector implements MembersInjector<ChooseSaveToDestinationCloudProviderFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<EventBus> busProvider;
  private final Provider<CloudFileService> cloudFileServiceProvider;

  /**
   * The null checks are Java asserts, so they only run when assertions are enabled; otherwise null
   * arguments are stored as given.
   */
  public ChooseSaveToDestinationCloudProviderFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector, Provider<EventBus> busProvider, Provider<CloudFileService> cloudFileServiceProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert busProvider != null;
    this.busProvider = busProvider;
    assert cloudFileServiceProvider != null;
    this.cloudFileServiceProvider = cloudFileServiceProvider;
  }

  @Override
  public void injectMembers(ChooseSaveToDestinationCloudProviderFragment instance) {  
    // Rejects a null fragment before any provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.bus = busProvider.get();
    instance.cloudFileService = cloudFileServiceProvider.get();
  }

  public static MembersInjector<ChooseSaveToDestinationCloudProviderFragment> create(MembersInjector<Fragment> supertypeInjector, Provider<EventBus> busProvider, Provider<CloudFileService> cloudFileServiceProvider) {  
      return new ChooseSaveToDestinationCloudProviderFragment_MembersInjector(supertypeInjector, busProvider, cloudFileServiceProvider);
  }
}
