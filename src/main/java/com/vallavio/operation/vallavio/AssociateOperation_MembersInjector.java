/*
 * Dagger members injector that fills AssociateOperation's two injected fields: the base-class
 * injector runs first, then each field is assigned from its Provider, and create is the static
 * factory that builds it.
 */
package com.vallavio.operation.vallavio;

import com.vallavio.dao.OrganizationPolicyEngine;
import com.vallavio.dao.OrganizationPolicyManager;
import com.vallavio.operation.vallavio.base.BaseOperation;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AssociateOperation_MembersInjector implements MembersInjector<AssociateOperation> {
  private final MembersInjector<BaseOperation> supertypeInjector;
  private final Provider<OrganizationPolicyManager> organizationPolicyManagerProvider;
  private final Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider;

  public AssociateOperation_MembersInjector(
      MembersInjector<BaseOperation> supertypeInjector,
      Provider<OrganizationPolicyManager> organizationPolicyManagerProvider,
      Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider) {
    // These asserts check only when Java assertions are enabled; otherwise a null provider is
    // stored and fails with a NullPointerException at injection time.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert organizationPolicyManagerProvider != null;
    this.organizationPolicyManagerProvider = organizationPolicyManagerProvider;
    assert organizationPolicyEngineProvider != null;
    this.organizationPolicyEngineProvider = organizationPolicyEngineProvider;
  }

  @Override
  public void injectMembers(AssociateOperation instance) {
    // A null instance is rejected before any injector or provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Values are fetched from the providers on every injection, so whether instances are shared
    // depends on the providers' scopes.
    instance.organizationPolicyManager = organizationPolicyManagerProvider.get();
    instance.organizationPolicyEngine = organizationPolicyEngineProvider.get();
  }

  public static MembersInjector<AssociateOperation> create(
      MembersInjector<BaseOperation> supertypeInjector,
      Provider<OrganizationPolicyManager> organizationPolicyManagerProvider,
      Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider) {
    return new AssociateOperation_MembersInjector(supertypeInjector, organizationPolicyManagerProvider, organizationPolicyEngineProvider);
  }
}
