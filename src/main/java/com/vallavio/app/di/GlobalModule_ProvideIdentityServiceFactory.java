/*
 * Supplies an IdentityService by chaining two providers: each get() first pulls a Context from
 * ctxProvider, then passes it to GlobalModule.provideIdentityService, so the Context binding must
 * be resolvable whenever this factory is asked.
 */
package com.vallavio.app.di;

import android.content.Context;

import com.vallavio.dao.IdentityService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Provides the IdentityService of {@link GlobalModule#provideIdentityService(Context)} for the
 * context the graph holds.
 */
public final class GlobalModule_ProvideIdentityServiceFactory implements Factory<IdentityService> {
  private final GlobalModule module;

  /**
   * Source of the Context argument; it is queried on every get() and its result is never stored
   * here.
   */
  private final Provider<Context> ctxProvider;

  public GlobalModule_ProvideIdentityServiceFactory(GlobalModule module, Provider<Context> ctxProvider) {
    assert module != null;
    this.module = module;
    assert ctxProvider != null;
    this.ctxProvider = ctxProvider;
  }

  @Override
  public IdentityService get() {
    // Whether ctxProvider yields the same Context each time depends on how that provider was
    // bound.
    IdentityService result = module.provideIdentityService(ctxProvider.get());
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<IdentityService> create(GlobalModule module, Provider<Context> ctxProvider) {
    return new GlobalModule_ProvideIdentityServiceFactory(module, ctxProvider);
  }
}
