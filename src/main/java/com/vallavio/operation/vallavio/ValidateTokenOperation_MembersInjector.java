/*
 * Fills the injectable fields of ValidateTokenOperation for Dagger. injectMembers first runs the
 * BaseOperation injector and then sets organizationPolicyManager and organizationPolicyEngine,
 * calling get() on the providers each time it runs. create is a static factory with the same
 * arguments as the constructor.
 */
package com.vallavio.operation.vallavio;

import com.vallavio.dao.OrganizationPolicyEngine;
import com.vallavio.dao.OrganizationPolicyManager;
import com.vallavio.operation.vallavio.base.BaseOperation;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ValidateTokenOperation_MembersInjector implements MembersInjector<ValidateTokenOperation> {
    private final MembersInjector<BaseOperation> supertypeInjector;
    private final Provider<OrganizationPolicyManager> organizationPolicyManagerProvider;
    private final Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider;

    public ValidateTokenOperation_MembersInjector(MembersInjector<BaseOperation> supertypeInjector, Provider<OrganizationPolicyManager> organizationPolicyManagerProvider, Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider) {
        // These checks only take effect when Java assertions are enabled; otherwise null providers
        // are stored as given.
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert organizationPolicyManagerProvider != null;
        this.organizationPolicyManagerProvider = organizationPolicyManagerProvider;
        assert organizationPolicyEngineProvider != null;
        this.organizationPolicyEngineProvider = organizationPolicyEngineProvider;
    }

    @Override
    public void injectMembers(ValidateTokenOperation instance) {
        // A null target fails at once, before the supertype injector is called.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        supertypeInjector.injectMembers(instance);
        instance.organizationPolicyManager = organizationPolicyManagerProvider.get();
        instance.organizationPolicyEngine = organizationPolicyEngineProvider.get();
    }

    public static MembersInjector<ValidateTokenOperation> create(MembersInjector<BaseOperation> supertypeInjector, Provider<OrganizationPolicyManager> organizationPolicyManagerProvider, Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider) {
        return new ValidateTokenOperation_MembersInjector(supertypeInjector, organizationPolicyManagerProvider, organizationPolicyEngineProvider);
    }
}
