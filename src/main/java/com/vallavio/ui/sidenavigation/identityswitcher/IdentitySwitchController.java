/*
 * Declares the identity switching controller's lifecycle, prepare and destroy, and the event types
 * it exchanges over the event bus. These cover a disabled identity being selected or
 * re-authenticated, and an update that carries the current identity and the latest identity list.
 */
package com.vallavio.ui.sidenavigation.identityswitcher;

import java.util.List;

public interface IdentitySwitchController {
	public static class DisabledIdentityReAuthenticated {
		public final String identityId;
		public DisabledIdentityReAuthenticated(String identityId) {
			this.identityId = identityId;
		}
	}	
	
	public static class DisabledIdentitySelected {
		public final String identityId;
		public DisabledIdentitySelected(String identityId) {
			this.identityId = identityId;
		}
	}	
	public static class IdentityDataUpdatedEvent {
		public final List<MiniIdentity> latestIdentities;
		public final MiniIdentity currentIdentity;
		public IdentityDataUpdatedEvent(MiniIdentity currentIdentity, List<MiniIdentity> latestIdentities) {
			this.latestIdentities = latestIdentities;
			this.currentIdentity = currentIdentity;
		}
	}
	public void prepare();
	public void destroy();
}
