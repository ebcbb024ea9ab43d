package com.vallavio.cloudprovider.onedrive.auth;

import dagger.internal.Factory;

/**
 * Exposes the module's Retrofit-built OneDriveOAuthApi for the v2.0 token endpoint. The component
 * wraps this factory in a ScopedProvider, so one API instance serves every injection.
 */
public final class OneDriveAuthModule_ProvideBusinessOAuthApiFactory implements Factory<OneDriveOAuthApi> {
  private final OneDriveAuthModule module;

  public OneDriveAuthModule_ProvideBusinessOAuthApiFactory(OneDriveAuthModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public OneDriveOAuthApi get() {
    OneDriveOAuthApi result = module.provideBusinessOAuthApi();
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<OneDriveOAuthApi> create(OneDriveAuthModule module) {
    return new OneDriveAuthModule_ProvideBusinessOAuthApiFactory(module);
  }
}
