/*
 * Supplies the root View through Dagger's Factory interface by calling provideViewRoot on the
 * stored NavigationDrawerModule at each get. A null result raises a NullPointerException instead
 * of being injected.
 */
package com.vallavio.ui.sidenavigation;

import android.view.View;

import dagger.internal.Factory;

public final class NavigationDrawerModule_ProvideViewRootFactory implements Factory<View> {
  private final NavigationDrawerModule module;

  public NavigationDrawerModule_ProvideViewRootFactory(NavigationDrawerModule module) {  
    // Checked only when assertions are enabled; otherwise a null module surfaces as a
    // NullPointerException in get.
    assert module != null;
    this.module = module;
  }

  @Override
  public View get() {  
    View provided = module.provideViewRoot();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<View> create(NavigationDrawerModule module) {  
    return new NavigationDrawerModule_ProvideViewRootFactory(module);
  }
}
