/*
 * Fills the activity's injected fields: the base class members first, then the event bus and file
 * service, each fetched from its provider at injection time.
 */
package com.vallavio.ui.targetselector;

import com.vallavio.dao.CloudFileService;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class ChooseCopyDestinationActivity_MembersInjector implements MembersInjector<ChooseCopyDestinationActivity> {
  private final MembersInjector<BaseCheckPinDDActivity> supertypeInjector;
  private final Provider<EventBus> busProvider;
  private final Provider<CloudFileService> cloudFileServiceProvider;

  public ChooseCopyDestinationActivity_MembersInjector(MembersInjector<BaseCheckPinDDActivity> supertypeInjector, Provider<EventBus> busProvider, Provider<CloudFileService> cloudFileServiceProvider) {  
    // These checks run only when Java assertions are enabled; otherwise a null provider is stored
    // and fails with a NullPointerException when get is called.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert busProvider != null;
    this.busProvider = busProvider;
    assert cloudFileServiceProvider != null;
    this.cloudFileServiceProvider = cloudFileServiceProvider;
  }

  @Override
  public void injectMembers(ChooseCopyDestinationActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Runs first so that fields declared by the base activity are set before this class's own
    // fields.
    supertypeInjector.injectMembers(instance);
    instance.bus = busProvider.get();
    instance.cloudFileService = cloudFileServiceProvider.get();
  }

  /**
   * Static factory taking the same three dependencies as the constructor.
   */
  public static MembersInjector<ChooseCopyDestinationActivity> create(MembersInjector<BaseCheckPinDDActivity> supertypeInjector, Provider<EventBus> busProvider, Provider<CloudFileService> cloudFileServiceProvider) {  
      return new ChooseCopyDestinationActivity_MembersInjector(supertypeInjector, busProvider, cloudFileServiceProvider);
  }
}
