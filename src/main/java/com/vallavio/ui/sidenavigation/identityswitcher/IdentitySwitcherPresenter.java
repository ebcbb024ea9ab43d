/*
 * Declares the event carrying a chosen MiniIdentity, which IdentitySwitchControllerImpl handles to
 * switch identities.
 */
package com.vallavio.ui.sidenavigation.identityswitcher;

public interface IdentitySwitcherPresenter {

    public static class IdentitySelectedEvent {
        public final MiniIdentity identity;
        public IdentitySelectedEvent(MiniIdentity identity) {
            this.identity = identity;
        }
    }
}
