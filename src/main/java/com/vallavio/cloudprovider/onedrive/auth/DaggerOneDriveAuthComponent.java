/*
 * Builds the object graph that fills the auth activity's API field. initialize wraps the module's
 * API factory in a single-instance provider and hands it to a members injector whose supertype
 * step does nothing. inject runs that injector on the given activity and returns the same object.
 * The builder supplies a default module when none is set, so both build and create work without
 * extra setup.
 */
package com.vallavio.cloudprovider.onedrive.auth;

import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerOneDriveAuthComponent implements OneDriveAuthComponent {
    private MembersInjector<OneDriveAuthActivity> oneDriveAuthActivityMembersInjector;

    /**
     * Scoped, so one component hands out one API instance; each component from create builds its
     * own.
     */
    private Provider<OneDriveOAuthApi> provideBusinessOAuthApiProvider;

    private DaggerOneDriveAuthComponent(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static OneDriveAuthComponent create() {
        return builder().build();
    }

    private void initialize(final Builder builder) {

        this.provideBusinessOAuthApiProvider = ScopedProvider.create(OneDriveAuthModule_ProvideBusinessOAuthApiFactory.create(builder.oneDriveAuthModule));

        // The no-op supertype injector means no BaseCheckPinDDActivity fields are filled by this
        // component.
        this.oneDriveAuthActivityMembersInjector =
                OneDriveAuthActivity_MembersInjector.create(
                        MembersInjectors.<BaseCheckPinDDActivity>noOp(), provideBusinessOAuthApiProvider);
    }

    @Override
    public OneDriveAuthActivity inject(OneDriveAuthActivity oneDriveAuthActivity) {
        oneDriveAuthActivityMembersInjector.injectMembers(oneDriveAuthActivity);
        return oneDriveAuthActivity;
    }

    public static final class Builder {
        private OneDriveAuthModule oneDriveAuthModule;

        private Builder() {
        }

        public OneDriveAuthComponent build() {
            // Falls back to a new module so initialize never passes a null module to the factory.
            if (oneDriveAuthModule == null) {
                this.oneDriveAuthModule = new OneDriveAuthModule();
            }
            return new DaggerOneDriveAuthComponent(this);
        }
    }
}
