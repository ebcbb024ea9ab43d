/*
 * Dagger subcomponent with inject methods for the login activity and its registration, login and
 * server setup fragments; the activity exposes it through the provider interface.
 */
package com.vallavio.ui.login;

import com.vallavio.util.di.ComponentProvider;

import dagger.Subcomponent;

@Subcomponent
public interface LoginComponent {

    interface LoginComponentProvider extends ComponentProvider<LoginComponent> {

    }

    RegistrationFragment inject(RegistrationFragment fragment);

    LoginFragment inject(LoginFragment fragment);

    LoginActivity2 inject(LoginActivity2 loginActivity);

    ServerSetupFragment inject(ServerSetupFragment fragment);
}
