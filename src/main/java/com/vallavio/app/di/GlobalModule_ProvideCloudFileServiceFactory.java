/*
 * Hands out the CloudFileService from GlobalModule through Dagger's Factory type: each get()
 * delegates to provideCloudFileService and passes the result on unchanged unless it is null.
 */
package com.vallavio.app.di;

import com.vallavio.dao.CloudFileService;

import dagger.internal.Factory;

/**
 * Provides the CloudFileService of {@link GlobalModule#provideCloudFileService()}.
 */
public final class GlobalModule_ProvideCloudFileServiceFactory implements Factory<CloudFileService> {
  private final GlobalModule module;

  public GlobalModule_ProvideCloudFileServiceFactory(GlobalModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public CloudFileService get() {
    CloudFileService result = module.provideCloudFileService();
    // Null is refused with a NullPointerException because the provider method is not marked
    // @Nullable.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<CloudFileService> create(GlobalModule module) {
    return new GlobalModule_ProvideCloudFileServiceFactory(module);
  }
}
