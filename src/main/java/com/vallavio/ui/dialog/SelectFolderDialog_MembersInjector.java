/*
 * Member injector for SelectFolderDialog. It first runs the injector for the Fragment supertype,
 * then sets the dialog's bus field from the EventBus provider. create is a static factory that
 * builds the same injector.
 */
package com.vallavio.ui.dialog;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class SelectFolderDialog_MembersInjector implements MembersInjector<SelectFolderDialog> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<EventBus> busProvider;

  public SelectFolderDialog_MembersInjector(
      MembersInjector<Fragment> supertypeInjector, Provider<EventBus> busProvider) {
    // These asserts run only when Java assertions are enabled. Otherwise a null argument passes
    // through and fails later, at injection time.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert busProvider != null;
    this.busProvider = busProvider;
  }

  @Override
  public void injectMembers(SelectFolderDialog instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype's members are injected first, then this class's own field.
    supertypeInjector.injectMembers(instance);
    // Calls get on every injection. Whether that returns a shared EventBus depends on the
    // provider.
    instance.bus = busProvider.get();
  }

  public static MembersInjector<SelectFolderDialog> create(
      MembersInjector<Fragment> supertypeInjector, Provider<EventBus> busProvider) {
    return new SelectFolderDialog_MembersInjector(supertypeInjector, busProvider);
  }
}
