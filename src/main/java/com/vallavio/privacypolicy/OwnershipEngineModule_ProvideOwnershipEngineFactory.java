/*
 * Supplies an OwnershipEngine by taking an OwnershipEngineImpl from its provider and passing it
 * through the module's provideOwnershipEngine method, so the module decides what callers receive.
 */
package com.vallavio.privacypolicy;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OwnershipEngineModule_ProvideOwnershipEngineFactory implements Factory<OwnershipEngine> {
	private final OwnershipEngineModule module;
	private final Provider<OwnershipEngineImpl> ownershipEngineProvider;

	public OwnershipEngineModule_ProvideOwnershipEngineFactory(OwnershipEngineModule module, Provider<OwnershipEngineImpl> ownershipEngineProvider) {
		assert module != null;
		this.module = module;
		assert ownershipEngineProvider != null;
		this.ownershipEngineProvider = ownershipEngineProvider;
	}

	@Override
	public OwnershipEngine get() {
		OwnershipEngine provided = module.provideOwnershipEngine(ownershipEngineProvider.get());
		// A null from the module raises a NullPointerException instead of reaching callers.
		if(provided == null) {
			throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
		}
		return provided;
	}

	/**
	 * Static shorthand for the constructor.
	 */
	public static Factory<OwnershipEngine> create(OwnershipEngineModule module, Provider<OwnershipEngineImpl> ownershipEngineProvider) {
		return new OwnershipEngineModule_ProvideOwnershipEngineFactory(module, ownershipEngineProvider);
	}

}
