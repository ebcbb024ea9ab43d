/*
 * Shows each cloud provider type as a list row with an optional avatar and title, and gives rows
 * alternating backgrounds by position. getView reuses recycled rows through a ViewHolderItem kept
 * in the row's tag, so the three child views are looked up only when a row is first inflated. Each
 * bind sets every visibility and image again, because a reused row still carries the state of its
 * previous position.
 */
package com.vallavio.ui.adapter;

import com.vallavio.R;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavio.cloudprovider.CloudProviderType;

public class AddCloudProvidersAdapter extends BaseAdapter {
    private Context mContext;
    private CloudProviderType[] cloudProviderTypes;

    /**
     * The context must be an Activity, since getView casts it to reach the layout inflater; the
     * array is kept as given and backs the count, the items and the rows.
     */
    public AddCloudProvidersAdapter(Context c, CloudProviderType[] items) {
        mContext = c;
        cloudProviderTypes = items;
    }

    public int getCount() {
        return cloudProviderTypes.length;
    }

    public Object getItem(int position) {
        return cloudProviderTypes[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;
        ViewHolderItem holder = null;
        if (item == null) {
            item = ((Activity) mContext).getLayoutInflater().inflate(R.layout.item_add_cloud_provider, parent, false);
            holder = new ViewHolderItem();
            holder.cloudProviderAvatar = (ImageView) item.findViewById(R.id.cloud_provider_avatar);
            holder.cloudProviderHolder = item.findViewById(R.id.cloud_provider_holder);
            holder.titleTextView = (TextView) item.findViewById(R.id.cloud_provider_title);
            item.setTag(holder);
        } else {
            holder = (ViewHolderItem) item.getTag();
        }
        CloudProviderType providerType = cloudProviderTypes[position];

        if (providerType.getShowAvatar()) {
            holder.cloudProviderAvatar.setVisibility(View.VISIBLE);
            // Supported types show the active avatar and unsupported ones the inactive avatar, so
            // one icon also shows whether the provider can be used.
            if (providerType.getIsSupported())
                holder.cloudProviderAvatar.setImageResource(providerType.getAvatarActive());
            else
                holder.cloudProviderAvatar.setImageResource(providerType.getAvatarInactive());
        } else {
            // Hiding the avatar here, rather than only showing it above, keeps a recycled row from
            // showing the avatar of the type it displayed before.
            holder.cloudProviderAvatar.setVisibility(View.GONE);
        }
        if (providerType.getShowTitle()) {
            holder.titleTextView.setText(providerType.getTitle());
            holder.titleTextView.setVisibility(View.VISIBLE);
        } else {
            // The title is hidden explicitly for the same reason, so a reused row never keeps an
            // old title.
            holder.titleTextView.setVisibility(View.GONE);
        }

        // alternate row backgrounds
        if (position % 2 == 0) {
            // Positions 0 and 2 get the even background, while positions 1 and 3 get the odd one.
            holder.cloudProviderHolder.setBackgroundResource(R.drawable.bg_add_provider_row_even);
        } else {
            holder.cloudProviderHolder.setBackgroundResource(R.drawable.bg_add_provider_row_odd);
        }
        return item;
    }

    public static class ViewHolderItem {
        ImageView cloudProviderAvatar;
        TextView titleTextView;
        View cloudProviderHolder;
    }

}
