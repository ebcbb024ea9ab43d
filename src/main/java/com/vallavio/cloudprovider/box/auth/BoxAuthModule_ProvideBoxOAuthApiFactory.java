package com.vallavio.cloudprovider.box.auth;

import dagger.internal.Factory;

/**
 * Exposes the module's Retrofit-built BoxAuthApi. Each get() asks the module again; the component
 * wraps this factory in a ScopedProvider so only the first API is kept.
 */
public final class BoxAuthModule_ProvideBoxOAuthApiFactory implements Factory<BoxAuthApi> {
  private final BoxAuthModule module;

  public BoxAuthModule_ProvideBoxOAuthApiFactory(BoxAuthModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public BoxAuthApi get() {
    BoxAuthApi result = module.provideBoxOAuthApi();
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<BoxAuthApi> create(BoxAuthModule module) {
    return new BoxAuthModule_ProvideBoxOAuthApiFactory(module);
  }
}
