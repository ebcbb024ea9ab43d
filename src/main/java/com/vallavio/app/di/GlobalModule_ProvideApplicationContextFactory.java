/*
 * Wraps one GlobalModule method as a Dagger Factory: the constructor or create binds the module,
 * and each get() calls provideApplicationContext again and caches nothing, so any reuse of one
 * Context comes from the module.
 */
package com.vallavio.app.di;

import android.content.Context;

import dagger.internal.Factory;

/**
 * Provides the Context of {@link GlobalModule#provideApplicationContext()}.
 */
public final class GlobalModule_ProvideApplicationContextFactory implements Factory<Context> {
  private final GlobalModule module;

  public GlobalModule_ProvideApplicationContextFactory(GlobalModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Context get() {
    Context result = module.provideApplicationContext();
    // A null result fails here at once instead of reaching the code that asked for the Context.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<Context> create(GlobalModule module) {
    return new GlobalModule_ProvideApplicationContextFactory(module);
  }
}
