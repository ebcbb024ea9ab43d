/*
 * Generated factory that asks OrganizationPolicyModule for the OrganizationPolicyDao binding,
 * passing in the DaoPolicyService from its provider.
 */
package com.vallavio.dao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OrganizationPolicyModule_ProvideOrganizationPolicyDaoFactory implements Factory<OrganizationPolicyDao> {
  private final OrganizationPolicyModule module;

  private final Provider<DaoPolicyService> daoProvider;

  public OrganizationPolicyModule_ProvideOrganizationPolicyDaoFactory(OrganizationPolicyModule module, Provider<DaoPolicyService> daoProvider) {
    // Checked only when JVM assertions are enabled.
    assert module != null;
    this.module = module;
    assert daoProvider != null;
    this.daoProvider = daoProvider;
  }

  @Override
  public OrganizationPolicyDao get() {
    OrganizationPolicyDao result = module.provideOrganizationPolicyDao(daoProvider.get());
    // Dagger rejects null from a @Provides method that is not marked @Nullable. A null from the
    // module fails here with this message.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<OrganizationPolicyDao> create(OrganizationPolicyModule module, Provider<DaoPolicyService> daoProvider) {
    return new OrganizationPolicyModule_ProvideOrganizationPolicyDaoFactory(module, daoProvider);
  }
}
