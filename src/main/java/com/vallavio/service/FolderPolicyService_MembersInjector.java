/*
 * Fills the two @Inject fields of FolderPolicyService. injectMembers first runs the
 * NCCIntentService injector, then takes one instance from each provider per call. The static
 * create method only wraps the constructor, whose asserts reject null arguments when Java
 * assertions are enabled.
 */
package com.vallavio.service;

import com.vallavio.dao.IdentityService;
import com.vallavio.privacypolicy.OwnershipEngine;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FolderPolicyService_MembersInjector implements MembersInjector<FolderPolicyService> {
  private final MembersInjector<NCCIntentService> supertypeInjector;
  private final Provider<OwnershipEngine> ownershipEngineProvider;
  private final Provider<IdentityService> identityServiceProvider;

  public FolderPolicyService_MembersInjector(
      MembersInjector<NCCIntentService> supertypeInjector,
      Provider<OwnershipEngine> ownershipEngineProvider,
      Provider<IdentityService> identityServiceProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert ownershipEngineProvider != null;
    this.ownershipEngineProvider = ownershipEngineProvider; 
    assert identityServiceProvider != null;
    this.identityServiceProvider = identityServiceProvider; 
  }

  @Override
  public void injectMembers(FolderPolicyService instance) {  
    // A null target is rejected with NullPointerException before any injector or provider is
    // called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members are injected first, then the two fields in declaration order.
    supertypeInjector.injectMembers(instance);
    instance.ownershipEngine = ownershipEngineProvider.get();
    instance.identityService = identityServiceProvider.get();
  }

  public static MembersInjector<FolderPolicyService> create(
      MembersInjector<NCCIntentService> supertypeInjector,
      Provider<OwnershipEngine> ownershipEngineProvider,
      Provider<IdentityService> identityServiceProvider) {  
    return new FolderPolicyService_MembersInjector(
        supertypeInjector, ownershipEngineProvider, identityServiceProvider);
  }
}
