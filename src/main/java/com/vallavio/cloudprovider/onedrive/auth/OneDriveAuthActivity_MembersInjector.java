/*
 * Fills the activity's API field for the component. injectMembers first rejects a null target,
 * then lets the supertype injector fill inherited fields, and then sets businessOAuthApi from the
 * provider. The constructor stores both dependencies, and create is a static factory for it.
 */
package com.vallavio.cloudprovider.onedrive.auth;

import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OneDriveAuthActivity_MembersInjector
        implements MembersInjector<OneDriveAuthActivity> {
    private final MembersInjector<BaseCheckPinDDActivity> supertypeInjector;
    private final Provider<OneDriveOAuthApi> businessOAuthApiProvider;

    public OneDriveAuthActivity_MembersInjector(
            MembersInjector<BaseCheckPinDDActivity> supertypeInjector,
            Provider<OneDriveOAuthApi> businessOAuthApiProvider) {
        // These checks only run when assertions are enabled.
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert businessOAuthApiProvider != null;
        this.businessOAuthApiProvider = businessOAuthApiProvider;
    }

    @Override
    public void injectMembers(OneDriveAuthActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Inherited fields are filled before this class's own; the component supplies a no-op
        // here.
        supertypeInjector.injectMembers(instance);
        // Calls get on each injection; a scoped provider returns the same instance every time
        // within one component.
        instance.businessOAuthApi = businessOAuthApiProvider.get();
    }

    public static MembersInjector<OneDriveAuthActivity> create(
            MembersInjector<BaseCheckPinDDActivity> supertypeInjector,
            Provider<OneDriveOAuthApi> businessOAuthApiProvider) {
        return new OneDriveAuthActivity_MembersInjector(supertypeInjector, businessOAuthApiProvider);
    }
}
