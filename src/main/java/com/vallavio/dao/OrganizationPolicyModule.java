/*
 * Dagger module that binds each policy interface to its implementation: the DAO to
 * DaoPolicyService, the parser, the manager and the engine. Each binding is marked @Singleton, and
 * each method returns its argument unchanged.
 */
package com.vallavio.dao;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class OrganizationPolicyModule {

    /**
     * The argument is returned as is. Only the declared type changes.
     */
    @Provides
    @Singleton
    OrganizationPolicyDao provideOrganizationPolicyDao(DaoPolicyService dao) {
        return dao;
    }

    @Provides
    @Singleton
    OrganizationPolicyParser provideOrganizationPolicyParser(OrganizationPolicyParserImpl parser) {
        return parser;
    }

    @Provides
    @Singleton
    OrganizationPolicyManager provideOrganizationPolicyManager(OrganizationPolicyManagerImpl manager) {
        return manager;
    }

    @Provides
    @Singleton
    OrganizationPolicyEngine provideOrganizationPolicyEngine(OrganizationPolicyEngineImpl engine) {
        return engine;
    }
}
