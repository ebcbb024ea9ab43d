/*
 * Fills the one injectable field of a PinSettingsActivity. The AppCompatPreferenceActivity
 * injector runs first, then the organization policy engine is taken from its Provider. The static
 * factory only wraps the constructor.
 */
package com.vallavio.ui.activity;

import com.vallavio.dao.OrganizationPolicyEngine;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PinSettingsActivity_MembersInjector implements MembersInjector<PinSettingsActivity> {
  private final MembersInjector<AppCompatPreferenceActivity> supertypeInjector;
  private final Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider;

  public PinSettingsActivity_MembersInjector(
      MembersInjector<AppCompatPreferenceActivity> supertypeInjector,
      Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider) {
    // Assertions only check for null when enabled. Otherwise a null argument surfaces as a
    // NullPointerException inside injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert organizationPolicyEngineProvider != null;
    this.organizationPolicyEngineProvider = organizationPolicyEngineProvider;
  }

  @Override
  public void injectMembers(PinSettingsActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype injection runs first so the parent's fields are in place before the subclass
    // field. A null instance is rejected just above.
    supertypeInjector.injectMembers(instance);
    instance.organizationPolicyEngine = organizationPolicyEngineProvider.get();
  }

  public static MembersInjector<PinSettingsActivity> create(
      MembersInjector<AppCompatPreferenceActivity> supertypeInjector,
      Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider) {
    return new PinSettingsActivity_MembersInjector(
        supertypeInjector, organizationPolicyEngineProvider);
  }
}
