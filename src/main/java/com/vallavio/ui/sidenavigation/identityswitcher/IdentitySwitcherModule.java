/*
 * Binds each identity switcher interface to its implementation class, so injecting the interface
 * yields the implementation.
 */
package com.vallavio.ui.sidenavigation.identityswitcher;

import dagger.Module;
import dagger.Provides;

@Module
public class IdentitySwitcherModule {
    @Provides
    IdentitySwitchController provideIdentitySwitcherController(IdentitySwitchControllerImpl impl) {
        return impl;
    }

    @Provides
    IdentitySwitcherPresenter provideIdentitySwitcherView(IdentitySwitcherPresenterImpl impl) {
        return impl;
    }
}
