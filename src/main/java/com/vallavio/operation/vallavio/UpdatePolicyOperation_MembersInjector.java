/*
 * Dagger members injector for UpdatePolicyOperation. It runs the BaseOperation injector first so
 * inherited fields are set, then fills organizationPolicyManager by calling its provider's get on
 * every injection.
 */
package com.vallavio.operation.vallavio;

import com.vallavio.dao.OrganizationPolicyManager;
import com.vallavio.operation.vallavio.base.BaseOperation;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UpdatePolicyOperation_MembersInjector implements MembersInjector<UpdatePolicyOperation> {
  private final MembersInjector<BaseOperation> supertypeInjector;
  private final Provider<OrganizationPolicyManager> organizationPolicyManagerProvider;

  public UpdatePolicyOperation_MembersInjector(
      MembersInjector<BaseOperation> supertypeInjector,
      Provider<OrganizationPolicyManager> organizationPolicyManagerProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert organizationPolicyManagerProvider != null;
    this.organizationPolicyManagerProvider = organizationPolicyManagerProvider;
  }

  @Override
  public void injectMembers(UpdatePolicyOperation instance) {
    // A null target fails fast with NullPointerException instead of injecting nothing.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.organizationPolicyManager = organizationPolicyManagerProvider.get();
  }

  /**
   * Static factory taking the same arguments as the constructor, whose asserts reject null
   * providers only when assertions are enabled.
   */
  public static MembersInjector<UpdatePolicyOperation> create(
      MembersInjector<BaseOperation> supertypeInjector,
      Provider<OrganizationPolicyManager> organizationPolicyManagerProvider) {
    return new UpdatePolicyOperation_MembersInjector(supertypeInjector, organizationPolicyManagerProvider);
  }
}
