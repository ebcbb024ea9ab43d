/*
 * Supplies an EventBus through Dagger's Factory interface by calling provideEventBus on the stored
 * TargetSelectorModule for each get. A null result throws a NullPointerException rather than
 * reaching the injected field.
 */
package com.vallavio.ui.targetselector;

import de.greenrobot.event.EventBus;

import dagger.internal.Factory;

public final class TargetSelectorModule_ProvideEventBusFactory implements Factory<EventBus> {
  private final TargetSelectorModule module;

  public TargetSelectorModule_ProvideEventBusFactory(TargetSelectorModule module) {  
    // Enforced only with assertions on; otherwise a null module fails later, inside get.
    assert module != null;
    this.module = module;
  }

  @Override
  public EventBus get() {  
    EventBus provided = module.provideEventBus();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<EventBus> create(TargetSelectorModule module) {  
    return new TargetSelectorModule_ProvideEventBusFactory(module);
  }
}
