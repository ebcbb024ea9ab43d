/*
 * Exposes each given implementation as its interface, returning the instance unchanged.
 */
package com.vallavio.privacypolicy;

public class OwnershipEngineModule {
	OwnershipEngine provideOwnershipEngine(OwnershipEngineImpl impl) { return impl; }

	UserConfirmationManager provideUserConfirmationManager(UserConfirmationManagerImpl impl) { return impl; }
}
