/*
 * Lists cloud providers in the side navigation; each row shows a name, an email and a logo, plus
 * an overflow menu. updateCloudProviderData takes a new provider list and checks the show-me
 * setting in LocalStorage: when it is on, it makes sure the share providers exist through
 * CloudProviderFactory; when it is off, it strips them from the list. Overflow menu choices become
 * rename or unlink events posted on the bus, so this adapter never handles providers itself.
 */
package com.vallavio.ui.sidenavigation.navigationlist;

import android.content.Context;
import android.content.res.Resources;
import com.vallavio.R;
import android.support.v7.widget.ListPopupWindow;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.shared.generic.GenericShareCloudProvider;
import com.vallavio.cloudprovider.shared.myshares.MySharesCloudProvider;
import com.vallavio.cloudprovider.shared.sharedwithme.SharedWthMeCloudProvider;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.adapter.CloudProviderAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavigationCloudProviderAdapter extends CloudProviderAdapter {

  private final Context ctx;
  private final EventBus bus;

  public NavigationCloudProviderAdapter(Context ctx, EventBus bus) {
    // The second superclass argument is null here; the providers field is assigned later by
    // updateCloudProviderData.
    super(ctx, null);
    this.ctx = ctx;
    this.bus = bus;
  }

  /**
   * Returns how many share providers were removed, which can be nonzero only when show-me is off.
   * The list is kept by reference and may be shortened in place, so it must support removal.
   */
  public int updateCloudProviderData(List<CloudProvider> providers) {
    this.providers = providers;
    int removedProviders = 0;
    LocalStorage localStorage = LocalStorage.getInstance();
    if (localStorage.isShowMeEnabled()) {
      boolean myShareIsAvailable = false, sharedWithMeIsAvailable = false;
      for (CloudProvider cloudProvider : this.providers) {
        if (cloudProvider instanceof MySharesCloudProvider) {
          myShareIsAvailable = true;
        }
        if (cloudProvider instanceof SharedWthMeCloudProvider) {
          sharedWithMeIsAvailable = true;
        }
      }
      // Missing share providers are created, linked and added through CloudProviderFactory, not to
      // this adapter's list; if one fails, the error is printed and that provider is skipped.
      if (!myShareIsAvailable) {
        MySharesCloudProvider cloudProvider = (MySharesCloudProvider) CloudProviderFactory.createCloudProvider(CloudProviderType.MYSHARES);
        try {
          cloudProvider.onLinkSuccessful();
          CloudProviderFactory.addMyCloudProvider(cloudProvider);
        } catch (ConnectionException e) {
          e.printStackTrace();
        } catch (CloudStorageException e) {
          e.printStackTrace();
        }
      }
      if (!sharedWithMeIsAvailable) {
        SharedWthMeCloudProvider cloudProvider = (SharedWthMeCloudProvider) CloudProviderFactory.createCloudProvider(CloudProviderType.SHAREDWITHME);
        try {
          cloudProvider.onLinkSuccessful();
          CloudProviderFactory.addMyCloudProvider(cloudProvider);
        } catch (ConnectionException e) {
          e.printStackTrace();
        } catch (CloudStorageException e) {
          e.printStackTrace();
        }
      }
    } else {
      // Walking from the end keeps the indices still to visit valid after each removal. For [A,
      // MyShares, B, SharedWithMe] it removes index 3, then index 1, leaving [A, B] and returning
      // 2.
      for (int i = this.providers.size() - 1; i >= 0; i--) {
        CloudProvider provider = this.providers.get(i);
        if (provider instanceof MySharesCloudProvider || provider instanceof SharedWthMeCloudProvider) {
          this.providers.remove(i);
          removedProviders++;
        }
      }

    }
    // Refreshes the rows in both branches, even when nothing was removed.
    notifyDataSetChanged();
    return removedProviders;
  }

  @Override
  protected CloudProviderRowViewHolder viewHolder(View row) {
    return new CloudProviderRowViewHolder(row);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.item_navigation_cloud_provider;
  }

  @Override
  protected void bindCloudProviderView(int position, final View view) {
    final CloudProvider provider = getItem(position);
    // The row's tag must hold a holder of this adapter's type, as made by viewHolder.
    final CloudProviderRowViewHolder h = (CloudProviderRowViewHolder) view.getTag();
    // A null display name or email leaves whatever text the reused row already had.
    if (provider.getDisplayName() != null) {
      // Team Drive entries are recognised by comparing type titles, and their name gets a suffix.
      if(provider.getCloudProviderType().getTitle().equals(CloudProviderType.GOOGLE_TEAMDRIVE.getTitle())) {
        h.displayName.setText(provider.getDisplayName() + " (Google Team)");
      } else h.displayName.setText(provider.getDisplayName());
    }
    if (provider.getEmail() != null) h.email.setText(provider.getEmail());
    h.providerLogo.setVisibility(View.VISIBLE);
    h.providerLogo.setImageResource(provider.getCloudProviderType().getAvatarSmall());
    // Shared generic providers get no menu; the listener is cleared as well because row views are
    // reused for other providers.
    if (provider instanceof GenericShareCloudProvider) {
      h.overflow.setOnClickListener(null);
      h.overflow.setVisibility(View.GONE);
    } else {
      h.overflow.setVisibility(View.VISIBLE);
      h.overflow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          createPopup(ctx, h.overflow, provider);
        }
      });
    }
  }

  @SuppressWarnings("deprecation")
  private void createPopup(final Context ctx, final View overflow, final CloudProvider provider) {
    // A new popup is built on every overflow click, sized from a dimension resource and filled
    // from the options string array.
    final ListPopupWindow popup = new ListPopupWindow(ctx, null, R.attr.actionOverflowMenuStyle, 0);
    popup.setModal(true);
    popup.setAnchorView(overflow);
    popup.setDropDownGravity(Gravity.END);
    Resources res = ctx.getResources();
    popup.setContentWidth(res.getDimensionPixelSize(R.dimen.popup_width));
    popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
    String[] optionsArray = res.getStringArray(R.array.cloud_provider_options);
    List<String> options = Arrays.asList(optionsArray);
    popup.setAdapter(new ArrayAdapter<>(ctx, R.layout.select_dialog_item_material, new ArrayList<String>(options)));
    popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleProviderMenuClick(position, provider);
        popup.dismiss();
      }
    });
    popup.show();
  }

  /**
   * Positions follow the order of the options array: 0 posts a rename request, 1 posts an unlink
   * request, and any other position does nothing.
   */
  private void handleProviderMenuClick(int position, CloudProvider provider) {
    switch (position) {
      case 0:
        bus.post(new NavigationListPresenter.OnRenameCloudProvider(provider));
        break;
      case 1:
        bus.post(new NavigationListPresenter.OnUnlinkCloudProvider(provider));
        break;
      default:
        // nop
    }
  }

  /**
   * Adds the overflow view to the base holder; the base constructor runs first, then this class's
   * field is injected from the same row.
   */
  static class CloudProviderRowViewHolder extends CloudProviderAdapter.CloudProviderRowViewHolder {
    @InjectView(R.id.overflow) ImageView overflow;

    public CloudProviderRowViewHolder(View row) {
      super(row);
      ButterKnife.inject(this, row);
    }
  }
}
