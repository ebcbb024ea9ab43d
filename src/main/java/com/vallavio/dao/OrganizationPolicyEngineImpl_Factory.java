/*
 * Dagger factory that builds an OrganizationPolicyEngineImpl from providers of a Context and an
 * OrganizationPolicyManager. Other generated code calls the static create method, then calls get
 * whenever an engine is needed.
 */
package com.vallavio.dao;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OrganizationPolicyEngineImpl_Factory implements Factory<OrganizationPolicyEngineImpl> {
  private final Provider<Context> ctxProvider;

  private final Provider<OrganizationPolicyManager> organizationPolicyManagerProvider;

  public OrganizationPolicyEngineImpl_Factory(
      Provider<Context> ctxProvider,
      Provider<OrganizationPolicyManager> organizationPolicyManagerProvider) {
    // These checks run only when JVM assertions are enabled. Otherwise a null provider fails
    // later, inside get.
    assert ctxProvider != null;
    this.ctxProvider = ctxProvider;
    assert organizationPolicyManagerProvider != null;
    this.organizationPolicyManagerProvider = organizationPolicyManagerProvider;
  }

  @Override
  public OrganizationPolicyEngineImpl get() {
    // Every call constructs a new engine, taking whatever the two providers return at that moment.
    return new OrganizationPolicyEngineImpl(ctxProvider.get(), organizationPolicyManagerProvider.get());
  }

  public static Factory<OrganizationPolicyEngineImpl> create(
      Provider<Context> ctxProvider,
      Provider<OrganizationPolicyManager> organizationPolicyManagerProvider) {
    return new OrganizationPolicyEngineImpl_Factory(ctxProvider, organizationPolicyManagerProvider);
  }
}
