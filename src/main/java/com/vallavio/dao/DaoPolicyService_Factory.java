/*
 * Dagger factory that builds a new DaoPolicyService on every get() from the context the Provider
 * supplies. Nothing is cached here, so these instances are separate from the one getInstance
 * keeps.
 */
package com.vallavio.dao;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DaoPolicyService_Factory implements Factory<DaoPolicyService> {
  private final Provider<Context> contextProvider;

  public DaoPolicyService_Factory(Provider<Context> contextProvider) {
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public DaoPolicyService get() {
    return new DaoPolicyService(contextProvider.get());
  }

  public static Factory<DaoPolicyService> create(Provider<Context> contextProvider) {
    return new DaoPolicyService_Factory(contextProvider);
  }
}
