package com.vallavio.util.di;

import dagger.internal.Factory;

import de.greenrobot.event.EventBus;

/**
 * Provides the EventBus of {@link ScreenBusModule#provideEventBus()}. The module builds a new bus
 * on each call, so callers that must share one hold it in a scoped provider.
 */
public final class ScreenBusModule_ProvideEventBusFactory implements Factory<EventBus> {
  private final ScreenBusModule module;

  public ScreenBusModule_ProvideEventBusFactory(ScreenBusModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public EventBus get() {
    EventBus result = module.provideEventBus();
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<EventBus> create(ScreenBusModule module) {
    return new ScreenBusModule_ProvideEventBusFactory(module);
  }
}
