/*
 * Defines what the navigation list view must do and the event types it posts for the controller:
 * carriers with a final provider field (plus the new name for a confirmed rename), and empty
 * marker classes for the fixed items.
 */
package com.vallavio.ui.sidenavigation.navigationlist;

import com.vallavio.cloudprovider.CloudProvider;

import java.util.List;

public interface NavigationListPresenter {
    void updateProvidersList(List<CloudProvider> cloudProviders);
    void recentFilesIsDisabled();
    void selecteProvide(CloudProvider cloudProvider);

    /**
     * Request types; the controller in this package subscribes only to the Confirmed variants, not
     * to these two.
     */
    class OnRenameCloudProvider {
        public final CloudProvider provider;
        public OnRenameCloudProvider(CloudProvider provider) {
            this.provider = provider;
        }
    }

    class OnUnlinkCloudProvider {
        public final CloudProvider provider;
        public OnUnlinkCloudProvider(CloudProvider provider) {
            this.provider = provider;
        }
    }

    class OnUnlinkCloudProviderConfirmed {
        public final CloudProvider provider;
        public OnUnlinkCloudProviderConfirmed(CloudProvider provider) {
            this.provider = provider;
        }
    }

    class OnRenameCloudProviderConfirmed {
        public final CloudProvider provider;
        public final String name;
        public OnRenameCloudProviderConfirmed(CloudProvider provider, String name) {
            this.provider = provider;
            this.name = name;
        }
    }

    class OnCloudProviderSelected {
        public final CloudProvider provider;
        public OnCloudProviderSelected(CloudProvider provider) {
            this.provider = provider;
        }
    }
    /**
     * Empty markers: the controller tells them apart by class alone, with each handler keyed on
     * its parameter type.
     */
    class OnRecentItemsClicked {}
    class OnFavouriteItemsClicked {}
    class OnOfflinesClicked {}
    class OnSettingsClicked {}
    class OnAddCloudProviderClicked {}

    void redrawList();
}
