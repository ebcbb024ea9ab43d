/*
 * Lists connected cloud providers with their name, email and small logo. getView inflates a row
 * only when none is recycled, createCloudProviderRow stores a holder as the row's tag, and
 * bindCloudProviderView then fills that holder. Subclasses can swap the layout and holder through
 * getLayoutId and viewHolder, but the layout must still contain the three bound ids.
 */
package com.vallavio.ui.adapter;

import com.vallavio.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.ui.widget.RTextView;

import java.util.List;

public class CloudProviderAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    protected List<CloudProvider> providers;

    public CloudProviderAdapter(Context ctx, List<CloudProvider> providers) {
        this.providers = providers;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are never reached for it.
        return providers == null ? 0 : providers.size();
    }

    @Override
    public CloudProvider getItem(int position) {
        return providers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = createCloudProviderRow(parent);
        }
        bindCloudProviderView(position, v);

        return v;
    }

    /**
     * Depends on the tag set by createCloudProviderRow; a convert view built elsewhere without
     * this holder would fail the cast.
     */
    protected void bindCloudProviderView(int position, View view) {
        CloudProvider provider = getItem(position);
        CloudProviderRowViewHolder h = (CloudProviderRowViewHolder) view.getTag();
        // Team drive providers are found by comparing type titles, and their name gets a suffix:
        // "Work" shows as "Work (Google Team)".
        if (provider.getCloudProviderType().getTitle().equals(CloudProviderType.GOOGLE_TEAMDRIVE.getTitle())) {
            h.displayName.setText(provider.getDisplayName() + " (Google Team)");
        } else {
            h.displayName.setText(provider.getDisplayName());
        }
        if (provider.getEmail() != null) {
            h.email.setText(provider.getEmail());
        } else {
            // Clearing the text when there is no email keeps a recycled row from showing the
            // previous provider's address.
            h.email.setText("");
        }
        h.providerLogo.setVisibility(View.VISIBLE);
        h.providerLogo.setImageResource(provider.getCloudProviderType().getAvatarSmall());
    }

    private View createCloudProviderRow(ViewGroup parent) {
        View row = inflater.inflate(getLayoutId(), parent, false);
        CloudProviderRowViewHolder h = viewHolder(row);
        row.setTag(h);
        return row;
    }

    protected CloudProviderRowViewHolder viewHolder(View row) {
        return new CloudProviderRowViewHolder(row);
    }

    protected int getLayoutId() {
        return R.layout.item_cloud_provider;
    }

    public static class CloudProviderRowViewHolder {
        @InjectView(R.id.display_name)
        public RTextView displayName;
        @InjectView(R.id.provider_email)
        public RTextView email;
        @InjectView(R.id.provider_logo)
        public ImageView providerLogo;

        public View row;

        public CloudProviderRowViewHolder(View row) {
            this.row = row;
            // Views are bound in the constructor, so the fields are ready as soon as the holder
            // exists.
            ButterKnife.inject(this, row);
        }
    }
}
