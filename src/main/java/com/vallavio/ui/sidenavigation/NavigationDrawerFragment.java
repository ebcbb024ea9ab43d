/*
 * Hosts the side navigation list and drives the drawer it sits in. The host activity passes its
 * DrawerLayout through setUp, while onActivityCreated builds a subcomponent from the activity's
 * component, injects the controllers, presenters and EventBus, and registers for bus events.
 * Presenter events close the drawer. A request to add a provider starts AddCloudProviderActivity,
 * and its result is posted back on the bus as NewProviderLinked. Two local broadcast receivers
 * refresh the provider list and react to recent items being turned off.
 */
package com.vallavio.ui.sidenavigation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vallavio.R;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.AddCloudProviderActivity;
import com.vallavio.ui.activity.MainActivityComponent;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitchController;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitcherPresenter;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListController;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListPresenter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Set;

import javax.inject.Inject;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Bound in onCreateView by ButterKnife.inject.
     */
    @InjectView(R.id.lv_drawer_list_view)
    ListView mDrawerListView;

    @Inject
    EventBus bus;

    @Inject
    IdentitySwitchController identitySwitchController;

    @Inject
    IdentitySwitcherPresenter identitySwitcherPresenter;

    @Inject
    NavigationListController navigationListController;

    @Inject
    NavigationListPresenter navigationListPresenter;

    /**
     * Null until setUp runs; openDrawer and closeDrawer use it directly, so they need setUp to
     * have been called first.
     */
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    /**
     * True when the fragment is recreated from saved state, so that setUp does not reopen the
     * drawer on its own.
     */
    private boolean mFromSavedInstanceState;
    /**
     * Persisted under "navigation_drawer_learned", and set to true the first time the drawer
     * opens.
     */
    private boolean mUserLearnedDrawer;
    /**
     * Last known recent-items setting, which lets the receiver tell a real change from a repeated
     * broadcast.
     */
    private boolean recentFilesStatusOld;

    /**
     * Registered only between onResume and onPause; it copies the provider set into a list for the
     * presenter.
     */
    private BroadcastReceiver mRefreshProviderList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,Intent intent) {
            Set<CloudProvider> providers = CloudProviderFactory.getMyCloudProviders();
            ArrayList<CloudProvider> cloudProviders = new ArrayList<CloudProvider>(providers);
            navigationListPresenter.updateProvidersList(cloudProviders);
        }
    };

    private BroadcastReceiver mCheckRecentFilesStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean recentFilesStatusNew = LocalStorage.getInstance().isRecentItemsEnabled();
            // Only a switch from enabled to disabled is reported: old true and new false calls
            // recentFilesIsDisabled, while false to true or an unchanged value only updates the
            // stored flag.
            if(!recentFilesStatusNew && recentFilesStatusOld)
                navigationListPresenter.recentFilesIsDisabled();

            recentFilesStatusOld = recentFilesStatusNew;

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            mFromSavedInstanceState = true;
        }
        // Read before the receiver is registered, so the first broadcast is compared against the
        // setting as it was at creation.
        recentFilesStatusOld = LocalStorage.getInstance().isRecentItemsEnabled();
        // This receiver stays registered for the whole life of the fragment and is removed in
        // onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mCheckRecentFilesStatus, new IntentFilter("CHECK_RECENT_FILES_STATUS"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the fragment, the list controller and the list presenter from the bus.
        bus.unregister(this);
        bus.unregister(navigationListController);
        bus.unregister(navigationListPresenter);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCheckRecentFilesStatus);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity must implement MainActivityComponentProvider or this cast fails. Injection
        // runs here rather than in onCreate because the module needs getView(), which has a value
        // only after onCreateView.
        MainActivityComponent component = ((MainActivityComponent.MainActivityComponentProvider) getActivity()).getComponent();
        NavigationDrawerComponent subcomponent = component.plus(new NavigationDrawerModule(getView(), getLoaderManager()));
        subcomponent.inject(this);

        // Registration comes after injection because bus stays null until subcomponent.inject has
        // run.
        bus.register(this);

        // savedInstanceState is passed through so the list controller can restore what it wrote in
        // onSaveInstanceState.
        navigationListController.prepare(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        ButterKnife.inject(this, root);
        return root;
    }

    public void selecteProvide(CloudProvider provide){
        navigationListPresenter.selecteProvide(provide);
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, when no layout is known yet.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * The host activity must call this with the id of this fragment's container view and the
     * DrawerLayout that holds it.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // The listener can fire after the fragment is detached, when getActivity() returns
                // null and the preferences cannot be reached.
                if (!isAdded()) {
                    return;
                }
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }
            }
        });

        // The drawer opens on its own only for a user who has never opened it, and only on a fresh
        // start rather than on recreation.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        navigationListController.onStart();
        // The identity switcher is prepared in onStart and destroyed in onStop, so it is active
        // only while the fragment is started.
        identitySwitchController.prepare();
    }

    @Override
    public void onStop() {
        super.onStop();
        identitySwitchController.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        navigationListController.saveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled result is ignored for every request code, including codes this fragment
        // never used.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            // 789 is the request code used when NavigateToAddCloudProvider starts
            // AddCloudProviderActivity.
            case 789:
                handleNewProviderLink(data);
                break;
            default:
                // Any other request code with a result that is not cancelled throws.
                throw new UnsupportedOperationException("Not Implemented");
        }

    }

    private void handleNewProviderLink(Intent data) {
        // The provider type and account id come back as extras from AddCloudProviderActivity, and
        // the provider is announced on the bus rather than added here.
        String providerType = data.getStringExtra("com.vallavio.pro.provider type");
        String providerAccountId = data.getStringExtra("com.vallavio.pro.provider account id");
        CloudProvider provider = CloudProviderFactory.getCloudProvider(providerType, providerAccountId);
        bus.post(new NavigationListController.NewProviderLinked(provider));
    }

    /**
     * Once the fragment is registered, EventBus calls each onEvent method by its parameter type;
     * each of these presenter events only closes the drawer.
     */
    public void onEvent(NavigationListPresenter.OnCloudProviderSelected e){
        closeDrawer();
    }

    public void onEvent(NavigationListPresenter.OnOfflinesClicked e){
        closeDrawer();
    }

    public void onEvent(NavigationListPresenter.OnSettingsClicked e){
        closeDrawer();
    }

    public void onEvent(NavigationListPresenter.OnRecentItemsClicked e){
        closeDrawer();
    }

    public void onEvent(NavigationListPresenter.OnFavouriteItemsClicked e){
        closeDrawer();
    }

    public void onEvent(NavigationListController.NavigateToAddCloudProvider e) {
        startActivityForResult(new Intent(getActivity(), AddCloudProviderActivity.class),
                789);
    }

    public void openDrawer(){
        mDrawerLayout.openDrawer(mFragmentContainerView);
        // The list is redrawn each time the drawer is opened through this method, unlike openings
        // made directly on the layout.
        navigationListPresenter.redrawList();
    }

    public void closeDrawer(){
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    public void navigateToActiveProvider() {
        navigationListController.navigateToActiveCloudProvider();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so the provider list is refreshed only while the fragment is in the
        // foreground.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshProviderList,new IntentFilter("ACTION_UPDATE_PROVIDER_LIST"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshProviderList);
    }


}
