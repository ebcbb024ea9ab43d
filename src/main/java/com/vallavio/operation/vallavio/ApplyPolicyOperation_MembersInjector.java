/*
 * Dagger-style members injector for ApplyPolicyOperation. It first runs the injector for
 * BaseFileOperation, then sets organizationPolicyEngine from its provider. create builds an
 * injector from those two parts.
 */
package com.vallavio.operation.vallavio;

import com.vallavio.dao.OrganizationPolicyEngine;
import com.vallavio.operation.cloudprovider.BaseFileOperation;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ApplyPolicyOperation_MembersInjector implements MembersInjector<ApplyPolicyOperation> {
  private final MembersInjector<BaseFileOperation> supertypeInjector;
  private final Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider;

  public ApplyPolicyOperation_MembersInjector(
      MembersInjector<BaseFileOperation> supertypeInjector,
      Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert organizationPolicyEngineProvider != null;
    this.organizationPolicyEngineProvider = organizationPolicyEngineProvider;
  }

  @Override
  public void injectMembers(ApplyPolicyOperation instance) {
    // A null target is rejected at once with a NullPointerException.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members are injected first, before the field that belongs to this class.
    supertypeInjector.injectMembers(instance);
    instance.organizationPolicyEngine = organizationPolicyEngineProvider.get();
  }

  public static MembersInjector<ApplyPolicyOperation> create(
      MembersInjector<BaseFileOperation> supertypeInjector,
      Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider) {
    return new ApplyPolicyOperation_MembersInjector(supertypeInjector, organizationPolicyEngineProvider);
  }
}
