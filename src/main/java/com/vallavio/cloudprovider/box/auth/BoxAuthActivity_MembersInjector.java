/*
 * Fills the activity's injected fields: the superclass injector runs first, then boxOAuthApi is
 * set from its provider. The component builds this injector through the static create factory.
 */
package com.vallavio.cloudprovider.box.auth;

import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BoxAuthActivity_MembersInjector implements MembersInjector<BoxAuthActivity> {
  private final MembersInjector<BaseCheckPinDDActivity> supertypeInjector;
  private final Provider<BoxAuthApi> boxOAuthApiProvider;

  public BoxAuthActivity_MembersInjector(
      MembersInjector<BaseCheckPinDDActivity> supertypeInjector,
      Provider<BoxAuthApi> boxOAuthApiProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert boxOAuthApiProvider != null;
    this.boxOAuthApiProvider = boxOAuthApiProvider;
  }

  @Override
  public void injectMembers(BoxAuthActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Runs before the field assignment; with the no-op injector that DaggerBoxAuthComponent passes
    // in, it does nothing.
    supertypeInjector.injectMembers(instance);
    // Each injection asks the provider; the component's scoped provider returns the same API
    // object for the life of that component.
    instance.boxOAuthApi = boxOAuthApiProvider.get();
  }

  public static MembersInjector<BoxAuthActivity> create(
      MembersInjector<BaseCheckPinDDActivity> supertypeInjector,
      Provider<BoxAuthApi> boxOAuthApiProvider) {  
    return new BoxAuthActivity_MembersInjector(supertypeInjector, boxOAuthApiProvider);
  }
}
