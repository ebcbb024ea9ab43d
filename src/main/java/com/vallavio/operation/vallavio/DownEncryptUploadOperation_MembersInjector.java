/*
 * Dagger members injector for DownEncryptUploadOperation. Each injectMembers call first lets the
 * superclass injector fill inherited members, then takes a fresh value from the provider for
 * ownershipEngine. A null instance raises NullPointerException. The constructor's non-null checks
 * on both arguments take effect only when Java assertions are enabled.
 */
package com.vallavio.operation.vallavio;

import com.vallavio.operation.cloudprovider.BaseFileOperation;
import com.vallavio.privacypolicy.OwnershipEngine;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DownEncryptUploadOperation_MembersInjector implements MembersInjector<DownEncryptUploadOperation> {
  private final MembersInjector<BaseFileOperation> supertypeInjector;
  private final Provider<OwnershipEngine> ownershipEngineProvider;

  public DownEncryptUploadOperation_MembersInjector(
      MembersInjector<BaseFileOperation> supertypeInjector,
      Provider<OwnershipEngine> ownershipEngineProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert ownershipEngineProvider != null;
    this.ownershipEngineProvider = ownershipEngineProvider;
  }

  @Override
  public void injectMembers(DownEncryptUploadOperation instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members go first so inherited fields are set before this class's own field.
    supertypeInjector.injectMembers(instance);
    instance.ownershipEngine = ownershipEngineProvider.get();
  }

  public static MembersInjector<DownEncryptUploadOperation> create(
      MembersInjector<BaseFileOperation> supertypeInjector,
      Provider<OwnershipEngine> ownershipEngineProvider) {
    return new DownEncryptUploadOperation_MembersInjector(
        supertypeInjector, ownershipEngineProvider);
  }
}
