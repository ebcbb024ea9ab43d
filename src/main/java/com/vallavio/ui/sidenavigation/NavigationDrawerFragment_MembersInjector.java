/*
 * Fills the injected fields of a NavigationDrawerFragment from one injector and five providers.
 * create and the constructor keep the injector for the Fragment supertype and a provider for each
 * field. injectMembers runs the supertype injection first, then assigns the identity switcher
 * controller and presenter, the navigation list controller and presenter, and the EventBus. The
 * fields are package-visible, so they are assigned directly without setters.
 */
package com.vallavio.ui.sidenavigation;

import android.support.v4.app.Fragment;

import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitchController;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitcherPresenter;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListController;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListPresenter;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class NavigationDrawerFragment_MembersInjector implements MembersInjector<NavigationDrawerFragment> {
  /**
   * Injects whatever the Fragment base type needs before this type's own fields are set.
   */
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<IdentitySwitchController> identitySwitchControllerProvider;
  private final Provider<IdentitySwitcherPresenter> identitySwitcherPresenterProvider;
  private final Provider<NavigationListController> navigationListControllerProvider;
  private final Provider<NavigationListPresenter> navigationListPresenterProvider;
  private final Provider<EventBus> busProvider;

  public NavigationDrawerFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector, Provider<IdentitySwitchController> identitySwitchControllerProvider, Provider<IdentitySwitcherPresenter> identitySwitcherPresenterProvider, Provider<NavigationListController> navigationListControllerProvider, Provider<NavigationListPresenter> navigationListPresenterProvider, Provider<EventBus> busProvider) {
    // These assert checks run only when Java assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert identitySwitchControllerProvider != null;
    this.identitySwitchControllerProvider = identitySwitchControllerProvider;
    assert identitySwitcherPresenterProvider != null;
    this.identitySwitcherPresenterProvider = identitySwitcherPresenterProvider;
    assert navigationListControllerProvider != null;
    this.navigationListControllerProvider = navigationListControllerProvider;
    assert navigationListPresenterProvider != null;
    this.navigationListPresenterProvider = navigationListPresenterProvider;
    assert busProvider != null;
    this.busProvider = busProvider;
  }

  @Override
  public void injectMembers(NavigationDrawerFragment instance) {
    // A null fragment is rejected before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Every call asks each provider again, so whether fragments share instances or get fresh ones
    // depends on how those providers are scoped.
    instance.identitySwitchController = identitySwitchControllerProvider.get();
    instance.identitySwitcherPresenter = identitySwitcherPresenterProvider.get();
    instance.navigationListController = navigationListControllerProvider.get();
    instance.navigationListPresenter = navigationListPresenterProvider.get();
    instance.bus = busProvider.get();
  }

  /**
   * Static factory that does the same as the constructor.
   */
  public static MembersInjector<NavigationDrawerFragment> create(MembersInjector<Fragment> supertypeInjector, Provider<IdentitySwitchController> identitySwitchControllerProvider, Provider<IdentitySwitcherPresenter> identitySwitcherPresenterProvider, Provider<NavigationListController> navigationListControllerProvider, Provider<NavigationListPresenter> navigationListPresenterProvider, Provider<EventBus> busProvider) {  
      return new NavigationDrawerFragment_MembersInjector(supertypeInjector, identitySwitchControllerProvider, identitySwitcherPresenterProvider, navigationListControllerProvider, navigationListPresenterProvider, busProvider);
  }
}
