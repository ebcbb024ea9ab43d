/*
 * Shows the user's linked cloud providers as a list and announces the chosen one as a save-to
 * destination. onCreateView inflates the layout and binds the list. onActivityCreated then injects
 * the event bus and file service from the host activity's component and fills the list. A tap
 * resolves the provider's root folder and posts a SaveToTargetProviderSelected event on the
 * injected bus, so the click handler depends on that injection having run first.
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
import com.vallavio.dao.CloudFileService;
import com.vallavio.pro.R;
import com.vallavio.ui.adapter.CloudProviderAdapter;
import com.vallavio.ui.adapter.SaveToCloudProviderAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import javax.inject.Inject;

public class ChooseSaveToDestinationCloudProviderFragment extends Fragment {
	@InjectView(R.id.cloudProviders) ListView cloudProviders;
	@Inject EventBus bus;
    @Inject CloudFileService cloudFileService;

	public static ChooseSaveToDestinationCloudProviderFragment newInstance() {
		return new ChooseSaveToDestinationCloudProviderFragment();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_choose_cloud_provider, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The host activity must implement TargetSelectorComponentProvider, or the cast below
		// throws ClassCastException; injection fills bus and cloudFileService before the list is
		// populated.
		super.onActivityCreated(savedInstanceState);

        ((TargetSelectorComponent.TargetSelectorComponentProvider) getActivity()).getComponent().inject(this);

        getActivity().setTitle(R.string.choose_provider);

        // The adapter gets its own list copied from the factory's provider set, so later changes
        // to that set do not alter the shown rows.
        ArrayList<CloudProvider> providers = new ArrayList<>(CloudProviderFactory.getMyCloudProviders());
        CloudProviderAdapter adapter = new SaveToCloudProviderAdapter(getActivity(), providers);
        cloudProviders.setAdapter(adapter);
	}

    @OnItemClick(R.id.cloudProviders)
    void onProviderSelected(AdapterView<CloudProviderAdapter> adapterView, View view, int position, long id) {
        CloudProvider provider = adapterView.getAdapter().getItem(position);
		// Looks up the stored root folder by the provider's root file id; null means it is not
		// stored yet, which the placeholder below handles.
		CloudFile root = cloudFileService.findFileByFileId(provider.getRootFileId(), provider);
		boolean offline = position % 2 == 1;

		// Placeholder root until the provider's real root folder is loaded
		if (root == null) {
			root = new CloudFile("");
			root.setName("please wait");
			root.setId(-1);
			root.setDirectory(true);
			root.setFileId("root");
			root.setAccountId(provider.getAccountId());
			root.setProviderType(provider.getCloudProviderType().name());
		}

		// The event carries either the real root or the placeholder, so subscribers must cope with
		// a root whose id is -1.
		bus.post(new SaveToTargetProviderSelected(provider, offline, root));
    }
}
