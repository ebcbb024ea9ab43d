/*
 * Fills the dependency fields of a DecryptFileActivity for Dagger. It first runs the injector of
 * the parent HandleFileActivity, then sets the activity's user confirmation and organization
 * policy managers from their providers. Instances come from create, which takes the parent
 * injector and both providers.
 */
package com.vallavio.ui.externalfiles;

import com.vallavio.dao.OrganizationPolicyManager;
import com.vallavio.privacypolicy.UserConfirmationManager;
import com.vallavio.ui.activity.HandleFileActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DecryptFileActivity_MembersInjector implements MembersInjector<DecryptFileActivity> {
  private final MembersInjector<HandleFileActivity> supertypeInjector;
  private final Provider<UserConfirmationManager> userConfirmationManagerProvider;
  private final Provider<OrganizationPolicyManager> organizationPolicyManagerProvider;

  public DecryptFileActivity_MembersInjector(
      MembersInjector<HandleFileActivity> supertypeInjector, 
      Provider<UserConfirmationManager> userConfirmationManagerProvider, 
      Provider<OrganizationPolicyManager> organizationPolicyManagerProvider) {
    // These asserts run only when Java assertions are enabled; otherwise null arguments are stored
    // as given.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert userConfirmationManagerProvider != null;
    this.userConfirmationManagerProvider = userConfirmationManagerProvider;
    assert organizationPolicyManagerProvider != null;
    this.organizationPolicyManagerProvider = organizationPolicyManagerProvider;
  }

  @Override
  public void injectMembers(DecryptFileActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Parent fields are injected first, so the parent's dependencies are in place before this
    // class's two fields are set.
    supertypeInjector.injectMembers(instance);
    // Each call asks the provider again, so whether activities share one instance depends on the
    // provider's scope.
    instance.userConfirmationManager = userConfirmationManagerProvider.get();
    instance.organizationPolicyManager = organizationPolicyManagerProvider.get();
  }

  public static MembersInjector<DecryptFileActivity> create(
      MembersInjector<HandleFileActivity> supertypeInjector, 
      Provider<UserConfirmationManager> userConfirmationManagerProvider, 
      Provider<OrganizationPolicyManager> organizationPolicyManagerProvider) {  
      return new DecryptFileActivity_MembersInjector(supertypeInjector, userConfirmationManagerProvider, organizationPolicyManagerProvider);
  }
}
