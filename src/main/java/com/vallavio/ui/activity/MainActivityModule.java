/*
 * Supplies the activity as the Context, and a new, separate EventBus on each provideScreenWideBus
 * call.
 */
package com.vallavio.ui.activity;

import android.app.Activity;
import android.content.Context;

import de.greenrobot.event.EventBus;

public class MainActivityModule {

  private final Activity activity;

  public MainActivityModule(Activity activity) {
    this.activity = activity;
  }

  EventBus provideScreenWideBus() {
    return EventBus.builder().build();
  }

  Context provideContext() {
    return activity;
  }
}
