/*
 * Exposes GlobalModule.provideLocalStorage as a Dagger Factory; create is a static shortcut for
 * the constructor, and get() delegates on every call and rejects a null LocalStorage with a
 * NullPointerException.
 */
package com.vallavio.app.di;

import com.vallavio.storage.LocalStorage;

import dagger.internal.Factory;

/**
 * Provides the LocalStorage of {@link GlobalModule#provideLocalStorage()}.
 */
public final class GlobalModule_ProvideLocalStorageFactory implements Factory<LocalStorage> {
  private final GlobalModule module;

  public GlobalModule_ProvideLocalStorageFactory(GlobalModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public LocalStorage get() {
    LocalStorage result = module.provideLocalStorage();
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  /**
   * Typed as Factory<LocalStorage> so callers depend only on the interface, not on this class.
   */
  public static Factory<LocalStorage> create(GlobalModule module) {
    return new GlobalModule_ProvideLocalStorageFactory(module);
  }
}
