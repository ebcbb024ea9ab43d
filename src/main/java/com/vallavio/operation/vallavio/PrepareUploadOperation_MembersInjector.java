/*
 * Dagger members injector that fills PrepareUploadOperation's ownershipEngine and identityService
 * fields from the two providers. get() is called on every injection, so whether instances are
 * shared depends on how those providers are bound.
 */
package com.vallavio.operation.vallavio;

import com.vallavio.dao.IdentityService;
import com.vallavio.privacypolicy.OwnershipEngine;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PrepareUploadOperation_MembersInjector implements MembersInjector<PrepareUploadOperation> {
  private final Provider<OwnershipEngine> ownershipEngineProvider;

  private final Provider<IdentityService> identityServiceProvider;

  public PrepareUploadOperation_MembersInjector(
      Provider<OwnershipEngine> ownershipEngineProvider,
      Provider<IdentityService> identityServiceProvider) {
    // These null checks run only when JVM assertions are enabled.
    assert ownershipEngineProvider != null;
    this.ownershipEngineProvider = ownershipEngineProvider;
    assert identityServiceProvider != null;
    this.identityServiceProvider = identityServiceProvider;
  }

  @Override
  public void injectMembers(PrepareUploadOperation instance) {
    // Injecting into null fails immediately with an explicit NullPointerException instead of
    // failing on a field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.ownershipEngine = ownershipEngineProvider.get();
    instance.identityService = identityServiceProvider.get();
  }

  /**
   * Static factory that passes both providers straight to the constructor.
   */
  public static MembersInjector<PrepareUploadOperation> create(
      Provider<OwnershipEngine> ownershipEngineProvider,
      Provider<IdentityService> identityServiceProvider) {
    return new PrepareUploadOperation_MembersInjector(ownershipEngineProvider, identityServiceProvider);
  }
}
