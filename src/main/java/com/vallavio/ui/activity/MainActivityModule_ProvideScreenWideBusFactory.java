package com.vallavio.ui.activity;

import de.greenrobot.event.EventBus;

import dagger.internal.Factory;

public final class MainActivityModule_ProvideScreenWideBusFactory implements Factory<EventBus> {
  private final MainActivityModule module;

  public MainActivityModule_ProvideScreenWideBusFactory(MainActivityModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public EventBus get() {  
    EventBus provided = module.provideScreenWideBus();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<EventBus> create(MainActivityModule module) {  
    return new MainActivityModule_ProvideScreenWideBusFactory(module);
  }
}
