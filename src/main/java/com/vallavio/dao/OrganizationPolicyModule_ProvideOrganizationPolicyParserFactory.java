/*
 * Generated factory that asks OrganizationPolicyModule for the OrganizationPolicyParser binding,
 * passing in an OrganizationPolicyParserImpl from its provider.
 */
package com.vallavio.dao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OrganizationPolicyModule_ProvideOrganizationPolicyParserFactory implements Factory<OrganizationPolicyParser> {
  private final OrganizationPolicyModule module;

  private final Provider<OrganizationPolicyParserImpl> parserProvider;

  public OrganizationPolicyModule_ProvideOrganizationPolicyParserFactory(OrganizationPolicyModule module, Provider<OrganizationPolicyParserImpl> parserProvider) {
    // Checked only when JVM assertions are enabled.
    assert module != null;
    this.module = module;
    assert parserProvider != null;
    this.parserProvider = parserProvider;
  }

  @Override
  public OrganizationPolicyParser get() {
    OrganizationPolicyParser result = module.provideOrganizationPolicyParser(parserProvider.get());
    // A null from the module fails here, because the provider method is not marked @Nullable.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<OrganizationPolicyParser> create(OrganizationPolicyModule module, Provider<OrganizationPolicyParserImpl> parserProvider) {
    return new OrganizationPolicyModule_ProvideOrganizationPolicyParserFactory(module, parserProvider);
  }
}
