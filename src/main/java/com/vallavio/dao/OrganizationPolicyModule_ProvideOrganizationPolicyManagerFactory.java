/*
 * Generated factory that asks OrganizationPolicyModule for the OrganizationPolicyManager binding,
 * passing in an OrganizationPolicyManagerImpl from its provider.
 */
package com.vallavio.dao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OrganizationPolicyModule_ProvideOrganizationPolicyManagerFactory implements Factory<OrganizationPolicyManager> {
  private final OrganizationPolicyModule module;

  private final Provider<OrganizationPolicyManagerImpl> managerProvider;

  public OrganizationPolicyModule_ProvideOrganizationPolicyManagerFactory(OrganizationPolicyModule module, Provider<OrganizationPolicyManagerImpl> managerProvider) {
    // Checked only when JVM assertions are enabled.
    assert module != null;
    this.module = module;
    assert managerProvider != null;
    this.managerProvider = managerProvider;
  }

  @Override
  public OrganizationPolicyManager get() {
    OrganizationPolicyManager result = module.provideOrganizationPolicyManager(managerProvider.get());
    // A null from the module fails here, because the provider method is not marked @Nullable.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<OrganizationPolicyManager> create(OrganizationPolicyModule module, Provider<OrganizationPolicyManagerImpl> managerProvider) {
    return new OrganizationPolicyModule_ProvideOrganizationPolicyManagerFactory(module, managerProvider);
  }
}
