/*
 * Fills the injected dependencies of a TrustedSharingActivity. injectMembers first runs the
 * injector for BaseCheckPinDDActivity, so the inherited fields are set, and then stores the value
 * returned by the organization policy provider in organizationPolicyManager.
 */
package com.vallavio.ui.activity;

import com.vallavio.dao.OrganizationPolicyManager;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TrustedSharingActivity_MembersInjector implements MembersInjector<TrustedSharingActivity> {
  private final MembersInjector<BaseCheckPinDDActivity> supertypeInjector;
  private final Provider<OrganizationPolicyManager> organizationPolicyManagerProvider;

  public TrustedSharingActivity_MembersInjector(MembersInjector<BaseCheckPinDDActivity> supertypeInjector, Provider<OrganizationPolicyManager> organizationPolicyManagerProvider) {  
    // assert only checks when assertions are enabled. With them off, a null argument is stored and
    // the failure surfaces at injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert organizationPolicyManagerProvider != null;
    this.organizationPolicyManagerProvider = organizationPolicyManagerProvider;
  }

  @Override
  public void injectMembers(TrustedSharingActivity instance) {
    // A null instance is rejected before either injector runs, so no partial injection happens.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // get is called on each injection, so every instance receives whatever the provider returns at
    // that moment.
    instance.organizationPolicyManager = organizationPolicyManagerProvider.get();
  }

  /**
   * Static factory that simply passes both arguments to the constructor.
   */
  public static MembersInjector<TrustedSharingActivity> create(MembersInjector<BaseCheckPinDDActivity> supertypeInjector, Provider<OrganizationPolicyManager> organizationPolicyManagerProvider) {  
      return new TrustedSharingActivity_MembersInjector(supertypeInjector, organizationPolicyManagerProvider);
  }
}
