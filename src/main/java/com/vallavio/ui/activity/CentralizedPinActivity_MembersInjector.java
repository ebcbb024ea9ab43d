/*
 * Dagger members injector for CentralizedPinActivity. It first runs the injector for the fields of
 * BaseDataDroidActivity, then sets organizationPolicyEngine from its provider.
 */
package com.vallavio.ui.activity;

import com.vallavio.dao.OrganizationPolicyEngine;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CentralizedPinActivity_MembersInjector implements MembersInjector<CentralizedPinActivity> {
	private final MembersInjector<BaseDataDroidActivity> supertypeInjector;
	private final Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider;

	public CentralizedPinActivity_MembersInjector( MembersInjector<BaseDataDroidActivity>
			                                               supertypeInjector,
			Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider ) {
		assert supertypeInjector != null;
		this.supertypeInjector = supertypeInjector;
		assert organizationPolicyEngineProvider != null;
		this.organizationPolicyEngineProvider = organizationPolicyEngineProvider;
	}

	@Override
	public void injectMembers( CentralizedPinActivity instance ) {
		if ( instance == null ) {
			throw new NullPointerException( "Cannot inject members into a null reference" );
		}
		// Base-class fields are filled before the subclass field.
		supertypeInjector.injectMembers( instance );
		instance.organizationPolicyEngine = organizationPolicyEngineProvider.get();
	}

	/**
	 * Static factory that passes its arguments straight to the constructor, whose asserts reject
	 * null arguments when assertions are enabled.
	 */
	public static MembersInjector<CentralizedPinActivity> create(
			MembersInjector<BaseDataDroidActivity> supertypeInjector,
			Provider<OrganizationPolicyEngine> organizationPolicyEngineProvider ) {
		return new CentralizedPinActivity_MembersInjector( supertypeInjector,
				organizationPolicyEngineProvider );
	}
}
