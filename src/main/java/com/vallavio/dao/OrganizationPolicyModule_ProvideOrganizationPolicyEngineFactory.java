/*
 * Generated factory that asks OrganizationPolicyModule for the OrganizationPolicyEngine binding,
 * passing in an OrganizationPolicyEngineImpl from its provider.
 */
package com.vallavio.dao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OrganizationPolicyModule_ProvideOrganizationPolicyEngineFactory implements Factory<OrganizationPolicyEngine> {
  private final OrganizationPolicyModule module;

  private final Provider<OrganizationPolicyEngineImpl> engineProvider;

  public OrganizationPolicyModule_ProvideOrganizationPolicyEngineFactory(OrganizationPolicyModule module, Provider<OrganizationPolicyEngineImpl> engineProvider) {
    // Checked only when JVM assertions are enabled.
    assert module != null;
    this.module = module;
    assert engineProvider != null;
    this.engineProvider = engineProvider;
  }

  @Override
  public OrganizationPolicyEngine get() {
    OrganizationPolicyEngine result = module.provideOrganizationPolicyEngine(engineProvider.get());
    // A null from the module fails here, because the provider method is not marked @Nullable.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<OrganizationPolicyEngine> create(OrganizationPolicyModule module, Provider<OrganizationPolicyEngineImpl> engineProvider) {
    return new OrganizationPolicyModule_ProvideOrganizationPolicyEngineFactory(module, engineProvider);
  }
}
