/*
 * Shows where a cloud file lives and, for files carrying a folder policy, who owns it and which
 * organization it belongs to. After the view is created, a loader reads the policy on a background
 * thread and hands back the file paired with that policy; onLoadFinished then fills the views. The
 * file comes from the fragment arguments set by the factory, and the instance is retained across
 * configuration changes.
 */
package com.vallavio.ui.fragment.ts;

import com.vallavio.R;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.util.Utils;

public class FileInfoSecond extends Fragment implements LoaderManager.LoaderCallbacks<Pair<CloudFile, FolderPolicy>> {
    @InjectView(R.id.path)
    TextView path;
    @InjectView(R.id.owner)
    TextView owner;
    @InjectView(R.id.organization)
    TextView organization;


    public static FileInfoSecond newInstance(CloudFile cloudFile) {
        Bundle args = new Bundle();
        args.putParcelable("TrustedSharingActivity.PARAM_CLOUD_FILE", cloudFile);
        FileInfoSecond fileInfoSecond = new FileInfoSecond();
        fileInfoSecond.setArguments(args);
        return fileInfoSecond;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_file_info_second, container, false);
        ButterKnife.inject(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loader id 4 identifies this loader in the fragment's loader manager; if a loader with
        // that id already exists, it is reused and its cached result is redelivered rather than a
        // new one being created.
        getLoaderManager().initLoader(4, null, this);
    }

    private String getCloudProviderTitle(CloudFile cloudFile) {
        return CloudProviderFactory.getCloudProvider(cloudFile).getDisplayName();
    }

    @Override
    public Loader<Pair<CloudFile, FolderPolicy>> onCreateLoader(int id, Bundle args) {
        return new CloudFileMetadataLoader(getActivity(), (CloudFile) getArguments().getParcelable("TrustedSharingActivity.PARAM_CLOUD_FILE"));
    }

    @Override
    public void onLoadFinished(Loader<Pair<CloudFile, FolderPolicy>> loader, Pair<CloudFile, FolderPolicy> data) {
        showPolicyInfo(data);
    }

    @Override
    public void onLoaderReset(Loader<Pair<CloudFile, FolderPolicy>> loader) {
    }

    /**
     * The path line joins the provider's display name with the file path as adjusted for the file.
     * Owner and organization are filled only when a policy exists; otherwise those views keep
     * their layout state.
     */
    private void showPolicyInfo(Pair<CloudFile, FolderPolicy> fileData) {
        CloudFile cloudFile = fileData.first;
        String modifiedCloudFileName = Utils.modifyFileName(Utils.getFilePath(getActivity(), cloudFile), cloudFile);
        String fullFilePath = getCloudProviderTitle(cloudFile) + modifiedCloudFileName;
        Utils.setValueOrHide(fullFilePath, path);

        FolderPolicy folderPolicy = fileData.second;
        if (folderPolicy != null) {
            Identity identity = folderPolicy.identity;
            String email = identity.getName();
            String identityOwnerString;
            // With no email in the identity, the owner line uses the friendly name alone;
            // otherwise the format adds the email after the friendly name.
            if (TextUtils.isEmpty(email)) {
                identityOwnerString = getString(R.string.owner_fmt, identity.getFriendlyName());
            } else {
                identityOwnerString = getString(R.string.owner_with_email_fmt, identity.getFriendlyName(), email);
            }
            Utils.setValueOrHide(identityOwnerString, owner);
            Utils.setValueOrHide(folderPolicy.organizationFriendlyName, organization);
        }
    }

    /**
     * Caches the last result in mData so a restart redelivers it without loading again, and
     * reloads only when there is no result yet or content has changed.
     */
    public static class CloudFileMetadataLoader extends AsyncTaskLoader<Pair<CloudFile, FolderPolicy>> {

        private Pair<CloudFile, FolderPolicy> mData;

        private final CloudFile originalCloudFile;

        public CloudFileMetadataLoader(Context context, CloudFile cloudFile) {
            super(context);
            this.originalCloudFile = cloudFile;
        }

        @Override
        public Pair<CloudFile, FolderPolicy> loadInBackground() {
            FolderPolicy policy = null;
            // Only boxes with this flag get a policy; for other files the pair carries null as its
            // second value, which showPolicyInfo treats as no owner information.
            if (originalCloudFile.isNCryptedBox()) {
                policy = originalCloudFile.getProperties().getParsedPolicy();
                // A locally stored identity with the same id replaces the one parsed from the
                // policy; if none is found, the parsed identity stays.
                Identity localIdentity = IdentityService.from(getContext()).getIdentityByID(policy.identity.getIdentityId());
                if (localIdentity != null) {
                    policy.identity = localIdentity;
                }
            }
            return Pair.create(originalCloudFile, policy);
        }

        @Override
        public void deliverResult(Pair<CloudFile, FolderPolicy> data) {
            // A reset loader drops results; when stopped, the result is still cached and delivered
            // on the next start.
            if (isReset()) {
                return;
            }

            mData = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        protected void onStartLoading() {
            if (mData != null) {
                deliverResult(mData);
            }
            // Any cached result is delivered first, then a background load starts if nothing is
            // cached or content changed since the last load.
            if (takeContentChanged() || mData == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            onStopLoading();

            if (mData != null) {
                mData = null;
            }
        }
    }
}
