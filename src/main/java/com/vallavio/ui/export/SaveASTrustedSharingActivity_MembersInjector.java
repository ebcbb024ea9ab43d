/*
 * Dagger members injector for the save activity. injectMembers first runs the supertype injector
 * for the inherited members, then sets ownershipEngine and userConfirmationManager from their
 * providers, creating new values or sharing them as each provider decides. create is a static
 * factory that wraps the same constructor.
 */
package com.vallavio.ui.export;

import com.vallavio.privacypolicy.OwnershipEngine;
import com.vallavio.privacypolicy.UserConfirmationManager;
import com.vallavio.ui.activity.HandleTrustedSharingActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SaveASTrustedSharingActivity_MembersInjector
    implements MembersInjector<SaveASTrustedSharingActivity> {
  private final MembersInjector<HandleTrustedSharingActivity> supertypeInjector;
  private final Provider<OwnershipEngine> ownershipEngineProvider;
  private final Provider<UserConfirmationManager> userConfirmationManagerProvider;

  public SaveASTrustedSharingActivity_MembersInjector(
      MembersInjector<HandleTrustedSharingActivity> supertypeInjector,
      Provider<OwnershipEngine> ownershipEngineProvider,
      Provider<UserConfirmationManager> userConfirmationManagerProvider) {
    // Assertions run only when enabled, so a null provider may otherwise fail later in
    // injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert ownershipEngineProvider != null;
    this.ownershipEngineProvider = ownershipEngineProvider;
    assert userConfirmationManagerProvider != null;
    this.userConfirmationManagerProvider = userConfirmationManagerProvider;
  }

  @Override
  public void injectMembers(SaveASTrustedSharingActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members go first, then the two fields declared on the activity.
    supertypeInjector.injectMembers(instance);
    instance.ownershipEngine = ownershipEngineProvider.get();
    instance.userConfirmationManager = userConfirmationManagerProvider.get();
  }

  public static MembersInjector<SaveASTrustedSharingActivity> create(
      MembersInjector<HandleTrustedSharingActivity> supertypeInjector,
      Provider<OwnershipEngine> ownershipEngineProvider,
      Provider<UserConfirmationManager> userConfirmationManagerProvider) {  
      // Same checks as calling the constructor directly.
      return new SaveASTrustedSharingActivity_MembersInjector(
          supertypeInjector, ownershipEngineProvider, userConfirmationManagerProvider);
  }
}
