/*
 * Fills the injectable fields of a MainActivity. The parent class's injector runs first, then the
 * ownership engine, the user confirmation manager and the event bus are each taken from their
 * Provider and assigned. The four collaborators are fixed at construction, and the static factory
 * only wraps the constructor.
 */
package com.vallavio.ui.activity;

import com.vallavio.privacypolicy.OwnershipEngine;
import com.vallavio.privacypolicy.UserConfirmationManager;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final MembersInjector<HandleTrustedSharingActivity> supertypeInjector;
  private final Provider<OwnershipEngine> ownershipEngineProvider;
  private final Provider<UserConfirmationManager> userConfirmationManagerProvider;
  private final Provider<EventBus> busProvider;

  public MainActivity_MembersInjector(
      MembersInjector<HandleTrustedSharingActivity> supertypeInjector,
      Provider<OwnershipEngine> ownershipEngineProvider,
      Provider<UserConfirmationManager> userConfirmationManagerProvider,
      Provider<EventBus> busProvider) {
    // These asserts run only when Java assertions are enabled. Otherwise a null argument is stored
    // and shows up as a NullPointerException on the first injectMembers call.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert ownershipEngineProvider != null;
    this.ownershipEngineProvider = ownershipEngineProvider;
    assert userConfirmationManagerProvider != null;
    this.userConfirmationManagerProvider = userConfirmationManagerProvider;
    assert busProvider != null;
    this.busProvider = busProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // The null check is explicit so a null target fails with a clear message rather than inside
    // the supertype injector.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype fields are set first, so anything HandleTrustedSharingActivity declares is filled
    // before MainActivity's own three fields.
    supertypeInjector.injectMembers(instance);
    // get() is called on every injectMembers call. Whether each activity gets a new or a shared
    // object depends on how the provider was bound.
    instance.ownershipEngine = ownershipEngineProvider.get();
    instance.userConfirmationManager = userConfirmationManagerProvider.get();
    instance.bus = busProvider.get();
  }

  public static MembersInjector<MainActivity> create(
      MembersInjector<HandleTrustedSharingActivity> supertypeInjector,
      Provider<OwnershipEngine> ownershipEngineProvider,
      Provider<UserConfirmationManager> userConfirmationManagerProvider,
      Provider<EventBus> busProvider) {
    return new MainActivity_MembersInjector(
        supertypeInjector,
        ownershipEngineProvider,
        userConfirmationManagerProvider,
        busProvider);
  }
}
