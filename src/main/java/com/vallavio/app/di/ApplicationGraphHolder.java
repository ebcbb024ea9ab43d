/*
 * Lazily builds one process-wide GlobalComponent from the first Context passed in and hands it
 * out; later calls reuse that graph and ignore their Context argument.
 */
package com.vallavio.app.di;

import android.content.Context;

public class ApplicationGraphHolder {
  private static final Object LOCK = new Object();

  private static volatile ApplicationGraphHolder instance;

  private final GlobalComponent applicationGraph;

  public static ApplicationGraphHolder getInstance(Context ctx) {
    // Double-checked locking: the volatile field makes a fully built holder visible to other
    // threads, and the unlocked first check keeps the common path free of the lock.
    ApplicationGraphHolder local = instance;
    if (local == null) {
      synchronized (LOCK) {
        local = instance; // another thread may have created it while we waited for the lock
        if (local == null) {
          instance = local = new ApplicationGraphHolder(ctx);
        }
      }
    }
    return local;
  }

  private ApplicationGraphHolder(Context ctx) {
    applicationGraph = buildApplicationGraph(ctx);
  }

  private GlobalComponent buildApplicationGraph(Context ctx) {
    return DaggerGlobalComponent
        .builder()
        .globalModule(new GlobalModule(ctx))
        .build();
  }

  public GlobalComponent getApplicationGraph() {
    return applicationGraph;
  }
}
