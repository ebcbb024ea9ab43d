/*
 * Dagger factory that builds an OrganizationPolicyManagerImpl from providers of the DAO and the
 * parser. The static create method returns the factory, and each get call constructs a fresh
 * manager.
 */
package com.vallavio.dao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OrganizationPolicyManagerImpl_Factory implements Factory<OrganizationPolicyManagerImpl> {
  private final Provider<OrganizationPolicyDao> daoProvider;

  private final Provider<OrganizationPolicyParser> parserProvider;

  public OrganizationPolicyManagerImpl_Factory(
      Provider<OrganizationPolicyDao> daoProvider,
      Provider<OrganizationPolicyParser> parserProvider) {
    // Checked only when JVM assertions are enabled.
    assert daoProvider != null;
    this.daoProvider = daoProvider;
    assert parserProvider != null;
    this.parserProvider = parserProvider;
  }

  @Override
  public OrganizationPolicyManagerImpl get() {
    // A new manager means a new empty cache, which is loaded from the DAO on first use.
    return new OrganizationPolicyManagerImpl(daoProvider.get(), parserProvider.get());
  }

  public static Factory<OrganizationPolicyManagerImpl> create(
      Provider<OrganizationPolicyDao> daoProvider,
      Provider<OrganizationPolicyParser> parserProvider) {
    return new OrganizationPolicyManagerImpl_Factory(daoProvider, parserProvider);
  }
}
