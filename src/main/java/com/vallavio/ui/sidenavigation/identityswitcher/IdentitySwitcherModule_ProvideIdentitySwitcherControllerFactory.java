/*
 * Supplies the IdentitySwitchController binding by passing the implementation from its provider
 * through the module's provide method. A null from that method is rejected with a
 * NullPointerException instead of being returned.
 */
package com.vallavio.ui.sidenavigation.identityswitcher;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IdentitySwitcherModule_ProvideIdentitySwitcherControllerFactory implements Factory<IdentitySwitchController> {
  private final IdentitySwitcherModule module;
  private final Provider<IdentitySwitchControllerImpl> implProvider;

  public IdentitySwitcherModule_ProvideIdentitySwitcherControllerFactory(IdentitySwitcherModule module, Provider<IdentitySwitchControllerImpl> implProvider) {  
    // These asserts only run when JVM assertions are enabled.
    assert module != null;
    this.module = module;  
    assert implProvider != null;
    this.implProvider = implProvider;
  }

  @Override
  public IdentitySwitchController get() {  
    IdentitySwitchController provided = module.provideIdentitySwitcherController(implProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static entry point pairing the module with the implementation provider.
   */
  public static Factory<IdentitySwitchController> create(IdentitySwitcherModule module, Provider<IdentitySwitchControllerImpl> implProvider) {  
    return new IdentitySwitcherModule_ProvideIdentitySwitcherControllerFactory(module, implProvider);
  }
}
