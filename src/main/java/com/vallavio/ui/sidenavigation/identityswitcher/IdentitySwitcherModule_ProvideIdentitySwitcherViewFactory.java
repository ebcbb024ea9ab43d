/*
 * Supplies the IdentitySwitcherPresenter binding by passing the implementation from its provider
 * through the module's provide method. A null from that method is rejected with a
 * NullPointerException instead of being returned.
 */
package com.vallavio.ui.sidenavigation.identityswitcher;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IdentitySwitcherModule_ProvideIdentitySwitcherViewFactory implements Factory<IdentitySwitcherPresenter> {
  private final IdentitySwitcherModule module;
  private final Provider<IdentitySwitcherPresenterImpl> implProvider;

  public IdentitySwitcherModule_ProvideIdentitySwitcherViewFactory(IdentitySwitcherModule module, Provider<IdentitySwitcherPresenterImpl> implProvider) {  
    // These asserts only run when JVM assertions are enabled.
    assert module != null;
    this.module = module;  
    assert implProvider != null;
    this.implProvider = implProvider;
  }

  @Override
  public IdentitySwitcherPresenter get() {  
    IdentitySwitcherPresenter provided = module.provideIdentitySwitcherView(implProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static entry point pairing the module with the implementation provider.
   */
  public static Factory<IdentitySwitcherPresenter> create(IdentitySwitcherModule module, Provider<IdentitySwitcherPresenterImpl> implProvider) {  
    return new IdentitySwitcherModule_ProvideIdentitySwitcherViewFactory(module, implProvider);
  }
}
