/*
 * Dagger Factory that builds OwnershipEngineImpl from five providers, one per constructor argument
 * and in the same order. The factory keeps only the providers, so dependencies are resolved when
 * an engine is built, not when the factory is.
 */
package com.vallavio.privacypolicy;

import android.content.Context;

import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationPolicyEngine;
import com.vallavio.storage.LocalStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OwnershipEngineImpl_Factory implements Factory<OwnershipEngineImpl> {
	private final Provider<Context> ctxProvider;
	private final Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider;
	private final Provider<IdentityService> identityServiceProvider;
	private final Provider<LocalStorage> localStorageProvider;
	private final Provider<UserConfirmationManager> userConfirmationManagerProvider;

	public OwnershipEngineImpl_Factory(Provider<Context> ctxProvider, Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider, Provider<IdentityService> identityServiceProvider, Provider<LocalStorage> localStorageProvider, Provider<UserConfirmationManager> userConfirmationManagerProvider) {
		// These asserts reject null providers only when assertions are enabled at runtime.
		assert ctxProvider != null;
		this.ctxProvider = ctxProvider;
		assert organizationPolicyEngineProvider != null;
		this.organizationPolicyEngineProvider = organizationPolicyEngineProvider;
		assert identityServiceProvider != null;
		this.identityServiceProvider = identityServiceProvider;
		assert localStorageProvider != null;
		this.localStorageProvider = localStorageProvider;
		assert userConfirmationManagerProvider != null;
		this.userConfirmationManagerProvider = userConfirmationManagerProvider;
	}

	@Override
	public OwnershipEngineImpl get() {
		// Each call creates a new engine and takes a value from every provider at that moment, so
		// instance sharing depends on the providers.
		return new OwnershipEngineImpl(ctxProvider.get(), organizationPolicyEngineProvider.get(), identityServiceProvider.get(), localStorageProvider.get(), userConfirmationManagerProvider.get());
	}

	/**
	 * Static shorthand for the constructor with identical arguments.
	 */
	public static Factory<OwnershipEngineImpl> create(Provider<Context> ctxProvider, Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider, Provider<IdentityService> identityServiceProvider, Provider<LocalStorage> localStorageProvider, Provider<UserConfirmationManager> userConfirmationManagerProvider) {
		return new OwnershipEngineImpl_Factory(ctxProvider, organizationPolicyEngineProvider, identityServiceProvider, localStorageProvider, userConfirmationManagerProvider);
	}

}
