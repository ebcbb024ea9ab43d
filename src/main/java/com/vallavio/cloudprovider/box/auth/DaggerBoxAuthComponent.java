/*
 * Implements BoxAuthComponent. The builder supplies a module, initialize wires a cached API
 * provider and the activity's members injector from it, and inject hands the activity to that
 * injector. Each create() call yields a separate component with its own cached API.
 */
package com.vallavio.cloudprovider.box.auth;

import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerBoxAuthComponent implements BoxAuthComponent {
  private Provider<BoxAuthApi> provideBoxOAuthApiProvider;
  private MembersInjector<BoxAuthActivity> boxAuthActivityMembersInjector;

  private DaggerBoxAuthComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  public static BoxAuthComponent create() {  
    return builder().build();
  }

  private void initialize(final Builder builder) {  
    // ScopedProvider caches the first API the module factory builds, which is how @Singleton holds
    // within this component.
    this.provideBoxOAuthApiProvider = ScopedProvider.create(BoxAuthModule_ProvideBoxOAuthApiFactory.create(builder.boxAuthModule));

    // The superclass injector is a no-op, so only boxOAuthApi gets filled.
    this.boxAuthActivityMembersInjector = BoxAuthActivity_MembersInjector.create(MembersInjectors.<BaseCheckPinDDActivity>noOp(), provideBoxOAuthApiProvider);
  }

  @Override
  public BoxAuthActivity inject(BoxAuthActivity activity) {
    boxAuthActivityMembersInjector.injectMembers(activity);
    return activity;
  }

  public static final class Builder {
    private BoxAuthModule boxAuthModule;
    
    /**
     * With no setter on the builder, build() always creates a fresh BoxAuthModule.
     */
    private Builder() {  
    }
    
    public BoxAuthComponent build() {  
      if (boxAuthModule == null) {
        this.boxAuthModule = new BoxAuthModule();
      }
      return new DaggerBoxAuthComponent(this);
    }
  }
}
