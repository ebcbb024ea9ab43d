/*
 * Declares what the activity graph offers: injecting a MainActivity, and a navigation drawer
 * subcomponent built from its module, exposed through the provider interface.
 */
package com.vallavio.ui.activity;

import com.vallavio.ui.sidenavigation.NavigationDrawerComponent;
import com.vallavio.ui.sidenavigation.NavigationDrawerModule;
import com.vallavio.util.di.ComponentProvider;

public interface MainActivityComponent {

  MainActivity inject(MainActivity in);

  NavigationDrawerComponent plus(NavigationDrawerModule module);

  interface MainActivityComponentProvider extends ComponentProvider<MainActivityComponent> { }
}
