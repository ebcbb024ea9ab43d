/*
 * Supplies the application Context, its Resources, and the identity, local storage and cloud file
 * services to the global graph. No provider here is scoped, so each one runs again on every
 * request.
 */
package com.vallavio.app.di;

import android.content.Context;
import android.content.res.Resources;

import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.storage.LocalStorage;

import dagger.Module;
import dagger.Provides;

@Module
public class GlobalModule {
  private final Context ctx;

  public GlobalModule(Context ctx) {
    this.ctx = ctx;
  }

  @Provides Context provideApplicationContext() {
    return ctx;
  }

  @Provides Resources provideApplicationResources() {
    return ctx.getResources();
  }

  /**
   * The Context parameter is resolved by provideApplicationContext, so this uses the same held
   * context.
   */
  @Provides IdentityService provideIdentityService(Context ctx) {
    return IdentityService.from(ctx);
  }

  @Provides LocalStorage provideLocalStorage() {
    return LocalStorage.getInstance();
  }

  @Provides CloudFileService provideCloudFileService() {
    return CloudFileService.from(ctx);
  }
}
