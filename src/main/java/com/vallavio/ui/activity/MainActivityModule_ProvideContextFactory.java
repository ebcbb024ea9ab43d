package com.vallavio.ui.activity;

import android.content.Context;

import dagger.internal.Factory;

public final class MainActivityModule_ProvideContextFactory implements Factory<Context> {
  private final MainActivityModule module;

  public MainActivityModule_ProvideContextFactory(MainActivityModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public Context get() {  
    Context provided = module.provideContext();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Context> create(MainActivityModule module) {  
    return new MainActivityModule_ProvideContextFactory(module);
  }
}
