/*
 * Dagger component whose single-instance API binding comes from BoxAuthModule; it injects only
 * BoxAuthActivity.
 */
package com.vallavio.cloudprovider.box.auth;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(
        modules = {
                BoxAuthModule.class
        }
)
public interface BoxAuthComponent {

    BoxAuthActivity inject(BoxAuthActivity activity);
}
