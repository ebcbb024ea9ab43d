/*
 * Subcomponent made by MainActivityComponent.plus; inject fills a NavigationDrawerFragment's
 * fields.
 */
package com.vallavio.ui.sidenavigation;

public interface NavigationDrawerComponent {

    public NavigationDrawerFragment inject(NavigationDrawerFragment target);
}
