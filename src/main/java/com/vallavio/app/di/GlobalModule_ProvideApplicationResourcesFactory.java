/*
 * Adapts GlobalModule.provideApplicationResources to Dagger's Factory interface; the module is
 * bound once at construction and asked again on every get(), with nothing cached in this class.
 */
package com.vallavio.app.di;

import android.content.res.Resources;

import dagger.internal.Factory;

/**
 * Provides the Resources of {@link GlobalModule#provideApplicationResources()}.
 */
public final class GlobalModule_ProvideApplicationResourcesFactory implements Factory<Resources> {
  private final GlobalModule module;

  public GlobalModule_ProvideApplicationResourcesFactory(GlobalModule module) {
    // The assert runs only when Java assertions are enabled, so otherwise a null module surfaces
    // as a NullPointerException at the first get().
    assert module != null;
    this.module = module;
  }

  @Override
  public Resources get() {
    Resources result = module.provideApplicationResources();
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<Resources> create(GlobalModule module) {
    return new GlobalModule_ProvideApplicationResourcesFactory(module);
  }
}
