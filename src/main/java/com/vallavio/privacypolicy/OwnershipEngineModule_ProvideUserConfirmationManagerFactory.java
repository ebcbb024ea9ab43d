/*
 * Supplies a UserConfirmationManager by taking a UserConfirmationManagerImpl from its provider and
 * passing it through provideUserConfirmationManager on the module. Each get call asks the provider
 * again, so any sharing of instances depends on that provider.
 */
package com.vallavio.privacypolicy;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OwnershipEngineModule_ProvideUserConfirmationManagerFactory implements Factory<UserConfirmationManager> {
	private final OwnershipEngineModule module;
	private final Provider<UserConfirmationManagerImpl> userConfirmationManagerProvider;

	public OwnershipEngineModule_ProvideUserConfirmationManagerFactory(OwnershipEngineModule module, Provider<UserConfirmationManagerImpl> userConfirmationManagerProvider) {
		assert module != null;
		this.module = module;
		assert userConfirmationManagerProvider != null;
		this.userConfirmationManagerProvider = userConfirmationManagerProvider;
	}

	@Override
	public UserConfirmationManager get() {
		UserConfirmationManager provided = module.provideUserConfirmationManager(userConfirmationManagerProvider.get());
		// A null from the module raises a NullPointerException instead of reaching callers.
		if(provided == null) {
			throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
		}
		return provided;
	}

	public static Factory<UserConfirmationManager> create(OwnershipEngineModule module, Provider<UserConfirmationManagerImpl> userConfirmationManagerProvider) {
		return new OwnershipEngineModule_ProvideUserConfirmationManagerFactory(module, userConfirmationManagerProvider);
	}

}
