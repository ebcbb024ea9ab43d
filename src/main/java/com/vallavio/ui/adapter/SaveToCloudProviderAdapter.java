/*
 * Lists every provider on two rows. The even row is bound as normal, and the odd row is the same
 * provider with its logo replaced by the cancel icon. getItem maps both rows back to one provider.
 */
package com.vallavio.ui.adapter;

import android.content.Context;
import android.view.View;

import com.vallavio.R;
import com.vallavio.cloudprovider.CloudProvider;

import java.util.List;

public class SaveToCloudProviderAdapter extends CloudProviderAdapter {
    public SaveToCloudProviderAdapter(Context context, List<CloudProvider> providers) {
        super(context, providers);
    }

    @Override
    public int getCount() {
        // Two rows per provider: three providers give six rows.
        return providers.size() * 2;
    }

    @Override
    public CloudProvider getItem(int position) {
        // Integer division pairs the rows: positions 2 and 3 both return provider 1.
        return super.getItem(position / 2);
    }

    @Override
    protected void bindCloudProviderView(int position, View convertView) {
        super.bindCloudProviderView(position, convertView);

        // Odd positions are the second row of each pair.
        if (odd(position)) {
            CloudProviderRowViewHolder h = (CloudProviderRowViewHolder) convertView.getTag();
            h.providerLogo.setImageResource(R.drawable.navigation_cancel);
        }
    }

    private boolean odd(int position) {
        return position % 2 == 1;
    }
}
