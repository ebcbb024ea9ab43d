/*
 * Injects a CreateFolderOperation: base-class members first, then ownershipEngine from its
 * Provider.
 */
package com.vallavio.operation.cloudprovider;

import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.privacypolicy.OwnershipEngine;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CreateFolderOperation_MembersInjector implements MembersInjector<CreateFolderOperation> {
  private final MembersInjector<BaseOperation> supertypeInjector;
  private final Provider<OwnershipEngine> ownershipEngineProvider;

  public CreateFolderOperation_MembersInjector(MembersInjector<BaseOperation> supertypeInjector,
      Provider<OwnershipEngine> ownershipEngineProvider) {  
    // These asserts only fire when the JVM runs with assertions enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert ownershipEngineProvider != null;
    this.ownershipEngineProvider = ownershipEngineProvider;
  }

  @Override
  public void injectMembers(CreateFolderOperation instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are set before ownershipEngine, and get() is called again on each
    // injection.
    supertypeInjector.injectMembers(instance);
    instance.ownershipEngine = ownershipEngineProvider.get();
  }

  /**
   * Static factory with the same effect as the constructor.
   */
  public static MembersInjector<CreateFolderOperation> create(
      MembersInjector<BaseOperation> supertypeInjector,
      Provider<OwnershipEngine> ownershipEngineProvider) {  
    return new CreateFolderOperation_MembersInjector(supertypeInjector, ownershipEngineProvider);
  }
}
