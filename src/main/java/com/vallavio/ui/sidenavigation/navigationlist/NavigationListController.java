/*
 * Declares the lifecycle calls of the navigation list controller. Its nested classes are the
 * messages that describe the list contents and the navigation requests.
 */
package com.vallavio.ui.sidenavigation.navigationlist;

import android.os.Bundle;

import com.vallavio.cloudprovider.CloudProvider;

import java.util.List;

public interface NavigationListController {
  void prepare(Bundle savedInstanceState);

  void navigateToActiveCloudProvider();

  void onStart();

  void saveInstanceState(Bundle outState);

  /**
   * Carries the provider list together with the current selection; selectedItemType takes one of
   * the four ITEM_ constants.
   */
  class NavigationListContentUpdatedEvent {
    public static final int ITEM_CLOUD_PROVIDER = 0;
    public static final int ITEM_OFFLINES = 1;
    public static final int ITEM_RECENT_FILES = 2;
    public static final int ITEM_FAVOURITE_FILES = 3;

    public final List<CloudProvider> providers;
    public final int selectedItemType;
    public final int selectedItem;

    public NavigationListContentUpdatedEvent(List<CloudProvider> providers, int selectedItemType, int selectedItem) {
      this.providers = providers;
      this.selectedItemType = selectedItemType;
      this.selectedItem = selectedItem;
    }
  }

  /**
   * This class and the other field-less classes here carry their meaning only in their type.
   */
  class NavigateToOfflines {
  }

  class NavigateToRecentItems {
  }

  class NavigateToFavouriteItems {
  }

  class ExitFavorites {
  }

  /**
   * Names the provider to open, held as a final field set at construction.
   */
  class NavigateToCloudProvider {
    public final CloudProvider provider;

    public NavigateToCloudProvider(CloudProvider provider) {
      this.provider = provider;
    }
  }

  class NavigateToAddCloudProvider {
  }

  class NewProviderLinked {
    public final CloudProvider provider;

    public NewProviderLinked(CloudProvider provider) {
      this.provider = provider;
    }
  }
}
