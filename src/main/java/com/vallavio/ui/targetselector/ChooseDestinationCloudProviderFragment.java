/*
 * Shows the user's cloud providers in a list. When one is tapped, it loads that provider's root
 * folder and posts TargetProviderSelected on the event bus for the host activity. Dependencies
 * come from the host's component in onActivityCreated, so the host must implement the component
 * provider interface; the list is filled there too.
 */
package com.vallavio.ui.targetselector;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.shared.myshares.MySharesCloudProvider;
import com.vallavio.cloudprovider.shared.sharedwithme.SharedWthMeCloudProvider;
import com.vallavio.dao.CloudFileService;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.adapter.CloudProviderAdapter;
import com.vallavio.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import javax.inject.Inject;

public class ChooseDestinationCloudProviderFragment extends Fragment {

    @InjectView(R.id.cloud_providers)
    ListView cloudProviders;

    @Inject
    EventBus bus;

    @Inject
    CloudFileService cloudFileService;

    public static ChooseDestinationCloudProviderFragment newInstance() {
        ChooseDestinationCloudProviderFragment fragment =
            new ChooseDestinationCloudProviderFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_choose_cloud_provider, container, false);
        ButterKnife.inject(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((TargetSelectorComponent.TargetSelectorComponentProvider)getActivity()).getComponent().inject(this);

        getActivity().setTitle(R.string.choose_provider);

        // Copied into a new list so that the removals below do not touch the factory's collection.
        ArrayList<CloudProvider> providers = new ArrayList<>(CloudProviderFactory.getMyCloudProviders());

        LocalStorage localStorage = LocalStorage.getInstance();

        // Show me disabled so we remove Shared with me and my shares cloud provider from the list if necessary
        if(!localStorage.isShowMeEnabled()){
            // Walks backwards so that removing an entry does not shift the ones still to be
            // checked. For [A, MyShares, B] it keeps B at index 2, removes index 1 and keeps A.
            for (int i = providers.size()-1; i >= 0; i--) {
                CloudProvider cloudProvider = providers.get(i);
                if(cloudProvider instanceof MySharesCloudProvider || cloudProvider instanceof SharedWthMeCloudProvider){
                    providers.remove(i);
                }
            }
        }



        CloudProviderAdapter adapter = new CloudProviderAdapter(getActivity(), providers);

        cloudProviders.setAdapter(adapter);

    }

    @OnItemClick(R.id.cloud_providers)
    void onProviderSelected(AdapterView<CloudProviderAdapter> parent, View view, int position, long id){
        // The position maps straight to the adapter's item, because the adapter holds the filtered
        // list.
        CloudProvider provider = parent.getAdapter().getItem(position);
        handleSelectedProvider(provider);
    }

    private void handleSelectedProvider(CloudProvider provider) {
        // The root folder is looked up before posting, so the activity can open the chooser
        // without another query.
        CloudFile root = cloudFileService.findFileByFileId(provider.getRootFileId(), provider);

        bus.post(new TargetProviderSelected(provider, root));
    }



}
